package com.zenvavan.glocomgo.utils;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone numbers as the PBX dials them. pbxCountryPrefix is the PBX's country calling code ("1",
 * "44"); countryCode is an ISO region ("US", "GB"). A number that cannot be parsed is returned as
 * given.
 */
public class PhoneNumberUtils {

    public static final String TAG = PhoneNumberUtils.class.getSimpleName();

    /**
     * The number (local to countryCode, else to the PBX country) as dialled from the PBX country:
     * national digits for a number of that country, else its international dialling prefix, e.g.
     * ("07700 900123", "GB", "1") -> "011447700900123".
     */
    public static String formatNumber(String number, String countryCode, String pbxCountryPrefix) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String pbxRegion = regionOf(pbxCountryPrefix);
        try {
            Phonenumber.PhoneNumber pn = util.parse(number,
                    TextUtils.isEmpty(countryCode) ? pbxRegion : countryCode.toUpperCase(Locale.US));
            return PhoneNumberUtil.normalizeDiallableCharsOnly(util.formatOutOfCountryCallingNumber(pn, pbxRegion));
        } catch (NumberParseException e) {
            Logger.w(TAG, "formatNumber: " + number + " " + e.getMessage());
            return number;
        }
    }

    /** formatNumber for a number local to the PBX country or given with its +country code. */
    public static String formatNumberOutOfCountry(String number, String pbxCountryPrefix) {
        return formatNumber(number, null, pbxCountryPrefix);
    }

    /** The number (as the PBX dials it) in E.164, e.g. ("011447700900123", "1") -> "+447700900123". */
    public static String formatNumberE164(String number, String pbxCountryPrefix) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, regionOf(pbxCountryPrefix)), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            Logger.w(TAG, "formatNumberE164: " + number + " " + e.getMessage());
            return number;
        }
    }

    /** Only the diallable characters (digits, +, * and #). */
    public static String normalize(String number) {
        return PhoneNumberUtil.normalizeDiallableCharsOnly(number);
    }

    /** The main region of a calling code ("44", "+44" or "0044" -> "GB"), "ZZ" when unknown. */
    private static String regionOf(String pbxCountryPrefix) {
        String digits = pbxCountryPrefix == null ? "" : pbxCountryPrefix.replaceAll("\\D", "").replaceFirst("^0+", "");
        if (digits.isEmpty() || digits.length() > 3) {
            return "ZZ";
        }
        return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(digits));
    }
}
