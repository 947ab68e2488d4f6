/*
 * Carries one phone number typed in the contact picker so it can travel between screens inside a
 * Bundle or Intent. The Parcel constructor reads exactly the one string that writeToParcel writes,
 * and CREATOR uses that constructor to rebuild instances. toString returns the bare number, so
 * list adapters show it unchanged.
 */
package com.zenvavan.glocomgo.ui.main;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A number typed in the contact picker.
 */
public class PickerPhoneNumber implements Parcelable {

    private final String number;

    public PickerPhoneNumber(String number) {
        this.number = number;
    }

    protected PickerPhoneNumber(Parcel in) {
        // Must read the same single string, in the same order, that writeToParcel writes; adding a
        // field means changing both methods together.
        number = in.readString();
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // May return null when the number was null, since Parcel round-trips a null string.
        return number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
    }

    public static final Creator<PickerPhoneNumber> CREATOR = new Creator<PickerPhoneNumber>() {
        @Override
        public PickerPhoneNumber createFromParcel(Parcel in) {
            return new PickerPhoneNumber(in);
        }

        @Override
        public PickerPhoneNumber[] newArray(int size) {
            return new PickerPhoneNumber[size];
        }
    };
}
