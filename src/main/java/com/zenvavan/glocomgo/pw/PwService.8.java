package com.zenvavan.glocomgo.pw;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.events.Events;
import com.zenvavan.glocomgo.sip.events.NetworkConnectivityEvent;
import com.zenvavan.glocomgo.sip.models.SimpleCallStats;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.AccountInfo;
import org.pjsip.CodecInfo;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.utils.PjSipException;

public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener, PjsuaListener {
    public static final String TAG = PwService.class.getSimpleName();

    private ConnectivityChangeReceiver connectivityChangeReceiver;
    private ConnectivityManager connectivityManager;
    private Pjsua pjsua;
    SharedPreferences prefs;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private int networkType = -1;

    private void adjustSoundLevels() {
        float micLevel = App.app.prefs.getFloat("MIC_LEVEL", 1.0f);
        float speakerLevel = App.app.prefs.getFloat("SPEAKER_LEVEL", 1.0f);

        // Mic and speaker are set separately, so a failure on one still lets the other be applied;
        // both default to 1.0.
        try {
            adjustMicLevel(micLevel);
        } catch (PjSipException e) {
            Logger.w(TAG, "Unable to adjust mic level " + e.getMessage());
            e.printStackTrace();
        }

        try {
            adjustSpeakerLevel(speakerLevel);
        } catch (PjSipException e) {
            Logger.w(TAG, "Unable to adjust speaker level " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void holdExistingCalls() throws PjSipException {
        Logger.d(TAG, "holdExistingCalls");
        int[] cs = pjsua.enumCalls();
        for (int i = 0; i < cs.length; i++) {
            pjsua.callSetHold(cs[i], null);
        }
    }

    /**
     * Code 200 marks SIP connected. Any other code with a network and a nonzero expiration reports
     * the server code and text, unless mobile data is in use with SIP over mobile off, which
     * reports code 0. Without a network, or with expiration 0, it reports "network disconnected".
     */
    public void updateProfileSipRegistrationState(int code, String text, int expiration) {
        Logger.d(TAG, "updateProfileSipRegistrationState statusCode=" + code + " statusText=" + text + " expires=" + expiration);
        String cs = pjsua.getStatusText(code);
        Logger.d(TAG, "message=" + cs);
        if (code == 200) {
            App.app.connectionStatus.setSipConnected();
        }
        else {
            if (App.app.isConnected() && expiration != 0) {
                if (App.app.isMobileConnected() == true && App.app.prefs.getBoolean("sipOverMobile", false) == false) {
                    App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
                } else {
                    App.app.connectionStatus.setSipStatus(false, code, cs);
                }
            }
            else {
                App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.network_disconnected));
            }
        }
    }

    private void registerConnectivityChangeReceiver() {
        Logger.d(TAG, "registerConnectivityChangeReceiver");
        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityChangeReceiver() {
        Logger.d(TAG, "unregisterConnectivityChangeReceiver");
        unregisterReceiver(connectivityChangeReceiver);
    }

    private void handleNetworkChange() {
        Logger.d(TAG, "handleNetworkChange");

        // With mobile data active and SIP over mobile off, account 0 is removed rather than moved
        // to the new network, and the status shows code 0 with the "disabled on mobile" text.
        if (App.app.prefs.getBoolean("sipOverMobile", false) == false && App.app.isMobileConnected()) {
            try {
                pjsua.accountDelete(0);
                App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
            }
            catch (PjSipException e) {
                e.printStackTrace();
            }
            return;
        }

        // With no account, there is nothing to migrate, so one is added; otherwise the existing
        // registration and transports are told the IP changed.
        if (pjsua.accountGetCount() == 0) {
            try {
                addAccount("handleNetworkChange");
            } catch (PjSipException e) {
                Logger.w(TAG, "Couldn't add account " + e);
                e.printStackTrace();
            }
        }
        else {
            try {
                pjsua.handleIpChange(new IpChangeParam());
            } catch (PjSipException e) {
                Logger.w(TAG, "Couldn't handle IP change " + e);
                e.printStackTrace();
            }
        }
    }

    private int getConnectivityType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.getType();
        }
        return -1;
    }

    public SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        Logger.d(TAG, "getCallSrtpInfo callId=" + callId);
        return pjsua.getCallSrtpInfo(callId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.TransferActiveCall e) {
        Logger.d(TAG, "onEvent Events.TransferActiveCall");
        int callId = e.getCallId();
        int[] cs = pjsua.enumCalls();
        // callId -1 means no call to transfer; nothing happens if no calls exist.
        if (callId!= -1 && cs != null && cs.length > 0) {
            try {
                pjsua.transferCall(callId, "sip:" + e.getContact() + "@" + App.app.profile.getServerAddress());
                // The local leg is hung up only after transferCall returns without throwing.
                hangupCall(callId);
            } catch (PjSipException pjSipException) {
                Logger.w(TAG, "Couldn't transfer call: " + pjSipException);
                pjSipException.printStackTrace();
            }
        }
    }

    public int getCallsCount() {
        Logger.d(TAG, "getCallsCount");
        // Returns 0 before pjsua exists, so callers such as the receivers can ask at any time.
        return pjsua != null ? pjsua.callGetCount() : 0;
    }

    public void holdCallsExcept(int excludeCallId) throws PjSipException {
        Logger.d(TAG, "holdCallsExcept callId=" + excludeCallId);
        int[] callIds = pjsua.enumCalls();
        for (int i = 0; i < callIds.length; i++) {
            if (callIds[i] != excludeCallId) {
                pjsua.callSetHold(callIds[i], null);
            }
        }
    }

    /**
     * The chosen call is reinvited and every other call is held, so at most that one stays unheld.
     */
    public void focusCall(int callId) throws PjSipException {
        Logger.d(TAG, "focusCall callId=" + callId);
        int[] callIds = pjsua.enumCalls();
        for (int i = 0; i < callIds.length; i++) {
            if (callIds[i] == callId) {
                pjsua.callReinvite(callIds[i]);
            }
            else {
                pjsua.callSetHold(callIds[i], null);
            }
        }
    }

    /**
     * The first enumerated call is taken as current; null when there are no calls.
     */
    public CallInfo getCurrentCall() throws PjSipException {
        int[] cs = pjsua.enumCalls();

        if (cs.length > 0) {
            return pjsua.callGetInfo(cs[0]);
        }

        return null;
    }

    public void reinviteCurrentCall() throws PjSipException {
        Logger.d(TAG, "reinviteCurrentCall");
        int[] cs = pjsua.enumCalls();

        if (cs.length > 0) {
            reinviteCall(cs[0]);
        }
    }

    /**
     * Only account index 0 is used, so any existing account is deleted first to keep a single
     * registration.
     */
    public void reAddAccount() throws PjSipException {
        Logger.d(TAG, "reAddAccount");
        if (pjsua.accountGetCount() == 0) {
            addAccount("reAddAccount");
        }
        else {
            pjsua.accountDelete(0);
            addAccount("reAddAccount");
        }
    }

    public String getErrorDesc(int errorCode) {
        return pjsua.getErrorDesc(errorCode);
    }

    public void restartPjsua(boolean killAll) throws PjSipException {
	    Logger.d(TAG, "restartPjsua force=" + killAll);

	    // killAll cancels call notifications and restarts even with calls up; without it, a
	    // restart happens only when no calls exist.
	    if (killAll) {
	        CommonNotificationsManager.getInstance(this).cancelCalls();
            pjsua.destroy2(0);
            startPjsua();
            // After a restart, the account is added again unless mobile data is in use with SIP
            // over mobile off.
            if (prefs.getBoolean("sipOverMobile", false) == false && App.app.isMobileConnected() == true) {
                Logger.w(TAG, "Sip over mobile disabled");
            } else {
                addAccount("restartPjsua");
            }
        }
        else if (pjsua.callGetCount() == 0) {
            pjsua.destroy2(0);
            startPjsua();
            if (prefs.getBoolean("sipOverMobile", false) == false && App.app.isMobileConnected() == true) {
                Logger.w(TAG, "Sip over mobile disabled");
            } else {
                addAccount("restartPjsua");
            }
        }
        else {
            Logger.w(TAG, "Not restarting pjsua, there are active calls");
        }
    }

    /**
     * Counts only calls whose inv state is 5; calls in state 0 are skipped.
     */
    public int getActiveCallsCount() throws PjSipException {
        int count = 0;
        List<CallInfo> infos = getCalls();
        for (CallInfo info : infos) {
            if (info.getInvState() == 0) continue;
            if (info.getInvState() == 5) {
                count++;
            }
        }

        return count;
    }

    public void transferCall(int callId, int destinationCallId) throws PjSipException {
        pjsua.transferReplaceCall(callId, destinationCallId);
    }

    public CodecInfo[] getCodecInfos() throws PjSipException {
        return pjsua.getCodecsInfo();
    }

    public interface CallStateListener {
        void onCallStateChanged(CallInfo call);
    }

    public static class SipCallsUpdated {

    }

    public void deleteAccount() {
        // No-op when pjsua is not created or has no account; a failed delete is only printed.
        if (pjsua != null && pjsua.accountGetCount() > 0) {
            try {
                pjsua.accountDelete(0);
            }
            catch (PjSipException e) {
                e.printStackTrace();
            }
        }
    }

    public void retryRegisterIfNeeded(String from) throws PjSipException {
        boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);

        Logger.d(TAG, "retryRegisterIfNeeded from="+from + " sipovermobile:" + sipOverMobile + " isMobile:" + App.app.isMobileConnected());

        // Before returning, the status is set to "disabled on mobile" and any existing account is
        // removed.
        if (sipOverMobile == false && App.app.isMobileConnected()) {
            Logger.w(TAG, "Not adding account, SIP over mobile is disabled");
            App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
            if (pjsua.accountGetCount() > 0) {
                pjsua.accountDelete(0);
            }
            return;
        }

        if (pjsua.accountGetCount() == 0) {
            addAccount("retryRegisterIfNeeded");
        }
        else {
            // With an account present, only its info is read and logged; no re-registration
            // happens here.
            AccountInfo info = pjsua.accountGetInfo(0);
            Logger.d(TAG, "accountInfo=" + info );
            if (info.isOnlineStatus()) {
                info.getStatusCode();
            }
        }
    }

    private TelephonyManager telephonyManager;

    private class CustomPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_IDLE");

                    // ringerMode stays -1 until disableRinger has saved a mode, so the ringer is
                    // restored only after it was actually silenced.
                    if (ringerMode > -1) {
                        restoreRinger();
                    }

                    int activeCalls = 0;
                    try {
                        activeCalls = getActiveCallsCount();
                    } catch (PjSipException e) {
                        Logger.w(TAG, "Couldn't get active calls count");
                        e.printStackTrace();
                    }

                    // Runs only when exactly one call is in state 5; reinviteCurrentCall then
                    // reinvites the first enumerated call.
                    if (activeCalls == 1)  {
                        try {
                            reinviteCurrentCall();
                        } catch (PjSipException e) {
                            Logger.w(TAG, "Couldn't reinvite current call");
                            e.printStackTrace();
                        }
                    }
                    EventBus.getDefault().post("CALL_STATE_IDLE");
                }
                break;
                case TelephonyManager.CALL_STATE_RINGING: {
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_RINGING");
                    // Only while SIP calls exist: after a 1000 ms delay, the cellular ringer is
                    // silenced and in-call tone 1 plays instead.
                    if (getCallsCount() > 0) {
                        mainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disableRinger();
                                MediaManager.getInstance(App.app).playInCallTone(1);
                            }
                        }, 1000);
                    }
                } break;
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_OFFHOOK");
                    EventBus.getDefault().post("CALL_STATE_OFFHOOK");
                    try {
                        // -2 matches no call id, so every SIP call is held while the cellular call
                        // is off hook.
                        holdCallsExcept(-2); // put all calls on hold
                    } catch (PjSipException e) {
                        Logger.w(TAG, "Error putting calls on hold in CALL_STATE_OFFHOOK");
                        e.printStackTrace();
                    }
                } break;
            }
        }
    }

    private class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "ConnectivityChangeReceiver onReceive");
            debugIntent(intent, TAG + " ConnectivityChangeReceiver");

            // Tone 6 marks the network change to users already in a SIP call; it is posted to the
            // main thread.
            if (getCallsCount() > 0) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "ConnectivityChangeReceiver onReceive has calls play tone");
                        MediaManager.getInstance(App.app).playInCallTone(6);
                    }
                });
            }

            // -1 means no active network; it is also the starting value of networkType, so the
            // first real network always counts as a change.
            int type = getConnectivityType();
            if (type != -1) {
                boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);
                // Returns before posting NetworkConnectivityEvent(true), so listeners get no
                // "connected" event on mobile data while SIP over mobile is off.
                if (App.app.isMobileConnected() && sipOverMobile == false) {
                    Logger.w(TAG, "SIP disabled on mobile data, no-op");
                    return;
                }

                // networkType is updated only in the else branch, so a broadcast that adds the
                // account leaves it unchanged and the next broadcast of the same type still calls
                // handleNetworkChange.
                if (pjsua.accountGetCount() == 0) {
                    try {
                        addAccount("ConnectivityChangeReceiver onReceive");
                    } catch (PjSipException e) {
                        Logger.w(TAG, "Couldn't add account " + e);
                        e.printStackTrace();
                    }
                }
                else if (type != networkType) {
                    networkType = type;
                    handleNetworkChange();
                }
                EventBus.getDefault().post(new NetworkConnectivityEvent(true));
            }
            else if (getCallsCount() > 0) {
                EventBus.getDefault().post(new NetworkConnectivityEvent(false));
            }
        }

        private void debugIntent(Intent intent, String tag) {
            Logger.v(tag, "action: " + intent.getAction());
            Logger.v(tag, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Logger.v(tag, "key [" + key + "]: " + extras.get(key));
                }
            }
            else {
                Logger.v(tag, "no extras");
            }
        }
    }

    public boolean hasGsmCallActive() {
        // False when no TelephonyManager is set; any state other than IDLE counts as active.
        return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    private int ringerMode = -1;
    private void disableRinger() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 23 (M) on, changing the ringer mode needs notification policy access; without
        // it the method returns before saving ringerMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Logger.w(TAG, "Couldn't disable ringer, ACCESS_NOTIFICATION_POLICY not granted");
                return;
            }
        }
        Logger.d(TAG, "disableRinger");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The previous mode is saved before silencing so restoreRinger can put it back when the
        // cellular call goes idle.
        ringerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    private void restoreRinger() {
        Logger.d(TAG, "restoreRinger");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(ringerMode);
    }

    public CallStats getCallStats(int callId) throws PjSipException {
        return pjsua.getCallStats(callId);
    }

    private Map<String, SimpleCallStats> callStats = new HashMap<>();

    /**
     * Returns the live map, not a copy; changes made by callers are seen here.
     */
    public Map<String, SimpleCallStats> getCallStats() {
        return callStats;
    }

    public void setCallStats(Map<String, SimpleCallStats> callStats) {
        this.callStats = callStats;
    }

    public interface ResolveDnsListener {
        void onDone(String address, int port);
        void onDnsResolutionFailed();
    }

    private List<CodecPriorityActivity.CodecDesc> allowedCodecs = null;
    private List<CodecPriorityActivity.CodecDesc> disabledCodecs = null;

    private void setAllowedCodecs() {
        if (allowedCodecs == null) {
            allowedCodecs = new ArrayList<>();
            // Priorities descend from 128 to 125, so Opus ranks first and G.711 alaw last.
            allowedCodecs.add(new CodecPriorityActivity.CodecDesc("Opus", "opus/48000/2", 128));
            allowedCodecs.add(new CodecPriorityActivity.CodecDesc("G.722", "G722/16000/1", 127));
            allowedCodecs.add(new CodecPriorityActivity.CodecDesc("G.711 ulaw", "PCMU/8000/1", 126));
            allowedCodecs.add(new CodecPriorityActivity.CodecDesc("G.711 alaw", "PCMA/8000/1", 125));
        }
    }

    private void setDisabledCodecs() {
        if (disabledCodecs == null) {
            disabledCodecs = new ArrayList<>();
            // Priority 0 marks these codecs as disabled.
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("speex@16000", "speex/16000/1", 0));
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("speex@8000", "speex/8000/1", 0));
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("speex@32000", "speex/32000/1", 0));
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("iLBCx@8000", "iLBC/8000/1", 0));
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("GSM@8000", "GSM/8000/1", 0));
        }
    }

    public List<CodecPriorityActivity.CodecDesc> getAllowedCodecs() {
        if (allowedCodecs == null) {
            setAllowedCodecs();
        }
        // A copy is returned so callers can reorder or edit it without changing the cached
        // defaults.
        return new ArrayList<>(allowedCodecs);
    }

    public List<CodecPriorityActivity.CodecDesc> getDisabledCodecs() {
        if (disabledCodecs == null) {
            setDisabledCodecs();
        }
        return new ArrayList<>(disabledCodecs);
    }

    public class PwServiceBinder extends Binder {
        /**
         * Lets bound clients reach this service instance directly.
         */
        public PwService getService() {
            return PwService.this;
        }
    }

    public static class BitrateChangedEvent {
        private int bitrate;
        public BitrateChangedEvent(int bitrate) {
            this.bitrate = bitrate;
        }
        public int getBitrate() {
            return bitrate;
        }
        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }
    }
}
