package com.zenvavan.glocomgo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenvavan.glocomgo.db.DbHelper;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.model.CallLogEntry;
import com.zenvavan.glocomgo.model.ConnectionStatus;
import com.zenvavan.glocomgo.model.Profile;
import com.zenvavan.glocomgo.pw.CallsManager;
import com.zenvavan.glocomgo.pw.ConfManager;
import com.zenvavan.glocomgo.pw.ExtensionsAvatars;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.ExtensionHintEvent;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.utils.KeysHelper;
import com.zenvavan.glocomgo.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide state shared by the service, the receivers and the screens, reached as App.app.
 */
public class App extends Application {

    public static final String TAG = App.class.getSimpleName();

    public static App app;
    public static DbHelper db;

    public SharedPreferences prefs;
    public Profile profile;
    public ConnectionStatus connectionStatus;
    public CallsManager callsManager;
    public ConfManager confManager;
    public ExtensionsAvatars avatarHashes;
    public PwService pwService;
    public DashboardResponse dashboardResponse = new DashboardResponse();
    /** Activities between onResume and onPause; PBX events are wanted while this is not empty. */
    public List<Activity> foregroundActivities = new ArrayList<>();
    /** Other visible extensions by number (written by the service's executor, read by the UI). */
    public Map<String, Extension> extensions = new ConcurrentHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        profile = Profile.load(this);
        if (TextUtils.isEmpty(profile.getPublicKey())) {
            String[] keys = KeysHelper.generateKeyPair();
            profile.setKeys(keys[0], keys[1]).save();
        }
        db = new DbHelper(this);
        connectionStatus = new ConnectionStatus();
        callsManager = new CallsManager();
        confManager = new ConfManager();
        avatarHashes = ExtensionsAvatars.getInstance(this);
        CommonNotificationsManager.getInstance(this).createNotificationChannels();
        registerActivityLifecycleCallbacks(new ForegroundTracker());

        // "appQuit" is set when the PBX signed this user out for another device: stay down then.
        if (profile.isCompleted() && !prefs.getBoolean("appQuit", false)) {
            Logger.d(TAG, "signed in, starting PwService");
            PwService.start(this);
        }
    }

    /** PwService starts or stops the PBX events depending on foregroundActivities and calls. */
    public void sendStartStopEvent() {
        EventBus.getDefault().post(new PwEvents.StartStopPwEvents());
    }

    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            foregroundActivities.add(activity);
            sendStartStopEvent();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            foregroundActivities.remove(activity);
            // Checked a moment later, so going from one screen of the app to the next (pause
            // comes before the next resume) does not stop and restart the events.
            mainHandler.postDelayed(App.this::sendStartStopEvent, 1000);
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    private NetworkInfo getActiveNetworkInfo() {
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isMobileConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Name of the mobile data network type, e.g. "LTE"; null without an active network. */
    public String getMobileNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null ? info.getSubtypeName() : null;
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Needs READ_PHONE_NUMBERS (READ_PHONE_STATE before API 27); callers check it. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getSimPhoneNumber() {
        return getTelephonyManager().getLine1Number();
    }

    /** ISO country of the SIM in upper case, e.g. "DE"; "" without a SIM. */
    public String getSimCountryCode() {
        String iso = getTelephonyManager().getSimCountryIso();
        return iso == null ? "" : iso.toUpperCase(Locale.ROOT);
    }

    public boolean hasPhoneRadio() {
        return getTelephonyManager().getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Hex SHA-1 of the device's ANDROID_ID: a stable device id for the usage report. */
    @SuppressLint("HardwareIds")
    public String getImeiSha1Hash() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDeviceName() {
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getAndroidOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Keeps CPU and Wi-Fi awake during calls; repeated calls hold each lock once. */
    @SuppressLint("WakelockTimeout")
    public synchronized void acquireWakeLocks() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zenvavan.glocomgo:call");
            wakeLock.setReferenceCounted(false);
            wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.zenvavan.glocomgo:call");
            wifiLock.setReferenceCounted(false);
        }
        Logger.d(TAG, "acquireWakeLocks");
        wakeLock.acquire();
        wifiLock.acquire();
    }

    public synchronized void releaseLocks() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    /** After a logout, the call log, voicemail and extensions of that account are wiped. */
    public void clearDbIfPossible() {
        if (!profile.isLoggedOut()) {
            Logger.w(TAG, "clearDbIfPossible: still signed in, keeping the DB");
            return;
        }
        SQLiteDatabase w = db.getWritableDatabase();
        CallLogEntry.deleteAll(w);
        Voicemail.deleteAll(w);
        w.delete(ExtensionsDao.TABLE, null, null);
        extensions.clear();
    }

    public Extension getExtension(String number) {
        return number == null ? null : extensions.get(number);
    }

    /** Memory only; the caller writes the hint column itself. */
    public void setExtHint(ExtensionHintEvent event) {
        Extension extension = getExtension(event.getExtension());
        if (extension != null) extension.setHint(event.getHint());
    }

    /** Hints by extension, into the loaded extensions and the extensions table. */
    public void updateHints(Map<String, Integer> hints) {
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        w.beginTransaction();
        try {
            for (Map.Entry<String, Integer> hint : hints.entrySet()) {
                Extension extension = getExtension(hint.getKey());
                if (extension != null) extension.setHint(hint.getValue());
                cv.put(ExtensionsDao.HINT, hint.getValue());
                ExtensionsDao.update(w, hint.getKey(), cv);
            }
            w.setTransactionSuccessful();
        } finally {
            w.endTransaction();
        }
    }
}
