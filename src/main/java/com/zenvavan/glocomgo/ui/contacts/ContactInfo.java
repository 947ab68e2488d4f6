/*
 * Immutable name-and-number pair that can travel in Intent extras as a Parcelable; the Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone contact picked for a call: display name and number.
 */
public class ContactInfo implements Parcelable {

    private final String name;
    private final String number;

    public ContactInfo(String name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Reads the strings in the order writeToParcel wrote them, name first and then number;
     * changing the order on one side only would swap the two fields.
     */
    protected ContactInfo(Parcel in) {
        name = in.readString();
        number = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null.
        return name + " " + number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(number);
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
