/*
 * Tests SIP registration as seen by FarParty, whose RECEIVED list records each REGISTER as a line
 * of text. The tests cover sign-in moving an account from old saved settings to the PBX's own,
 * registrar status codes reported through connectionStatus, registration dropped on mobile data
 * and restored on Wi-Fi, and registration kept across a network change when SIP over mobile is on.
 * REGISTERED is the line for a successful registration to the PBX host on TCP port 5060 as user
 * 101.
 */
package com.zenvavan.glocomgo.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenvavan.glocomgo.PbxTestCase;
import com.zenvavan.glocomgo.R;

import org.junit.Test;
import org.pjsip.FarParty;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pbx.PbxServer;

public class SipRegistrationTest extends PbxTestCase {
    private static final String REGISTERED = "0 REGISTER sip:" + PbxServer.HOST + ":5060;transport=tcp user=101 -> 200";

    /** The PBX config of the sign-in moves the account from the old SIP settings to its own. */
    @Test
    public void signInRegistersAndReportsTheRegistrar() {
        app.profile.setExtension("101").setSecret("old").setSipProxy("old.pbx").setTcpPort(5070).save();
        signIn(EMAIL, PASSWORD);
        // Copied so that later registrations do not change the list checked here.
        List<String> received = new ArrayList<>(FarParty.RECEIVED);
        // The first REGISTER still goes to the old proxy and port; the last goes to the PBX's own,
        // and an expires=0 unregister appears somewhere in the list.
        assertEquals("0 REGISTER sip:old.pbx:5070;transport=tcp user=101 -> 200", received.get(0));
        assertEquals(REGISTERED, received.get(received.size() - 1));
        assertTrue(received.contains("0 REGISTER expires=0"));
        assertTrue(app.connectionStatus.isSipConnected());

        // A 403 from the registrar turns SIP off, and its code and reason phrase show in
        // connectionStatus; a 200 brings SIP back.
        FarParty.setRegistrationStatus(403);
        assertFalse(app.connectionStatus.isSipConnected());
        assertEquals(403, app.connectionStatus.getSipStatusCode());
        assertEquals("Forbidden", app.connectionStatus.getSipMessage());
        FarParty.setRegistrationStatus(200);
        assertTrue(app.connectionStatus.isSipConnected());
    }

    /** Mobile data with SIP over mobile off: the re-login drops the account, Wi-Fi brings it back. */
    @Test
    public void mobileDataDisablesSipUntilWifi() {
        signIn(EMAIL, PASSWORD);
        changeNetwork(ConnectivityManager.TYPE_MOBILE);
        pbx.dropConnections();
        waitFor(() -> {
            // Each poll advances the main looper one second so delayed reconnect work can run
            // while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return app.getString(R.string.sip_disabled_on_mobile).equals(app.connectionStatus.getSipMessage());
        });
        // The last REGISTER sent is the unregister.
        assertEquals("0 REGISTER expires=0", FarParty.RECEIVED.get(FarParty.RECEIVED.size() - 1));

        // Cleared so that the first entry after the switch to Wi-Fi is the new registration.
        FarParty.RECEIVED.clear();
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> app.connectionStatus.isSipConnected());
        assertEquals(REGISTERED, FarParty.RECEIVED.get(0));
    }

    @Test
    public void networkChangeWithSipOverMobileMovesTheRegistration() {
        // SIP over mobile is on before sign-in, so the change to mobile re-registers instead of
        // dropping the account.
        app.prefs.edit().putBoolean("sipOverMobile", true).apply();
        signIn(EMAIL, PASSWORD);
        FarParty.RECEIVED.clear();
        changeNetwork(ConnectivityManager.TYPE_MOBILE);
        waitFor(() -> !FarParty.RECEIVED.isEmpty());
        assertEquals(REGISTERED, FarParty.RECEIVED.get(0));
        assertTrue(app.connectionStatus.isSipConnected());
    }
}
