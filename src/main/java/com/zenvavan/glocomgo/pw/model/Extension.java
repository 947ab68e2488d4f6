package com.zenvavan.glocomgo.pw.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A PBX extension from the "extensions" reply, kept in App.extensions and the extensions table,
 * and passed between screens as a Parcelable. show_in_app 0 hides it from the lists. hint is the
 * live presence state (-1 unknown), set from the hints rather than from the extension list.
 */
public class Extension implements Parcelable {

    @SerializedName("extension")
    private String extension;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar_file_name")
    private String avatarFileName;
    @SerializedName("default_phone_number")
    private String defaultPhoneNumber;
    @SerializedName("departments")
    private List<String> departments;
    @SerializedName("show_in_app")
    private int showInApp;
    @SerializedName("hint")
    private int hint = -1;

    public Extension() {}

    protected Extension(Parcel in) {
        extension = in.readString();
        name = in.readString();
        avatarFileName = in.readString();
        defaultPhoneNumber = in.readString();
        departments = in.createStringArrayList();
        showInApp = in.readInt();
        hint = in.readInt();
    }

    public String getExtension() {
        return extension;
    }

    public String getName() {
        return name;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }

    public void setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
    }

    public String getDefaultPhoneNumber() {
        return defaultPhoneNumber;
    }

    /**
     * Never null: an absent list becomes an empty one that callers may change.
     */
    public List<String> getDepartments() {
        if (departments == null) departments = new ArrayList<>();
        return departments;
    }

    /**
     * The departments joined with ", ", e.g. "Sales, Support".
     */
    public String getDepartmentsAsString() {
        return TextUtils.join(", ", getDepartments());
    }

    public int getShowInApp() {
        return showInApp;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    @Override
    public String toString() {
        return "Extension [extension=" + extension + ", name=" + name + ", hint=" + hint + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(extension);
        dest.writeString(name);
        dest.writeString(avatarFileName);
        dest.writeString(defaultPhoneNumber);
        dest.writeStringList(departments);
        dest.writeInt(showInApp);
        dest.writeInt(hint);
    }

    public static final Creator<Extension> CREATOR = new Creator<Extension>() {
        @Override
        public Extension createFromParcel(Parcel in) {
            return new Extension(in);
        }

        @Override
        public Extension[] newArray(int size) {
            return new Extension[size];
        }
    };
}
