/*
 * Runs the app's background telephony hub. One Android service keeps a PW server session and a
 * pjsua SIP stack side by side, and uses App.app as the store both sides share. PW traffic comes
 * in through onPwEvent and onPwInitComplete, is folded into the App.app managers, the SQLite
 * database and preferences, and is then mostly re-posted on EventBus. Outgoing requests go the
 * other way: bus subscribers build PwCommandBody objects and enqueue them on pwConnection. SIP
 * traffic arrives through pjsua callbacks that drive notifications, media, call logs and
 * connection status, while two network receivers decide when the PW session reconnects and when
 * the SIP account is added, deleted or told of an IP change.
 */
package com.zenvavan.glocomgo.pw;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.api.Api;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.model.CallLogEntryExtra;
import com.zenvavan.glocomgo.model.CallbackResp;
import com.zenvavan.glocomgo.model.DashboardUpdatedEvent;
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
import com.zenvavan.glocomgo.pw.model.AddToCallResponse;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.BrandingInfoResponse;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.CallForwardingStatusResponse;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.CallerIdStatusResponse;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.HintsResponse;
import com.zenvavan.glocomgo.pw.model.MeetmeList;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.service.CheckUpdateResponse;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.service.ConnectivityEvents;
import com.zenvavan.glocomgo.sip.events.Events;
import com.zenvavan.glocomgo.sip.events.IpChangeEvent;
import com.zenvavan.glocomgo.sip.events.NetworkConnectivityEvent;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;
import com.zenvavan.glocomgo.sip.models.CallLog;
import com.zenvavan.glocomgo.sip.models.SimpleCallStats;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackPhoneNumber;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Account;
import org.pjsip.AccountInfo;
import org.pjsip.CodecInfo;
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
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.transport.QosParams;
import org.pjsip.transport.TlsSetting;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bound service that receives PBX connection events, applies them to the app-wide state in
 * App.app, and reposts them on the default EventBus for the UI. It also takes pjsua callbacks.
 *
 * Android service that owns the PW server connection and the pjsua SIP stack. It tracks network
 * changes and turns EventBus requests into PW commands.
 *
 * Bridges EventBus requests to PW commands: each subscriber runs on the main thread, builds a
 * PwCommandBody, enqueues it on pwConnection and, for some commands, posts the outcome back on the
 * bus.
 *
 * Service that sends PW commands over pwConnection and turns replies into EventBus events,
 * database writes and profile updates. Handlers marked MAIN run on the main thread.
 *
 * Hosts the pjsua stack. It starts the stack, adds the SIP account, places and answers calls,
 * samples call stats and reacts to pjsua callbacks.
 */
public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener, PjsuaListener {

    /**
     * Log tag for this class's Logger calls; it is the class's simple name.
     */
    public static final String TAG = PwService.class.getSimpleName();

    /**
     * Text that onIncomingCall looks for in the received SIP message. It auto-answers only when
     * getHeader finds a line containing it and the value after that line's first colon still
     * contains it.
     */
    private static String AUTOANSWER_HEADER = "answer-after=0";
    /**
     * Header whose value onIncomingCall records as the PW uid of an incoming call. It is stored
     * under the caller's extension and under the SIP Call-ID.
     */
    private static String X_GLOCOM_ID_HEADER = "x-glocom-id";

    /**
     * Last operation type passed to onIpChangeProgress. It is public so that a client holding the
     * service through the binder can read it.
     */
    public int ipChangeOpType;
    /**
     * Default shared preferences, assigned in onCreate. It holds the appQuit flag, the usage
     * report timestamp and the departments set, and restartPjsua reads sipOverMobile from it.
     */
    SharedPreferences prefs;

    /**
     * Returned by onBind to every bound client, so all bindings share one binder instance.
     */
    private IBinder binder = new PwServiceBinder();

    /**
     * Lets a bound client in the same process reach this service object directly through
     * getService. No IPC is involved.
     */
    public class PwServiceBinder extends Binder {

        public PwService getService() {
            return PwService.this;
        }
    }

    /**
     * Assigned in onCreate only when READ_PHONE_STATE is granted, so it may stay null; onDestroy
     * checks it before detaching.
     */
    private CustomPhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    /**
     * Second receiver for CONNECTIVITY_ACTION. This one drives the SIP account, while
     * networkBroadcastReceiver drives the PW connection.
     */
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    BroadcastReceiver networkBroadcastReceiver;
    /**
     * Network type last seen by networkBroadcastReceiver, or -1 when there is no active network. A
     * broadcast reporting the same type is ignored.
     */
    int currentNetworkType = -1;
    /**
     * Network type last seen by ConnectivityChangeReceiver, or -1 when none. A different type with
     * an existing SIP account triggers handleNetworkChange.
     */
    private int networkType = -1;

    /**
     * PW server session. It is null until createAndConnect first runs and is reused after that.
     * Methods that call preparePwCommand depend on createAndConnect having run before them.
     */
    private PwConnection pwConnection;
    /**
     * Created by startPjsua during onCreate and replaced by restartPjsua. The call, account and
     * codec methods below use it directly.
     */
    private Pjsua pjsua;
    private MediaManager mediaManager;

    /**
     * Handler for the thread that ran onCreate. It is given to PwConnection and delivers
     * doResolveDns results to the listener.
     */
    Handler handler;
    /**
     * Posts work onto the main thread: call state listener calls, delayed lock and count checks,
     * ringer changes and in-call tones.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * pjsua id of the call treated as current, or -1 for none. makeCall, reinviteCall and the
     * private answerCall set it; hangupCall and a disconnect clear it. onIpChangeProgress reads it
     * to re-invite the call after an IP change.
     */
    private int activeCallId = -1;
    /**
     * Status code passed to setSipStatus when starting pjsua, adding the account or re-registering
     * fails. It starts at -1.
     */
    private int accountStatusCode = -1;
    /**
     * pjsua call id reported by onCallCompletedElsewhere. onCallState uses it once, to skip the
     * missed-call log and notification for that call, and then resets it to -1.
     */
    private int callIdCompletedElsewhere = -1;
    /**
     * Ringer mode saved by disableRinger before it silences the phone, or -1 when nothing is
     * saved. The IDLE branch of the phone listener restores it.
     */
    private int ringerMode = -1;
    /**
     * Latest Opus bitrate from onBitrateChanged. Stats samples store it divided by 1000, so 24000
     * is recorded as 24.0.
     */
    private int opusBitrate = 0;
    /**
     * Id of the pjsua recorder for the current call recording, or -1 when none. onCallState
     * destroys it when a call disconnects.
     */
    private int recId = -1;
    /**
     * Latest start id from onStartCommand. stopSelf(startId) then stops the service only if no
     * newer start request has come in since.
     */
    private int startId;

    /**
     * Hints from the init replies. They are kept in a field so that the extensions task, which can
     * run after the init loop, reapplies them after it replaces the extensions.
     */
    private HintsResponse hintsResponse;
    /**
     * Server system info from the sys_info init reply. sendUsageReport and fetchBrandingInfo read
     * its license and versions, so they must run after it is set.
     */
    private SysInfo sysInfo;
    /**
     * Parsed from the cmd_sys_features init reply.
     */
    private SysFeaturesResponse sysFeatures;
    /**
     * Parsed, saved and mined for SIP proxy, ports and star codes in handleInitResponses.
     */
    private PbxwareConfig pbxwareConfig;

    /**
     * Gate for the stats timer task. While it is false, each tick returns at once without sampling
     * or recording, but the timer keeps running.
     */
    private boolean watchCallStats = false;
    /**
     * Stats timer shared by all calls. startCallStatsCollecting creates it only when it is null.
     * It is cancelled when no confirmed call remains or when a sample throws.
     */
    private Timer callStatsTimer;
    /**
     * Per-call stats keyed by the SIP Call-ID string, not by pjsua's numeric call id. Entries are
     * added by the stats task and replaced wholesale through setCallStats.
     */
    private Map<String, SimpleCallStats> callStats = new HashMap<>();

    /**
     * Default codec priorities, used when no saved order exists. setAllowedCodecs fills this list
     * once.
     */
    private List<CodecPriorityActivity.CodecDesc> allowedCodecs = null;
    /**
     * Codecs that every priority update forces to their stored priority of 0. setDisabledCodecs
     * fills this list once.
     */
    private List<CodecPriorityActivity.CodecDesc> disabledCodecs = null;

    /**
     * Copy-on-write list, so onCallState can iterate on the main thread while listeners register
     * or unregister from other threads without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Created at the end of onCreate. The register and unregister methods do nothing while it is
     * still null.
     */
    private SettingsContentObserver mSettingsContentObserver;
    /**
     * Created on the first IP change during a call that needs an error tone. Once it exists,
     * onIpChangeProgress plays no further tones, and hangupCall stops any tone still playing.
     */
    private ToneGenerator toneGenerator = null;

    /**
     * The default EventBus, the same instance that EventBus.getDefault() returns elsewhere in this
     * class.
     */
    EventBus mEventBus = EventBus.getDefault();

    /**
     * Set at the start of onDestroy and cleared in onCreate. onPwEvent's later branches and
     * networkBroadcastReceiver stop working once it is set, because callbacks can still arrive
     * during teardown.
     */
    private boolean destroyed = false;

    /**
     * Returned from onUnbind and not assigned here, so it stays false. Android therefore calls
     * onBind, not onRebind, when new clients bind.
     */
    boolean mAllowRebind;

    /**
     * True after this service asked the server to pause events. The StartStopPwEvents handler
     * compares it with the newly computed state and sends the command only when the state changes.
     */
    private boolean mNoPwEvents;
    /**
     * Set by onStartCommand and cleared just before a stop. stopAll and the post-logout clean-up
     * task stop the service only while it is set.
     */
    private boolean mServiceIsStarted;
    /**
     * Two worker threads for parsing and database writes on voicemail, extension and hint replies.
     * This keeps that work off the thread that delivers PW replies.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    /**
     * Keeps startRecording from creating a second recorder on later stats ticks. It is reset when
     * a call disconnects.
     */
    private boolean alreadyRecording;

    /**
     * Uses startService before Android O and startForegroundService from O onward, because a plain
     * start from the background is refused there. The RestartStack handler also calls this to run
     * onStartCommand again.
     */
    public static void start(Context context) {
        Intent serviceIntent = new Intent(context, PwService.class);

        if (Utils.isPreAndroidO()) {
            Logger.d(TAG, "moveToStartedState: Running on Android N or lower - startService(intent)");
            context.startService(serviceIntent);
        } else {
            Logger.d(TAG, "moveToStartedState: Running on Android O - startForegroundService(intent)");
            context.startForegroundService(serviceIntent);
        }
    }

    /**
     * Watches Settings.System and its descendants. The observer's registered flag turns repeated
     * calls into no-ops, and synchronized keeps the check and the registration together against a
     * concurrent unregister.
     */
    public synchronized void registerVolumeClickListener() {
        Context context = getBaseContext();
        if (context != null && mSettingsContentObserver != null && !mSettingsContentObserver.isRegistered()) {
            Logger.d(TAG, "registerVolumeClickListener: registering ...");
            context.getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true,
                    mSettingsContentObserver);
            mSettingsContentObserver.setRegistered(true);
        }
    }

    /**
     * Mirror of registerVolumeClickListener: it unregisters only when the observer is currently
     * registered and then clears the flag.
     */
    public synchronized void unregisterVolumeClickListener() {
        Context context = getBaseContext();
        if (context != null && mSettingsContentObserver != null && mSettingsContentObserver.isRegistered()) {
            Logger.d(TAG, "unregisterVolumeClickListener: unregistering ...");
            context.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mSettingsContentObserver.setRegistered(false);
        }
    }

    /**
     * Entry point for every event PwConnection decodes. The event types from
     * registerEventsHandlers are checked first; DND, forwarding, caller id, conference start and
     * finish, voicemail waiting and hint events return early. Call, conference-participant and
     * async-status events fall through. After the destroyed guard, PwEvents types are handled, and
     * other objects are re-posted in the final else.
     */
    @Override
    public void onPwEvent(Object event) {
        Logger.d(TAG, "onPwEvent " + event);

        // Only an event about the logged-in user's own extension changes the dashboard. An event
        // for another extension, or one with no extension, is dropped.
        if( event instanceof DndEvent) {
            if(event != null) {
                DndEvent dndEvent = (DndEvent) event;
                if(dndEvent.getExtension() == null)
                    return;

                if(dndEvent.getExtension().equals(App.app.profile.getExtension())) {
                    // The dashboard keeps DND as the string "1" or "0", not as a boolean.
                    App.app.dashboardResponse.setDndEnabled(dndEvent.isDndOn() ? "1" : "0");
                    // Notifying connectionStatus observers and posting DashboardUpdatedEvent lets
                    // both observer-based and bus-based screens redraw.
                    App.app.connectionStatus.setChangedAndNotifyObservers();
                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            }
            return;
        } else if( event instanceof CallForwardingEvent) {
            if( event != null ) {
                CallForwardingEvent callForwardingEvent = (CallForwardingEvent) event;
                if(callForwardingEvent.getExtension() == null)
                    return;

                if(callForwardingEvent.getExtension().equals(App.app.profile.getExtension())) {
                    // Same own-extension rule as DND: only the user's own forwarding state is
                    // stored, as the event's boolean.
                    App.app.dashboardResponse.setCallForwardingEnabled(callForwardingEvent.isEnabled());
                    App.app.connectionStatus.setChangedAndNotifyObservers();
                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            }
            return;
        } else if ( event instanceof ConferenceStartedEvent) {
            ConferenceStartedEvent conferenceStartedEvent = (ConferenceStartedEvent) event;
            // The manager gets a Conference built from the event before the event is re-posted, so
            // subscribers can already look it up by uid.
            App.app.confManager.startConference(Conference.createFromEvent(conferenceStartedEvent));
            EventBus.getDefault().post(conferenceStartedEvent);
            return;
        } else if( event instanceof ConferenceFinishedEvent) {
            ConferenceFinishedEvent conferenceFinishedEvent = (ConferenceFinishedEvent) event;
            // Removed by uid before the event is re-posted, so subscribers no longer find the
            // finished conference.
            App.app.confManager.finishConference(conferenceFinishedEvent.getUid());
            EventBus.getDefault().post(conferenceFinishedEvent);
            return;
        } else if( event instanceof CallerIdBlockedEvent) {
            if( event != null ) {
                CallerIdBlockedEvent callerIdBlockedEvent = (CallerIdBlockedEvent) event;
                if(callerIdBlockedEvent.getExtension() == null)
                    return;

                if(callerIdBlockedEvent.getExtension().equals(App.app.profile.getExtension())) {
                    // Same own-extension rule as DND, storing the event's blocked flag.
                    App.app.dashboardResponse.setCallerIdBlocked(callerIdBlockedEvent.isBlocked());
                    App.app.connectionStatus.setChangedAndNotifyObservers();

                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            }
            return;
        } else if( event instanceof VmWaitingEvent) {
            VmWaitingEvent vmWaitingEvent = (VmWaitingEvent) event;
            // The voicemail list is refetched only when the server reports new messages; a count
            // of zero leaves the stored list alone.
            if (vmWaitingEvent.getNewMessages() > 0)
                getVoicemailList();
            return;
        } else if ( event instanceof ExtensionHintEvent) {
            ExtensionHintEvent extensionHint = (ExtensionHintEvent) event;

            // The hint is kept in memory and also written to the extensions table, so screens that
            // read either source see the same state.
            App.app.setExtHint(extensionHint);
            ContentValues values = new ContentValues();
            values.put("hint", extensionHint.getHint());

            ExtensionsDao.update(App.db.getWritableDatabase(), extensionHint.getExtension(), values);

            mEventBus.post(event);
            return;
        }

        // Progress reports for earlier async requests. add_into_call and start_conf reports update
        // conference participants here; a call report is forwarded to the UI.
        if ( event instanceof AsyncRequestStatus) {
            AsyncRequestStatus asyncRequestStatus = (AsyncRequestStatus) event;
            Logger.d(TAG, "AsyncRequestStatus=" + asyncRequestStatus.getAction());

            if (asyncRequestStatus.getEvent().equals("event_async_req_status")) {
                if (asyncRequestStatus.getAction().equals("add_into_call")) {
                    // Marks the conference number as started by this user before it is looked up.
                    App.app.confManager.setStartedByMe(asyncRequestStatus.getConferenceNumber());
                    Conference conference = App.app.confManager.getConferenceByNumber(asyncRequestStatus.getConferenceNumber());
                    Logger.d(TAG, "CONFF conf=" + conference);
                    // A conference number the manager does not know is treated as a new dynamic
                    // conference and added under the localized generic name.
                    if (conference == null) {
                        conference = new Conference();
                        conference.setName(getString(R.string.dynamic_conference));
                        conference.setNumber(asyncRequestStatus.getConferenceNumber());
                        App.app.confManager.getDynamicConferences().add(conference);
                    }

                    // Participants are matched by number, so repeated reports for one number
                    // update a single entry instead of adding duplicates.
                    Conference.Participant p = conference.getParticipantByNumber(asyncRequestStatus.getNumber());
                    if (p == null) {
                        p = new Conference.Participant();
                        conference.getParticipants().add(p);
                    }

                    // A known extension shows its extension and name; any other number is used for
                    // both fields.
                    Extension ext = App.app.getExtension(asyncRequestStatus.getNumber());
                    if (ext != null) {
                        p.setCid(ext.getExtension());
                        p.setCidName(ext.getName());
                    } else {
                        p.setCid(asyncRequestStatus.getNumber());
                        p.setCidName(asyncRequestStatus.getNumber());
                    }

                    p.setStatus(asyncRequestStatus.getState());
                    p.setStatusText(asyncRequestStatus.getStateText());

                    // A state of 5 is handled as a failed add: the participant is removed again
                    // and an error naming the target is posted.
                    if (p.getStatus() == 5) {
                        conference.getParticipants().remove(p);
                        Extension extension = ExtensionsDao.getByExtension(App.db.getReadableDatabase(), asyncRequestStatus.getNumber());
                        String target = asyncRequestStatus.getNumber();
                        // The target reads as "Name (ext)" for a known extension, for example
                        // "Sales (201)", and as the bare number otherwise.
                        if (extension != null)
                            target = extension.getName() + " (" + extension.getExtension() + ")";
                            // Posted for every failed add, whether or not the number matched an
                            // extension; only the target text differs.
                            EventBus.getDefault().post(new PwEvents.ErrorAddingIntoCall(getString(R.string.could_not_add_into_call, target, asyncRequestStatus.getStateText())));
                    }
                    // Posted for every add_into_call report, so views of this conference refresh
                    // with the new participant state.
                    EventBus.getDefault().post(new PwEvents.ConferenceUpdatedByNumber(asyncRequestStatus.getConferenceNumber()));

                    return;
                } else if (asyncRequestStatus.getAction().equals("start_conf")) {
                    // Only request type 1 updates the participant list, in the same way as
                    // add_into_call but without the failure handling. Other request types fall out
                    // of the switch.
                    switch(asyncRequestStatus.getRequestType()) {
                        case 1:
                            Conference conference = App.app.confManager.getConferenceByNumber(asyncRequestStatus.getConferenceNumber());
                            Logger.d(TAG, "CONFF conf=" + conference);
                            if (conference == null) {
                                conference = new Conference();
                                conference.setName(getString(R.string.dynamic_conference));
                                conference.setNumber(asyncRequestStatus.getConferenceNumber());
                                App.app.confManager.getDynamicConferences().add(conference);
                            }

                            Conference.Participant p = conference.getParticipantByNumber(asyncRequestStatus.getNumber());
                            if (p == null) {
                                p = new Conference.Participant();
                                conference.getParticipants().add(p);
                            }

                            Extension ext = App.app.getExtension(asyncRequestStatus.getNumber());
                            if (ext != null) {
                                p.setCid(ext.getExtension());
                                p.setCidName(ext.getName());
                            } else {
                                p.setCid(asyncRequestStatus.getNumber());
                                p.setCidName(asyncRequestStatus.getNumber());
                            }

                            p.setStatus(asyncRequestStatus.getState());
                            p.setStatusText(asyncRequestStatus.getStateText());
                            EventBus.getDefault().post(new PwEvents.ConferenceUpdatedByNumber(asyncRequestStatus.getConferenceNumber()));
                            break;
                    }
                }
                // Reached only for reports not handled above, since add_into_call returned
                // earlier. A call report goes to the UI unchanged.
                if(asyncRequestStatus.getAction().equals("call")) {
                    EventBus.getDefault().post(asyncRequestStatus);
                }
            }
        }
        // outgoingCallIds maps a SIP Call-ID to the extension dialed, and onCallState fills it.
        // When this PW call matches a call placed here, the extension is linked to the PW uid.
        if( event instanceof CallStartedEvent) {
            CallStartedEvent callStartedEvent = (CallStartedEvent) event;
            Logger.d(TAG, "-new-onPwEvent event name: " + callStartedEvent.getEventName());
            String ext = App.app.callsManager.getOutgoingCallIds().get(callStartedEvent.getSipCallId());
            Logger.d(TAG, "ext=" + ext);
            if(!TextUtils.isEmpty(ext)) {
                App.app.callsManager.getCallIds().put(ext, callStartedEvent.getUid());
            }
            Logger.d(TAG, "callsManager.getCallIds=" + App.app.callsManager.getCallIds());

            Call call = callStartedEvent.getCall();
            // The call is added to the shared list before the event is re-posted, so subscribers
            // see it in callsManager.
            App.app.callsManager.addCall(call);
            Logger.d(TAG, "calls ATM: "+ App.app.callsManager.getCalls().size());
            EventBus.getDefault().post(callStartedEvent);
        }
        if( event instanceof CallUpdatedEvent) {
            CallUpdatedEvent callUpdatedEvent = (CallUpdatedEvent) event;
            Logger.d(TAG, "-new-onPwEvent event name: " + callUpdatedEvent.getEventName());
            // The number-to-uid link is refreshed on every update, in case the call's number
            // changed.
            App.app.callsManager.getCallIds().put(callUpdatedEvent.getNumber(), callUpdatedEvent.getUid());

            App.app.callsManager.updateCall(callUpdatedEvent);

            // Refreshes the call notification of the pjsua call behind this PW call, matched by
            // SIP Call-ID.
            Call call = null;
            try {
                call = App.app.callsManager.getCallByUid(callUpdatedEvent.getUid());
                List<CallInfo> pjsuaCalls = getCalls();

                Logger.w(TAG, "UpdatedCall:: " + call);
                Logger.w(TAG, "PJSUACALLS:: " + pjsuaCalls);
                Logger.w(TAG, "getSipCallIdsToUid:: " + App.app.callsManager.getSipCallIdsToUid().entrySet());

                // When the PW call carries its SIP Call-ID, the matching pjsua call is found
                // directly.
                if (call != null && call.getSipCallId() != null) {
                    for (CallInfo info : pjsuaCalls) {
                        if (Objects.equals(info.getCallId(), call.getSipCallId())) {
                            CommonNotificationsManager.getInstance(this).showCallNotif(info);
                            break;
                        }
                    }
                } else {
                    // No SIP call id on the call: look it up through the SIP call id to uid map
                    for (Map.Entry<String, String> entry : App.app.callsManager.getSipCallIdsToUid().entrySet()) {
                        if (Objects.equals(entry.getValue(), callUpdatedEvent.getUid())) {
                            for (CallInfo info : pjsuaCalls) {
                                if (Objects.equals(info.getCallId(), entry.getKey())) {
                                    CommonNotificationsManager.getInstance(this).showCallNotif(info);
                                    break;
                                }
                            }
                            // Stops at the first map entry with this uid, whether or not a pjsua
                            // call matched it.
                            break;
                        }
                    }
                }
            } catch (PjSipException ex) {

            }

            // Posted even when listing pjsua calls threw, because that exception is caught and
            // ignored above.
            mEventBus.post(callUpdatedEvent);
        }
        if( event instanceof CallStateEvent) {
            CallStateEvent callStateEvent = (CallStateEvent) event;
            Logger.d(TAG, "-new-onPwEvent event name: " + callStateEvent.getEventName());

            // Only the finished event removes the call; a connected event just passes through.
            // Removal relies on the event's Call being equal to the stored one.
            if (callStateEvent.getEventName().equals("event_call_finished")) {
                Call call = callStateEvent.getCall();
                App.app.callsManager.getCalls().remove(call);
                Logger.d(TAG, "calls ATM: "+ App.app.callsManager.getCalls().size());
            }
            EventBus.getDefault().post(callStateEvent);
        }
        if( event instanceof ConferenceParticipantEvent) {
            ConferenceParticipantEvent conferenceParticipantEvent = (ConferenceParticipantEvent) event;
            Logger.d(TAG, "-new-onPwEvent: " + conferenceParticipantEvent);
            if (App.app.confManager.getConference(conferenceParticipantEvent.getUid()) == null) {
                // Unknown conference: refetch the call list
                fetchCalls();
            }
            // Join, leave, mute and talking are applied by conference uid. Mute and talking
            // address the participant by its own uid.
            if (conferenceParticipantEvent.getEventName().equals("event_conf_join")) {
                Conference.Participant p = Conference.Participant.createFromEvent(conferenceParticipantEvent);
                App.app.confManager.joinConference(conferenceParticipantEvent.getUid(), p);
            }
            if (conferenceParticipantEvent.getEventName().equals("event_conf_leave")) {
                Conference.Participant p = Conference.Participant.createFromEvent(conferenceParticipantEvent);
                App.app.confManager.leaveConference(conferenceParticipantEvent.getUid(), p);
            }
            if (conferenceParticipantEvent.getEventName().equals("event_conf_mute")) {
                App.app.confManager.setParticipantMuted(conferenceParticipantEvent.getUid(), conferenceParticipantEvent.getParticipantUid(), conferenceParticipantEvent.isMuted());
            }
            if (conferenceParticipantEvent.getEventName().equals("event_conf_talking")) {
                App.app.confManager.setParticipantTalking(conferenceParticipantEvent.getUid(), conferenceParticipantEvent.getParticipantUid(), conferenceParticipantEvent.isTalking());
            }
            EventBus.getDefault().post(conferenceParticipantEvent);
        }

        // Checked only here, so the event types above are still applied after onDestroy has
        // started.
        if (destroyed) {
            Logger.w(TAG, "PwService destroyed, not handling event");
            return;
        }

        // Forwarded to the UI as is, skipping the settings branches below.
        if (event instanceof PwEvents.CallbackFailed) {
            mEventBus.post(event);
            return;
        }

        // Reload refreshes the enabled enhanced services from the server.
        if (event instanceof PwEvents.Reload) {
            fetchEnabledEnhancedServices();
        } else if (event instanceof PwEvents.BlockCallerIdEvent) {
            PwEvents.BlockCallerIdEvent e = ((PwEvents.BlockCallerIdEvent) event);
            // Ignored for other extensions. The status string counts as blocked only when it
            // equals "on"; any other value unblocks.
            if (e.extension.equals(App.app.profile.getExtension())) {
                App.app.dashboardResponse.setCallerIdBlocked(e.status.equals("on"));
                mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
            }
        } else if (event instanceof PwEvents.CallForwardingEvent) {
            PwEvents.CallForwardingEvent e = ((PwEvents.CallForwardingEvent) event);
            if (e.extension.equals(App.app.profile.getExtension())) {
                // Same rule as caller id: "on" means enabled, anything else disabled, and only the
                // user's own extension is applied.
                App.app.dashboardResponse.setCallForwardingEnabled(e.status.equals("on"));
                mEventBus.post(new PwEvents.CallForwardingSettingsUpdated());
            }
        } else if (event instanceof PwEvents.LogoutRequest) {
            // The session was taken over on another device. The notification comes first; appQuit
            // is saved with a synchronous commit so it is on disk before StopAllServicesEvent
            // tears down the PW connection.
            CommonNotificationsManager.getInstance(this).showUserLoggedOnAnotherDeviceNotification();
            prefs.edit().putBoolean("appQuit", true).commit();
            mEventBus.post(new StopAllServicesEvent());
        } else if (event instanceof PwEvents.VoicemailWaiting) {
            getVoicemailList();
        } else if (event instanceof PwEvents.PwDisconnected) {
            // First posts an ExtensionHint for "all" with -1. Then, when a network is up and the
            // profile is complete, it reconnects PW and asks for a SIP stack restart.
            mEventBus.post(new PwEvents.ExtensionHint("all", -1));
            Logger.i(TAG, "connection available: " + App.app.isConnected());
            if (App.app.isConnected() && App.app.profile.isCompleted()) {
                createAndConnect();
                EventBus.getDefault().post(new SipEvents.RestartStack());
            }
        } else if (event instanceof AvatarChanged) {
            AvatarChanged avatarChanged = (AvatarChanged) event;
            // The user's own avatar change is saved to the profile and re-posted. Another
            // extension's change updates only the in-memory extension, and then screens are asked
            // to reload avatars.
            if (Objects.equals(App.app.profile.getExtension(), avatarChanged.getFromExtension())) {
                App.app.profile.setAvatarFileName(avatarChanged.getNewAvatar()).save();
                mEventBus.post(avatarChanged);
            } else {
                Extension extension = App.app.extensions.get(avatarChanged.getFromExtension());
                if (extension != null) {
                    extension.setAvatarFileName(avatarChanged.getNewAvatar());
                }
                mEventBus.post(new PwEvents.AvatarsDownloaded());
            }
        } else {
            mEventBus.post(event);
        }
    }

    /**
     * With a session object already present the connection proceeds to login. Without one, a
     * session is created and its connect leads back here.
     */
    @Override
    public void onPwConnected() {
        Logger.d(TAG, "onPwConnected");
        if ( pwConnection != null) {
            pwConnection.login();
        } else {
            createAndConnect();
        }
    }


    /**
     * Order matters here. Init replies are applied and the init state published before the server
     * event types are registered. Push check-in and public key upload follow once the session is
     * usable.
     */
    @Override
    public void onPwInitComplete( List<JsonObject> responses ) {
        handleInitResponses(responses);
        App.app.connectionStatus.setPwInitDone();

        registerEventsHandlers();

        checkIn();

        uploadPublicKey();
    }

    /**
     * Only logged. Reconnection is driven by the PwDisconnected event and the network receivers,
     * not by this callback.
     */
    @Override
    public void onPwDisconnected(boolean manual, Throwable error) {
        Logger.d(TAG, "onPwDisconnected manualDisconnect=" + manual + " error=" + error);
    }

    @Override
    public void onPwConnectionError(Throwable error) {
        Logger.d(TAG, "onPwConnectionError error=" + error);
    }

    /**
     * Implemented by code that wants pjsua call states. onCallState calls it on the main thread
     * with the new CallInfo.
     */
    public interface CallStateListener {
        void onCallStateChanged(CallInfo callInfo);
    }


    /**
     * Setup order: shared state and bus registration, the PW-side network receiver, notifications,
     * the SIP-side receiver and codec defaults, then pjsua and, when allowed, the SIP account. The
     * PW connection is not created here; onStartCommand or a network change creates it.
     */
    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        destroyed = false;
        handler = new Handler();
        // Published early, so other components can reach the service while the rest of setup runs.
        App.app.pwService = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Seeds the current type before the receiver is registered. The broadcast delivered at
        // registration for the same network then does not trigger a reconnect.
        currentNetworkType = getCurrentNetworkType();
        registerNetworkBroadcastReceiver();
        mEventBus.register(this);
        CommonNotificationsManager.getInstance(this).cancelLoggedOnOtherDevice();
        CommonNotificationsManager.getInstance(this).showServiceRunningNotif(this);

        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        networkType = getConnectivityType();
        registerConnectivityChangeReceiver();

        mediaManager = MediaManager.getInstance(this);
        // Codec defaults must exist before addAccount, which applies priorities that fall back to
        // them.
        setAllowedCodecs();
        setDisabledCodecs();

        // SIP
        try {
            // A failed start is shown in the SIP status and setup continues. pjsua may then exist
            // without having been started.
            startPjsua();
        } catch (PjSipException e) {
            e.printStackTrace();
            Logger.e(TAG, "Error starting pjsua: " + e);
            App.app.connectionStatus.setSipStatus(false, accountStatusCode, e.getMessage());
        }
        // SIP over mobile data is opt-in. With it off on a mobile connection no account is added;
        // otherwise an account is added only while some network is connected.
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

        // Cellular call state is watched only when READ_PHONE_STATE is granted; without it,
        // CustomPhoneStateListener is never attached.
        if (Permissions.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            if (this.telephonyManager != null) {
                this.phoneStateListener = new CustomPhoneStateListener();
                telephonyManager.listen(this.phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // Created here but not registered; registerVolumeClickListener attaches it on request.
        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
    }

    /**
     * Creates the PW connection on first use from the stored server address and port. A reused
     * connection keeps the address and port it was built with.
     */
    private void createAndConnect() {
        // Links the service in App.app again if that link was cleared.
        if (App.app.pwService == null) {
            App.app.pwService = this;
        }
        if (pwConnection == null) {
            Logger.d(TAG, "Creating new PW connection");
            App.app.connectionStatus.setPwConnecting();
            pwConnection = new PwConnection(App.app.profile.getServerAddress(), App.app.profile.getServerPort(), this,
                    this, handler);
        } else {
            Logger.d(TAG, "Reusing existing PW connection");
        }
        // connect runs on both paths, so a reused connection is reconnected too.
        pwConnection.connect();
    }

    public boolean isPwConnectionEstablished() {
        // True only when a connection exists and is in state STATE_READY.
        return pwConnection != null && pwConnection.isInState(PwConnection.STATE_READY);
    }

    /**
     * Every start reconnects PW when a network is up and the user has not logged out, and adds the
     * SIP account when none exists and SIP is allowed on the current network. START_NOT_STICKY
     * tells Android not to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand startId=" + startId);
        if (!mServiceIsStarted) {
            mServiceIsStarted = true;
        }

        // Saved so that later stopSelf(startId) calls refer to this newest request.
        this.startId = startId;
        if (App.app.isConnected() && !App.app.profile.isLoggedOut()) {
            Logger.d(TAG, "onStartCommand:Create and connect app is connected");
            createAndConnect();
        }

        boolean sipDisabled = !App.app.prefs.getBoolean("sipOverMobile", false)
                && App.app.isMobileConnected();
        if (sipDisabled) {
            Logger.w(TAG, "SIP disabled on mobile data, no-op");
            // Shown as the SIP status so the UI can explain why calls are unavailable on mobile
            // data.
            App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
        } else {
            // An account count of 0 means the account was never added or was deleted by a network
            // change. pjsua itself must already exist from onCreate.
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
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d(TAG, "onRebind");
    }

    /**
     * Teardown. destroyed is set first so late callbacks return early; then media is stopped, PW
     * is disconnected asynchronously, receivers and listeners are dropped, and pjsua is destroyed.
     * The disconnect listener may run after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        destroyed = true;
        mEventBus.unregister(this);

        // Cleared so other components stop calling into a service that is going away.
        App.app.pwService = null;
        MediaManager.getInstance(this).stopRingAndUnfocus();
        MediaManager.getInstance(this).unsetAudioInCall();

        if (pwConnection != null) {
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

        // This receiver may already be gone after StopAllServicesEvent, so a failed unregister is
        // only logged.
        try {
            unregisterReceiver(networkBroadcastReceiver);
        } catch (Exception e) {
            Logger.w(TAG, "networkBroadcastReceiver not registered");
        }

        if (Permissions.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            if (this.telephonyManager != null && this.phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

        CommonNotificationsManager.getInstance(this).cancelCallNotifs();
        this.unregisterConnectivityChangeReceiver();
        EventBus.getDefault().unregister(this);
        // Destroys the SIP stack after the SIP-side receiver is unregistered, so no later network
        // change reaches the destroyed stack through it.
        this.pjsua.destroy2(0);

        App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.network_disconnected));
        if (mediaManager != null) {
            mediaManager.stop();
        }

        super.onDestroy();
    }


    /**
     * Returns the ConnectivityManager TYPE value of the active network, or -1 when there is none.
     * It fetches its own manager, so it works in onCreate before connectivityManager is assigned.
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

    /**
     * Drives the PW side. A change of network type reconnects; losing the network disconnects. A
     * broadcast that keeps the same type does nothing.
     */
    void registerNetworkBroadcastReceiver() {
        networkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Logger.d(TAG, "onReceive android.net.conn.CONNECTIVITY_CHANGE");

                if (destroyed) {
                    Logger.w(TAG, "PwService destroyed, not handling network change");
                    return;
                }

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                ConnectivityEvents.ConnectivityChanged connectivityChanged = new ConnectivityEvents.ConnectivityChanged();
                // Starts as not connected. It is posted only on a type change, after being set to
                // mobile or other.
                connectivityChanged.setNotConnected();

                if (activeNetwork != null) {
                    Logger.i(TAG, "currentNetworkType: " + currentNetworkType + "  activeNetwork type: "
                            + activeNetwork.getType());
                    if (currentNetworkType != activeNetwork.getType()) {
                        currentNetworkType = activeNetwork.getType();
                        // Reconnects only for a completed, logged-in profile. The new type is
                        // recorded either way, so the same change is not handled twice.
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
                    // Resetting to -1 makes the next network of any type count as a change. For
                    // example, after Wi-Fi is lost, Wi-Fi coming back reconnects.
                    currentNetworkType = -1;
                    App.app.connectionStatus.setPwStatus(false, 0, "Network not available");
                    if (pwConnection != null) {
                        // disconnect keeps the connection object, so createAndConnect reuses it
                        // when the network returns.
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

    /**
     * Sends switch_device with action call. from_number is the profile's phone number and number
     * is the target. A successful reply is silent; only failures post a CallbackResp with success
     * false and the error text.
     */
    private void placeCallback(String number) {
        PwCommandBody body = new PwCommandBody("switch_device");
        body.getAction().addProperty("action", "call");
        body.getAction().addProperty("actionid", "ACTION_CALLBACK");
        body.setActionId("ACTION_CALLBACK");

        String from_number = App.app.profile.getPhoneNumber();
        // With auto formatting on, the user's own number is rewritten with the profile country
        // code and the PBX country prefix before it is sent.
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
                if (!response.isSuccessful()) {
                    CallbackResp resp = new CallbackResp();
                    resp.setSuccess(false);
                    resp.setMessage(response.getErrorMessage());
                    EventBus.getDefault().post(resp);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_CALLBACK call.enqueue onError " + throwable);
                CallbackResp resp = new CallbackResp();
                resp.setSuccess(false);
                resp.setMessage(throwable.getMessage());
                EventBus.getDefault().post(resp);
            }
        });
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckVoiceMail check) {
        Logger.d(TAG, "onEvent GetVoiceMailEvent");
        // The voicemail check runs only while PW is connected; otherwise it is skipped and logged.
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
        // Starts the callback flow for the number the event carries.
        this.placeCallback(callback.number);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GetExtensionsEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    /**
     * This service also consumes its own VoicemailListFetched, posted by handleVoicemailResponse,
     * to notify about voicemails not seen before.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched fetched) {
        Logger.d(TAG, "onEvent");
        CommonNotificationsManager.getInstance(this).showNotificationForVoicemail(fetched.newVoicemailList);
    }

    /**
     * Sends the picture as Base64 JPEG. A file that cannot be decoded fails at once with
     * AvatarChangeResponse(false), and nothing is sent.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChangeAvatar changeAvatar) {
        Logger.d(TAG, "onEvent " + changeAvatar.getClass().getSimpleName());
        PwCommandBody body = new PwCommandBody("cmd_set_avatar");
        String data = encodeAvatarBase64(changeAvatar.getAvatarUri());
        if (data == null) {
            mEventBus.post(new PwEvents.AvatarChangeResponse(false));
            return;
        }
        body.getAction().addProperty("data", data);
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
     * into the output. Null when the file is not an image that can be decoded.
     */
    private String encodeAvatarBase64(String avatarUri) {
        Logger.d(TAG, "encodeAvatarBase64 avatarUri=" + avatarUri);
        // Only the path part of the URI is used to open the file.
        Bitmap bm = BitmapFactory.decodeFile(Uri.parse(avatarUri).getPath());
        if (bm == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encoded as JPEG at quality 100 whatever the source format, matching the "jpg" format
        // sent with the data.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * The phones reply is a list of maps from number to label. It is flattened in order into
     * PhoneNumber objects, saved on the profile and posted; for example [{"555":"Home"}] gives one
     * PhoneNumber("555","Home"). Failures post the error text instead.
     */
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
                    for (int i = 0; i < response.getPhones().size(); i++) {
                        for (Map.Entry<String, String> entry : response.getPhones().get(i).entrySet()) {
                            phoneNumbers.add(new PhoneNumber(entry.getKey(), entry.getValue()));
                        }
                    }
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
        // Each number is formatted out of country with the PBX prefix before it becomes the key.
        // Two numbers that format the same stay as separate objects.
        for (CallbackPhoneNumber pn : event.phoneNumbers) {
            String n = PhoneNumberUtils.formatNumberOutOfCountry(pn.getPhoneNumber(), App.app.profile.getPbxCountryPrefix());
            JsonObject jsonObject = new JsonObject();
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
        // Without a PW session (no network or logged out at start) there is nothing to ask.
        if (pwConnection == null) {
            return;
        }
        // Events are paused only when no activity is in the foreground and no SIP call exists. For
        // example, the app in the background with one call in progress keeps events on.
        boolean noEvents = App.app.foregroundActivities.isEmpty() && getCallsCount() == 0;
        if (mNoPwEvents == noEvents) {
            return;
        }
        // The state is stored before the reply arrives. A later request that computes the same
        // state is skipped even if this command failed.
        mNoPwEvents = noEvents;
        Logger.i(TAG, "noEvents=" + noEvents);
        PwCommandBody body = new PwCommandBody("cmd_start_stop_events");
        // start is 1 to resume events and 0 to pause them.
        body.getAction().addProperty("start", mNoPwEvents ? 0 : 1);
        pwConnection.preparePwCommand(body, MobilePhonesResponse.class).enqueue(new PwCommand.Callback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.d(TAG, "ACTION_START_STOP_EVENTS call.enqueue onCompleted: " + response);
                // On resume, hints are refreshed, and caller id and forwarding status too when
                // both features are enabled, since events missed during the pause may have changed
                // them.
                if (response.isSuccessful()) {
                    if (!mNoPwEvents) {
                        refreshHints();
                        if (PbxwareConfig.getInstance(App.app).canBlockCallerId()
                                && PbxwareConfig.getInstance(App.app).canForwardCalls()) {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckForUpdates event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DownloadAvatars event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.RefreshHints event) {
        Logger.d(TAG, "[onEvent " + event.getClass().getSimpleName() + "]");
        refreshHints();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.BlockCallerId event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        // A next-call-only request overrides blocked; otherwise 1 blocks and 0 unblocks.
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_block_callerid");
        // 2 blocks the caller id for the next call only
        if (event.nextCallOnly)
            pwCommandBody.getAction().addProperty("block", 2);
        else
            pwCommandBody.getAction().addProperty("block", event.blocked ? 1 : 0);
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwCommandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onCompleted: " + pwResponse);

                // The real caller id state is not changed here; it arrives through a
                // CallerIdBlockedEvent or a later status check.
                if (pwResponse.isSuccessful()) {
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
                } else {
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated().setError(pwResponse.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onError " + throwable);
                mEventBus.post(new PwEvents.CallerIdSettingsUpdated().setError(throwable.getMessage()));
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetCallForwardingEnabled event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        PwCommandBody pwCommandBody = new PwCommandBody("cmd_call_forwarding");
        pwCommandBody.getAction().addProperty("on", event.enabled ? 1 : 0);
        // An empty number leaves out the cf_number field altogether.
        if (!TextUtils.isEmpty(event.number)) {
            pwCommandBody.getAction().addProperty("cf_number", event.number);
        }
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwCommandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_CALL_FORWARDING call.enqueue onCompleted: " + pwResponse);

                if (pwResponse.isSuccessful()) {
                    mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setSuccessful());
                } else {
                    mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setError(pwResponse.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_CALL_FORWARDING call.enqueue onError " + throwable);
                mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setError(throwable.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckEnhancedServices event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        fetchEnabledEnhancedServices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SipEvents.RestartStack event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // Goes back through start, so onStartCommand runs again, reconnects PW and re-adds the SIP
        // account if none exists.
        start(this);
    }

    /**
     * A successful reply replaces App.app.dashboardResponse before it is posted. An error posts an
     * event with code -1 and leaves the old dashboard in place.
     */
    private void fetchDashboardData() {
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_dashboard_data");
        pwCommandBody.getAction().addProperty("actionid", "dashboard_action_id");
        pwCommandBody.setActionId("dashboard_action_id");
        PwCommand<DashboardResponse> call = pwConnection
                .preparePwCommand(pwCommandBody, DashboardResponse.class);

        call.enqueue(new PwCommand.Callback<DashboardResponse>() {

            @Override
            public void onCompleted(DashboardResponse result) {
                Logger.d(TAG, " call.enqueue onCompleted");
                App.app.dashboardResponse = result;
                mEventBus.post(new PwEvents.DashboardDataFetched()
                        .setDashboardResponse(result));
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "call.enqueue onError " + throwable);
                PwEvents.DashboardDataFetched fetched = new PwEvents.DashboardDataFetched();
                fetched.setErrorCode(-1);
                fetched.setErrorMessage(throwable.getMessage());
                mEventBus.post(fetched);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchDashboardData event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        fetchDashboardData();

    }

    /**
     * device is fixed at 3. A dynamic conference id adds the dynamic-meetme flag and the id to
     * join. Replies are only logged, so results reach the app through conference events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.JoinConference event) {
        Logger.d(TAG, "onEvent " + event);

        final PwCommandBody pwCommandBody = new PwCommandBody("start_conf");
        final JsonObject action = pwCommandBody.getAction();
        action.addProperty("actionid", "ACTION_JOIN_CONFERENCE");
        action.addProperty("device", 3);
        action.addProperty("number", event.getConferenceNumber());
        String dynId = event.getDynamicConferenceId();
        if (dynId != null) {
            action.addProperty("dynamic-meetme", 1);
            action.addProperty("join-dynamic-meetme-id", dynId);
            Logger.d(TAG, "JOINING DYNAMIC CONFERENCE: " + dynId);
        }
        JsonArray numbers = new JsonArray();
        for (String string : event.getParticipantNumbers())
            numbers.add(string);
        action.add("numbers", numbers);
        pwCommandBody.setActionId("ACTION_JOIN_CONFERENCE");

        final PwCommand<JsonObject> call = pwConnection.preparePwCommand(pwCommandBody, JsonObject.class);
        call.enqueue(new PwCommand.Callback<JsonObject>() {

            @Override
            public void onCompleted(JsonObject result) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onCompleted: " + result);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onError " + throwable);
            }
        });

    }

    /**
     * DndSettingsUpdated is posted on success and on failure alike. The stored state changes only
     * when a DndEvent arrives.
     */
    public void setDndStatus(boolean dnd) {
        Logger.d(TAG, "setDndStatus dnd=" + dnd);
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_dnd");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_DND");
        pwCommandBody.getAction().addProperty("dnd", dnd ? "1" : "0");
        pwCommandBody.setActionId("ACTION_DND");
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwCommandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse result) {
                Logger.d(TAG, "ACTION_DND call.enqueue onCompleted: " + result);
                EventBus.getDefault().post(new PwEvents.DndSettingsUpdated());
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_DND call.enqueue onError " + throwable);
                EventBus.getDefault().post(new PwEvents.DndSettingsUpdated());
            }
        });
    }

    /**
     * Registers this device's Firebase token with the server after init. FirebaseApp is
     * initialized first because the token request needs a default app. Only a success listener is
     * attached, so a failed token request sends nothing.
     */
    private void checkIn() {
        Logger.d(TAG, "checkIn");

        FirebaseApp.initializeApp(PwService.this);
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
        {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String firebaseToken = instanceIdResult.getToken();

                final PwCommandBody pwCommandBody = new PwCommandBody("cmd_pns_checkin");
                pwCommandBody.getAction().addProperty("actionid", "ACTION_CHECK_IN");
                pwCommandBody.getAction().addProperty("token", firebaseToken);
                pwCommandBody.getAction().addProperty("version", "5.3.6-stable+build.200");
                pwCommandBody.setActionId("ACTION_CHECK_IN");
                PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwCommandBody,
                        PwResponse.class);

                call.enqueue(new PwCommand.Callback<PwResponse>() {

                    @Override
                    public void onCompleted(PwResponse result) {
                        Logger.d(TAG, "ACTION_CHECK_IN call.enqueue onCompleted: " + result);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.d(TAG, "ACTION_CHECK_IN call.enqueue onError " + throwable);
                    }
                });
            }
        });
    }

    /**
     * Removes a participant from a conference bridge, both named by uid. The reply is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickParticipant action) {
        Logger.d(TAG, "onEvent " + action);

        PwCommandBody pwCommandBody = new PwCommandBody("kick");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_KICK_PARTICIPANT");
        pwCommandBody.getAction().addProperty("bridge_uid", action.getConferenceId());
        pwCommandBody.getAction().addProperty("participant_uid", action.getParticipantId());
        pwCommandBody.setActionId("ACTION_KICK_PARTICIPANT");
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwCommandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse result) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + result);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + throwable);
            }
        });
    }

    /**
     * mute is sent as the string "1" or "0". The reply is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteParticipant action) {
        Logger.d(TAG, "onEvent " + action);

        PwCommandBody pwCommandBody = new PwCommandBody("mute");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_MUTE_PARTICIPANT");
        pwCommandBody.getAction().addProperty("bridge_uid", action.getConferenceId());
        pwCommandBody.getAction().addProperty("participant_uid", action.getParticipantId());
        pwCommandBody.getAction().addProperty("mute", action.isMuted() ? "1" : "0");
        pwCommandBody.setActionId("ACTION_MUTE_PARTICIPANT");
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwCommandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse result) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + result);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + throwable);
            }
        });
    }

    /**
     * Numbers are normalized before sending. A successful reply passes the conference number on to
     * subscribers; progress for each participant arrives later as add_into_call async status
     * events in onPwEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddToCall action) {
        Logger.d(TAG, "onEvent " + action);

        PwCommandBody pwCommandBody = new PwCommandBody("add_into_call");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_ADD_TO_CALL");
        pwCommandBody.getAction().addProperty("call_id", action.getCallUid());

        final JsonArray numbers = new JsonArray();
        for (String number : action.getParticipantNumbers())
            numbers.add(PhoneNumberUtils.normalize(number));
        pwCommandBody.getAction().add("numbers", numbers);
        pwCommandBody.setActionId("ACTION_ADD_TO_CALL");

        Logger.d(TAG, "ACTION_ADD_TO_CALL pwAction: " + pwCommandBody);

        PwCommand<AddToCallResponse> call = pwConnection.preparePwCommand(pwCommandBody, AddToCallResponse.class);

        call.enqueue(new PwCommand.Callback<AddToCallResponse>() {

            @Override
            public void onCompleted(AddToCallResponse result) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onCompleted: " + result);
                PwEvents.AddToCallResponse response = new PwEvents.AddToCallResponse();
                if (result.isSuccessful()) {
                    response.setSuccessful(true);
                    response.setConferenceNumber(result.getConferenceNumber());
                } else {
                    response.setErrorMessage(result.getErrorMessage());
                    response.setErrorCode(result.getErrorCode());
                }
                EventBus.getDefault().post(response);
            }

            // A thrown failure posts an AddToCallResponse with its message.
            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onError " + throwable);
                PwEvents.AddToCallResponse response = new PwEvents.AddToCallResponse();
                response.setErrorMessage(throwable.getMessage());
                EventBus.getDefault().post(response);
            }

        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartConference action) {
        Logger.d(TAG, "onEvent " + action);

        boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);
        // SIP counts as unusable when on mobile data with sipOverMobile off; then the conference
        // uses the user's phone number instead of this device.
        boolean sipDisabled = App.app.isMobileConnected() && !sipOverMobile;

        PwCommandBody pwCommandBody = new PwCommandBody("start_conf");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_START_CONFERENCE");

        if (sipDisabled) {
            String phoneNumber = App.app.profile.getPhoneNumber();
            if (App.app.prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber,
                        App.app.profile.getCountryCode(), App.app.profile.getPbxCountryPrefix());
            }
            pwCommandBody.getAction().addProperty("from_number", phoneNumber);
        } else {
            pwCommandBody.getAction().addProperty("device", 3);
        }

        // A dynamic conference, or one without a number, takes the current time in milliseconds as
        // its number, a 13-digit value. It is marked as started by this user so later reports for
        // it can be matched.
        long dynId = System.currentTimeMillis();
        if (action.isDynamic() || TextUtils.isEmpty(action.getNumber())) {
            pwCommandBody.getAction().addProperty("dynamic-meetme", 1);
            pwCommandBody.getAction().addProperty("number", dynId);
            App.app.confManager.setStartedByMe(String.valueOf(dynId));
        } else {
            pwCommandBody.getAction().addProperty("number", action.getNumber());
        }
        JsonArray numbers = new JsonArray();
        for (String number : action.getParticipantNumbers())
            numbers.add(PhoneNumberUtils.normalize(number));
        pwCommandBody.getAction().add("numbers", numbers);
        pwCommandBody.setActionId("ACTION_START_CONFERENCE");

        Logger.d(TAG, "pwAction=" + pwCommandBody);
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwCommandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse result) {
                Logger.d(TAG, "ACTION_START_CONFERENCE call.enqueue onCompleted: " + result);

                StartConferenceResponse response = new StartConferenceResponse();
                if (result.isSuccessful()) {
                    response.setSuccess(1);
                } else {
                    response.setErrorMessage(result.getErrorMessage());
                    response.setErrorCode(result.getErrorCode());
                }
                EventBus.getDefault().post(response);
            }

            // A thrown failure posts a StartConferenceResponse with its message.
            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_START_CONFERENCE call.enqueue onError " + throwable);
                StartConferenceResponse response = new StartConferenceResponse();
                response.setErrorMessage(throwable.getMessage());
                EventBus.getDefault().post(response);
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchCalls event) {
        Logger.d(TAG, "onEvent " + event);
        fetchCalls();
    }

    /**
     * Sends switch_device for the given PW call id. The reply is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SwitchDevice event) {
        Logger.d(TAG, "onEvent " + event);

        PwCommandBody pwCommandBody = new PwCommandBody("switch_device");
        pwCommandBody.getAction().addProperty("call_id", event.getCallId());
        pwCommandBody.setActionId("ACTION_SWITCH_DEVICE");
        PwCommand<PwResponse> pwCommand = pwConnection.preparePwCommand(pwCommandBody,
                PwResponse.class);

        pwCommand.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_SWITCH_DEVICE call.enqueue onCompleted: " + pwResponse);
                pwResponse.isSuccessful();
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_SWITCH_DEVICE call.enqueue onError " + throwable);
            }
        });

    }

    /**
     * Fetches the current Firebase token and asks the server to forget it. If the token request
     * fails, nothing is sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteToken event) {
        Logger.d(TAG, "onEvent " + event);

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String firebaseToken = instanceIdResult.getToken();

                PwCommandBody pwCommandBody = new PwCommandBody("cmd_pns_delete_token");
                pwCommandBody.getAction().addProperty("token", firebaseToken);
                pwCommandBody.setActionId("ACTION_DELETE_TOKEN");
                PwCommand<PwResponse> pwCommand = pwConnection.preparePwCommand(pwCommandBody,
                        PwResponse.class);

                pwCommand.enqueue(new PwCommand.Callback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse pwResponse) {
                        Logger.d(TAG, "ACTION_DELETE_TOKEN call.enqueue onCompleted: " + pwResponse);
                        pwResponse.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.d(TAG, "ACTION_DELETE_TOKEN call.enqueue onError " + throwable);
                    }
                });
            }
        });

    }

    /**
     * Same token flow as DeleteToken, but sends cmd_stop_notifications.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StopNotifications event) {
        Logger.d(TAG, "onEvent " + event);

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String firebaseToken = instanceIdResult.getToken();

                PwCommandBody pwCommandBody = new PwCommandBody("cmd_stop_notifications");
                pwCommandBody.getAction().addProperty("token", firebaseToken);
                pwCommandBody.setActionId("ACTION_STOP_NOTIFICATION");
                PwCommand<PwResponse> pwCommand = pwConnection.preparePwCommand(pwCommandBody,
                        PwResponse.class);

                pwCommand.enqueue(new PwCommand.Callback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse pwResponse) {
                        Logger.d(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onCompleted: " + pwResponse);
                        pwResponse.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.d(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onError " + throwable);
                    }
                });
            }
        });

    }

    /**
     * Hangs up through the server using the PW call id, unlike hangupCall(int), which ends a local
     * pjsua call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.HangupCall hangupCall) {
        Logger.d(TAG, "onEvent " + hangupCall);

        final PwCommandBody body = new PwCommandBody("hangup");
        body.getAction().addProperty("call_id", hangupCall.getCallId());
        body.setActionId("ACTION_HANGUP_CALL");

        pwConnection.preparePwCommand(body, com.zenvavan.glocomgo.pw.model.PwResponse.class)
                .enqueue(new PwCommand.Callback<com.zenvavan.glocomgo.pw.model.PwResponse>() {
            @Override
            public void onCompleted(com.zenvavan.glocomgo.pw.model.PwResponse response) {
                Logger.d(TAG, "ACTION_HANGUP_CALL call.enqueue onCompleted: " + response);
                response.isSuccessful();
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "ACTION_HANGUP_CALL call.enqueue onError " + e);
            }
        });
    }

    /**
     * Plain strings are also posted on this bus, such as the CALL_STATE_IDLE and
     * CALL_STATE_OFFHOOK strings from the phone listener below. Only ACTION_CHECK_FOR_UPDATES is
     * acted on here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        Logger.d(TAG, "onEventad " + event);
        if (event.equals("ACTION_CHECK_FOR_UPDATES")) {
            checkForUpdates(false);
        }
    }

    /**
     * The reply is only logged; static conferences come from the init reply instead.
     */
    private void fetchMeetmeList() {
        final PwCommandBody body = new PwCommandBody("cmd_meetme_list");
        body.getAction().addProperty("actionid", "ACTION_MEETME_LIST");
        body.setActionId("ACTION_MEETME_LIST");
        pwConnection.preparePwCommand(body, JsonObject.class).enqueue(new PwCommand.Callback<JsonObject>() {

            @Override
            public void onCompleted(JsonObject response) {
                Logger.d(TAG, " call.enqueue onCompleted: " + response);
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "call.enqueue onError " + e);
            }
        });
    }

    /**
     * On success it replaces the call list and merges conferences. ActiveCallsFetched is posted
     * for unsuccessful replies too, carrying the response. Unlike the init path, dynamic
     * conferences are not cleared first, so known ones are updated by uid.
     */
    public void fetchCalls() {
        Logger.d(TAG, "fetchCalls");

        final PwCommandBody body = new PwCommandBody("cmd_calls");
        body.setActionId("ACTION_CALLS");
        pwConnection.preparePwCommand(body, CallsResponse.class).enqueue(new PwCommand.Callback<CallsResponse>() {

            @Override
            public void onCompleted(CallsResponse response) {
                Logger.d(TAG, "ACTION_CALLS call.enqueue onCompleted: " + response);
                Logger.d(TAG, "ACTION_CALLS success: " + response.isSuccessful());
                if (response.isSuccessful()) {
                    App.app.callsManager.setCalls(response.getCalls());
                    handleConferences(response.getConferences());
                }

                Logger.d(TAG, "calls in callsManager: "+App.app.callsManager.getCalls());
                mEventBus.post(new PwEvents.ActiveCallsFetched().setCallsResponse(response));
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "call.enqueue onError " + e);
                PwEvents.ActiveCallsFetched event = new PwEvents.ActiveCallsFetched();
                event.setErrorMessage(e.getMessage());
                event.setErrorCode(-1);
                mEventBus.post(event);
            }
        });
    }

    /**
     * Stores the blocked flag on the dashboard and posts CallerIdSettingsUpdated after a
     * successful reply; errors are only logged.
     */
    private void checkCallerIdBlockedStatus() {
        Logger.d(TAG, "checkCallerIdBlockedStatus");
        final PwCommandBody body = new PwCommandBody("cmd_get_block_callerid_status");
        pwConnection.preparePwCommand(body, CallerIdStatusResponse.class).enqueue(new PwCommand.Callback<CallerIdStatusResponse>() {

            @Override
            public void onCompleted(CallerIdStatusResponse response) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID_STATUS call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    App.app.dashboardResponse.setCallerIdBlocked(response.getBlocked());
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID_STATUS call.enqueue onError " + e);
            }
        });

    }

    /**
     * A successful reply posts CallForwardingSettingsUpdated; errors are only logged.
     */
    private void checkCallForwardingStatus() {
        Logger.d(TAG, "getCallForwardingStatus");
        final PwCommandBody body = new PwCommandBody("cmd_get_call_forwarding_status");
        pwConnection.preparePwCommand(body, CallForwardingStatusResponse.class)
                .enqueue(new PwCommand.Callback<CallForwardingStatusResponse>() {

                    @Override
                    public void onCompleted(CallForwardingStatusResponse response) {
                        Logger.d(TAG, "ACTION_CALL_FORWARDING_STATUS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            String forwardingNumber = null;
                            if (response.getNumbers().size() > 0) {
                                forwardingNumber = response.getNumbers().get(0);
                            }
                            mEventBus.post(new PwEvents.CallForwardingSettingsUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d(TAG, "ACTION_CALL_FORWARDING_STATUS call.enqueue onError " + e);
                    }
                });

    }

    /**
     * Posts the reply object itself on success. A transport error posts EnhancedServicesUpdated,
     * and an unsuccessful reply posts nothing.
     */
    public void fetchCallerIdNumbers() {
        Logger.d(TAG, "fetchCallerIdNumbers");
        final PwCommandBody body = new PwCommandBody("cmd_get_callerid_numbers");
        pwConnection.preparePwCommand(body, CallerIdNumbersResponse.class)
                .enqueue(new PwCommand.Callback<CallerIdNumbersResponse>() {

                    @Override
                    public void onCompleted(CallerIdNumbersResponse response) {
                        Logger.d(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onError " + e);
                        mEventBus.post(new PwEvents.EnhancedServicesUpdated());

                    }
                });

    }

    /**
     * EnhancedServicesUpdated is posted on every outcome, so waiting screens can proceed. The
     * stored set changes only on success.
     */
    private void fetchEnabledEnhancedServices() {
        Logger.d(TAG, "fetchEnabledEnhancedServices");
        final PwCommandBody body = new PwCommandBody("cmd_get_enhanced_services");
        pwConnection.preparePwCommand(body, EnhancedServicesResponse.class)
                .enqueue(new PwCommand.Callback<EnhancedServicesResponse>() {

                    @Override
                    public void onCompleted(EnhancedServicesResponse response) {
                        Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            PbxwareConfig.getInstance(App.app).setEnabledEnhancedServices(response.getEnabled()).save();
                            mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                        } else {
                            mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onError " + e);
                        mEventBus.post(new PwEvents.EnhancedServicesUpdated());

                    }
                });

    }

    /**
     * Writes each extension's hint to the database and then posts ExtensionsLoaded. One
     * ContentValues object is cleared and reused for every row.
     */
    private void refreshHints() {
        final PwCommandBody body = new PwCommandBody("cmd_hints");
        pwConnection.preparePwCommand(body, HintsResponse.class).enqueue(new PwCommand.Callback<HintsResponse>() {

            @Override
            public void onCompleted(HintsResponse response) {
                Logger.d(TAG, "ACTION_HINTS call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    ContentValues cv = new ContentValues();
                    for (HintsResponse.ExtHint hint : response.getHints()) {
                        cv.clear();
                        cv.put("hint", hint.getHint());
                        ExtensionsDao.update(App.db.getWritableDatabase(), hint.getExtension(), cv);
                    }
                    mEventBus.post(new PwEvents.ExtensionsLoaded());
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "ACTION_HINTS call.enqueue onError " + e);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ResolveDnsEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // doResolveDns runs synchronously on this event's delivery thread. A success saves the new
        // server address and port on the profile before posting the result.
        doResolveDns(event.emailAddress, new ResolveDnsListener() {

            @Override
            public void onDone(String address, int port) {
                App.app.profile.setServerAddress(address).setServerPort(port).save();
                mEventBus.post(new PwEvents.DnsResolutionDone());
            }

            @Override
            public void onDnsResolutionFailed() {
                PwEvents.DnsResolutionDone event = new PwEvents.DnsResolutionDone();
                event.success = false;
                mEventBus.post(event);
            }
        });
    }

    private void checkVoiceMail() {
        Logger.d(TAG, "checkVoiceMail");
    }

    /**
     * A successful list is processed on the executor because it rewrites the voicemail table;
     * errors are only logged.
     */
    private void getVoicemailList() {
        Logger.d(TAG, "getVoicemailList");
        final PwCommandBody body = new PwCommandBody("cmd_vm_list");
        pwConnection.preparePwCommand(body, VoicemailResponse.class).enqueue(new PwCommand.Callback<VoicemailResponse>() {

            @Override
            public void onCompleted(final VoicemailResponse response) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_LIST call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            handleVoicemailResponse(response);
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_LIST call.enqueue onError " + e);
            }
        });
    }

    /**
     * Runs on a worker thread. The notification filter has to read the stored new voicemails
     * before the table is wiped; afterwards the table holds exactly the server's new and old
     * lists.
     */
    private void handleVoicemailResponse(VoicemailResponse response) {
        for (Voicemail newVm : response.getNewVm()) {
            newVm.setFolder(Voicemail.FOLDER_NEW);
        }
        for (Voicemail oldVm : response.getOld()) {
            oldVm.setFolder(Voicemail.FOLDER_OLD);
        }

        List<Voicemail> notificationVoicemails = filterNewVoicemailsForNotification(response.getNewVm());

        Voicemail.deleteAll(App.db.getWritableDatabase());
        Voicemail.saveAll(App.db.getWritableDatabase(), response.getNewVm());
        Voicemail.saveAll(App.db.getWritableDatabase(), response.getOld());

        // The count is the number of new messages; for example 3 new and 10 old gives 3.
        App.app.profile.setVoicemailCount(response.getNewVm().size());

        mEventBus.post(new PwEvents.VoicemailListFetched(notificationVoicemails));
    }

    // Returns the new voicemails that are not yet stored in the "new" folder.
    private List<Voicemail> filterNewVoicemailsForNotification(List<Voicemail> newVoicemails) {
        List<Voicemail> notNotifiedVoicemails = new ArrayList<>();

        SQLiteDatabase db = App.db.getReadableDatabase();
        List<Voicemail> previouslyReceivedNew = Voicemail.retrieveVoicemailsByFolder(db, Voicemail.FOLDER_NEW);

        for (Voicemail received : newVoicemails) {
            // contains relies on Voicemail.equals to recognize a message that is already stored.
            if (!previouslyReceivedNew.contains(received)) {
                Logger.d(TAG, "New Voicemail Added to notification list");
                notNotifiedVoicemails.add(received);
            }
        }

        return notNotifiedVoicemails;
    }

    /**
     * The content arrives Base64-encoded and is written on the executor under voicemail/new or
     * voicemail/old, according to the reply's folder. Failures are posted as LoginFailed with the
     * error text.
     */
    private void fetchVoicemailFile(final PwEvents.FetchVoicemailFile event) {
        Logger.d(TAG, "fetchVoicemailFile " + event);
        PwCommandBody body = new PwCommandBody("cmd_vm_get_file");
        body.getAction().addProperty("file", event.getFileName());
        body.getAction().addProperty("folder", event.getFolder());
        pwConnection.preparePwCommand(body, VoicemailFileResponse.class).enqueue(new PwCommand.Callback<VoicemailFileResponse>() {

            @Override
            public void onCompleted(final VoicemailFileResponse response) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Only the folder "new" maps to the new directory; any other folder
                            // name is stored as old.
                            decodeAndSaveVoicemail(response.getContent(), response.getFileName(), response.getFolder().equals("new"));
                            mEventBus.post(new PwEvents.VoicemailFile(response.getFileName()));
                        }
                    });
                } else {
                    PwEvents.LoginFailed failedEvent = new PwEvents.LoginFailed(response.getErrorMessage());
                    mEventBus.post(failedEvent);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onError " + e);
                PwEvents.LoginFailed failedEvent = new PwEvents.LoginFailed(e.getMessage());
                mEventBus.post(failedEvent);
            }
        });
    }

    /**
     * Local copies in the original folder are deleted before the server move is requested,
     * whatever the move's result.
     */
    private void archiveVoicemails(PwEvents.ArchiveVoicemail event) {
        Logger.d(TAG, "archiveVoicemails " + event);
        for (String fileName : event.getFileNames()) {
            File voicemailFile = new File(getFilesDir() + "/voicemail/"
                    + event.getOriginalFolder() + "/" + fileName);
            if (voicemailFile.exists()) {
                voicemailFile.delete();
            }
        }

        PwCommandBody body = new PwCommandBody("cmd_vm_move_to_folder");
        body.getAction().addProperty("from_folder", event.getOriginalFolder());
        body.getAction().addProperty("to_folder", event.getDestinationFolder());
        JsonArray fileArray = new JsonArray();
        for (String fileName : event.getFileNames()) {
            fileArray.add(fileName);
        }
        body.getAction().add("files", fileArray);

        pwConnection.preparePwCommand(body, VoicemailFileResponse.class).enqueue(new PwCommand.Callback<VoicemailFileResponse>() {

            @Override
            public void onCompleted(final VoicemailFileResponse response) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    mEventBus.post(new PwEvents.VoicemailArchive(true));
                } else {
                    mEventBus.post(new PwEvents.VoicemailArchive(response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onError " + e);
                mEventBus.post(new PwEvents.VoicemailArchive(e.getMessage()));
            }
        });
    }

    /**
     * As with archiving, local copies are deleted first, and then the server is asked to delete
     * the files from the original folder.
     */
    private void deleteVoicemails(PwEvents.DeleteVoicemail event) {
        Logger.d(TAG, "deleteVoicemails " + event);
        for (String fileName : event.getFileNames()) {
            File voicemailFile = new File(getFilesDir() + "/voicemail/"
                    + event.getOriginalFolder() + "/" + fileName);
            if (voicemailFile.exists()) {
                voicemailFile.delete();
            }
        }
        PwCommandBody body = new PwCommandBody("cmd_vm_delete");
        body.getAction().addProperty("from_folder", event.getOriginalFolder());
        JsonArray fileArray = new JsonArray();
        for (String fileName : event.getFileNames()) {
            fileArray.add(fileName);
        }
        body.getAction().add("files", fileArray);

        pwConnection.preparePwCommand(body, VoicemailFileResponse.class).enqueue(new PwCommand.Callback<VoicemailFileResponse>() {

            @Override
            public void onCompleted(final VoicemailFileResponse response) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    mEventBus.post(new PwEvents.VoicemailDelete(true));
                } else {
                    mEventBus.post(new PwEvents.VoicemailDelete(response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onError " + e);
                mEventBus.post(new PwEvents.VoicemailDelete(e.getMessage()));
            }
        });
    }

    /**
     * Disconnects PW, then in the listener leaves the bus and drops the PW receiver. A logged-out
     * profile is reset and its local data cleared, and the clean-up task stops the service;
     * otherwise the service stops at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopAllServicesEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        pwConnection.disconnect(new PwConnection.DisconnectListener() {
            @Override
            public void onDone() {
                Logger.d(TAG, "PwConnection.DestroyListener onDone");
                mEventBus.unregister(PwService.this);
                try {
                    unregisterReceiver(networkBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    Logger.w(TAG, "couldn't unregister networkBroadcastReceiver, not registered");
                }
                App.app.connectionStatus.setPwStatus(false, 0, "Disconnected");

                if (App.app.profile.isLoggedOut()) {
                    App.app.profile.resetOnLogout().save();
                    App.app.clearDbIfPossible();
                    clearAvatarsAndVoicemail();
                } else {
                    mServiceIsStarted = false;
                    stopSelf(startId);
                }
            }
        });
    }

    /**
     * Deletes the files in avatars, voicemail/new and voicemail/old on a one-off thread. shutdown
     * lets that single task finish and then ends the thread.
     */
    private void clearAvatarsAndVoicemail() {
        Logger.d(TAG, "clearAvatars");
        ExecutorService clearExecutor = Executors.newSingleThreadExecutor();
        clearExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File avatarsDir = new File(App.app.getFilesDir() + "/avatars");
                if (avatarsDir.exists()) {
                    File[] avatarFiles = avatarsDir.listFiles();
                    if (avatarFiles != null) {
                        for (File file : avatarFiles) {
                            file.delete();
                            Logger.w(TAG, "deleted avatar " + file.getName());
                        }
                    }
                }

                File newVoicemailFolder = new File(App.app.getFilesDir() + "/voicemail/new");
                File oldVoicemailFolder = new File(App.app.getFilesDir() + "/voicemail/old");

                if (newVoicemailFolder.exists()) {
                    File[] newFileList = newVoicemailFolder.listFiles();
                    if (newFileList != null) {
                        for (File file : newFileList) {
                            file.delete();
                            Logger.w(TAG, "deleted voicemail from new folder: " + file.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/new folder doesn't exist");
                }

                if (oldVoicemailFolder.exists()) {
                    File[] oldFileList = oldVoicemailFolder.listFiles();
                    if (oldFileList != null) {
                        for (File file : oldFileList) {
                            file.delete();
                            Logger.w(TAG, "deleted voicemail from old folder: " + file.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/old folder doesn't exist");
                }

                // The service stops only after the files are gone, and only if it was started.
                if (mServiceIsStarted) {
                    stopSelf(startId);
                }
            }
        });
        clearExecutor.shutdown();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.TokenUpdated tokenUpdated) {
        Logger.d(TAG, "onEvent " + tokenUpdated.getClass().getSimpleName());
        // The token is sent only while a connection exists and is in state STATE_AUTH_SUCCESS.
        // Otherwise this update is not sent or kept here.
        if (pwConnection != null && pwConnection.isInState(PwConnection.STATE_AUTH_SUCCESS)) {
            sendToken(tokenUpdated.getOldToken(), tokenUpdated.getNewToken(), App.app.profile.getPublicKey());
        }
    }

    /**
     * Callbacks for doResolveDns. They are delivered through handler, not on the thread that did
     * the lookup.
     */
    public interface ResolveDnsListener {
        void onDnsResolutionFailed();

        void onDone(String serverAddress, int port);
    }

    /**
     * Maps server event names to the classes PwConnection decodes them into before calling
     * onPwEvent. Connected and finished share CallStateEvent, and the four conference-participant
     * events share one class; onPwEvent tells them apart by event name.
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
        pwConnection.registerEventListener("event_logout_request", PwEvents.LogoutRequest.class);
    }


    /**
     * Applies the batch of replies gathered during init, dispatching on each object's action;
     * objects without one are skipped. Voicemail and extension parsing go to the executor, so
     * InitDone can be posted before they finish.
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
                    // The config is parsed and saved first; the SIP proxy, ports and star codes
                    // below are read from it.
                    pbxwareConfig = gson.fromJson(object, PbxwareConfig.class);
                    pbxwareConfig.parseConfigOptions();
                    pbxwareConfig.save();

                    // Without a SipConfig block, the proxy comes from glocom_sip_proxy and the
                    // port from sip_port, defaulting to 5060. With one, server, TCP and TLS ports
                    // come from it and port stays 5060.
                    String ip = pbxwareConfig.getOptionValue("glocom_sip_proxy");
                    int port = 5060, tcpPort = -1, tlsPort = -1;
                    PbxwareConfig.SipConfig sipConfig = pbxwareConfig.getSipConfig();
                    if (sipConfig == null) {
                        String portStr = pbxwareConfig.getOptionValue("sip_port");
                        if (portStr != "") {
                            try {
                                port = Integer.parseInt(portStr);
                            } catch (NumberFormatException e) {
                                Logger.w(TAG, "handleInitResponses: failed to parse SIP port:" + portStr);
                            }
                        }
                    } else {
                        ip = sipConfig.getServer();
                        tcpPort = sipConfig.getTcpPort();
                        tlsPort = sipConfig.getTlsPort();
                    }

                    // With TLS on, the stored SIP port is compared against port plus one, for
                    // example 5061 for 5060. A mismatch in it, the TCP port or the TLS port
                    // triggers re-registration below.
                    int chosenPort = port;
                    boolean reRegPJ = false;
                    if (App.app.profile.isTlsEnabled())
                        ++chosenPort;
                    if (App.app.profile.getSipPort() != chosenPort || App.app.profile.getTcpPort() != tcpPort || App.app.profile.getTlsPort() != tlsPort) {
                        reRegPJ = true;
                        Logger.d(TAG, "CUSTOM SIP PORT, retry register: " + App.app.profile.getSipPort() + " == " + port + "     " + App.app.profile.getTcpPort() + " == " + tcpPort + "     " + App.app.profile.getTlsPort() + " == " + tlsPort);
                    }

                    String vm = pbxwareConfig.getOptionValue("cmd_voicemail");
                    String vmt = pbxwareConfig.getOptionValue("cmd_vm_transfer");
                    String mon = pbxwareConfig.getOptionValue("cmd_monitoring");
                    String cidl = pbxwareConfig.getOptionValue("cmd_cidlist");

                    // Empty star codes fall back to fixed defaults. Each code is stored with a
                    // leading asterisk, so "123" becomes "*123".
                    if (vm.isEmpty()) vm = "123";
                    if (vmt.isEmpty()) vmt = "125";
                    if (mon.isEmpty()) mon = "199";
                    if (cidl.isEmpty()) cidl = "65";

                    // The forwarding codes get no default, so an empty option is stored as a lone
                    // "*".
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
                    // Re-registration honours sipOverMobile. reAddAccount deletes and re-adds the
                    // account, so the new ports take effect.
                    if (reRegPJ) {
                        try {
                            if (!App.app.prefs.getBoolean("sipOverMobile", false) && App.app.isMobileConnected()) {
                                Logger.w(TAG, "Sip over mobile disabled");
                            } else {
                                reAddAccount();
                            }
                        } catch (PjSipException e) {
                            e.printStackTrace();
                            App.app.connectionStatus.setSipStatus(false, accountStatusCode, e.getMessage());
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
                    // Parsed and stored on a worker thread because it rewrites the voicemail
                    // table.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            VoicemailResponse response = gson.fromJson(object, VoicemailResponse.class);
                            handleVoicemailResponse(response);
                        }
                    });
                    break;
                // sysInfo must be set before the three calls below, which read its license and
                // versions.
                case "sys_info":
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
                    // Dynamic conferences are cleared before the server's list is applied, so
                    // conferences that no longer exist do not survive a reconnect.
                    App.app.confManager.getDynamicConferences().clear();
                    App.app.callsManager.setCalls(response.getCalls());
                    handleConferences(response.getConferences());
                    break;
                case "cmd_hints":
                    // Kept in a field so the extensions task, which may run after this loop, can
                    // reapply these hints once it has replaced the extensions.
                    hintsResponse = gson.fromJson(object, HintsResponse.class);
                    App.app.updateHints(hintsResponse.getHintsMap());
                    break;

                case "extensions":
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ExtensionsResponse response = gson.fromJson(object, ExtensionsResponse.class);
                            processExtensionsResponse(response);
                            if (hintsResponse != null)
                                App.app.updateHints(hintsResponse.getHintsMap());
                        }
                    });
                    break;
                default:
                    break;
            }
        }
        // Posted after the loop, while executor tasks started above may still be running.
        EventBus.getDefault().post(new PwEvents.InitDone());
    }


    /**
     * A dynamic conference (flag 1) is added by uid, or its participants replace those of the
     * known one. A static conference merges into the known conference with the same number, taking
     * its uid and participants; unknown static numbers are ignored.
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
     * Builds the report, then sends it only when the window since the last report has passed. The
     * timestamp is saved once the request is queued, so a failed send still waits the full window.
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

        // The response body is closed on success so the HTTP connection is released; failures are
        // only logged.
        Api.getInstance()
                .sendReport("https://cr.vendor.example/counter/v2/glocom.json", headers, obj)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                        Logger.d(TAG, "sendReport onResponse " + String.valueOf(response.body()));
                        try {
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
     * Code 0 stores the offer and returns true unless that version is ignored or a reminder is set
     * for it. UPDATE_VERSION has just been written from this response, so lastVersion equals it,
     * and a set reminder suppresses the offer.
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
            // A non-zero code clears the stored changelog and replaces the stored version, and no
            // update is offered.
            prefs.edit().putString("UPDATE_CHANGELOG", "").putString("UPDATE_VERSION", "200.0.0").apply();
            return false;
        }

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

        // Clears the reminder and flags an available update for the UI.
        prefs.edit().putBoolean("UPDATE_REMINDER_SET", false).putBoolean("UPDATE_AVAILABLE", true).apply();
        return true;
    }

    /**
     * stopSelf without an id stops the service regardless of newer start requests, unlike the
     * stopSelf(startId) calls elsewhere.
     */
    public void stopAll() {
        Logger.d(TAG, "stopall startid:" + startId);
        if (mServiceIsStarted) {
            mServiceIsStarted = false;
            stopSelf();
        }
    }


    public void stopForeground() {
        // true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * Sends the stored checksum so the server can report that nothing changed; an empty string is
     * sent when there is no profile. A successful reply is processed on the executor.
     */
    public void fetchExtensions() {
        Logger.d(TAG, "fetchExtensions");
        String checksum = App.app.profile != null ? App.app.profile.getExtensionsPWChecksum() : "";
        PwCommandBody body = new PwCommandBody("extensions");
        body.getAction().addProperty("actionid", "ACTION_EXTENSIONS");
        body.getAction().addProperty("checksum", checksum);
        body.setActionId("ACTION_EXTENSIONS");
        pwConnection.preparePwCommand(body, ExtensionsResponse.class).enqueue(new PwCommand.Callback<ExtensionsResponse>() {
            @Override
            public void onCompleted(final ExtensionsResponse response) {
                Logger.d(TAG, "ACTION_EXTENSIONS call.enqueue onCompleted: " + response);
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

    /**
     * Skipped until the session is READY. fromPlace is only logged. The hints are applied in
     * memory and in the database on the executor.
     */
    public void fetchExtensionHints(String fromPlace) {
        Logger.d(TAG, "fetchExtensionHints from=" + fromPlace);

        if (pwConnection == null || !pwConnection.isInState(PwConnection.STATE_READY)) {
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
     * Writes each hint to the extensions table and then posts ExtensionsLoaded. One ContentValues
     * object is cleared and reused for every row.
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


    /**
     * Empty marker event, posted after a SIP call disconnects.
     */
    public static class SipCallsUpdated {

    }

    /**
     * A checksum result of 1 means the server's list is unchanged, so extensions are read from the
     * database and not rewritten. Otherwise the new checksum is saved and the server's list is
     * used. Then departments are gathered, the user's own entry updates the profile and is
     * dropped, hidden entries are dropped, and the in-memory map is rebuilt.
     */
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

        // No list at all still posts ExtensionsLoaded, so waiting screens proceed.
        if (extensions == null) {
            Logger.d(TAG, "processExtensionsResponse: Extensions list is null");
            EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
            return;
        }

        Logger.d(TAG, "processExtensionsResponse, extensions count: " + extensions.size());
        Set<String> departments = new HashSet<>();
        // "All" is always in the set. An extension without departments is filed under
        // "Uncategorized".
        departments.add("All");

        Extension myExtension = null;
        Iterator<Extension> extensionIterator = extensions.iterator();
        while (extensionIterator.hasNext()) {
            Extension extension = extensionIterator.next();
            App.app.avatarHashes.setHash(extension.getExtension(), extension.getAvatarFileName());
            if (extension.getDepartments().isEmpty()) {
                extension.getDepartments().add("Uncategorized");
            }
            for (String department : extension.getDepartments()) {
                if (!departments.contains(department)) {
                    departments.add(department);
                }
            }
            // The user's own entry sets name and departments on the profile. Its avatar is saved
            // only when non-empty, so a missing avatar keeps the old one.
            if (extension.getExtension().equals(App.app.profile.getExtension())) {
                String avatar = extension.getAvatarFileName();
                String defaultPhoneNumber = extension.getDefaultPhoneNumber();
                String myName = extension.getName();
                App.app.profile.setName(myName).setDepartments(extension.getDepartmentsAsString()).save();

                if (!TextUtils.isEmpty(avatar)) {
                    App.app.profile.setAvatarFileName(avatar).save();
                }

                myExtension = extension;

                Logger.d(TAG, "my name: " + myName);
                Logger.d(TAG, "my avatar: " + avatar);
                Logger.d(TAG, "my defaultPhoneNumber: " + defaultPhoneNumber);
            } else {
                // showInApp 0 hides other extensions; the user's own entry is handled above and
                // never removed here.
                if (extension.getShowInApp() == 0) {
                    extensionIterator.remove();
                }
            }
        }

        // Saved under the key "deparments" as spelled here; readers must use the same key.
        prefs.edit().putStringSet("deparments", departments).apply();

        if (myExtension != null) {
            // The user's own extension is removed after the loop, so it is neither in the map nor
            // saved to the table.
            extensions.remove(myExtension);
        }
        App.app.extensions.clear();
        for (Extension extension : extensions) {
            App.app.extensions.put(extension.getExtension(), extension);
        }

        if (updateDB) {
            ExtensionsDao.saveAll(App.db.getWritableDatabase(), extensions);
        }

        EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
    }

    /**
     * Registers the current token together with the profile's public key. An empty old token makes
     * sendToken use cmd_register_token. An empty new token is not sent.
     */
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

    /**
     * An empty oldToken registers newToken with the app id and public key. Otherwise the server is
     * told to replace oldToken with newToken, and the key is not sent.
     */
    private void sendToken(String oldToken, String newToken, String publicKey) {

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

        Record[] records = lookup.run();

        if (records == null) {
            Logger.w(TAG, "No SRV records found for specified domain");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDnsResolutionFailed();
                }
            });

            return false;
        }

        SRVRecord record = (SRVRecord) records[0];
        // Removes the trailing dot of the DNS name, so "pw.example.com." becomes "pw.example.com".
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

    /**
     * Decodes and writes into voicemail/new or voicemail/old, creating the folder if needed. The
     * canonical path check refuses names that resolve outside that folder, such as "../x.wav". An
     * exception is printed and the file skipped, but the caller still posts VoicemailFile
     * afterwards.
     */
    private void decodeAndSaveVoicemail(String base64goodness, String fileName, boolean newMsg) {
        Logger.d(TAG, "decodeAndSaveVoicemail fileName=" + fileName + " newVm=" + newMsg);

        byte[] data = Base64.decode(base64goodness, Base64.DEFAULT);
        String newOrOld = newMsg ? "new" : "old";

        try {
            File voicemailDir = new File(getFilesDir() + "/voicemail/" + newOrOld + "/");
            voicemailDir.mkdirs();
            File voicemail = new File(getFilesDir() + "/voicemail/" + newOrOld + "/" + fileName);
            if (!voicemail.getCanonicalPath().startsWith(voicemailDir.getCanonicalPath() + File.separator)) {
                Logger.w(TAG, "decodeAndSaveVoicemail: invalid file name " + fileName);
                return;
            }
            // Opened with append false, so a file fetched again overwrites the earlier copy.
            try (FileOutputStream os = new FileOutputStream(voicemail, false)) {
                os.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a tenant code the tenant-specific call is used; otherwise only the license is sent. The
     * stored SOFTBRAND_TS is read and logged, while the If-None-Match header carries "0".
     */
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

                                int responseCode = response.code();
                                // Only a 200 stores the new ETag and, when present, the soft-brand
                                // strings; other success codes are only logged.
                                if (responseCode == 200) {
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
                            // The raw body is closed to release the connection; errors while
                            // closing are ignored.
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

                                int responseCode = response.code();
                                // Same handling as the tenant path: only a 200 stores the ETag and
                                // the soft-brand strings.
                                if (responseCode == 200) {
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

    /**
     * Handles a new incoming INVITE from pjsua. With IGNORE_INCOMING_CALLS set, the call is left
     * untouched. Otherwise PW ids from the header are recorded, and the call is auto-answered when
     * the auto-answer text is present and it is the only call. In every other case it is announced
     * with a notification, a ring or call-waiting tone, and the incoming-call screen.
     */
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
        // Marks the call as ringing. onCallState reads this map to decide whether ringing should
        // go on.
        App.app.callsManager.getIncomingCallIds().put(callInfo.getCallId(), callInfo.getRemoteInfo());

        int[] calls = pjsua.enumCalls();
        Logger.d(TAG, "existing calls count: " + calls.length);

        // A length of 1 means this new call is the only one, so an auto-answer does not interrupt
        // an existing call.
        if (getHeader(rxDataInfo, AUTOANSWER_HEADER).contains(AUTOANSWER_HEADER)
                && calls.length == 1) {
            Logger.d(TAG, "Answering call automatically...");
            App.app.acquireWakeLocks();
            try {
                pjsua.answerCall(callId, 200);

                // Auto-answered calls switch audio to in-call mode and open the ongoing-call
                // screen straight away.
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
                MediaManager.getInstance(this).playInCallTone(MediaManager.TONE_CALL_WAITING);
            }

            startActivity(IncomingCallActivity.showIncomingCall(this, callId));
        }
    }

    /**
     * Scans the raw message line by line and returns the trimmed text after the first colon of the
     * first line that contains header, or "" if none does. Matching is a case-sensitive substring
     * test anywhere in the line. For example, "Call-Info: <x>;answer-after=0" yields
     * "<x>;answer-after=0". A matching line without a colon throws.
     */
    private String getHeader(String rxDataInfo, String header) {
        String[] split = rxDataInfo.split("\n");
        for (int i = 0; i < split.length; i++) {
            String line = split[i];
            if (line.contains(header)) {
                return line.split(":", 2)[1].trim();
            }
        }
        return "";
    }

    /**
     * Runs on every pjsua call state change. It records outgoing ids, notifies listeners on the
     * main thread, then acts by invite state: a notification for calling and connecting, stats
     * start for confirmed, cleanup and logging for disconnected. Finally it releases wake locks
     * once no calls remain and stops the ring when nothing is ringing.
     */
    @Override
    public void onCallState(int callId, final CallInfo callInfo) {
        Logger.w(TAG, "onCallState callId=" + callId + " callInfo=" + callInfo);

        String ext = Utils.getExtension(callInfo.getRemoteInfo());
        if (!TextUtils.isEmpty(ext)) {
            Logger.d(TAG, "callId: " + callInfo.getCallId() + " ext: " + ext);
            // Stored for every call with a parsable extension, incoming ones included. onPwEvent
            // uses it to tie a CallStartedEvent to the extension.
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
            // The stats timer is shared: a second confirmed call while it runs is not sampled
            // separately, because the task keeps the first call's info.
            startCallStatsCollecting(callInfo);

            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);
            EventBus.getDefault().post(new Events.CallsUpdated());
        } else if (callInfo.getInvState() == 6) {
            App.app.callsManager.getIncomingCallIds().remove(callInfo.getCallId());

            Logger.d(TAG, "call with " + callInfo.getRemoteInfo() + " disconnected, clearing call notification");

            // The disconnect clears the current call, so a later IP change has nothing to
            // re-invite.
            activeCallId = -1;

            // The recorder is destroyed and alreadyRecording reset, so the next call can record
            // again.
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
                // In-call audio and the stats timer are released only when no call is confirmed; a
                // call still in state 5, such as one on hold, keeps them.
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
            // A remote offer marks an incoming call. Normal clearing is logged as answered if the
            // call ever connected, otherwise as missed; for example, a connect duration of 0 gives
            // TYPE_MISSED. Decline logs nothing. Any other reason counts as missed, unless the
            // call was completed elsewhere.
            if (callInfo.isRemoteOffer()) {
                if (callInfo.getLastStatusText().equals("Normal call clearing")) {
                    CallLog.getInstance(App.app).logCallEvent(
                            callInfo, (callInfo.getConnectDuration() != 0 ? CallLogEntryExtra.TYPE_INCOMING : CallLogEntryExtra.TYPE_MISSED));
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
                                callInfo, CallLogEntryExtra.TYPE_MISSED);
                        CommonNotificationsManager.getInstance(this).showNotificationForMissedCall(callInfo);
                    }
                }
            } else {
                // log outgoing call
                CallLog.getInstance(App.app).logCallEvent(
                        callInfo, CallLogEntryExtra.TYPE_OUTGOING);
            }

            // Both events are posted, for subscribers to either type.
            EventBus.getDefault().post(new Events.CallsUpdated());
            EventBus.getDefault().post(new SipCallsUpdated());

            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCallsCount();
                }
            }, 1000);
        }

        // Checked one second after every state change; when pjsua reports no calls, the wake locks
        // taken for calls are released.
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
            // Ringing goes on while any call is incoming, or early and still listed in
            // incomingCallIds. Otherwise the ring stops and audio focus is given up.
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

    /**
     * Turns sampling on or off without stopping the timer.
     */
    public void setWatchCallStats(boolean enabled) {
        watchCallStats = enabled;
    }

    /**
     * Only records the id; onCallState reads it when that call disconnects.
     */
    @Override
    public void onCallCompletedElsewhere(int callId) {
        Logger.d(TAG, "onCallCompletedElsewhere callId=" + callId);
        callIdCompletedElsewhere = callId;
    }

    /**
     * Posted on each Opus bitrate change, carrying the new value as reported by pjsua.
     */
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

    /**
     * Samples every 2 s, starting 0.5 s after the first confirmed call. Each sample may start
     * recording, stores the codec as name@rate, and appends jitter, kilobits per second, loss and
     * Opus bitrate; for example, an average of 64000 bps is stored as 64.0. Then the CallInfo is
     * posted.
     */
    private void startCallStatsCollecting(final CallInfo callInfo) {

        Logger.d(TAG, "startCallStatsCollecting callStatsTimer is null: " + (callStatsTimer == null));
        if (callStatsTimer != null) return;
        callStatsTimer = new Timer("stats");

        TimerTask statsTimerTask = new TimerTask() {
            @Override
            public void run() {

                try {
                    if (!watchCallStats) return;
                    CallStats stats = pjsua.getCallStats(callInfo.getId());
                    Logger.d(TAG, "stats=" + stats);

                    startRecording(callInfo, stats);

                    // Entries are created lazily, keyed by SIP Call-ID, with the remote contact.
                    if (!callStats.containsKey(callInfo.getCallId())) {
                        callStats.put(callInfo.getCallId(), new SimpleCallStats(callInfo.getRemoteContact()));
                    }

                    callStats.get(callInfo.getCallId()).setCodec(stats.getCodecName() + "@" + stats.getCodecClockRate() + "kHz");

                    callStats.get(callInfo.getCallId()).getStatsEntries().add(new SimpleCallStats.SimpleCallStatsEntry((float) stats.getTxRtcpStreamStats().getJitterMax(),
                            (float) stats.getRxRtcpStreamStats().getJitterMax(),
                            stats.getTxRtcpStreamStats().getAvgBps() / 1000f,
                            stats.getRxRtcpStreamStats().getAvgBps() / 1000f,
                            (float) stats.getTxRtcpStreamStats().getPacketLossPercentage(),
                            (float) stats.getRxRtcpStreamStats().getPacketLossPercentage(),
                            opusBitrate / (float) 1000));

                    EventBus.getDefault().post(callInfo);

                } catch (PjSipException e) {
                    Logger.w(TAG, "Error getting call stats: " + e.getMessage());
                    e.printStackTrace();

                    // stop collecting on error; a later start makes a new timer
                    callStatsTimer.cancel();
                    callStatsTimer = null;
                }
            }
        };
        callStatsTimer.scheduleAtFixedRate(statsTimerTask, 500, 2000);
    }

    /**
     * Records at most once per call, and only when RECORD_CALLS is on. The file goes to external
     * storage and is named number_day_month_hour_minute_second_network_codec.wav, with "*" removed
     * from the number. The call's audio port and conference port 0 both feed the recorder.
     */
    private void startRecording(CallInfo callInfo, CallStats stats) {
        Logger.d(TAG, "startRecording alreadyRecording=" + alreadyRecording);
        if (!alreadyRecording && App.app.prefs.getBoolean("RECORD_CALLS", false)) {
            // Set before the attempt, so a failed recorder setup is not retried on later ticks.
            alreadyRecording = true;

            SimpleDateFormat sdf = new SimpleDateFormat("dd'_'MM'_'HH'_'mm'_'ss");

            Logger.d(TAG, "startRecording");

            try {
                String date = sdf.format(new Date());
                String destinationNumber = Utils.getExtension(callInfo.getRemoteInfo()).replace("*", "");
                String network = App.app.isMobileConnected() ? App.app.getMobileNetworkType() : "WiFi";
                // The codec part becomes, for example, "opus_48000", or "unknown" when no stats or
                // codec name are available.
                String codec = stats != null && !TextUtils.isEmpty(stats.getCodecName()) ? (stats.getCodecName() + "_" + stats.getCodecClockRate()) : "unknown";
                String fileName = Environment.getExternalStorageDirectory() + "/" + destinationNumber + "_" + date + "_" + network + "_" + codec + ".wav";
                Logger.d(TAG, "fileName=" + fileName);

                recId = pjsua.recorderCreate(fileName, 0, null, -1, 0);

                Logger.d(TAG, "recId=" + recId);

                int recPort = pjsua.recorderGetConfPort(recId);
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
        // Hands the registration result to updateProfileSipRegistrationState, which turns it into
        // the shown SIP status.
        Logger.d(TAG, "onRegState accountId=" + accountId + " regInfo=" + regInfo);
        updateProfileSipRegistrationState(regInfo.getCbParam().getCode(), regInfo.getCbParam().getReason(), regInfo.getCbParam().getExpiration());
    }

    @Override
    public void onCallMediaState(int callId, CallInfo callInfo) {
        Logger.d(TAG, "onCallMediaState callId=" + callId + " callInfo=" + callInfo);
    }

    @Override
    public void onDtmf(int callId, int digit) {
        Logger.d(TAG, "onDtmf callId=" + callId + " dtmf=" + digit);

    }

    /**
     * Posts every progress step. During calls, an operation of any type other than 0 or 5 plays a
     * one-second error tone, but only while toneGenerator has not been created yet. Type 5 with a
     * current call re-invites that call one second later.
     */
    @Override
    public void onIpChangeProgress(int ipChangeOpType, boolean status, IpChangeOpInfo opInfo) {
        Logger.d(TAG, "onIpChangeProgress ipChangeOpType=" + ipChangeOpType + " status=" + status + " opInfo=" + opInfo);
        this.ipChangeOpType = ipChangeOpType;
        EventBus.getDefault().post(new IpChangeEvent(ipChangeOpType, status, opInfo));
        if (getCallsCount() > 0 && ipChangeOpType != 0 && ipChangeOpType != 5) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 75);
                toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 1000);
            }
        } else if (ipChangeOpType == 5 && activeCallId != -1) {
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
        // Kept so stats samples can record the latest bitrate.
        opusBitrate = newBitrate;
        EventBus.getDefault().post(new BitrateChangedEvent(newBitrate));
    }

    /**
     * Snapshot of pjsua calls in enumeration order, or an empty list when there are none. A
     * failure while reading any call's info throws.
     */
    public List<CallInfo> getCalls() throws PjSipException {

        Logger.d(TAG, "getCalls");
        List<CallInfo> calls = new ArrayList<>();
        int[] callIds = pjsua.enumCalls();
        Logger.d(TAG, "callIds=" + Arrays.toString(callIds));
        if (callIds != null && callIds.length > 0) {
            for (int i = 0; i < callIds.length; i++) {
                calls.add(pjsua.callGetInfo(callIds[i]));
            }
        }
        return calls;
    }

    /**
     * Adding the same listener twice is logged and ignored.
     */
    public void registerCallStateListener(CallStateListener callStateListener) {
        Logger.d(TAG, "registerCallStateListener");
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

    /**
     * Creates, configures and starts a new pjsua: one worker thread, an optional STUN list, 16 kHz
     * mono media, optional echo cancellation, two transports, and Opus settings after start. It
     * overwrites the pjsua field, so restartPjsua destroys the old stack first.
     */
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
            String stunServers = App.app.prefs.getString("STUN_SERVERS", "stun.l.google.com:19302,stun1.l.google.com:19302");
            Logger.d(TAG, "stunServers=" + stunServers);
            List<String> stunList = new ArrayList<>();
            if (!TextUtils.isEmpty(stunServers)) {
                // The comma-separated list is split as is, so spaces around entries are kept.
                stunList.addAll(Arrays.asList(stunServers.split(",")));
            }
            cfg.setStunServers(stunList);
        }

        cfg.setPjsuaListener(this);

        LoggingConfig log = new LoggingConfig();
        log.setLevel(6);
        log.setConsoleLevel(6);

        MediaConfig media = new MediaConfig();
        media.setClockRate(16000);
        media.setSndClockRate(16000);
        media.setChannelCount(1);
        media.setJbInit(120);
        // Packet time comes from prefs and defaults to 20.
        media.setPtime(App.app.prefs.getInt("MEDIA_PTIME", 20));

        int txDrop = App.app.prefs.getInt("MEDIA_TX_DROP", 0);
        int rxDrop = App.app.prefs.getInt("MEDIA_RX_DROP", 0);

        // Drop percentages come from prefs and default to 0.
        media.setTxDropPercentage(txDrop);
        media.setRxDropPercentage(rxDrop);

        boolean ecEnabled = App.app.prefs.getBoolean("WEB_RTC_EC", false);
        Logger.d(TAG, "webRtcEnabled="+ ecEnabled);
        if (ecEnabled) {
            // Echo cancellation uses options 3 and a tail length from prefs, defaulting to 30.
            media.setEcOptions(3);
            int tail = App.app.prefs.getInt("WEB_RTC_EC_TAIL", 30);
            Logger.d(TAG, "tail="+tail);
            media.setEcTailLength(tail);
        }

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


        // Both transports share rtpCfg, including the QoS settings when they are enabled.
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

        // The bitrate is capped at 500000; a saved 600000 is used as 500000.
        if (bitRate > 500000) bitRate = 500000;

        Logger.d(TAG, "Opus sampleRate=" + sampleRate + " bitrate=" + bitRate + " complexity=" + complexity + " packetLoss=" + packetLoss);

        // load saved configuration for OpusCodec
        OpusCodecConfig opusCodecConfig = new OpusCodecConfig();
        // Constant bitrate is the inverse of the VBR preference.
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

    /**
     * Applies to conference port 0.
     */
    public void adjustMicLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustMicLevel level=" + level);

        pjsua.adjustMicLevel(0, level);
    }

    /**
     * Applies to conference port 0, like the mic level.
     */
    public void adjustSpeakerLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustSpeakerLevel level=" + level);
        pjsua.adjustSpeakerLevel(0, level);
    }

    /**
     * Builds the single SIP account from the profile and adds it as the default. A TLS profile
     * sets SRTP use 2 and secure signaling 0. The contact parameter and RFC 5626 instance id are
     * new on each call, so each add registers a distinct contact. Timers: register every 60 s,
     * refresh delay 30 s, retry after 10 s, keep-alive 90 s. Codec priorities are applied last.
     */
    private void addAccount(String from) throws PjSipException {
        Logger.d(TAG, "addAccount from=" + from);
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

        acc.setRegTimeout(60);
        acc.setRegDelayBeforeRefresh(30);
        acc.setRegRetryInterval(10);
        acc.setUseRfc5626(true);
        acc.setRfc5626InstanceId("<urn:uuid:" + UUID.randomUUID().toString() + ">");
        acc.setRfc5626RegId("1");

        acc.setContactUseSrcPort(false);

        int accountId = pjsua.addAccount(acc, true);
        Logger.d(TAG, "accountInfo=" + pjsua.accountGetInfo(accountId));
        updateCodecPriorities();
    }

    /**
     * With a saved order, enabled codecs get 128 minus their position and disabled ones 0; for
     * example, [opus on, G722 off, PCMU on] gives 128, 0, 126. The built-in disabled list is then
     * forced to its stored priorities. A saved string that cannot be parsed applies no list
     * entries. Without a saved order, the defaults apply.
     */
    public void updateCodecPriorities() throws PjSipException {
        Logger.d(TAG, "updateCodecPriorities");


        String prioritiesString = App.app.prefs.getString("CODEC_PRIORITIES", "");
        if (!TextUtils.isEmpty(prioritiesString)) {

            CodecPriorityActivity.CodecDesc[] arr = null;
            try {
                arr = new Gson().fromJson(prioritiesString, CodecPriorityActivity.CodecDesc[].class);
            } catch (Exception ignore) {
                // An unparsable saved order becomes an empty array.
                arr = new CodecPriorityActivity.CodecDesc[0];
            }
            List<CodecPriorityActivity.CodecDesc> priorities = Arrays.asList(arr);
            for (int i = 0; i < priorities.size(); i++) {
                // save priority in list order
                priorities.get(i).isEnabled();
                pjsua.setCodecPriority(priorities.get(i).codecId, priorities.get(i).isEnabled() ? 128 - i : 0);
            }

            if (disabledCodecs != null) {
                for (int i = 0; i < disabledCodecs.size(); i++) {
                    pjsua.setCodecPriority(disabledCodecs.get(i).codecId, disabledCodecs.get(i).priority);
                }
            }

            pjsua.getCodecsInfo();


        } else {

            // reset all to default
            if (allowedCodecs != null) {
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

    /**
     * Stops any IP-change tone and clears activeCallId before hanging up. Code 0 leaves the choice
     * of SIP status to pjsua.
     */
    public void hangupCall(int callId) throws PjSipException {
        Logger.d(TAG, "hangupCall callId=" + callId);
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
        activeCallId = -1;
        pjsua.hangupCall(callId, 0, null);
    }

    public CallInfo getCallInfo(int callId) throws PjSipException {
        Logger.d(TAG, "getCallInfo callId=" + callId);

        // Reads live state from pjsua; an invalid id throws.
        return pjsua.callGetInfo(callId);
    }

    /**
     * Applies the saved volume levels first. When at least one call is confirmed, every other call
     * is put on hold before this one is answered with 200.
     */
    public void answerCall(int callId) throws PjSipException {
        adjustSoundLevels();
        int activeCallsCount = getActiveCallsCount();

        Logger.d(TAG, "answerCall callId=" + callId + " activeCallsCount=" + activeCallsCount);

        if (activeCallsCount > 0) {
            holdCallsExcept(callId);
        }

        pjsua.answerCall(callId, 200);
        MediaManager.getInstance(this).setAudioInCall();
    }

    /**
     * Unlike the public answerCall, it takes any status code and records the call as current.
     */
    private void answerCall(int callId, int code) throws PjSipException {
        Logger.d(TAG, "answerCall callId=" + callId + " code=" + code);

        pjsua.answerCall(callId, code);
        activeCallId = callId;
    }

    public void holdCall(int callId) throws PjSipException {
        Logger.d(TAG, "holdCall callId=" + callId);

        // Passing null sends the hold with no extra message data.
        pjsua.callSetHold(callId, null);
    }

    /**
     * Re-invites the call and records it as current.
     */
    public void reinviteCall(int callId) throws PjSipException {
        Logger.d(TAG, "reinviteCall callId=" + callId);
        pjsua.callReinvite(callId);
        activeCallId = callId;
    }

    /**
     * Refuses while a cellular call is active. It sets communication audio mode, builds the SIP
     * URI, optionally adds the caller id list code, holds every existing call, then dials on
     * account 0 and takes wake locks. For example, with list code *65 and number 555, dialing 201
     * gives sip:*65*555*201@domain.
     */
    public int makeCall(String to) throws PjSipException {
        Logger.d(TAG, "makeCall callee=" + to);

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

        // The caller id override is one-shot unless CALLER_ID_NUMBER_ALWAYS is set; the flag is
        // cleared before this call is placed.
        if (App.app.prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            if (!App.app.prefs.getBoolean("CALLER_ID_NUMBER_ALWAYS", false)) {
                App.app.prefs.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply();
            }

            String suppressedCallerNumber = App.app.prefs.getString("CALLER_ID_NUMBER", "");
            if (!TextUtils.isEmpty(suppressedCallerNumber)) {
                calleeUri = "sip:" + App.app.profile.getCallerIdListNumber() + "*" + suppressedCallerNumber + "*" + to + "@" + App.app.profile.getSipDomainAddress();
            }
        }

        holdExistingCalls();

        Logger.d(TAG, "callee uri: " + calleeUri);
        int callId = pjsua.makeCall(0, calleeUri);

        App.app.acquireWakeLocks();

        activeCallId = callId;

        return callId;
    }

    /**
     * Levels default to 1.0. A failure for one level is logged and does not stop the other.
     */
    private void adjustSoundLevels() {
        float micLevel = App.app.prefs.getFloat("MIC_LEVEL", 1.0f);
        float speakerLevel = App.app.prefs.getFloat("SPEAKER_LEVEL", 1.0f);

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

    /**
     * Holds every pjsua call, so a new outgoing call does not mix with an existing one.
     */
    private void holdExistingCalls() throws PjSipException {
        Logger.d(TAG, "holdExistingCalls");
        int[] cs = pjsua.enumCalls();
        for (int i = 0; i < cs.length; i++) {
            pjsua.callSetHold(cs[i], null);
        }
    }

    /**
     * A code of 200 marks SIP connected. For other codes, with a network and a non-zero
     * expiration, the status shows the mobile-disabled message or pjsua's text for the code. An
     * expiration of 0, or no network, shows network disconnected.
     */
    public void updateProfileSipRegistrationState(int code, String text, int expiration) {
        Logger.d(TAG, "updateProfileSipRegistrationState statusCode=" + code + " statusText=" + text + " expires=" + expiration);
        String statusText = pjsua.getStatusText(code);
        Logger.d(TAG, "message=" + statusText);
        if (code == 200) {
            App.app.connectionStatus.setSipConnected();
        }
        else {
            if (App.app.isConnected() && expiration != 0) {
                if (App.app.isMobileConnected() == true && App.app.prefs.getBoolean("sipOverMobile", false) == false) {
                    App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
                } else {
                    App.app.connectionStatus.setSipStatus(false, code, statusText);
                }
            }
            else {
                App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.network_disconnected));
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private void registerConnectivityChangeReceiver() {
        Logger.d(TAG, "registerConnectivityChangeReceiver");
        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityChangeReceiver() {
        Logger.d(TAG, "unregisterConnectivityChangeReceiver");
        unregisterReceiver(connectivityChangeReceiver);
    }

    /**
     * On mobile data without sipOverMobile, account 0 is deleted so no SIP runs over mobile.
     * Otherwise a missing account is added, or pjsua is told that the IP changed.
     */
    private void handleNetworkChange() {
        Logger.d(TAG, "handleNetworkChange");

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

    /**
     * Same result as getCurrentNetworkType, but uses the manager stored in onCreate.
     */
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

    /**
     * Transfers the call to contact at the PW server address, then hangs up the local leg. Skipped
     * for id -1 or when pjsua has no calls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.TransferActiveCall e) {
        Logger.d(TAG, "onEvent Events.TransferActiveCall");
        int callId = e.getCallId();
        int[] cs = pjsua.enumCalls();
        if (callId!= -1 && cs != null && cs.length > 0) {
            try {
                pjsua.transferCall(callId, "sip:" + e.getContact() + "@" + App.app.profile.getServerAddress());
                hangupCall(callId);
            } catch (PjSipException pjSipException) {
                Logger.w(TAG, "Couldn't transfer call: " + pjSipException);
                pjSipException.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 before pjsua is created, so callers from receivers and the phone listener are not
     * affected by setup order.
     */
    public int getCallsCount() {
        Logger.d(TAG, "getCallsCount");
        return pjsua != null ? pjsua.callGetCount() : 0;
    }

    /**
     * An id that no call has, such as -2 from the phone listener, holds every call.
     */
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
     * Re-invites the chosen call and holds all others, switching which call is live.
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
     * Returns the first call in enumeration order, or null when there are none.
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
     * Deleting and adding again makes the account pick up new profile settings such as ports.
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

    /**
     * killAll also clears call notifications and restarts even during calls. Otherwise the restart
     * happens only with no calls. In both cases the account is re-added unless SIP is off on
     * mobile data.
     */
    public void restartPjsua(boolean killAll) throws PjSipException {
	    Logger.d(TAG, "restartPjsua force=" + killAll);

	    if (killAll) {
	        CommonNotificationsManager.getInstance(this).cancelCalls();
            pjsua.destroy2(0);
            startPjsua();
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
     * Counts only confirmed calls (state 5); calls still ringing or connecting are not counted.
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

    /**
     * Transfers callId, replacing it with destinationCallId.
     */
    public void transferCall(int callId, int destinationCallId) throws PjSipException {
        pjsua.transferReplaceCall(callId, destinationCallId);
    }

    public CodecInfo[] getCodecInfos() throws PjSipException {
        return pjsua.getCodecsInfo();
    }

    /**
     * Silently does nothing when pjsua is missing or has no account; errors are printed.
     */
    public void deleteAccount() {
        if (pjsua != null && pjsua.accountGetCount() > 0) {
            try {
                pjsua.accountDelete(0);
            }
            catch (PjSipException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On mobile data without sipOverMobile, the status is updated and any account is deleted.
     * Otherwise a missing account is added; an existing one is only inspected and logged.
     */
    public void retryRegisterIfNeeded(String from) throws PjSipException {
        boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);

        Logger.d(TAG, "retryRegisterIfNeeded from="+from + " sipovermobile:" + sipOverMobile + " isMobile:" + App.app.isMobileConnected());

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
            AccountInfo info = pjsua.accountGetInfo(0);
            Logger.d(TAG, "accountInfo=" + info );
            if (info.isOnlineStatus()) {
                info.getStatusCode();
            }
        }
    }

    /**
     * IDLE restores a silenced ringer and resumes a single SIP call by re-invite. RINGING with SIP
     * calls silences the ringer after one second and plays call waiting. OFFHOOK holds every SIP
     * call.
     */
    private class CustomPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_IDLE");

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

                    // Only a single confirmed call is resumed; with two or more, none is
                    // re-invited.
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
                    if (getCallsCount() > 0) {
                        mainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disableRinger();
                                MediaManager.getInstance(App.app).playInCallTone(MediaManager.TONE_CALL_WAITING);
                            }
                        }, 1000);
                    }
                } break;
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_OFFHOOK");
                    EventBus.getDefault().post("CALL_STATE_OFFHOOK");
                    try {
                        holdCallsExcept(-2); // put all calls on hold
                    } catch (PjSipException e) {
                        Logger.w(TAG, "Error putting calls on hold in CALL_STATE_OFFHOOK");
                        e.printStackTrace();
                    }
                } break;
            }
        }
    }

    /**
     * Drives the SIP side. With SIP calls in progress a network-change tone plays. When connected
     * and SIP is allowed, a missing account is added or a type change is handled. Connectivity
     * events tell subscribers whether the network is up.
     */
    private class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "ConnectivityChangeReceiver onReceive");
            debugIntent(intent, TAG + " ConnectivityChangeReceiver");

            // TONE_NETWORK_CHANGE marks the network change to users already in a SIP call; it is
            // posted to the main thread.
            if (getCallsCount() > 0) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "ConnectivityChangeReceiver onReceive has calls play tone");
                        MediaManager.getInstance(App.app).playInCallTone(MediaManager.TONE_NETWORK_CHANGE);
                    }
                });
            }

            int type = getConnectivityType();
            // A type of -1 means no active network; in that case the down event is posted only
            // when calls are in progress.
            if (type != -1) {
                boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);
                if (App.app.isMobileConnected() && sipOverMobile == false) {
                    Logger.w(TAG, "SIP disabled on mobile data, no-op");
                    return;
                }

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

        /**
         * Logs the action, component and extras at verbose level.
         */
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

    /**
     * True while the cellular call state is RINGING or OFFHOOK, or false without a
     * TelephonyManager.
     */
    public boolean hasGsmCallActive() {
        return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
    /**
     * From Android M on, switching to silent needs notification policy access; without it the
     * ringer is left as it is.
     */
    private void disableRinger() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Logger.w(TAG, "Couldn't disable ringer, ACCESS_NOTIFICATION_POLICY not granted");
                return;
            }
        }
        Logger.d(TAG, "disableRinger");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    private void restoreRinger() {
        Logger.d(TAG, "restoreRinger");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Restores the saved mode and marks nothing as saved.
        audioManager.setRingerMode(ringerMode);
        ringerMode = -1;
    }

    public CallStats getCallStats(int callId) throws PjSipException {
        return pjsua.getCallStats(callId);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, SimpleCallStats> getCallStats() {
        return callStats;
    }

    public void setCallStats(Map<String, SimpleCallStats> callStats) {
        this.callStats = callStats;
    }

    /**
     * Priorities run from 128 down to 125 in offer order: Opus, G.722, then the two G.711
     * variants.
     */
    private void setAllowedCodecs() {
        if (allowedCodecs == null) {
            allowedCodecs = new ArrayList<>();
            allowedCodecs.add(new CodecPriorityActivity.CodecDesc("Opus", "opus/48000/2", 128));
            allowedCodecs.add(new CodecPriorityActivity.CodecDesc("G.722", "G722/16000/1", 127));
            allowedCodecs.add(new CodecPriorityActivity.CodecDesc("G.711 ulaw", "PCMU/8000/1", 126));
            allowedCodecs.add(new CodecPriorityActivity.CodecDesc("G.711 alaw", "PCMA/8000/1", 125));
        }
    }

    /**
     * All five entries get priority 0.
     */
    private void setDisabledCodecs() {
        if (disabledCodecs == null) {
            disabledCodecs = new ArrayList<>();
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("speex@16000", "speex/16000/1", 0));
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("speex@8000", "speex/8000/1", 0));
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("speex@32000", "speex/32000/1", 0));
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("iLBCx@8000", "iLBC/8000/1", 0));
            disabledCodecs.add(new CodecPriorityActivity.CodecDesc("GSM@8000", "GSM/8000/1", 0));
        }
    }

    /**
     * Returns a copy, so callers cannot change the defaults.
     */
    public List<CodecPriorityActivity.CodecDesc> getAllowedCodecs() {
        if (allowedCodecs == null) {
            setAllowedCodecs();
        }
        return new ArrayList<>(allowedCodecs);
    }

    /**
     * Returns a copy, like getAllowedCodecs.
     */
    public List<CodecPriorityActivity.CodecDesc> getDisabledCodecs() {
        if (disabledCodecs == null) {
            setDisabledCodecs();
        }
        return new ArrayList<>(disabledCodecs);
    }
}
