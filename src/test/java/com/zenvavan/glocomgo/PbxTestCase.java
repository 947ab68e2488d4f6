package com.zenvavan.glocomgo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zenvavan.glocomgo.pw.ExtensionsAvatars;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.models.CallLog;
import com.zenvavan.glocomgo.sip.service.MediaManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.pjsip.FarParty;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import pbx.PbxDns;
import pbx.PbxHttp;
import pbx.PbxServer;

/**
 * Base of the tests that run the app against the PBX stand-in (stubs/pbx) on loopback. The test plays the Android
 * host: it creates PwService when the app starts or binds it, and sets the device's network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PbxTestCase {
    public static final String EMAIL = "alice@" + PbxServer.DOMAIN;
    public static final String PASSWORD = "alice123";

    /** The REST side, one for the JVM: api.Api reads its base URL setting once. */
    protected static PbxHttp http;
    protected PbxServer pbx;
    private PbxDns dns;
    protected App app;
    protected ServiceController<PwService> service;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startPbx() throws Exception {
        PbxServer.verbose = false;
        if (http == null) {
            http = new PbxHttp(0);
            System.setProperty("api.base.url", http.getBaseUrl());
        }
        pbx = new PbxServer().start(0);
        dns = new PbxDns(0, PbxServer.HOST, pbx.getPort());
        System.setProperty("dns.server", "127.0.0.1:" + dns.getPort());
        ResolverConfig.refresh(); // dnsjava caches the config, dns.server included
        Lookup.refreshDefault();
        app = (App) RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        FarParty.setRegistrationStatus(200);
        FarParty.RECEIVED.clear();
    }

    @After
    public void stopPbx() {
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
        if (service != null) {
            service.destroy();
        }
        pbx.stop();
        dns.stop();
        // Robolectric makes an Application per test where a device has one per process: drop the singletons and the
        // event bus (with the subscribers this test left) that keep this test's, so the next test's App makes its own.
        for (Class<?> c : new Class<?>[]{MediaManager.class, CommonNotificationsManager.class, ExtensionsAvatars.class, CallLog.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** The device's active network: a ConnectivityManager type, or -1 for none. */
    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The network changes while the app runs: sets it and sends the broadcast Android sends. */
    protected void changeNetwork(int type) {
        setNetwork(type);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Opens a screen (created, started, resumed); it is closed after the test, as screens left open stay subscribed. */
    protected <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Creates PwService as Android would for a start or bind, and lists it as running. */
    protected PwService createService() {
        service = Robolectric.buildService(PwService.class).create();
        PwService pwService = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwService.class),
                pwService.onBind(new Intent()));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PwService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return pwService;
    }

    /** Completes the profile for the given user and starts PwService the way the start does. */
    protected PwService start(String email, String password) {
        app.profile.setEmail(email).setPassword(password).setServerAddress(PbxServer.HOST).setServerPort(pbx.getPort()).save();
        PwService pwService = createService();
        service.startCommand(0, 1);
        return pwService;
    }

    /** Signs in as the given user the way the start does once the profile is complete, and waits for init. */
    protected PwService signIn(String email, String password) {
        PwService pwService = start(email, password);
        waitFor(() -> app.connectionStatus.isPwInitDone());
        return pwService;
    }

    /** Runs the main looper until the condition holds (socket threads post their results there). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
