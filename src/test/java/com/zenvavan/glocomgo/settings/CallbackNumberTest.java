/*
 * Drives the callback number screen through Robolectric against the pbx: numbers fetched after
 * sign-in, the SIM number listed first, adding, editing and selecting numbers, choosing a country,
 * saving to the PBX, and detecting the country from the last known location. Helpers read the
 * screen's RecyclerView rows and its country label. started and returnResult play the part of
 * Android's start-for-result round trip: started builds the requested activity from a parcelled
 * copy of the screen's intent, and returnResult consumes that request and feeds the child's result
 * code and parcelled result intent back to the screen. started only peeks, so it must be called
 * before returnResult.
 */
package com.zenvavan.glocomgo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.PbxTestCase;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.AddPhoneNumberActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountriesActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.EditPhoneNumbersActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The callback number screen (CountryAndPhoneFragment in CountryAndPhoneActivity) against the PBX stand-in. */
public class CallbackNumberTest extends PbxTestCase {

    /**
     * open replaces this, so every helper reads the most recently opened screen.
     */
    private Activity screen;

    private void open() {
        screen = build(CountryAndPhoneActivity.class, null);
    }

    private RecyclerView list(Activity activity, int id) {
        // Measuring and laying out the list in a 1000 × 2000 box makes it create and bind child
        // views, which getChildAt needs; rows that do not fit that box get no child.
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Reads the i-th child, which matches adapter position i only while every row fits in the
     * laid-out box.
     */
    private String row(int i) {
        RecyclerView list = list(screen, R.id.fragment_country_and_phone_recycler);
        return ((TextView) list.getChildAt(i).findViewById(R.id.callback_number_number)).getText().toString();
    }

    private int rows() {
        // Counts adapter items rather than bound children, so it sees rows before they are drawn.
        return list(screen, R.id.fragment_country_and_phone_recycler).getAdapter().getItemCount();
    }

    private String country() {
        return ((TextView) screen.findViewById(R.id.fragment_country_and_phone_country)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** Starts the activity the screen asked for and hands its result back to the screen. */
    private <T extends Activity> T started(Class<T> type) {
        // Only peeks at the pending request and leaves it for returnResult; fails if the screen
        // started some other activity.
        Intent intent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return build(type, parcelled(intent));
    }

    private void returnResult(Activity from) {
        // Consumes the pending request so that the next started call sees the one after it.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(intent, shadowOf(from).getResultCode(), parcelled(shadowOf(from).getResultIntent()));
    }

    /** Android hands intents between activities parcelled: a copy, not the sender's objects. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading, since writing left the position at the end of the
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private void sim(String number, String country) {
        // Both permissions are granted so the app may read the line number; the country ISO is
        // given in lower case, as TelephonyManager reports it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(number);
        shadowOf(tm).setSimCountryIso(country);
    }

    @Test
    public void numbersFetchedAfterSignInAndShownWithSim() {
        sim("030 1234567", "de");
        open();
        // Opening before signing in means the fetched number has to reach a screen that is already
        // open.
        signIn(EMAIL, PASSWORD);
        waitFor(() -> rows() == 2);
        // The SIM number "030 1234567" in "de" is listed as +49301234567, with the leading 0
        // dropped and 49 put in front.
        assertEquals("+49301234567", row(0));
        assertEquals("+15550101", row(1));
        // The label is the JVM's display name for the country followed by its code in parentheses.
        assertEquals(new Locale("", "DE").getDisplayCountry() + " (DE)", country());
    }

    @Test
    public void addSelectAndSaveReachPbx() {
        sim("030 1234567", "de");
        signIn(EMAIL, PASSWORD);
        open();
        waitFor(() -> rows() == 2);

        click(R.id.fragment_country_and_phone_add_number);
        AddPhoneNumberActivity add = started(AddPhoneNumberActivity.class);
        ((EditText) add.findViewById(R.id.add_phone_number_number)).setText("0151 123");
        // "0151 123" is refused: a toast appears and the activity stays open.
        add.findViewById(R.id.add_phone_number_save).performClick();
        assertEquals(app.getString(R.string.add_phone_number_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.add_phone_number_number)).setText("0151 12345678");
        ((EditText) add.findViewById(R.id.add_phone_number_label)).setText("Travel");
        add.findViewById(R.id.add_phone_number_save).performClick();
        // A number the screen accepts, with a label, finishes the activity, and returnResult hands
        // it back as a third row.
        assertTrue(add.isFinishing());
        returnResult(add);
        assertEquals(3, rows());
        assertEquals("+4915112345678", row(2));

        // Clicking the third row selects it as the callback number before saving.
        list(screen, R.id.fragment_country_and_phone_recycler).getChildAt(2).performClick();
        click(R.id.fragment_country_and_phone_save);
        waitFor(() -> screen.isFinishing());
        // The PBX stores each number in dial form, with + replaced by 011 (so +49301234567 becomes
        // 01149301234567) and +15550101 sent as 15550101; the SIM number is labelled "Current SIM
        // phone number".
        assertEquals("[{01149301234567=Current SIM phone number}, {15550101=Mobile}, {0114915112345678=Travel}]",
                pbx.getUser("101").phones.toString());
        // The profile keeps the selected number in the same dial form and the country in upper
        // case.
        assertEquals("0114915112345678", app.profile.getPhoneNumber());
        assertEquals("DE", app.profile.getCountryCode());

        // Opened again: the SIM number is among the saved ones and the saved number is selected.
        open();
        // Three rows, not four, shows the SIM number is not added a second time.
        waitFor(() -> rows() == 3);
        assertEquals("+4915112345678", row(2));
        assertTrue(((RadioButton) list(screen, R.id.fragment_country_and_phone_recycler).getChildAt(2)
                .findViewById(R.id.callback_number_selected)).isChecked());
    }

    @Test
    public void saveIsValidatedAndRefusalShown() {
        signIn(EMAIL, PASSWORD);
        open();
        // Without a SIM the screen lists only the one PBX number and has no country set.
        waitFor(() -> rows() == 1);

        // Save checks for a country first, then for a selected number.
        click(R.id.fragment_country_and_phone_save);
        assertEquals(app.getString(R.string.toast_select_country), ShadowToast.getTextOfLatestToast());

        click(R.id.fragment_country_and_phone_country_wrapper);
        CountriesActivity countries = started(CountriesActivity.class);
        returnResult(pick(countries, "US"));
        assertEquals(new Locale("", "US").getDisplayCountry() + " (US)", country());

        click(R.id.fragment_country_and_phone_save);
        assertEquals(app.getString(R.string.toast_select_number), ShadowToast.getTextOfLatestToast());
        // Neither refused save sent the set command to the PBX.
        assertTrue(pbx.commands("cmd_set_mobile_phones").isEmpty());

        // The selected number edited into one the PBX refuses: the error is shown, the screen stays.
        list(screen, R.id.fragment_country_and_phone_recycler).getChildAt(0).performClick();
        click(R.id.fragment_country_and_phone_edit_numbers);
        EditPhoneNumbersActivity edit = started(EditPhoneNumbersActivity.class);
        // Clicking the first row of the edit list opens a dialog holding that number.
        list(edit, R.id.edit_phone_numbers_list).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_phone_number_number)).setText("mobile");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main looper work so the dialog's change is applied before Done is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.edit_phone_numbers_done).performClick();
        returnResult(edit);
        // The screen shows the edited text unchanged.
        assertEquals("mobile", row(0));

        click(R.id.fragment_country_and_phone_save);
        // The wait ends once a dialog other than the edit dialog is the latest one, which is the
        // error dialog after the PBX refuses.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Invalid phone number mobile",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
        // After the refused save the PBX keeps its earlier list.
        assertEquals("[{+15550101=Mobile}]", pbx.getUser("101").phones.toString());
    }

    private Activity pick(CountriesActivity countries, String code) {
        // The countries list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) countries
                .findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches the row ending in "(code)" and clicks it; when no row matches, an
            // AssertionError naming the code is thrown.
            if (((String) list.getItemAtPosition(i)).endsWith("(" + code + ")")) {
                list.performItemClick(null, i, i);
                return countries;
            }
        }
        throw new AssertionError(code);
    }

    /** ShadowGeocoder keeps its addresses per instance; LocationUtils makes its own Geocoder. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static so that a test can set the addresses seen by every Geocoder the app creates;
         * empty until a test sets it.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available, so the app goes on to call getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns whatever list the test set.
            return addresses;
        }
    }

    @Test
    @Config(shadows = GeocoderShadow.class)
    public void countryDetectedFromLastLocation() {
        // A US SIM with no line number, so the country found from the location later differs from
        // the SIM country.
        sim("", "us");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        click(R.id.fragment_country_and_phone_detectCountryBtn);
        // With no last known location yet, detection fails and shows the autodetect-failed toast.
        waitFor(() -> app.getString(R.string.toast_location_autodetect_failed).equals(ShadowToast.getTextOfLatestToast()));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location berlin = new Location(LocationManager.NETWORK_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        // Gives the fix the current time rather than leaving it at zero.
        berlin.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider is enabled and given the Berlin fix as its last known location;
        // GeocoderShadow then maps it to the German address.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, berlin);
        Address address = new Address(Locale.GERMANY);
        address.setCountryCode("DE");
        address.setCountryName("Germany");
        GeocoderShadow.addresses = Collections.singletonList(address);

        click(R.id.fragment_country_and_phone_detectCountryBtn);
        // The label changes to the geocoded country name and code once detection from the fix
        // completes.
        waitFor(() -> country().equals("Germany (DE)"));
        // not where the SIM is from
        TextView warning = screen.findViewById(R.id.fragment_country_and_phone_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(app.getString(R.string.callback_warning_, "DE", "DE"), warning.getText().toString());
    }
}
