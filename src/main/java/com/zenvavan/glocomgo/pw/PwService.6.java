package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.Api;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.pw.model.BrandingInfoResponse;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.events.Events;
import com.zenvavan.glocomgo.sip.models.CallLog;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import retrofit2.Callback;
import retrofit2.Response;

public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener, PjsuaListener {

    public static final String TAG;

    private Pjsua pjsua;

    private PwConnection pwConnection;

    private MediaManager mediaManager;

    private boolean watchCallStats;

    private int activeCallId = -1;

    private int recId = -1;

    private SysInfo sysInfo;

    private boolean alreadyRecording;
    private Timer callStatsTimer;


    SharedPreferences prefs;

    Handler handler;

    private static String X_GLOCOM_ID_HEADER;
    private static String AUTOANSWER_HEADER = "answer-after=0";


    public static class SipCallsUpdated {

    }

    private void processExtensionsResponse(ExtensionsResponse response) {
        boolean updateDB = true;

        List<Extension> extensions;
        int checksumResult = response.getChecksumResult();
        if (checksumResult == 1) {
            Logger.i(TAG, "processExtensionsResponse: Checksum result success. Skipping parsing.");
            updateDB = false;

            extensions = ExtensionsDao.loadExtensions(
                    App.db.getReadableDatabase(),
                    ExtensionsDao.getAllQuery(), null);
        } else {
            String checksum = response.getChecksum();
            if (checksum != null && !checksum.equals("") && App.app.profile != null) {
                App.app.profile.setExtensionsPWChecksum(checksum).save();
            }
            extensions = response.getExtensions();
        }

        if (extensions == null) {
            Logger.d(TAG, "processExtensionsResponse: Extensions list is null");
            EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
            return;
        }

        Logger.d(TAG, "processExtensionsResponse, extensions count: " + extensions.size());
        Set<String> departments = new HashSet<>();
        departments.add("All");

        Extension myExtension = null;
        Iterator<Extension> extensionIterator = extensions.iterator();
        while (extensionIterator.hasNext()) {
            Extension extension1 = extensionIterator.next();
            App.app.avatarHashes.setHash(extension1.getExtension(), extension1.getAvatarFileName());
            if (extension1.getDepartments().isEmpty()) {
                extension1.getDepartments().add("Uncategorized");
            }
            for (String department : extension1.getDepartments()) {
                if (!departments.contains(department)) {
                    departments.add(department);
                }
            }
            if (extension1.getExtension().equals(App.app.profile.getExtension())) {
                String avatar = extension1.getAvatarFileName();
                String defaultPhoneNumber = extension1.getDefaultPhoneNumber();
                String myName = extension1.getName();
                App.app.profile.setName(myName).setDepartments(extension1.getDepartmentsAsString()).save();

                if (!TextUtils.isEmpty(avatar)) {
                    App.app.profile.setAvatarFileName(avatar).save();
                }

                myExtension = extension1;

                String TAG = PwService.TAG;
                Logger.d(TAG, "my name: " + myName);
                Logger.d(TAG, "my avatar: " + avatar);
                Logger.d(TAG, "my defaultPhoneNumber: " + defaultPhoneNumber);
            } else {
                if (extension1.getShowInApp() == 0) {
                    extensionIterator.remove();
                }
            }
        }

        prefs.edit().putStringSet("deparments", departments).apply();

        if (myExtension != null) {
            extensions.remove(myExtension);
        }
        App.app.extensions.clear();
        for (Extension extension1 : extensions) {
            App.app.extensions.put(extension1.getExtension(), extension1);
        }

        if (updateDB) {
            ExtensionsDao.saveAll(App.db.getWritableDatabase(), extensions);
        }

        EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
    }

    public void uploadPublicKey() {
        Logger.d(TAG, "uploadPublicKey");

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();

                        if (TextUtils.isEmpty(newToken)) {
                            Logger.w(TAG, "Not uploading public key, token invalid");
                        } else {
                            sendToken("", newToken, App.app.profile.getPublicKey());
                        }
                    }
                });

    }

    private void sendToken(String oldToken, String newToken, String publicKey) {

        com.zenvavan.glocomgo.pw.model.PwCommandBody unused = null;
        PwCommandBody pwCommandBody;

        if (TextUtils.isEmpty(oldToken)) {
            String appId = "YOUR_APP_ID";
            Logger.d(TAG, "appId=" + appId);
            pwCommandBody = new PwCommandBody("cmd_register_token");
            pwCommandBody.getAction().addProperty("token", newToken);
            pwCommandBody.getAction().addProperty("app_id", appId);
            pwCommandBody.getAction().addProperty("public_key", publicKey);
        } else {
            pwCommandBody = new PwCommandBody("cmd_update_token");
            pwCommandBody.getAction().addProperty("old_token", oldToken);
            pwCommandBody.getAction().addProperty("new_token", newToken);
        }
        pwCommandBody.getAction().addProperty("os", "android");
        pwConnection.preparePwCommand(pwCommandBody, com.zenvavan.glocomgo.pw.model.PwResponse.class)
                .enqueue(new PwCommand.Callback<com.zenvavan.glocomgo.pw.model.PwResponse>() {
            @Override
            public void onCompleted(com.zenvavan.glocomgo.pw.model.PwResponse pwResponse) {
                Logger.i(TAG, "ACTION_TOKEN call.enqueue onCompleted: " + pwResponse);
                pwResponse.isSuccessful();
            }

            @Override
            public void onError(Throwable t) {
                Logger.e(TAG, "ACTION_TOKEN call.enqueue onError " + t);
            }
        });
    }


    private boolean doResolveDns(final String emailAddress, final ResolveDnsListener listener) {
        Logger.d(TAG, "doResolveDns emailAddress=" + emailAddress);

        String domain = emailAddress.split("@")[1];

        String query = "_pwproxy._tcp." + domain;
        Logger.i(TAG, ("looking up dns: query=" + query));
        Lookup lookup = null;
        try {
            lookup = new Lookup(query, Type.SRV);
        } catch (TextParseException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDnsResolutionFailed();
                }
            });

            return false;
        }

        Record[] run = lookup.run();

        if (run == null) {
            Logger.w(TAG, "No SRV records found for specified domain");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDnsResolutionFailed();
                }
            });

            return false;
        }

        Record run1 = run[0];
        SRVRecord record = (SRVRecord) run1;
        final String serverAddress = record.getTarget().toString().replaceFirst("\\.$", "");
        final int serverPort = record.getPort();

        Logger.i(TAG, ("DNS resolved, serverAddress=" + serverAddress
                + " serverPort=" + serverPort));
        Logger.i(TAG, "serverAddress=" + App.app.profile.getServerAddress());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDone(serverAddress, serverPort);
            }
        });

        return true;
    }

    public interface ResolveDnsListener {
        void onDone(String serverAddress, int serverPort);

        void onDnsResolutionFailed();
    }

    private void decodeAndSaveVoicemail(String base64goodness, String callId, boolean newMsg) {
        Logger.d(TAG, "decodeAndSaveVoicemail fileName=" + callId + " newVm=" + newMsg);

        byte[] data = Base64.decode(base64goodness, Base64.DEFAULT);
        String newOrOld = newMsg ? "new" : "old";

        try {
            File voicemailDir = new File(getFilesDir() + "/voicemail/" + newOrOld + "/");
            voicemailDir.mkdirs();
            File voicemail = new File(getFilesDir() + "/voicemail/" + newOrOld + "/" + callId);
            if (!voicemail.getCanonicalPath().startsWith(voicemailDir.getCanonicalPath() + File.separator)) {
                Logger.w(TAG, "decodeAndSaveVoicemail: invalid file name " + callId);
                return;
            }
            FileOutputStream os = new FileOutputStream(voicemail, false);
            os.write(data);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchBrandingInfo() {
        Map<String, String> headers = new HashMap<>();
        String ts = App.app.prefs.getString("SOFTBRAND_TS", "0");
        Logger.d(TAG, "fetchBrandingInfo ts=" + ts);
        headers.put("User-Agent", "communicatorgo_5.3.6-stable+build.200_android_3x");
        headers.put("If-None-Match", "0");

        String tenantCode = App.app.profile.getTenantCode();
        if (!TextUtils.isEmpty(tenantCode)) {
            Api.getInstance()
                    .fetchBrandingInfo(sysInfo.getLicense(), tenantCode, headers)
                    .enqueue(new Callback<BrandingInfoResponse>() {
                        @Override
                        public void onResponse(retrofit2.Call<BrandingInfoResponse> call,
                                               Response<BrandingInfoResponse> response) {
                            Logger.d(TAG, "fetchBrandingInfoWithTenantCode onResponse");
                            if (response.isSuccessful()) {
                                BrandingInfoResponse body = response.body();
                                String etag = response.headers().get("Etag");
                                String exp = response.headers().get("Expires");

                                int responceCode = response.code();
                                if (responceCode == 200) {
                                    App.app.prefs.edit().putString("SOFTBRAND_TS", etag).apply();
                                    if (body.getSoftBrand() != null) {
                                        App.app.prefs.edit()
                                                .putString("SOFTBRAND_COMPANY", body.getSoftBrand().getCompanyName())
                                                .putString("SOFTBRAND_COMPANY_URL", body.getSoftBrand().getCompanyPage())
                                                .putString("SOFTBRAND_LOGO", body.getSoftBrand().getLogo())
                                                .putString("SOFTBRAND_HELP", body.getSoftBrand().getHelpPage())
                                                .putString("SOFTBRAND_PRODUCT", body.getSoftBrand().getProductPage())
                                                .putString("SOFTBRAND_CHANGELOG", body.getSoftBrand().getChangeLogLink())
                                                .apply();
                                    }
                                }

                                Logger.d(TAG, "infoResponse=" + body);
                                Logger.d(TAG, "etag=" + etag + " exp=" + exp);
                            } else {
                                Logger.w(TAG, "fetchBrandingInfoWithTenantCode error " + response.message());
                            }
                            if (response != null) {
                                try {
                                    response.raw().body().close();
                                } catch (Throwable ignored) {
                                }
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<BrandingInfoResponse> call, Throwable t) {
                            Logger.w(TAG, "fetchBrandingInfoWithTenantCode onFailure");
                        }
                    });
        } else {
            Api.getInstance()
                    .fetchBrandingInfo(sysInfo.getLicense(), headers)
                    .enqueue(new Callback<BrandingInfoResponse>() {
                        @Override
                        public void onResponse(retrofit2.Call<BrandingInfoResponse> call,
                                               Response<BrandingInfoResponse> response) {
                            Logger.d(TAG, "fetchBrandingInfo onResponse");
                            if (response.isSuccessful()) {
                                BrandingInfoResponse body = response.body();
                                String etag = response.headers().get("Etag");
                                String exp = response.headers().get("Expires");

                                int responceCode = response.code();
                                if (responceCode == 200) {
                                    App.app.prefs.edit().putString("SOFTBRAND_TS", etag).apply();
                                    if (body.getSoftBrand() != null) {
                                        App.app.prefs.edit()
                                                .putString("SOFTBRAND_COMPANY", body.getSoftBrand().getCompanyName())
                                                .putString("SOFTBRAND_COMPANY_URL", body.getSoftBrand().getCompanyPage())
                                                .putString("SOFTBRAND_LOGO", body.getSoftBrand().getLogo())
                                                .putString("SOFTBRAND_HELP", body.getSoftBrand().getHelpPage())
                                                .putString("SOFTBRAND_PRODUCT", body.getSoftBrand().getProductPage())
                                                .putString("SOFTBRAND_CHANGELOG", body.getSoftBrand().getChangeLogLink())
                                                .apply();
                                    }
                                }

                                Logger.d(TAG, "infoResponse=" + body);
                                Logger.d(TAG, "etag=" + etag + " exp=" + exp);
                            } else {
                                Logger.w(TAG, "fetchBrandingInfo error " + response.message());
                            }
                            if (response != null) {
                                try {
                                    response.raw().body().close();
                                } catch (Throwable ignored) {
                                }
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<BrandingInfoResponse> call, Throwable t) {
                            Logger.w(TAG, "fetchBrandingInfo onFailure");
                        }
                    });
        }
    }

    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();

    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onIncomingCall(int accId, int callId, CallInfo callInfo, String rxDataInfo) {
        Logger.d(TAG, "onIncomingCall accountId=" + accId + " callId=" + callId + " callInfo=" + callInfo + " rxDataInfo=" + rxDataInfo);

        if (App.app.prefs.getBoolean("IGNORE_INCOMING_CALLS", false)) {
            return;
        }

        String ext = Utils.getExtension(callInfo.getRemoteInfo());

        String callGLocomIdHeader = getHeader(rxDataInfo, X_GLOCOM_ID_HEADER);

        if (!TextUtils.isEmpty(callGLocomIdHeader)) {
            App.app.callsManager.getCallIds().put(ext, callGLocomIdHeader);

            if (callInfo != null) {
                App.app.callsManager.getSipCallIdsToUid().put(callInfo.getCallId(), callGLocomIdHeader);
            }
        }
        App.app.callsManager.getIncomingCallIds().put(callInfo.getCallId(), callInfo.getRemoteInfo());

        int[] calls = pjsua.enumCalls();
        Logger.d(TAG, "existing calls count: " + calls.length);

        if (getHeader(rxDataInfo, AUTOANSWER_HEADER).contains(AUTOANSWER_HEADER)
                && calls.length == 1) {
            Logger.d(TAG, "Answering call automatically...");
            App.app.acquireWakeLocks();
            try {
                pjsua.answerCall(callId, 200);

                MediaManager.getInstance(this).setAudioInCall();

                Intent showIntent = OngoingCallActivity.showOngoingCall(PwService.this, callId);
                showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(showIntent);
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        } else {
            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);

            /*
            if 1 call and no gsm calls
                play ringtone
            else
                play intone
             */
            if (getCallsCount() == 1 && !hasGsmCallActive()) {
                MediaManager.getInstance(this).startRing("");
            } else {
                MediaManager.getInstance(this).playInCallTone(1);
            }

            startActivity(IncomingCallActivity.showIncomingCall(this, callId));
        }
    }

    private String getHeader(String rxDataInfo, String header) {
        String[] split = rxDataInfo.split("\n");
        for (int i = 0; i < split.length; i++) {
            String line = split[i];
            if (line.contains(header)) {
                return line.split(":")[1].trim();
            }
        }
        return "";
    }

    private int callIdCompletedElsewhere = -1;

    @Override
    public void onCallState(int callId, final CallInfo callInfo) {
        Logger.w(TAG, "onCallState callId=" + callId + " callInfo=" + callInfo);

        String ext = Utils.getExtension(callInfo.getRemoteInfo());
        if (!TextUtils.isEmpty(ext)) {
            Logger.d(TAG, "callId: " + callInfo.getCallId() + " ext: " + ext);
            App.app.callsManager.getOutgoingCallIds().put(callInfo.getCallId(), ext);
        }

        Logger.d(TAG, "informing " + callStateListeners.size() + " listeners..");
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallStateListener callStateListener : callStateListeners) {
                    callStateListener.onCallStateChanged(callInfo);
                }
            }
        });

        // pjsip invite states: 1 calling, 4 connecting, 5 confirmed, 6 disconnected
        if (callInfo.getInvState() == 1 || callInfo.getInvState() == 4) {
            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);
        } else if (callInfo.getInvState() == 5) {
            startCallStatsCollecting(callInfo);

            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);
            EventBus.getDefault().post(new Events.CallsUpdated());
        } else if (callInfo.getInvState() == 6) {
            App.app.callsManager.getIncomingCallIds().remove(callInfo.getCallId());

            Logger.d(TAG, "call with " + callInfo.getRemoteInfo() + " disconnected, clearing call notification");

            activeCallId = -1;

            if (recId > -1) {
                try {
                    pjsua.recorderDestroy(recId);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
                recId = -1;
            }
            alreadyRecording = false;

            try {
                int activeCallsCount = getActiveCallsCount();
                if (activeCallsCount == 0) {
                    MediaManager.getInstance(this).unsetAudioInCall();
                    if (callStatsTimer != null) {
                        callStatsTimer.cancel();
                        callStatsTimer = null;
                    }
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }



            CommonNotificationsManager.getInstance(this)
                    .cancelCallNotif(callInfo.getRemoteInfo());
            // call log types: 0 incoming, 1 outgoing, 2 missed
            if (callInfo.isRemoteOffer()) {
                if (callInfo.getLastStatusText().equals("Normal call clearing")) {
                    CallLog.getInstance(App.app).logCallEvent(
                            callInfo, (callInfo.getConnectDuration() != 0 ? 0 : 2));
                } else if (!callInfo.getLastStatusText().equals("Decline")) {
                    boolean completedElsewhere = false;
                    if (callId == callIdCompletedElsewhere) {
                        Logger.w(TAG, "Call completed elsewhere");

                        completedElsewhere = true;
                        callIdCompletedElsewhere = -1;
                    }
                    if (!completedElsewhere) {
                        // log missed event
                        CallLog.getInstance(App.app).logCallEvent(
                                callInfo, 2);
                        CommonNotificationsManager.getInstance(this).showNotificationForMissedCall(callInfo);
                    }
                }
            } else {
                // log outgoing call
                CallLog.getInstance(App.app).logCallEvent(
                        callInfo, 1);
            }

            EventBus.getDefault().post(new Events.CallsUpdated());
            EventBus.getDefault().post(new SipCallsUpdated());

            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCallsCount();
                }
            }, 1000);
        }

        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int callsCount = pjsua.callGetCount();
                Logger.d(TAG, "calls count: " + callsCount);
                if (callsCount == 0) {
                    Logger.d(TAG, "No more calls, releasing locks...");
                    App.app.releaseLocks();
                }
            }
        }, 1000);

        try {
            boolean hasRing = false;
            for (CallInfo activeCall : getCalls()) {
                boolean ringing = App.app.callsManager.getIncomingCallIds().get(activeCall.getCallId()) != null;
                if (activeCall.isIncoming() || (activeCall.isEarly() && ringing)) {
                    hasRing = true;
                    break;
                }
            }
            if (!hasRing) {
                mediaManager.stopRingAndUnfocus();
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCallTsxState(int callId, CallInfo callInfo) {
        Logger.d(TAG, "onCallTsxState callId=" + callId + " callInfo=" + callInfo);
    }

    public void setWatchCallStats(boolean b) {
        watchCallStats = b;
    }

    @Override
    public void onCallCompletedElsewhere(int callId) {
        Logger.d(TAG, "onCallCompletedElsewhere callId=" + callId);
        callIdCompletedElsewhere = callId;
    }


    public interface CallStateListener {
        void onCallStateChanged(CallInfo callInfo);
    }
}
