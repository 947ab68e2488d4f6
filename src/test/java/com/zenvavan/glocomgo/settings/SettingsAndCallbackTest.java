/*
 * Tests three paths against the pbx: the SIP over mobile switch in general settings with its
 * effect on SIP registration and its link to the callback number screen; a callback posted on the
 * EventBus and sent to the PBX as a call command; and the native outgoing call receiver. The test
 * instance subscribes to AsyncRequestStatus events and gathers them in statuses, but only after
 * callbackPlacedThroughPbx registers it.
 */
package com.zenvavan.glocomgo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CompoundButton;

import com.google.gson.JsonObject;
import com.zenvavan.glocomgo.PbxTestCase;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import pbx.PbxServer;

/** General settings, the callback through the PBX and the native outgoing call receiver. */
public class SettingsAndCallbackTest extends PbxTestCase {

    /**
     * Filled by onEvent; stays empty unless the test has registered this instance on the EventBus.
     */
    private final List<AsyncRequestStatus> statuses = new ArrayList<>();

    @Subscribe
    public void onEvent(AsyncRequestStatus status) {
        statuses.add(status);
    }

    @Test
    public void sipOverMobileSwitchRegistersAndLeadsToCallbackNumber() {
        // The network is mobile before sign-in, so SIP never connects and the status message says
        // SIP is disabled on mobile.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        signIn(EMAIL, PASSWORD);
        assertFalse(app.connectionStatus.isSipConnected());
        assertEquals(app.getString(R.string.sip_disabled_on_mobile), app.connectionStatus.getSipMessage());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.getShowGeneralSettingsIntent(app)).setup().get();
        CompoundButton sipOverMobile = settings.findViewById(R.id.settings_sip_over_mobile);
        assertFalse(sipOverMobile.isChecked());
        // Switching on stores sipOverMobile as true, after which SIP connects over mobile.
        sipOverMobile.performClick();
        assertTrue(app.prefs.getBoolean("sipOverMobile", false));
        waitFor(() -> app.connectionStatus.isSipConnected());
        // Switching off disconnects SIP at once, and the disabled-on-mobile message returns.
        sipOverMobile.performClick();
        assertFalse(app.connectionStatus.isSipConnected());
        assertEquals(app.getString(R.string.sip_disabled_on_mobile), app.connectionStatus.getSipMessage());

        settings.findViewById(R.id.settings_callback_number).performClick();
        assertEquals(CountryAndPhoneActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callbackPlacedThroughPbx() {
        signIn(EMAIL, PASSWORD);
        EventBus.getDefault().register(this);
        // The saved callback number is in + form, and the PBX receives it as from_number
        // unchanged.
        app.profile.setPhoneNumber("+4915112345678").setCountryCode("DE").save();
        callback("102");
        waitFor(() -> !statuses.isEmpty());
        JsonObject sent = pbx.commands("call").get(0);
        assertEquals("+4915112345678", sent.get("from_number").getAsString());
        assertEquals("102", sent.get("number").getAsString());
        assertEquals("call", statuses.get(0).getAction());
        assertEquals("102", statuses.get(0).getNumber());
        // The first status carries the call action, the dialled number and the PBX's calling
        // state.
        assertEquals(PbxServer.ST_CALLING, statuses.get(0).getState());
        assertEquals("+4915112345678", pbx.calls().get(0).connectedNumber);
        // The callback then shows up in the app's calls manager under the callback number.
        waitFor(() -> app.callsManager.findCall("+4915112345678") != null);

        // With AUTO_NUMBER_FORMATTING the callback number goes out as the PBX dials it.
        app.prefs.edit().putBoolean("AUTO_NUMBER_FORMATTING", true).apply();
        callback("103");
        waitFor(() -> pbx.commands("call").size() == 2);
        // With formatting on, +4915112345678 is sent as 0114915112345678, the + replaced by 011.
        assertEquals("0114915112345678", pbx.commands("call").get(1).get("from_number").getAsString());
    }

    private void callback(String number) {
        // Only number is set; the number to call back comes from the saved profile.
        PwEvents.InitiateCallback callback = new PwEvents.InitiateCallback();
        callback.number = number;
        EventBus.getDefault().post(callback);
    }

    @Test
    public void outgoingCallReceiverCancelsNativeDial() {
        // Starts as "not run", so reading null later shows that the final receiver ran.
        final String[] result = {"not run"};
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550123");
        // An ordered broadcast with initial result data "5550123"; the final receiver runs last
        // and reads whatever result data the app's receiver left.
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "5550123", null);
        // Idling the main looper delivers the broadcast to every receiver in order.
        shadowOf(Looper.getMainLooper()).idle();
        // Null result data means the app's receiver cleared the number, which cancels the native
        // dial.
        assertNull(result[0]);
    }
}
