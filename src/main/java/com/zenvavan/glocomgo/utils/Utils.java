package com.zenvavan.glocomgo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.R;

import java.util.Locale;

public class Utils {

    public static final String TAG = Utils.class.getSimpleName();

    /**
     * The user part of a SIP remote info: "Bob" &lt;sip:101@pbx.example.com:5061&gt; -> "101";
     * also plain "sip:101@host", "tel:+123" or "101". Never null.
     */
    public static String getExtension(String remoteInfo) {
        if (remoteInfo == null) {
            return "";
        }
        String s = remoteInfo;
        int lt = s.indexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            s = s.substring(lt + 1, gt);
        }
        s = s.trim().replaceFirst("^(?i)(sips?|tel):", "");
        int at = s.indexOf('@');
        if (at >= 0) {
            s = s.substring(0, at);
        }
        int semicolon = s.indexOf(';');
        if (semicolon >= 0) {
            s = s.substring(0, semicolon);
        }
        return s.trim();
    }

    /** Whether a service of this app with the given class runs (and, if asked, in the foreground). */
    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Class<?> serviceClass, boolean foregroundOnly) {
        ActivityManager manager = (ActivityManager) App.app.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return !foregroundOnly || service.foreground;
            }
        }
        return false;
    }

    public static boolean isPreAndroidO() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /** Client name for the PBX login and SIP User-Agent, e.g. "Softphone Android 1.0". */
    public static String getUserAgentName() {
        return App.app.getString(R.string.app_name) + " Android " + BuildConfig.VERSION_NAME;
    }

    /**
     * The flag drawable ("flag_" + lower-case ISO region, e.g. flag_de) of the number's country;
     * the number is parsed with countryCode as its default region, which is also the fallback.
     * R.drawable.flag_placeholder when there is no such flag.
     */
    public static int getCountryIconResId(Context context, String number, String countryCode) {
        String region = countryCode;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String numberRegion = util.getRegionCodeForNumber(util.parse(number,
                    TextUtils.isEmpty(countryCode) ? "ZZ" : countryCode.toUpperCase(Locale.US)));
            if (numberRegion != null) {
                region = numberRegion;
            }
        } catch (NumberParseException ignored) {
        }
        int id = TextUtils.isEmpty(region) ? 0 : context.getResources().getIdentifier(
                "flag_" + region.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.flag_placeholder;
    }

    /**
     * Where Glide loads a PBX avatar from: https://&lt;server address&gt;/avatars/&lt;file name&gt;; null
     * (Glide shows the placeholder) without a file name.
     */
    public static Object getAvatarGlideUrl(String avatarFileName) {
        if (TextUtils.isEmpty(avatarFileName)) {
            return null;
        }
        return "https://" + App.app.profile.getServerAddress() + "/avatars/" + Uri.encode(avatarFileName);
    }

    /**
     * The phone contact with this number: display name and photo URI (String), each null when not
     * found or READ_CONTACTS is not granted.
     */
    public static Pair<String, Object> getContactDisplayNameAndAvatarByNumber(String number) {
        String name = null;
        String photo = null;
        if (!TextUtils.isEmpty(number) && Permissions.isGranted(App.app, Manifest.permission.READ_CONTACTS)) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = App.app.getContentResolver().query(uri, new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                    photo = c.getString(1);
                }
                c.close();
            }
        }
        return new Pair<>(name, photo);
    }

    public static void showErrorDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
