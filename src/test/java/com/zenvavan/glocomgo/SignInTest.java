package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.ui.login.LoginActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pbx.PbxServer;

public class SignInTest extends PbxTestCase {
    private final List<SubscriberExceptionEvent> failures = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onFailure(SubscriberExceptionEvent event) {
        failures.add(event);
    }

    /** Types the credentials into the sign-in screen and taps "Sign in"; the test hosts the bound service. */
    private LoginActivity signInOnScreen(String email, String password) {
        LoginActivity activity = build(LoginActivity.class, null);
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_sign_in).performClick();
        createService();
        return activity;
    }

    /** Hosts the start the screen asks for once the server is found (after its bind). */
    private void hostStart() {
        waitFor(() -> shadowOf(app).getAllStartedServices().size() == 2);
        assertEquals(PwService.class.getName(), shadowOf(app).getAllStartedServices().get(1).getComponent().getClassName());
        service.startCommand(0, 1);
    }

    @Test
    public void signInThroughScreenAppliesInit() {
        String uid = pbx.startCall("101", "102", "sip-1");
        pbx.getUser("101").dnd = true;
        pbx.getUser("102").hint = 2;
        LoginActivity activity = signInOnScreen(EMAIL, PASSWORD);
        hostStart();
        // the voicemail and extension lists are stored on worker threads; hints are applied again after the latter
        waitFor(() -> app.connectionStatus.isPwInitDone() && pbx.tokens().size() == 1
                && Voicemail.retrieveVoicemailsByFolder(App.db.getReadableDatabase(), 1).size() == 1
                && ExtensionsDao.getByExtension(App.db.getReadableDatabase(), "102") != null
                && ExtensionsDao.getByExtension(App.db.getReadableDatabase(), "102").getHint() == 2);

        // SRV lookup saved the stand-in's address; the screen hands over to the main screen.
        assertEquals(PbxServer.HOST, app.profile.getServerAddress());
        assertEquals(pbx.getPort(), app.profile.getServerPort());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // auth and cmd_pbxware_config into the profile
        assertEquals("101", app.profile.getExtension());
        assertEquals(pbx.getUser("101").secret, app.profile.getSecret());
        assertEquals("sip:101@localhost:5060", app.profile.getFullSipDomain());
        assertEquals(5061, app.profile.getTlsPort());
        assertFalse(app.profile.isTlsEnabled());
        assertEquals("*123", app.profile.getVoicemailNumber());
        assertEquals("1", app.profile.getPbxCountryPrefix());
        // stored config and enhanced services
        assertTrue(PbxwareConfig.getInstance(app).canBlockCallerId());
        assertTrue(PbxwareConfig.getInstance(app).canForwardCalls());
        assertEquals("65", PbxwareConfig.getInstance(app).getOptionValue("cmd_cidlist"));
        // conferences, extensions (own and hidden ones left out), hints, voicemail, dashboard, calls
        assertEquals(2, app.confManager.getStaticConferences().size());
        assertEquals("meetme-8001", app.confManager.getConferenceByNumber("8001").getUid());
        assertEquals(2, app.extensions.size());
        assertEquals(2, app.extensions.get("102").getHint());
        assertEquals("msg0001.wav", Voicemail.retrieveVoicemailsByFolder(App.db.getReadableDatabase(), 0).get(0).getFileName());
        assertTrue(new Gson().toJson(app.dashboardResponse).contains("\"dnd_enabled\":\"1\""));
        assertEquals(uid, app.callsManager.getCalls().get(0).getUid());

        // check-in and the token with the profile's public key
        String token = pbx.commands("cmd_pns_checkin").get(0).get("token").getAsString();
        PbxServer.Token registered = pbx.tokens().get(token);
        assertEquals("101", registered.extension);
        assertEquals(app.profile.getPublicKey(), registered.publicKey);
        // events were registered: a pushed hint reaches the extension
        pbx.setHint("103", 1);
        waitFor(() -> app.extensions.get("103").getHint() == 1);
    }

    @Test
    public void wrongPasswordIsRefusedOnScreenThenRightOneSignsIn() {
        LoginActivity activity = signInOnScreen(EMAIL, "wrong");
        hostStart();
        TextView status = activity.findViewById(R.id.login_status);
        waitFor(() -> status.getText().toString().contains("110"));
        assertEquals("Sign-in refused: Wrong e-mail or password (110)", status.getText().toString());
        assertEquals(110, app.connectionStatus.getPwErrorCode());
        assertFalse(app.connectionStatus.isPwConnected());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the screen refuses an address with nothing before or after the '@' and looks nothing up
        ((EditText) activity.findViewById(R.id.login_password)).setText(PASSWORD);
        for (String email : new String[] {"alice@", "@pbx.test"}) {
            ((EditText) activity.findViewById(R.id.login_email)).setText(email);
            activity.findViewById(R.id.login_sign_in).performClick();
            assertEquals(app.getString(R.string.login_enter_credentials), status.getText().toString());
        }
        assertEquals(EMAIL, app.profile.getEmail());

        // a second try on the same screen
        ((EditText) activity.findViewById(R.id.login_email)).setText(EMAIL);
        activity.findViewById(R.id.login_sign_in).performClick();
        waitFor(() -> app.connectionStatus.isPwInitDone());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the session stays one the app can close: a network loss ends it
        changeNetwork(-1);
        waitFor(() -> pbx.readySessions() == 0);
    }

    @Test
    public void refusalCodes() {
        // 103: shown as still connecting, and nothing is retried
        pbx.refuseLogins(103, "Server busy");
        start(EMAIL, PASSWORD);
        waitFor(() -> "Server busy".equals(app.connectionStatus.getPwMessage()));
        assertTrue(app.connectionStatus.isPwConnecting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, pbx.commands("auth").size());
        // 102 on the next try: the service stops itself
        pbx.refuseLogins(102, "Account disabled");
        EventBus.getDefault().post(new PwEvents.RetryLogin());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Account disabled", app.connectionStatus.getPwMessage());
        assertFalse(app.connectionStatus.isPwConnecting());
    }

    @Test
    public void reconnectsThreeSecondsAfterDrop() {
        signIn(EMAIL, PASSWORD);
        pbx.dropConnections();
        waitFor(() -> !app.connectionStatus.isPwConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, pbx.commands("auth").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> app.connectionStatus.isPwInitDone());
        assertEquals(2, pbx.commands("auth").size());
        assertEquals(1, pbx.readySessions());
    }

    @Test
    public void networkLossDisconnectsAndReturnReconnects() {
        // started without a network: a screen comes and goes before there is a session
        EventBus.getDefault().register(this);
        setNetwork(-1);
        start(EMAIL, PASSWORD);
        Robolectric.buildActivity(Activity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(failures.isEmpty());
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> app.connectionStatus.isPwInitDone());

        changeNetwork(-1);
        waitFor(() -> pbx.readySessions() == 0);
        assertFalse(app.connectionStatus.isPwConnected());
        assertEquals("Network not available", app.connectionStatus.getPwMessage());
        // no reconnect while the network is gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, pbx.commands("auth").size());

        changeNetwork(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> app.connectionStatus.isPwInitDone());
        assertEquals(2, pbx.commands("auth").size());
        assertEquals(1, pbx.readySessions());
    }
}
