/*
 * Holds one callback number for the list screens and can travel between activities in an Intent as
 * a Parcelable. Number, label and flag are fixed at construction and only the selected mark can
 * change, so an edit builds a new object and copies the mark over.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the callback number list: number, label, country flag drawable and whether it is the
 * selected callback number.
 */
public class CallbackPhoneNumber implements Parcelable {

    private final String phoneNumber;
    private final String label;
    private final int flag;
    /**
     * Starts false for a new number; only setSelected or a parcel sets it.
     */
    private boolean selected;

    public CallbackPhoneNumber(String phoneNumber, String label, int flag) {
        this.phoneNumber = phoneNumber;
        this.label = label;
        this.flag = flag;
    }

    protected CallbackPhoneNumber(Parcel in) {
        phoneNumber = in.readString();
        label = in.readString();
        flag = in.readInt();
        // Reads in the same order that writeToParcel writes; changing one order without the other
        // mixes up the fields.
        selected = in.readInt() == 1;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLabel() {
        return label;
    }

    /** Flag drawable res id (Utils.getCountryIconResId). */
    public int getFlag() {
        return flag;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phoneNumber);
        dest.writeString(label);
        dest.writeInt(flag);
        // The boolean travels as 1 or 0, to match the == 1 check on read.
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Creator<CallbackPhoneNumber> CREATOR = new Creator<CallbackPhoneNumber>() {
        @Override
        public CallbackPhoneNumber createFromParcel(Parcel in) {
            return new CallbackPhoneNumber(in);
        }

        @Override
        public CallbackPhoneNumber[] newArray(int size) {
            return new CallbackPhoneNumber[size];
        }
    };
}
