package com.zenvavan.glocomgo.pw;
import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallbackResp;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.service.ConnectivityEvents;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackPhoneNumber;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.utils.PjSipException;

/**
 * Android service that owns the PW server connection and the pjsua SIP stack. It tracks network
 * changes and turns EventBus requests into PW commands.
 */
public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener,
        PjsuaListener {
    public static final String TAG;

    private int startId;
    private IBinder binder = new PwServiceBinder();
    private Pjsua pjsua;

    private MediaManager mediaManager;
    private PwConnection pwConnection;
    boolean mAllowRebind;
    Handler handler;
    SharedPreferences prefs;
    private SettingsContentObserver mSettingsContentObserver;
    BroadcastReceiver networkBroadcastReceiver;
    int currentNetworkType = -1;

    private CustomPhoneStateListener phoneStateListener;

    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;

    private boolean mServiceIsStarted;
    private boolean mNoPwEvents;

    EventBus mEventBus = EventBus.getDefault();

    private int networkType = -1;
    private int accountStatusCode = -1;


    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        destroyed = false;
        handler = new Handler();
        App.app.pwService = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read before the receiver is registered, so the immediate broadcast for the current
        // network matches this type and is not treated as a change.
        currentNetworkType = getCurrentNetworkType();
        registerNetworkBroadcastReceiver();
        mEventBus.register(this);
        // Any notice of a login on another device is removed once the service runs again.
        CommonNotificationsManager.getInstance(this).cancelLoggedOnOtherDevice();
        CommonNotificationsManager.getInstance(this).showServiceRunningNotif(this);

        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        networkType = getConnectivityType();
        registerConnectivityChangeReceiver();

        mediaManager = MediaManager.getInstance(this);
        // Codec settings are applied before startPjsua below.
        setAllowedCodecs();
        setDisabledCodecs();

        // SIP
        try {
            startPjsua();
        } catch (PjSipException e) {
            e.printStackTrace();
            Logger.e(TAG, "Error starting pjsua: " + e);
            App.app.connectionStatus.setSipStatus(false, accountStatusCode, e.getMessage());
        }
        // With "sipOverMobile" off, which is the default, no SIP account is added while on mobile
        // data, even when connected.
        if (!App.app.prefs.getBoolean("sipOverMobile", false) && App.app.isMobileConnected()) {
            Logger.w(TAG, "Not adding account, SIP disabled for mobile");
        } else if (App.app.isConnected()) {
            try {
                addAccount("onCreate");
            } catch (PjSipException e) {
                e.printStackTrace();
                Logger.e(TAG, "Error adding account:" + e);
                App.app.connectionStatus.setSipStatus(false, accountStatusCode, e.getMessage());
            }
        } else {
            Logger.w(TAG, "Not adding account, no network connectivity");
        }

        // The call-state listener is registered only with READ_PHONE_STATE. Otherwise
        // phoneStateListener stays null.
        if (Permissions.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            if (this.telephonyManager != null) {
                this.phoneStateListener = new CustomPhoneStateListener();
                telephonyManager.listen(this.phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
    }

    private void createAndConnect() {
        // Re-registers this instance if the App reference was cleared.
        if (App.app.pwService == null) {
            App.app.pwService = this;
        }
        // One connection is kept and reused. connect() is called on both the new and the reused
        // instance.
        if (pwConnection == null) {
            Logger.d(TAG, "Creating new PW connection");
            App.app.connectionStatus.setPwConnecting();
            pwConnection = new PwConnection(App.app.profile.getServerAddress(), App.app.profile.getServerPort(), this,
                    this, handler);
        } else {
            Logger.d(TAG, "Reusing existing PW connection");
        }
        pwConnection.connect();
    }

    public boolean isPwConnectionEstablished() {
        // True only when a connection exists and is in state 6.
        return pwConnection != null && pwConnection.isInState(6);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand startId=" + startId);
        if (!mServiceIsStarted) {
            mServiceIsStarted = true;
        }

        this.startId = startId;
        // PW connects only with network and a profile that is not logged out. SIP handling below
        // does not depend on this.
        if (App.app.isConnected() && !App.app.profile.isLoggedOut()) {
            Logger.d(TAG, "onStartCommand:Create and connect app is connected");
            createAndConnect();
        }

        boolean sipDisabled = !App.app.prefs.getBoolean("sipOverMobile", false)
                && App.app.isMobileConnected();
        if (sipDisabled) {
            Logger.w(TAG, "SIP disabled on mobile data, no-op");
            // Reported with code 0 and a readable reason, so the UI shows why SIP is down.
            App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
        } else {
            // An account is added only when pjsua has none, so repeated start commands do not add
            // duplicates.
            if (pjsua.accountGetCount() == 0) {
                try {
                    addAccount("onStartCommand");
                } catch (PjSipException e) {
                    e.printStackTrace();
                    Logger.e(TAG, "Error adding account:" + e);
                    App.app.connectionStatus.setSipStatus(false, accountStatusCode, e.getMessage());
                }
            }
        }

        // If the system kills the process, the service is not recreated. It runs again only on an
        // explicit start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind");
        // onRebind is called on a later bind only when this returns true.
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d(TAG, "onRebind");
    }

    private boolean destroyed = false;

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // Set first so that receiver callbacks arriving during the rest of teardown return early.
        destroyed = true;
        mEventBus.unregister(this);

        // Cleared early so that code going through App no longer reaches this service.
        App.app.pwService = null;
        MediaManager.getInstance(this).stopRingAndUnfocus();
        MediaManager.getInstance(this).unsetAudioInCall();

        if (pwConnection != null) {
            // Disconnect finishes asynchronously. The status is updated only in onDone, and
            // connectionStatus is checked there because it is read after teardown.
            pwConnection.disconnect(new PwConnection.DisconnectListener() {
                @Override
                public void onDone() {
                    if (App.app.connectionStatus != null) {
                        App.app.connectionStatus.setPwStatus(false, -1, "Service destroyed");
                    }
                    Logger.d(TAG, "PwConnection destroyed");
                }
            });
        }

        // unregisterReceiver throws if the receiver is not registered. The failure is logged and
        // teardown continues.
        try {
            unregisterReceiver(networkBroadcastReceiver);
        } catch (Exception e) {
            Logger.w(TAG, "networkBroadcastReceiver not registered");
        }

        if (Permissions.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            // The listener exists only if permission was granted in onCreate. The null check
            // covers permission granted after that.
            if (this.telephonyManager != null && this.phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

        CommonNotificationsManager.getInstance(this).cancelCallNotifs();
        this.unregisterConnectivityChangeReceiver();
        EventBus.getDefault().unregister(this);
        // Stopped after receivers and subscribers are removed, so no callback reaches it during
        // destruction.
        this.pjsua.destroy2(0);

        App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.network_disconnected));
        if (mediaManager != null) {
            mediaManager.stop();
        }

        super.onDestroy();
    }


    /**
     * Returns -1 when there is no active network. The receiver uses the same value.
     */
    int getCurrentNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        } else {
            return -1;
        }
    }

    void registerNetworkBroadcastReceiver() {
        networkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Logger.d(TAG, "onReceive android.net.conn.CONNECTIVITY_CHANGE");

                // Broadcasts can still arrive while the service is being torn down. Without this
                // check they would reconnect a destroyed service.
                if (destroyed) {
                    Logger.w(TAG, "PwService destroyed, not handling network change");
                    return;
                }

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                ConnectivityEvents.ConnectivityChanged connectivityChanged = new ConnectivityEvents.ConnectivityChanged();
                // Starts as not connected. The event is posted only when the type changes, never
                // on loss of network.
                connectivityChanged.setNotConnected();

                if (activeNetwork != null) {
                    Logger.i(TAG, "currentNetworkType: " + currentNetworkType + "  activeNetwork type: "
                            + activeNetwork.getType());
                    // Only a change of network type reconnects and posts an event. Repeated
                    // broadcasts for the same type are ignored.
                    if (currentNetworkType != activeNetwork.getType()) {
                        currentNetworkType = activeNetwork.getType();
                        if (App.app.profile.isCompleted() && !App.app.profile.isLoggedOut()) {
                            Logger.d("TAG", "onReceive:Create and connect network changed");
                            createAndConnect();
                        }
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                            connectivityChanged.setMobileConnected();
                        } else {
                            connectivityChanged.setOtherConnected();
                        }
                        mEventBus.post(connectivityChanged);
                    }
                } else {
                    // Reset to -1, the no-network value from getCurrentNetworkType, so the next
                    // network to appear always counts as a change and reconnects.
                    currentNetworkType = -1;
                    App.app.connectionStatus.setPwStatus(false, 0, "Network not available");
                    if (pwConnection != null) {
                        pwConnection.disconnect(new PwConnection.DisconnectListener() {
                            @Override
                            public void onDone() {
                                Logger.d(TAG, "PwConnection destroyed, no network connectivity");
                            }
                        });
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkBroadcastReceiver, intentFilter);
    }

    private void placeCallback(String number) {
        PwCommandBody body = new PwCommandBody("switch_device");
        body.getAction().addProperty("action", "call");
        body.getAction().addProperty("actionid", "ACTION_CALLBACK");
        // The action id is set both inside the action object and on the command body.
        body.setActionId("ACTION_CALLBACK");

        String from_number = App.app.profile.getPhoneNumber();
        // The number is reformatted only when AUTO_NUMBER_FORMATTING is on. Otherwise the stored
        // profile number is sent as is.
        if (App.app.prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
            from_number = PhoneNumberUtils.formatNumber(
                    from_number,
                    App.app.profile.getCountryCode(),
                    App.app.profile.getPbxCountryPrefix());
        }
        body.getAction().addProperty("from_number", from_number);
        body.getAction().addProperty("number", number);

        pwConnection.preparePwCommand(body, PwResponse.class).enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_CALLBACK call.enqueue onCompleted: " + response);
                response.isSuccessful();
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_CALLBACK call.enqueue onError " + throwable);
                CallbackResp resp = new CallbackResp();
                resp.setSuccess(false);
                resp.setMessage(throwable.getMessage());
                // Only failures post a CallbackResp from here. Success posts nothing.
                EventBus.getDefault().post(resp);
            }
        });
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckVoiceMail check) {
        Logger.d(TAG, "onEvent GetVoiceMailEvent");
        // Voicemail is checked only while PW reports connected. Otherwise the request is dropped,
        // not queued.
        if (App.app.connectionStatus.isPwConnected()) {
            checkVoiceMail();
        } else {
            Logger.i(TAG, "pw not registered, not checking voicemail");
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetVoicemailList voicemailList) {
        Logger.d(TAG, "onEvent GetVoicemailList");
        getVoicemailList();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchVoicemailFile needFile) {
        Logger.d(TAG, "onEvent FetchVoicemailFileEvent");
        fetchVoicemailFile(needFile);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ArchiveVoicemail archiveVoicemail) {
        Logger.d(TAG, "onEvent ArchiveVoicemailsEvent");
        archiveVoicemails(archiveVoicemail);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteVoicemail deleteVoicemail) {
        Logger.d(TAG, "onEvent DeleteVoicemailsEvent");
        deleteVoicemails(deleteVoicemail);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RetryLogin retryLogin) {
        Logger.d(TAG, "onEvent PwEvents.RetryLogin createAndConnect");
        this.createAndConnect();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetEditions editions) {
        Logger.d(TAG, "onEvent " + editions.getClass().getSimpleName());
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitiateCallback callback) {
        Logger.d(TAG, "onEvent " + callback.getClass().getSimpleName());
        this.placeCallback(callback.number);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GetExtensionsEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched fetched) {
        Logger.d(TAG, "onEvent");
        CommonNotificationsManager.getInstance(this).showNotificationForVoicemail(fetched.newVoicemailList);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChangeAvatar changeAvatar) {
        Logger.d(TAG, "onEvent " + changeAvatar.getClass().getSimpleName());
        PwCommandBody body = new PwCommandBody("cmd_set_avatar");
        // The format is declared as "jpg" to match the JPEG compression in encodeAvatarBase64.
        body.getAction().addProperty("data", encodeAvatarBase64(changeAvatar.getAvatarUri()));
        body.getAction().addProperty("format", "jpg");
        pwConnection.preparePwCommand(body, PwResponse.class).enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_SET_AVATAR call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    mEventBus.post(new PwEvents.AvatarChangeResponse(true));
                } else {
                    mEventBus.post(new PwEvents.AvatarChangeResponse(false, response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_SET_AVATAR call.enqueue onError " + throwable);
                mEventBus.post(new PwEvents.AvatarChangeResponse(false, throwable.getMessage()));
            }
        });
    }

    /**
     * Compresses the file at quality 100 and Base64-encodes it. Base64.DEFAULT inserts line breaks
     * into the output.
     */
    private String encodeAvatarBase64(String avatarUri) {
        Logger.d(TAG, "encodeAvatarBase64 avatarUri=" + avatarUri);
        Bitmap bm = BitmapFactory.decodeFile(Uri.parse(avatarUri).getPath());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedImage;
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetMobilePhones event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        PwCommandBody body = new PwCommandBody("cmd_get_mobile_phones");
        pwConnection.preparePwCommand(body, MobilePhonesResponse.class).enqueue(new PwCommand.Callback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.d(TAG, "ACTION_GET_MOBILE_PHONES call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    List<PhoneNumber> phoneNumbers = new ArrayList<>();
                    // phones is a list of maps from number to label. For example, two maps with
                    // one entry each give two PhoneNumbers, kept in list order.
                    for (int i = 0; i < response.getPhones().size(); i++) {
                        for (Map.Entry<String, String> entry : response.getPhones().get(i).entrySet()) {
                            String n = entry.getKey();
                            PhoneNumber pn = new PhoneNumber(n, entry.getValue());
                            phoneNumbers.add(pn);
                        }
                    }
                    // Saved to the profile before the event is posted, so subscribers read the new
                    // list.
                    App.app.profile.setPhoneNumbers(phoneNumbers).save();
                    mEventBus.post(new PwEvents.GotMobilePhones(phoneNumbers));
                } else {
                    mEventBus.post(new PwEvents.GotMobilePhones(response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_GET_MOBILE_PHONES call.enqueue onError " + throwable);
                mEventBus.post(new PwEvents.GotMobilePhones(throwable.getMessage()));
            }
        });
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetPhoneNumbers event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        // Format:
        // "phones":[{"<number>":"<label>"},{"<number>":"<label>"}]
        JsonArray jsonArray = new JsonArray();
        for (CallbackPhoneNumber pn : event.phoneNumbers) {
            // Each number is formatted for dialling from outside the PBX country before it becomes
            // a JSON key.
            String n = PhoneNumberUtils.formatNumberOutOfCountry(pn.getPhoneNumber(), App.app.profile.getPbxCountryPrefix());
            JsonObject jsonObject = new JsonObject();
            // Each number gets its own object, so duplicate numbers are sent as separate entries
            // rather than merged.
            jsonObject.addProperty(n, pn.getLabel());
            jsonArray.add(jsonObject);
        }
        PwCommandBody body = new PwCommandBody("cmd_set_mobile_phones");
        body.getAction().add("phones", jsonArray);
        pwConnection.preparePwCommand(body, MobilePhonesResponse.class).enqueue(new PwCommand.Callback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.d(TAG, "ACTION_SET_MOBILE_PHONES call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    mEventBus.post(new PwEvents.SetPhoneNumbersResponse(true));
                } else {
                    mEventBus.post(new PwEvents.SetPhoneNumbersResponse(response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_SET_MOBILE_PHONES call.enqueue onError " + throwable);
                mEventBus.post(new PwEvents.SetPhoneNumbersResponse(throwable.getMessage()));
            }
        });
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartStopPwEvents event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // Events are wanted while any activity is in the foreground or any call exists. They are
        // stopped only when both are absent.
        boolean noEvents = App.app.foregroundActivities.isEmpty() && getCallsCount() == 0;
        // The command is sent only when the wanted state differs from the last one requested.
        // Repeated events with the same state send nothing.
        if (mNoPwEvents == noEvents) {
            return;
        }
        // This records the requested state before the server answers, so it is not a confirmed
        // state.
        mNoPwEvents = noEvents;
        Logger.i(TAG, "noEvents=" + noEvents);
        PwCommandBody body = new PwCommandBody("cmd_start_stop_events");
        // 1 asks the server to start sending events and 0 asks it to stop.
        body.getAction().addProperty("start", mNoPwEvents ? 0 : 1);
        pwConnection.preparePwCommand(body, MobilePhonesResponse.class).enqueue(new PwCommand.Callback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.d(TAG, "ACTION_START_STOP_EVENTS call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    // Read at completion time, so it reflects the latest requested state, not the
                    // one this command sent.
                    if (!mNoPwEvents) {
                        refreshHints();
                        // Both capabilities must be present before either status is checked.
                        if (PbxwareConfig.getInstance(App.app).canBlockCallerId()
                                && PbxwareConfig.getInstance(App.app).callForwardCall()) {
                            checkCallerIdBlockedStatus();
                            checkCallForwardingStatus();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_START_STOP_EVENTS call.enqueue onError " + throwable);
            }
        });
    }
}
