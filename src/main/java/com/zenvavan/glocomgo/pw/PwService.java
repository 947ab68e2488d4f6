package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.db.ExtensionsDao;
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
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.HintsResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;
import com.zenvavan.glocomgo.sip.models.SimpleCallStats;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Bound service that receives PBX connection events, applies them to the app-wide state in
 * App.app, and reposts them on the default EventBus for the UI. It also takes pjsua callbacks.
 */
public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener, PjsuaListener {

    public static final String TAG = PwService.class.getSimpleName();

    private static String AUTOANSWER_HEADER = "answer-after=0";
    private static String X_GLOCOM_ID_HEADER = "x-glocom-id";

    public int ipChangeOpType;
    SharedPreferences prefs;

    private IBinder binder = new PwServiceBinder();

    /**
     * Hands bound clients this service instance directly, so callers get the live object and not a
     * proxy.
     */
    public class PwServiceBinder extends Binder {

        public PwService getService() {
            return PwService.this;
        }
    }

    private CustomPhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    BroadcastReceiver networkBroadcastReceiver;
    int currentNetworkType = -1;
    private int networkType = -1;

    private PwConnection pwConnection;
    private Pjsua pjsua;
    private MediaManager mediaManager;

    Handler handler;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private int activeCallId = -1;
    private int accountStatusCode = -1;
    private int callIdCompletedElsewhere = -1;
    private int ringerMode = -1;
    private int opusBitrate = 0;
    private int recId = -1;
    private int startId;

    private HintsResponse hintsResponse;
    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;
    private PbxwareConfig pbxwareConfig;

    private boolean watchCallStats = false;
    private Timer callStatsTimer;
    private Map<String, SimpleCallStats> callStats = new HashMap<>();

    private List<CodecPriorityActivity.CodecDesc> allowedCodecs = null;
    private List<CodecPriorityActivity.CodecDesc> disabledCodecs = null;

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating
     * over them.
     */
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();

    private SettingsContentObserver mSettingsContentObserver;
    private ToneGenerator toneGenerator = null;

    EventBus mEventBus = EventBus.getDefault();

    private boolean destroyed = false;

    boolean mAllowRebind;

    private boolean mNoPwEvents;
    private boolean mServiceIsStarted;
    // Threads
    private Executor executor = Executors.newFixedThreadPool(2);
    private boolean alreadyRecording;

    /**
     * On Android O and later a started service must be started with startForegroundService and
     * must then call startForeground within the system time limit. Otherwise the process is
     * stopped.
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
     * The isRegistered flag plus synchronized keeps the observer from being registered or
     * unregistered twice. The observer watches all of Settings.System with descendants, so any
     * system setting change reaches it.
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

    public synchronized void unregisterVolumeClickListener() {
        Context context = getBaseContext();
        if (context != null && mSettingsContentObserver != null && mSettingsContentObserver.isRegistered()) {
            Logger.d(TAG, "unregisterVolumeClickListener: unregistering ...");
            context.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mSettingsContentObserver.setRegistered(false);
        }
    }

    @Override
    public void onPwEvent(Object event) {
        Logger.d(TAG, "onPwEvent " + event);

        // Every branch of this chain returns, so these event types never reach the destroyed check
        // or the generic repost at the end.
        if( event instanceof DndEvent) {
            if(event != null) {
                DndEvent dndEvent = (DndEvent) event;
                if(dndEvent.getExtension() == null)
                    return;

                // Only events for the logged-in extension change the dashboard; a null extension
                // is ignored. DND is stored as the string "1" or "0".
                if(dndEvent.getExtension().equals(App.app.profile.getExtension())) {
                    App.app.dashboardResponse.setDndEnabled(dndEvent.isDndOn() ? "1" : "0");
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
                    App.app.dashboardResponse.setCallForwardingEnabled(callForwardingEvent.isEnabled());
                    App.app.connectionStatus.setChangedAndNotifyObservers();
                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            }
            return;
        } else if ( event instanceof ConferenceStartedEvent) {
            ConferenceStartedEvent conferenceStartedEvent = (ConferenceStartedEvent) event;
            // The conference manager is updated before the event is reposted, so subscribers read
            // the new state.
            App.app.confManager.startConference(Conference.createFromEvent(conferenceStartedEvent));
            EventBus.getDefault().post(conferenceStartedEvent);
            return;
        } else if( event instanceof ConferenceFinishedEvent) {
            ConferenceFinishedEvent conferenceFinishedEvent = (ConferenceFinishedEvent) event;
            App.app.confManager.finishConference(conferenceFinishedEvent.getUid());
            EventBus.getDefault().post(conferenceFinishedEvent);
            return;
        } else if( event instanceof CallerIdBlockedEvent) {
            if( event != null ) {
                CallerIdBlockedEvent callerIdBlockedEvent = (CallerIdBlockedEvent) event;
                if(callerIdBlockedEvent.getExtension() == null)
                    return;

                if(callerIdBlockedEvent.getExtension().equals(App.app.profile.getExtension())) {
                    App.app.dashboardResponse.setCallerIdBlocked(callerIdBlockedEvent.isBlocked());
                    App.app.connectionStatus.setChangedAndNotifyObservers();

                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            }
            return;
        } else if( event instanceof VmWaitingEvent) {
            VmWaitingEvent vmWaitingEvent = (VmWaitingEvent) event;
            // The voicemail list is refetched only when the count of new messages is above zero.
            if (vmWaitingEvent.getNewMessages() > 0)
                getVoicemailList();
            return;
        } else if ( event instanceof ExtensionHintEvent) {
            ExtensionHintEvent extensionHint = (ExtensionHintEvent) event;

            // The hint is kept in memory and written to the extensions table before subscribers
            // are told.
            App.app.setExtHint(extensionHint);
            ContentValues values = new ContentValues();
            values.put("hint", extensionHint.getHint());

            ExtensionsDao.update(App.db.getWritableDatabase(), extensionHint.getExtension(), values);

            mEventBus.post(event);
            return;
        }

        if ( event instanceof AsyncRequestStatus) {
            AsyncRequestStatus asyncRequestStatus = (AsyncRequestStatus) event;
            Logger.d(TAG, "AsyncRequestStatus=" + asyncRequestStatus.getAction());

            if (asyncRequestStatus.getEvent().equals("event_async_req_status")) {
                if (asyncRequestStatus.getAction().equals("add_into_call")) {
                    // Marks the conference as started by this user before the lookup. A number
                    // with no known conference gets a new dynamic conference.
                    App.app.confManager.setStartedByMe(asyncRequestStatus.getConferenceNumber());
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

                    // A known extension supplies its number and name. Otherwise the raw number
                    // fills both caller ID fields.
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

                    // A status of 5 takes the participant out again and posts an error. The target
                    // reads as "name (ext)" for a known extension, for example "Reception (1001)",
                    // and as the bare number otherwise.
                    if (p.getStatus() == 5) {
                        conference.getParticipants().remove(p);
                        Extension extension = ExtensionsDao.getByExtension(App.db.getReadableDatabase(), asyncRequestStatus.getNumber());
                        String target = asyncRequestStatus.getNumber();
                        if (extension != null)
                            target = extension.getName() + " (" + extension.getExtension() + ")";
                            // Posted for every status-5 result. Only the assignment above depends
                            // on the extension lookup.
                            EventBus.getDefault().post(new PwEvents.ErrorAddingIntoCall(getString(R.string.could_not_add_into_call, target, asyncRequestStatus.getStateText())));
                    }
                    EventBus.getDefault().post(new PwEvents.ConferenceUpdatedByNumber(asyncRequestStatus.getConferenceNumber()));

                    return;
                } else if (asyncRequestStatus.getAction().equals("start_conf")) {
                    // Only request type 1 is handled; other types of start_conf change nothing
                    // here.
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
                if(asyncRequestStatus.getAction().equals("call")) {
                    EventBus.getDefault().post(asyncRequestStatus);
                }
            }
        }
        if( event instanceof CallStartedEvent) {
            CallStartedEvent callStartedEvent = (CallStartedEvent) event;
            Logger.d(TAG, "-new-onPwEvent event name: " + callStartedEvent.getEventName());
            // Outgoing calls map SIP call id to extension. When one matches, that extension is
            // then mapped to the server call uid; a null or empty extension is skipped.
            String ext = App.app.callsManager.getOutgoingCallIds().get(callStartedEvent.getSipCallId());
            Logger.d(TAG, "ext=" + ext);
            if(!TextUtils.isEmpty(ext)) {
                App.app.callsManager.getCallIds().put(ext, callStartedEvent.getUid());
            }
            Logger.d(TAG, "callsManager.getCallIds=" + App.app.callsManager.getCallIds());

            Call call = callStartedEvent.getCall();
            App.app.callsManager.addCall(call);
            Logger.d(TAG, "calls ATM: "+ App.app.callsManager.getCalls().size());
            EventBus.getDefault().post(callStartedEvent);
        }
        if( event instanceof CallUpdatedEvent) {
            CallUpdatedEvent callUpdatedEvent = (CallUpdatedEvent) event;
            Logger.d(TAG, "-new-onPwEvent event name: " + callUpdatedEvent.getEventName());
            App.app.callsManager.getCallIds().put(callUpdatedEvent.getNumber(), callUpdatedEvent.getUid());

            App.app.callsManager.updateCall(callUpdatedEvent);

            Call call = null;
            try {
                call = App.app.callsManager.getCallByUid(callUpdatedEvent.getUid());
                List<CallInfo> pjsuaCalls = getCalls();

                Logger.w(TAG, "UpdatedCall:: " + call);
                Logger.w(TAG, "PJSUACALLS:: " + pjsuaCalls);
                Logger.w(TAG, "getSipCallIdsToUid:: " + App.app.callsManager.getSipCallIdsToUid().entrySet());

                // The notification is matched by the call's own SIP call id when it has one.
                // Otherwise the SIP-id-to-uid map is searched in reverse, and only the first
                // matching entry is used.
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
                            break;
                        }
                    }
                }
            } catch (PjSipException ex) {

            }

            mEventBus.post(callUpdatedEvent);
        }
        if( event instanceof CallStateEvent) {
            CallStateEvent callStateEvent = (CallStateEvent) event;
            Logger.d(TAG, "-new-onPwEvent event name: " + callStateEvent.getEventName());

            // Only event_call_finished removes the call from the list. Other state events are only
            // forwarded.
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
            // An unknown conference triggers a refetch, but the join, leave, mute or talking
            // change below is still applied in the same pass.
            if (App.app.confManager.getConference(conferenceParticipantEvent.getUid()) == null) {
                // Unknown conference: refetch the call list
                fetchCalls();
            }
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

        // Once destroyed, only the branches below are skipped. The call, conference and async
        // handlers above have already run.
        if (destroyed) {
            Logger.w(TAG, "PwService destroyed, not handling event");
            return;
        }

        if (event instanceof PwEvents.CallbackFailed) {
            mEventBus.post(event);
            return;
        }

        if (event instanceof PwEvents.Reload) {
            fetchEnabledEnhancedServices();
        } else if (event instanceof PwEvents.BlockCallerIdEvent) {
            PwEvents.BlockCallerIdEvent e = ((PwEvents.BlockCallerIdEvent) event);
            // Any status other than "on" counts as off.
            if (e.extension.equals(App.app.profile.getExtension())) {
                App.app.dashboardResponse.setCallerIdBlocked(e.status.equals("on"));
                mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
            }
        } else if (event instanceof PwEvents.CallForwardingEvent) {
            PwEvents.CallForwardingEvent e = ((PwEvents.CallForwardingEvent) event);
            if (e.extension.equals(App.app.profile.getExtension())) {
                App.app.dashboardResponse.setCallForwardingEnabled(e.status.equals("on"));
                mEventBus.post(new PwEvents.CallForwardingSettingsUpdated());
            }
        } else if (event instanceof PwEvents.LogoutRequest) {
            CommonNotificationsManager.getInstance(this).showUserLoggedOnAnotherDeviceNotification();
            // commit() writes synchronously, so the quit flag is on disk before the stop event
            // goes out.
            prefs.edit().putBoolean("appQuit", true).commit();
            mEventBus.post(new StopAllServicesEvent());
        } else if (event instanceof PwEvents.VoicemailWaiting) {
            getVoicemailList();
        } else if (event instanceof PwEvents.PwDisconnected) {
            // Sent before any reconnect attempt. A reconnect and SIP stack restart happen only
            // when the network is up and the profile is complete.
            mEventBus.post(new PwEvents.ExtensionHint("all", -1));
            Logger.i(TAG, "connection available: " + App.app.isConnected());
            if (App.app.isConnected() && App.app.profile.isCompleted()) {
                createAndConnect();
                EventBus.getDefault().post(new SipEvents.RestartStack());
            }
        } else if (event instanceof AvatarChanged) {
            AvatarChanged avatarChanged = (AvatarChanged) event;
            // The user's own avatar is saved to the profile. For other extensions only the
            // in-memory entry changes, and subscribers get a generic avatars-downloaded event.
            if (Objects.equals(App.app.profile.getExtension(), avatarChanged.getFromExtension())) {
                App.app.profile.setAvatarFileName(avatarChanged.getNewAvatar()).save();
                mEventBus.post(avatarChanged);
            } else {
                App.app.extensions.get(avatarChanged.getFromExtension()).setAvatarFileName(avatarChanged.getNewAvatar());
                mEventBus.post(new PwEvents.AvatarsDownloaded());
            }
        } else {
            mEventBus.post(event);
        }
    }

    @Override
    public void onPwConnected() {
        Logger.d(TAG, "onPwConnected");
        // An existing connection only logs in again. Without one, a new connection is created and
        // connected.
        if ( pwConnection != null) {
            pwConnection.login();
        } else {
            createAndConnect();
        }
    }


    @Override
    public void onPwInitComplete( List<JsonObject> responses ) {
        // Keep this order: init responses are applied, then the connection status is marked
        // init-done, and only then are event handlers registered, check-in made and the public key
        // uploaded.
        handleInitResponses(responses);
        App.app.connectionStatus.setPwInitDone();

        registerEventsHandlers();

        checkIn();

        uploadPublicKey();
    }

    /**
     * Only logs. Reconnection is driven from onPwEvent on PwEvents.PwDisconnected.
     */
    @Override
    public void onPwDisconnected(boolean manual, Throwable error) {
        Logger.d(TAG, "onPwDisconnected manualDisconnect=" + manual + " error=" + error);
    }

    @Override
    public void onPwConnectionError(Throwable error) {
        Logger.d(TAG, "onPwConnectionError error=" + error);
    }

    public interface CallStateListener {
        void onCallStateChanged(CallInfo callInfo);
    }
}
