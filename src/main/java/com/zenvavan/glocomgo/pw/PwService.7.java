package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.sip.events.IpChangeEvent;
import com.zenvavan.glocomgo.sip.models.SimpleCallStats;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.Account;
import org.pjsip.Credentials;
import org.pjsip.LoggingConfig;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaConfig;
import org.pjsip.PjsuaListener;
import org.pjsip.RegInfo;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.transport.QosParams;
import org.pjsip.transport.TlsSetting;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;

/**
 * Hosts the pjsua stack. It starts the stack, adds the SIP account, places and answers calls,
 * samples call stats and reacts to pjsua callbacks.
 */
public class PwService extends Service implements PwConnection.PwEventListener,
        PwConnection.PwConnectionListener, PjsuaListener {

    public static final String TAG;

    private Pjsua pjsua;

    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();
    private Map<String, SimpleCallStats> callStats = new HashMap<>();

    /**
     * Stays -1 until startRecording creates a recorder.
     */
    private int recId = -1;
    private boolean alreadyRecording;
    /**
     * Holds the last op type seen in onIpChangeProgress.
     */
    public int ipChangeOpType;
    private Timer callStatsTimer;
    /**
     * The last bitrate reported by onBitrateChanged, 0 until the first report. It is used in stats
     * entries.
     */
    private int opusBitrate = 0;

    /**
     * -1 means no active call. It is set when a call is placed, reinvited or answered through the
     * private overload, and cleared on hangup.
     */
    private int activeCallId = -1;
    private ToneGenerator toneGenerator = null;
    private boolean watchCallStats;

    private List<CodecPriorityActivity.CodecDesc> allowedCodecs = null;
    private List<CodecPriorityActivity.CodecDesc> disabledCodecs = null;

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

    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public interface CallStateListener {
        void onCallStateChanged(CallInfo callInfo);
    }

    private void startCallStatsCollecting(final CallInfo callInfo) {

        Logger.d(TAG, "startCallStatsCollecting callStatsTimer is null: " + (callStatsTimer == null));
        // There is only one timer per service. A later call while the timer exists keeps sampling
        // the first call's CallInfo.
        if (callStatsTimer != null) return;
        callStatsTimer = new Timer("stats");

        TimerTask statsTimerTask = new TimerTask() {
            @Override
            public void run() {

                try {
                    // When watchCallStats is false the timer keeps running, but each tick returns
                    // without work.
                    if (!watchCallStats) return;
                    CallStats stats = pjsua.getCallStats(callInfo.getId());
                    Logger.d(TAG, "stats=" + stats);

                    // This is called on every tick, but alreadyRecording limits recorder setup to
                    // once.
                    startRecording(callInfo, stats);

                    // Entries are keyed by the SIP Call-ID string, while the stats query above
                    // uses the numeric pjsua call id.
                    if (!callStats.containsKey(callInfo.getCallId())) {
                        callStats.put(callInfo.getCallId(), new SimpleCallStats(callInfo.getRemoteContact()));
                    }

                    callStats.get(callInfo.getCallId()).setCodec(stats.getCodecName() + "@" + stats.getCodecClockRate() + "kHz");

                    // Byte rates are divided by 1000, so 64000 becomes 64.0. opusBitrate is the
                    // last value from onBitrateChanged, so 24000 gives 24.0.
                    callStats.get(callInfo.getCallId()).getStatsEntries().add(new SimpleCallStats.SimpleCallStatsEntry((float) stats.getTxRtcpStreamStats().getJitterMax(),
                            (float) stats.getRxRtcpStreamStats().getJitterMax(),
                            stats.getTxRtcpStreamStats().getAvgBps() / 1000f,
                            stats.getRxRtcpStreamStats().getAvgBps() / 1000f,
                            (float) stats.getTxRtcpStreamStats().getPacketLossPercentage(),
                            (float) stats.getRxRtcpStreamStats().getPacketLossPercentage(),
                            opusBitrate / (float) 1000));

                    // Subscribers get the CallInfo captured when collection started, not a freshly
                    // queried one.
                    EventBus.getDefault().post(callInfo);

                } catch (PjSipException e) {
                    Logger.w(TAG, "Error getting call stats: " + e.getMessage());
                    e.printStackTrace();

                    // stop collecting on error
                    callStatsTimer.cancel();
                }
            }
        };
        // The first tick runs after 500 ms, then every 2000 ms at a fixed rate, on the timer's own
        // thread rather than the main thread.
        callStatsTimer.scheduleAtFixedRate(statsTimerTask, 500, 2000);
    }

    private void startRecording(CallInfo callInfo, CallStats stats) {
        Logger.d(TAG, "startRecording alreadyRecording=" + alreadyRecording);
        if (!alreadyRecording && App.app.prefs.getBoolean("RECORD_CALLS", false)) {
            // The flag is set before the attempt, so a failed recorder setup is not retried on
            // later ticks.
            alreadyRecording = true;

            SimpleDateFormat sdf = new SimpleDateFormat("dd'_'MM'_'HH:mm:ss");

            Logger.d(TAG, "startRecording");

            try {
                String date = sdf.format(new Date());
                String destinationNumber = Utils.getExtension(callInfo.getRemoteInfo()).replace("*", "");
                String network = App.app.isMobileConnected() ? App.app.getMobileNetworkType() : "WiFi";
                String codec = stats != null && !TextUtils.isEmpty(stats.getCodecName()) ? (stats.getCodecName() + "_" + stats.getCodecClockRate()) : "unknown";
                // The file name joins the destination with '*' removed, the time, the network type
                // and the codec name plus clock rate. The codec part is "unknown" when there are
                // no stats or the name is empty.
                String fileName = Environment.getExternalStorageDirectory() + "/" + destinationNumber + "_" + date + "_" + network + "_" + codec + ".wav";
                Logger.d(TAG, "fileName=" + fileName);

                recId = pjsua.recorderCreate(fileName, 0, null, -1, 0);

                Logger.d(TAG, "recId=" + recId);

                int recPort = pjsua.recorderGetConfPort(recId);
                // The first media entry is taken as the audio stream, so the call must have at
                // least one.
                int audioConfPort = callInfo.getMedia().get(0).getStream().getAudio().getConfPort();
                Logger.d(TAG, "recPort=" + recPort + " audioConfPort=" + audioConfPort);

                // connect call to recorder
                pjsua.confConnect(audioConfPort, recPort);

                // connect mic to recorder
                pjsua.confConnect(0, recPort);

                Logger.d(TAG, "conf connected");


            } catch (PjSipException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDisconnectedCallStats(int callId, CallStats callStats) {
        Logger.d(TAG, "onDisconnectedCallStats callId=" + callId + " callStats=" + callStats);
    }

    @Override
    public void onRegState(int accountId, RegInfo regInfo) {
        Logger.d(TAG, "onRegState accountId=" + accountId + " regInfo=" + regInfo);
        // Only the code, reason and expiration of the callback parameters are forwarded.
        updateProfileSipRegistrationState(regInfo.getCbParam().getCode(), regInfo.getCbParam().getReason(), regInfo.getCbParam().getExpiration());
    }

    @Override
    public void onCallMediaState(int i, CallInfo callInfo) {
        Logger.d(TAG, "onCallMediaState callId=" + i + " callInfo=" + callInfo);
    }

    @Override
    public void onDtmf(int i, int i1) {
        Logger.d(TAG, "onDtmf callId=" + i + " dtmf=" + i1);

    }

    @Override
    public void onIpChangeProgress(int ipChangeOpType, boolean status, IpChangeOpInfo opInfo) {
        Logger.d(TAG, "onIpChangeProgress ipChangeOpType=" + ipChangeOpType + " status=" + status + " opInfo=" + opInfo);
        this.ipChangeOpType = ipChangeOpType;
        EventBus.getDefault().post(new IpChangeEvent(ipChangeOpType, status, opInfo));
        // The tone plays only while calls exist and for op types other than 0 and 5. Once
        // toneGenerator is set, later events neither create nor replay it.
        if (getCallsCount() > 0 && ipChangeOpType != 0 && ipChangeOpType != 5) {
            if (toneGenerator == null) {
                // Volume 75 is on the 0 to 100 scale, and the tone lasts 1000 ms.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 75);
                toneGenerator.startTone(21, 1000);
            }
        } else if (ipChangeOpType == 5 && activeCallId != -1) {
            // For type 5 with an active call, the call is reinvited one second later on the main
            // thread. activeCallId is read when the runnable runs, not when it is posted.
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        reinviteCall(activeCallId);
                    } catch (PjSipException e) {
                        Logger.e(TAG, "Error reinviting call " + activeCallId + " after IP change ops");
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onBitrateChanged(int newBitrate) {
        Logger.d(TAG, "onBitrateChanged newBitrate=" + newBitrate);
        opusBitrate = newBitrate;
        EventBus.getDefault().post(new BitrateChangedEvent(newBitrate));
    }

    public List<CallInfo> getCalls() throws PjSipException {

        Logger.d(TAG, "getCalls");
        List<CallInfo> calls = new ArrayList<>();
        int[] callIds = pjsua.enumCalls();
        Logger.d(TAG, "callIds=" + Arrays.toString(callIds));
        // A null or empty id array yields an empty list. A failure on any id throws, and no list
        // is returned.
        if (callIds != null && callIds.length > 0) {
            for (int i = 0; i < callIds.length; i++) {
                calls.add(pjsua.callGetInfo(callIds[i]));
            }
        }
        return calls;
    }

    public void registerCallStateListener(CallStateListener callStateListener) {
        Logger.d(TAG, "registerCallStateListener");
        // Duplicates are ignored with a warning. The copy-on-write list lets listeners be added or
        // removed while it is being iterated.
        if (callStateListeners.contains(callStateListener)) {
            Logger.w(TAG, "CallStateListener already registered");
        } else {
            callStateListeners.add(callStateListener);
        }
    }

    public void unregisterCallStateListener(CallStateListener callStateListener) {
        Logger.d(TAG, "unregisterCallStateListener");
        if (!callStateListeners.remove(callStateListener)) {
            Logger.w(TAG, "CallStateListener not found");
        }
    }

    private void startPjsua() throws PjSipException {
        Logger.d(TAG, "startPjsua");
        pjsua = new Pjsua();
        pjsua.createPjsua();

        String sipUa = Utils.getUserAgentName();
        Logger.d(TAG, "SIP user agent: " + sipUa);

        PjsuaConfig cfg = new PjsuaConfig();
        cfg.setThreadCount(1);
        cfg.setUserAgent(sipUa);

        boolean useStun = App.app.prefs.getBoolean("STUN_ENABLED", false);
        Logger.d(TAG, "useStun=" + useStun);
        if (useStun) {
            // Servers are split on commas as given, with no trimming. An empty setting still
            // passes an empty list to the config.
            String stunServers = App.app.prefs.getString("STUN_SERVERS", "stun.l.google.com:19302,stun1.l.google.com:19302");
            Logger.d(TAG, "stunServers=" + stunServers);
            List<String> stunList = new ArrayList<>();
            if (!TextUtils.isEmpty(stunServers)) {
                stunList.addAll(Arrays.asList(stunServers.split(",")));
            }
            cfg.setStunServers(stunList);
        }

        cfg.setPjsuaListener(this);

        LoggingConfig log = new LoggingConfig();
        log.setLevel(6);
        log.setConsoleLevel(6);

        MediaConfig media = new MediaConfig();
        // The conference bridge and the sound device both run at 16 kHz mono.
        media.setClockRate(16000);
        media.setSndClockRate(16000);
        media.setChannelCount(1);
        media.setJbInit(120);
        media.setPtime(App.app.prefs.getInt("MEDIA_PTIME", 20));

        int txDrop = App.app.prefs.getInt("MEDIA_TX_DROP", 0);
        int rxDrop = App.app.prefs.getInt("MEDIA_RX_DROP", 0);

        media.setTxDropPercentage(txDrop);
        media.setRxDropPercentage(rxDrop);

        boolean ecEnabled = App.app.prefs.getBoolean("WEB_RTC_EC", false);
        Logger.d(TAG, "webRtcEnabled="+ ecEnabled);
        if (ecEnabled) {
            media.setEcOptions(3);
            int tail = App.app.prefs.getInt("WEB_RTC_EC_TAIL", 30);
            Logger.d(TAG, "tail="+tail);
            media.setEcTailLength(tail);
        }

        // pjsua must be initialised before transports are created, and it is started only after
        // them. The Opus config is applied after start.
        pjsua.initPjsua(cfg, log, media);

        TransportConfig rtpCfg = new TransportConfig();
        boolean qosVoice = App.app.prefs.getBoolean("QOS_ENABLED", false);
        Logger.d(TAG, "qosVoice=" + qosVoice);
        if (qosVoice) {
            QosParams rtpQos = new QosParams();
            rtpQos.setFlags(1);
            rtpQos.setDscpVal(0x18); // voice
            rtpCfg.setQosType(3);
            TlsSetting tlsSetting = new TlsSetting();
            tlsSetting.setQosType(3);
            rtpCfg.setTlsSetting(tlsSetting);
        }


        pjsua.transportCreate(2, rtpCfg);
        pjsua.transportCreate(3, rtpCfg);
        int[] transportIds = pjsua.enumTransports();
        Logger.d(TAG, "transportIds: " + Arrays.toString(transportIds));
        for (int i = 0; i < transportIds.length; i++) {
            Logger.d(TAG, "transport info: " + pjsua.transportGetInfo(transportIds[i]));
        }

        List soundDevices = pjsua.enumAudioDevices();
        Logger.d(TAG, "audio devices: " + soundDevices);

        pjsua.startPjsua();

        Logger.d(TAG, "codecsInfo=" + Arrays.toString(pjsua.getCodecsInfo()));

        Logger.d(TAG, "codecsInfo after updating priority: " + Arrays.toString(pjsua.getCodecsInfo()));

        int sampleRate = App.app.prefs.getInt("OPUS_SAMPLE_RATE", 16000);
        int bitRate = App.app.prefs.getInt("OPUS_BITRATE", 48000);
        int complexity = App.app.prefs.getInt("OPUS_COMPLEXITY", 10);
        int packetLoss = App.app.prefs.getInt("OPUS_PACKET_LOSS", 1);
        boolean vbr = App.app.prefs.getBoolean("OPUS_VBR", true);
        int initialBitrate = App.app.prefs.getInt("OPUS_INITIAL_BITRATE", 8000);

        // The saved Opus bitrate is capped at 500000. Lower values pass unchanged.
        if (bitRate > 500000) bitRate = 500000;

        Logger.d(TAG, "Opus sampleRate=" + sampleRate + " bitrate=" + bitRate + " complexity=" + complexity + " packetLoss=" + packetLoss);

        // load saved configuration for OpusCodec
        OpusCodecConfig opusCodecConfig = new OpusCodecConfig();
        opusCodecConfig.setConstantBitRate(!vbr);
        opusCodecConfig.setChannelCount(1);
        opusCodecConfig.setSampleRate(sampleRate);
        opusCodecConfig.setComplexity(complexity);
        opusCodecConfig.setBitRate(bitRate);
        opusCodecConfig.setPacketLoss(packetLoss);
        opusCodecConfig.setInitialBitrate(initialBitrate);

        Logger.d(TAG, "OpusCodecConfig=" + opusCodecConfig);

        pjsua.setOpusCodecConfig(opusCodecConfig);
    }

    public void adjustMicLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustMicLevel level=" + level);

        pjsua.adjustMicLevel(0, level);
    }

    public void adjustSpeakerLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustSpeakerLevel level=" + level);
        pjsua.adjustSpeakerLevel(0, level);
    }

    private void addAccount(String domain) throws PjSipException {
        Logger.d(TAG, "addAccount from=" + domain);
        Account acc = new Account();
        Credentials cred = new Credentials();

        if (App.app.profile.isTlsEnabled()) {
            acc.setSrtpUse(2);
            acc.setSrtpSecureSignaling(0);
        }

        String fullSipDomain = App.app.profile.getFullSipDomain();

        acc.setId(fullSipDomain);
        acc.setRegUri(App.app.profile.getRegUri());
        acc.getProxies().add(App.app.profile.getRegUri());
        // The current time in seconds since the epoch is appended, so each added account gets a
        // different Contact parameter.
        acc.setContactUriParams(";x-glocom-android-" + (System.currentTimeMillis() / 1000));

        boolean qosVoice = App.app.prefs.getBoolean("QOS_ENABLED", false);
        Logger.d(TAG, "qosVoice=" + qosVoice);
        if (qosVoice) {
            QosParams rtpQos = new QosParams();
            rtpQos.setFlags(1);
            rtpQos.setDscpVal(0x18); // voice
            acc.setRtpConfig(new TransportConfig());
        }

        cred.setUsername(App.app.profile.getSipUsername());
        cred.setData(App.app.profile.getSecret());
        // Realm "*" lets these credentials answer a challenge from any realm.
        cred.setRealm("*");
        cred.setScheme("digest");
        acc.setCredentials(cred);
        acc.setKeepAliveInterval(90);

        // Registration lasts 60 s and is refreshed 30 s before expiry. A failed registration is
        // retried after 10 s.
        acc.setRegTimeout(60);
        acc.setRegDelayBeforeRefresh(30);
        acc.setRegRetryInterval(10);
        acc.setUseRfc5626(true);
        // A new random instance id is generated on every addAccount call.
        acc.setRfc5626InstanceId("<urn:uuid:" + UUID.randomUUID().toString() + ">");
        acc.setRfc5626RegId("1");

        acc.setContactUseSrcPort(false);

        int accountId = pjsua.addAccount(acc, true);
        Logger.d(TAG, "accountInfo=" + pjsua.accountGetInfo(accountId));
        // Codec priorities are applied only after the account exists.
        updateCodecPriorities();
    }

    public void updateCodecPriorities() throws PjSipException {
        Logger.d(TAG, "updateCodecPriorities");


        String prioritiesString = App.app.prefs.getString("CODEC_PRIORITIES", "");
        if (!TextUtils.isEmpty(prioritiesString)) {

            CodecPriorityActivity.CodecDesc[] arr = null;
            try {
                arr = new Gson().fromJson(prioritiesString, CodecPriorityActivity.CodecDesc[].class);
            } catch (Exception ignore) {
                // Unparseable JSON leaves no saved order to apply. Only disabledCodecs below still
                // change priorities.
                arr = new CodecPriorityActivity.CodecDesc[0];
            }
            List<CodecPriorityActivity.CodecDesc> priorities = Arrays.asList(arr);
            for (int i = 0; i < priorities.size(); i++) {
                // save priority in list order
                priorities.get(i).isEnabled();
                // Enabled codecs get a priority from their position in the saved list, and
                // disabled ones get 0. The index also counts disabled entries, so [A on, B off, C
                // on] gives A 128, B 0 and C 126.
                pjsua.setCodecPriority(priorities.get(i).codecId, priorities.get(i).isEnabled() ? 128 - i : 0);
            }

            // The stored priorities of disabledCodecs are applied after the saved order, so they
            // override any value just set for the same codec.
            if (disabledCodecs != null) {
                for (int i = 0; i < disabledCodecs.size(); i++) {
                    pjsua.setCodecPriority(disabledCodecs.get(i).codecId, disabledCodecs.get(i).priority);
                }
            }

            pjsua.getCodecsInfo();


        } else {

            // reset all to default
            if (allowedCodecs != null) {
                // With no saved order, both stored lists are restored. When both are null, nothing
                // changes.
                for (int i = 0; i < allowedCodecs.size(); i++) {
                    pjsua.setCodecPriority(allowedCodecs.get(i).codecId, allowedCodecs.get(i).priority);
                }
            }
            if (disabledCodecs != null) {
                for (int i = 0; i < disabledCodecs.size(); i++) {
                    pjsua.setCodecPriority(disabledCodecs.get(i).codecId, disabledCodecs.get(i).priority);
                }
            }

        }
    }

    public void sendDtmf(int callId, String digit) throws PjSipException {
        Logger.d(TAG, "sendDtmf callId=" + callId + " digits=" + digit);

        pjsua.callDialDtmf(callId, digit);
    }

    public void hangupCall(int callId) throws PjSipException {
        Logger.d(TAG, "hangupCall callId=" + callId);
        // Stops any IP-change tone, and activeCallId is cleared before pjsua hangs up.
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
        activeCallId = -1;
        pjsua.hangupCall(callId, 0, null);
    }

    public CallInfo getCallInfo(int callId) throws PjSipException {
        Logger.d(TAG, "getCallInfo callId=" + callId);

        return pjsua.callGetInfo(callId);
    }

    public void answerCall(int callId) throws PjSipException {
        adjustSoundLevels();
        int activeCallsCount = getActiveCallsCount();

        Logger.d(TAG, "answerCall callId=" + callId + " activeCallsCount=" + activeCallsCount);

        // Other active calls are held before this one is answered with 200.
        if (activeCallsCount > 0) {
            holdCallsExcept(callId);
        }

        pjsua.answerCall(callId, 200);
        MediaManager.getInstance(this).setAudioInCall();
    }

    private void answerCall(int callId, int code) throws PjSipException {
        Logger.d(TAG, "answerCall callId=" + callId + " code=" + code);

        pjsua.answerCall(callId, code);
        activeCallId = callId;
    }

    public void holdCall(int callId) throws PjSipException {
        Logger.d(TAG, "holdCall callId=" + callId);

        pjsua.callSetHold(callId, null);
    }

    public void reinviteCall(int callId) throws PjSipException {
        Logger.d(TAG, "reinviteCall callId=" + callId);
        pjsua.callReinvite(callId);
        activeCallId = callId;
    }

    public int makeCall(String to) throws PjSipException {
        Logger.d(TAG, "makeCall callee=" + to);

        // This fails before any audio settings are touched when a cellular call is active.
        if (hasGsmCallActive()) {
            throw new PjSipException(-1, getString(R.string.action_unavailable_while_phone_call));
        }

        adjustSoundLevels();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        String calleeUri = "sip:" + to + "@" + App.app.profile.getSipDomainAddress();
        if (to.startsWith("*")) {
            calleeUri = "sip:" + to + "@" + App.app.profile.getSipDomainAddress();
        }

        if (App.app.prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            // Unless "always" is set, the caller-ID option is one-shot, and the flag is cleared as
            // this call is placed.
            if (!App.app.prefs.getBoolean("CALLER_ID_NUMBER_ALWAYS", false)) {
                App.app.prefs.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply();
            }

            String suppressedCallerNumber = App.app.prefs.getString("CALLER_ID_NUMBER", "");
            if (!TextUtils.isEmpty(suppressedCallerNumber)) {
                // Builds sip:<list number>*<caller number>*<to>@<domain>, but only when a caller
                // number is saved.
                calleeUri = "sip:" + App.app.profile.getCallerIdListNumber() + "*" + suppressedCallerNumber + "*" + to + "@" + App.app.profile.getSipDomainAddress();
            }
        }

        // Existing calls are put on hold before the new one is dialled.
        holdExistingCalls();

        Logger.d(TAG, "callee uri: " + calleeUri);
        int callId = pjsua.makeCall(0, calleeUri);

        App.app.acquireWakeLocks();

        activeCallId = callId;

        return callId;
    }

}
