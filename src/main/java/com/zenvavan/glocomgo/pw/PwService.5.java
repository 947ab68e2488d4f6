package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.api.Api;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.pw.events.AvatarChanged;
import com.zenvavan.glocomgo.pw.events.CallForwardingEvent;
import com.zenvavan.glocomgo.pw.events.CallStartedEvent;
import com.zenvavan.glocomgo.pw.events.CallStateEvent;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.CallerIdBlockedEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceFinishedEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceStartedEvent;
import com.zenvavan.glocomgo.pw.events.DndEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionHintEvent;
import com.zenvavan.glocomgo.pw.events.VmWaitingEvent;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.HintsResponse;
import com.zenvavan.glocomgo.pw.model.MeetmeList;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.service.CheckUpdateResponse;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.PjsuaListener;
import org.pjsip.utils.PjSipException;

import retrofit2.Callback;
import retrofit2.Response;

public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener, PjsuaListener {

    @SuppressWarnings("unused")
    public static final String TAG = PwService.class.getSimpleName();

    private int startId;
    private boolean mServiceIsStarted;
    SharedPreferences prefs;
    EventBus mEventBus = EventBus.getDefault();

    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;
    private HintsResponse hintsResponse;
    private PbxwareConfig pbxwareConfig;

    private PwConnection pwConnection;

    /**
     * Two worker threads, so a voicemail task and an extensions task can run at the same time.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    /**
     * Several event names share one event class. For example, started and finished both map to
     * CallStateEvent, and four conference actions map to ConferenceParticipantEvent.
     */
    private void registerEventsHandlers() {
        pwConnection.registerEventListener("event_call_started", CallStartedEvent.class);
        pwConnection.registerEventListener("event_call_connected", CallStateEvent.class);
        pwConnection.registerEventListener("event_call_finished", CallStateEvent.class);
        pwConnection.registerEventListener("event_call_updated", CallUpdatedEvent.class);

        pwConnection.registerEventListener("event_conf_started", ConferenceStartedEvent.class);
        pwConnection.registerEventListener("event_conf_finished", ConferenceFinishedEvent.class);
        pwConnection.registerEventListener("event_conf_join", ConferenceParticipantEvent.class);
        pwConnection.registerEventListener("event_conf_talking", ConferenceParticipantEvent.class);
        pwConnection.registerEventListener("event_conf_mute", ConferenceParticipantEvent.class);
        pwConnection.registerEventListener("event_conf_leave", ConferenceParticipantEvent.class);

        pwConnection.registerEventListener("event_async_req_status", AsyncRequestStatus.class);
        pwConnection.registerEventListener("extension_hint", ExtensionHintEvent.class);

        pwConnection.registerEventListener("event_voicemail_message_waiting", VmWaitingEvent.class);

        pwConnection.registerEventListener("event_block_callerid", CallerIdBlockedEvent.class);
        pwConnection.registerEventListener("event_call_forwarding", CallForwardingEvent.class);
        pwConnection.registerEventListener("event_dnd", DndEvent.class);

        pwConnection.registerEventListener("event_avatar_changed", AvatarChanged.class);
    }


    /**
     * Each message is handled by its "action" field. Messages without that field, and actions not
     * listed below, are skipped. The single Gson instance is also used from executor tasks, which
     * Gson allows.
     */
    private void handleInitResponses(List<JsonObject> messages) {
        final Gson gson = new Gson();
        for (final JsonObject object : messages) {
            if (!object.has("action")) continue;
            String action = object.get("action").getAsString();
            switch (action) {
                case "cmd_get_dashboard_data":
                    Logger.d(TAG, "ACTION_DASHBOARD: " + object);
                    App.app.dashboardResponse = gson.fromJson(object, DashboardResponse.class);
                    mEventBus.post(new PwEvents.DashboardDataFetched().setDashboardResponse(App.app.dashboardResponse));
                    break;
                case "cmd_pbxware_config":
                    pbxwareConfig = gson.fromJson(object, PbxwareConfig.class);
                    pbxwareConfig.parseConfigOptions();

                    String ip = pbxwareConfig.getOptionValue("glocom_sip_proxy");
                    int port = 5060, tcpPort = -1, tlsPort = -1;
                    PbxwareConfig.SipConfig sipConfig = pbxwareConfig.getSipConfig();
                    // Without a SipConfig, the proxy comes from glocom_sip_proxy, the UDP port
                    // from sip_port, and TCP and TLS stay at -1. With a SipConfig, server, TCP and
                    // TLS ports come from it and the UDP port stays 5060.
                    if (sipConfig == null) {
                        String portStr = pbxwareConfig.getOptionValue("sip_port");
                        if (portStr != "") {
                            try {
                                port = Integer.parseInt(portStr);
                            } catch (NumberFormatException e) {
                                // If sip_port cannot be parsed, the port keeps its default of
                                // 5060.
                                Logger.w(TAG, "handleInitResponses: failed to parse SIP port:" + portStr);
                            }
                        }
                    } else {
                        ip = sipConfig.getServer();
                        tcpPort = sipConfig.getTcpPort();
                        tlsPort = sipConfig.getTlsPort();
                    }

                    // The TLS flag read here is the value saved before this config is applied,
                    // because setTlsEnabled below runs later. When it is on, the comparison port
                    // is one above the configured port, so 5060 is compared as 5061.
                    int chosenPort = port;
                    boolean reRegPJ = false;
                    if (App.app.profile.isTlsEnabled())
                        ++chosenPort;
                    // A difference in any one of the UDP, TCP or TLS ports is enough to force a
                    // re-registration.
                    if (App.app.profile.getSipPort() != chosenPort || App.app.profile.getTcpPort() != tcpPort || App.app.profile.getTlsPort() != tlsPort) {
                        reRegPJ = true;
                        Logger.d(TAG, "CUSTOM SIP PORT, retry register: " + App.app.profile.getSipPort() + " == " + port + "     " + App.app.profile.getTcpPort() + " == " + tcpPort + "     " + App.app.profile.getTlsPort() + " == " + tlsPort);
                    }

                    String vm = pbxwareConfig.getOptionValue("cmd_voicemail");
                    String vmt = pbxwareConfig.getOptionValue("cmd_vm_transfer");
                    String mon = pbxwareConfig.getOptionValue("cmd_monitoring");
                    String cidl = pbxwareConfig.getOptionValue("cmd_cidlist");

                    // Each empty option falls back to a fixed code, and the "*" prefix is added
                    // below, so an empty cmd_voicemail becomes "*123". These isEmpty calls throw
                    // if getOptionValue returns null.
                    if (vm.isEmpty()) vm = "123";
                    if (vmt.isEmpty()) vmt = "125";
                    if (mon.isEmpty()) mon = "199";
                    if (cidl.isEmpty()) cidl = "65";

                    App.app.profile.setVoicemailNumber("*" + vm)
                            .setVoicemailTransferNumber("*" + vmt)
                            .setCallerIdListNumber("*" + cidl)
                            .setCallMonitorNumber("*" + mon)
                            .setCallForwardingOnNumber("*" + pbxwareConfig.getOptionValue("cmd_cf"))
                            .setCallForwardingOffNumber("*" + pbxwareConfig.getOptionValue("cmd_cf_off"))
                            .setJabberId(pbxwareConfig.getOptionValue("jabberid"))
                            .setInternational(pbxwareConfig.getOptionValue("international"))
                            .setTlsEnabled(pbxwareConfig.getOptionValue("glocom_sip_tls").equals("1"))
                            .setSipProxy(ip)
                            .setSipPort(port)
                            .setPbxCountryPrefix(pbxwareConfig.getCountryPrefix())
                            .setTcpPort(tcpPort)
                            .setTlsPort(tlsPort)
                            .save();
                    // The profile is saved before this step, so it already holds the new proxy and
                    // ports when the account is re-added. If reAddAccount throws PjSipException,
                    // the error is only printed and the saved profile stays as it is.
                    if (reRegPJ) {
                        try {
                            // On mobile data, the account is not re-added unless the sipOverMobile
                            // preference is set, and that preference defaults to false.
                            if (!App.app.prefs.getBoolean("sipOverMobile", false) && App.app.isMobileConnected()) {
                                Logger.w(TAG, "Sip over mobile disabled");
                            } else {
                                reAddAccount();
                            }
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "cmd_meetme_list":
                    MeetmeList meetmeList = gson.fromJson(object, MeetmeList.class);
                    App.app.confManager.setStaticConferences(meetmeList.getConferences());
                    break;
                case "cmd_get_enhanced_services":
                    EnhancedServicesResponse eServices = gson.fromJson(object, EnhancedServicesResponse.class);
                    PbxwareConfig.getInstance(App.app)
                            .setEnabledEnhancedServices(eServices.getEnabled())
                            .save();
                    mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                    break;
                case "cmd_vm_list":
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            VoicemailResponse response = gson.fromJson(object, VoicemailResponse.class);
                            handleVoicemailResponse(response);
                        }
                    });
                    break;
                case "sys_info":
                    // sendUsageReport reads sysInfo, so it must be assigned before the call below.
                    sysInfo = gson.fromJson(object, SysInfo.class);
                    App.app.profile.setPwProxyApiVersion(String.valueOf(sysInfo.getApiVersion()))
                            .setLicense(sysInfo.getLicense())
                            .save();

                    sendUsageReport();
                    checkForUpdates(true);
                    fetchBrandingInfo();
                    break;
                case "cmd_sys_features":
                    sysFeatures = gson.fromJson(object, SysFeaturesResponse.class);
                    break;
                case "cmd_calls":
                    CallsResponse response = gson.fromJson(object, CallsResponse.class);
                    Logger.d(TAG, "ACTION_CALLS response: " + object);
                    // Dynamic conferences are cleared first, so each cmd_calls response rebuilds
                    // that list. Static conferences are only merged into.
                    App.app.confManager.getDynamicConferences().clear();
                    App.app.callsManager.setCalls(response.getCalls());
                    handleConferences(response.getConferences());
                    break;
                case "cmd_hints":
                    hintsResponse = gson.fromJson(object, HintsResponse.class);
                    App.app.updateHints(hintsResponse.getHintsMap());
                    break;

                case "extensions":
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ExtensionsResponse response = gson.fromJson(object, ExtensionsResponse.class);
                            processExtensionsResponse(response);
                            // A cmd_hints message in the same batch is applied on this thread,
                            // possibly before this task runs. The last hints are therefore applied
                            // again once the extensions are processed. Nothing is reapplied if no
                            // hints have arrived yet.
                            if (hintsResponse != null)
                                App.app.updateHints(hintsResponse.getHintsMap());
                        }
                    });
                    break;
                default:
                    break;
            }
        }
        // InitDone is posted once the loop ends. The cmd_vm_list and extensions tasks run on the
        // executor, so they may still be in progress at this point.
        EventBus.getDefault().post(new PwEvents.InitDone());
    }


    /**
     * A dynamic conference gets a fixed name and is added by uid, or only has its participants
     * replaced if one with that uid already exists. A static conference updates the entry with the
     * same number, and if there is no such entry it is dropped.
     */
    private void handleConferences(ArrayList<Conference> conferences) {
        for (Conference conference : conferences) {
            if (conference.getDynamicConf() == 1) {
                Logger.d(TAG, "dynamic conf: " + conference);
                conference.setName(getString(R.string.dynamic_conference));
                Conference dynConf = App.app.confManager.getDynamicConference(conference.getUid());
                if (dynConf == null)
                    App.app.confManager.getDynamicConferences().add(conference);
                else dynConf.setParticipants(conference.getParticipants());
            } else {
                Conference confToMerge = App.app.confManager.getConferenceByNumber(conference.getNumber());
                Logger.d(TAG, "static conf: " + confToMerge);
                if (confToMerge != null) {
                    confToMerge.setUid(conference.getUid());
                    confToMerge.setParticipants(conference.getParticipants());
                }
            }
        }
    }

    /**
     * The report is built and logged even when throttled. The timestamp is written when the
     * request is enqueued, not on success, so a failed send still waits out the full interval. A
     * missing timestamp reads as 0, so the first run always sends.
     */
    private void sendUsageReport() {
        Logger.d(TAG, "sendUsageReport");

        long lastReportTime = prefs.getLong("LAST_REPORT_TIME", 0);

        JsonObject obj = new JsonObject();
        obj.addProperty("brand", BuildConfig.BRAND);
        obj.addProperty("build", "200");
        obj.addProperty("commit", "");
        obj.addProperty("edition", 8);
        obj.addProperty("hash", App.app.getImeiSha1Hash());
        obj.addProperty("license", sysInfo.getLicense());
        obj.addProperty("os", App.app.getAndroidOsVersion());
        obj.addProperty("device", App.app.getDeviceName());
        obj.addProperty("pbxware_version", sysInfo.getPbxwareVersion());
        obj.addProperty("platform", 3);
        obj.addProperty("pwproxy_api", "" + sysInfo.getApiVersion());
        obj.addProperty("version", "5.3.6-stable+build.200");
        Logger.i(TAG, "report: " + obj.toString());

        // at most one report per 23 hours
        if (System.currentTimeMillis() - lastReportTime < 82800000L) {
            Logger.w(TAG, "usage report timeout not expired");
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Api.getInstance()
                .sendReport("https://cr.vendor.example/counter/v2/glocom.json", headers, obj)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                        Logger.d(TAG, "sendReport onResponse " + String.valueOf(response.body()));
                        try {
                            // The raw body is closed after logging, and any exception from closing
                            // is ignored.
                            response.raw().body().close();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                        Logger.d(TAG, "sendReport onFailure " + t);
                    }
                });

        prefs.edit().putLong("LAST_REPORT_TIME", System.currentTimeMillis()).apply();
    }


    private void checkForUpdates(boolean startup) {
        Logger.d(TAG, "checkForUpdates");
        Logger.d(TAG, "BRM updates disabled in config");
    }

    /**
     * Returns true only when the response code is 0 and its version is neither ignored nor already
     * reminded. Any other code clears the changelog, stores a fixed version and returns false.
     */
    final boolean handleCheckUpdateResponse(CheckUpdateResponse updateResponse) {
        String lastVersion, ignoreVersion;
        boolean reminder;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (updateResponse.getCode() == 0) {
            prefs.edit().putString("UPDATE_CHANGELOG", updateResponse.getChangeLog())
                    .putString("UPDATE_LINK", updateResponse.getLink())
                    .putString("UPDATE_VERSION", updateResponse.getVersion()).apply();
        } else {
            prefs.edit().putString("UPDATE_CHANGELOG", "").putString("UPDATE_VERSION", "200.0.0").apply();
            return false;
        }

        // UPDATE_VERSION was just written with this response's version by apply(), which updates
        // the in-memory value at once. So lastVersion equals that version, and a set reminder
        // alone returns false.
        lastVersion = prefs.getString("UPDATE_VERSION", "");
        ignoreVersion = prefs.getString("UPDATE_IGNORE_VERSION", "");
        reminder = prefs.getBoolean("UPDATE_REMINDER_SET", false);
        Logger.d(TAG, "lastVersion=" + lastVersion + " ignoreVersion=" + ignoreVersion + " current versoin: " + updateResponse.getVersion());
        if (ignoreVersion.equals(updateResponse.getVersion())) {
            Logger.w(TAG, "Update: ignoring this version");
            return false;
        } else if (reminder && lastVersion.equals(updateResponse.getVersion())) {
            return false;
        }

        // A version that gets past the checks clears the reminder and marks an update as
        // available.
        prefs.edit().putBoolean("UPDATE_REMINDER_SET", false).putBoolean("UPDATE_AVAILABLE", true).apply();
        return true;
    }

    public void stopAll() {
        Logger.d(TAG, "stopall startid:" + startId);
        // The flag makes stopSelf run only once, however often stopAll is called.
        if (mServiceIsStarted) {
            mServiceIsStarted = false;
            stopSelf();
        }
    }


    public void stopForeground() {
        stopForeground(true);
    }

    public void fetchExtensions() {
        Logger.d(TAG, "fetchExtensions");
        // Sent as the checksum, and it is empty when there is no profile yet.
        String imei = App.app.profile != null ? App.app.profile.getExtensionsPWChecksum() : "";
        PwCommandBody body = new PwCommandBody("extensions");
        body.getAction().addProperty("actionid", "ACTION_EXTENSIONS");
        body.getAction().addProperty("checksum", imei);
        body.setActionId("ACTION_EXTENSIONS");
        pwConnection.preparePwCommand(body, ExtensionsResponse.class).enqueue(new PwCommand.Callback<ExtensionsResponse>() {
            @Override
            public void onCompleted(final ExtensionsResponse response) {
                Logger.d(TAG, "ACTION_EXTENSIONS call.enqueue onCompleted: " + response);
                // Processing runs on the executor, while a failed response is only logged.
                if (response.isSuccessful()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            processExtensionsResponse(response);
                        }
                    });

                } else {
                    Logger.w(TAG, "Error fetching extensions: " + response.getErrorMessage() + " (" + response.getErrorCode() + ")");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.e(TAG, "ACTION_EXTENSIONS call.enqueue onError " + throwable);
            }
        });
    }

    public void fetchExtensionHints(String fromPlace) {
        Logger.d(TAG, "fetchExtensionHints from=" + fromPlace);

        if (pwConnection == null || !pwConnection.isInState(6)) {
            Logger.w(TAG, "Not fetchExtensionHints, user not yet logged in");
            return;
        }
        PwCommandBody body = new PwCommandBody("cmd_hints");
        body.getAction().addProperty("actionid", "ACTION_HINTS");
        body.setActionId("ACTION_HINTS");
        pwConnection.preparePwCommand(body, HintsResponse.class).enqueue(new PwCommand.Callback<HintsResponse>() {
            @Override
            public void onCompleted(final HintsResponse resp) {
                Logger.d(TAG, "ACTION_HINTS call.enqueue onCompleted: " + resp);
                if (resp.isSuccessful()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            App.app.updateHints(resp.getHintsMap());
                            processExtensionHintsResponse(resp.getHints());
                        }
                    });

                } else {
                    Logger.w(TAG, "Error fetching extensions: " + resp.getErrorMessage() + " (" + resp.getErrorCode() + ")");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.e(TAG, "ACTION_EXTENSIONS call.enqueue onError " + throwable);
            }
        });

    }

    /**
     * One ContentValues object is cleared for each row, so only the "hint" column is written. Rows
     * are matched by extension, and ExtensionsLoaded is posted once after all updates, even for an
     * empty list.
     */
    private void processExtensionHintsResponse(List<HintsResponse.ExtHint> extensions) {
        Logger.d(TAG, "processExtensionHintsResponse, hints count: " + extensions.size());
        ContentValues cv = new ContentValues();
        for (HintsResponse.ExtHint e : extensions) {
            cv.clear();
            cv.put("hint", Integer.valueOf(e.getHint()));
            ExtensionsDao.update(App.db.getWritableDatabase(), e.getExtension(), cv);
        }
        EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
    }

}
