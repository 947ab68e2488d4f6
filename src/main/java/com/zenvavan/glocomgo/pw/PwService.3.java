package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.AddToCallResponse;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.PjsuaListener;

/**
 * Bridges EventBus requests to PW commands: each subscriber runs on the main thread, builds a
 * PwCommandBody, enqueues it on pwConnection and, for some commands, posts the outcome back on the
 * bus.
 */
public class PwService extends Service implements PwConnection.PwEventListener,
        PwConnection.PwConnectionListener, PjsuaListener {

    public static final String TAG;

    /**
     * Every command handler and callback dereferences this, so it must be assigned before any
     * event reaches this service.
     */
    private PwConnection pwConnection;

    SharedPreferences prefs;

    /**
     * The default bus; the callbacks that call EventBus.getDefault() directly post to this same
     * instance.
     */
    EventBus mEventBus = EventBus.getDefault();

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

        // When nextCallOnly is set it wins and blocked is ignored; otherwise blocked is sent as 1
        // or 0.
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

                // Both outcomes post CallerIdSettingsUpdated, so listeners tell success from
                // failure only by whether an error is set.
                if (pwResponse.isSuccessful()) {
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
                } else {
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated().setError(pwResponse.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onError " + throwable);
                // A thrown failure also posts the event, so a listener waiting for the update
                // always gets one.
                mEventBus.post(new PwEvents.CallerIdSettingsUpdated().setError(throwable.getMessage()));
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetCallForwardingEnabled event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        PwCommandBody pwCommandBody = new PwCommandBody("cmd_call_forwarding");
        // "on" is always sent as a number. A null or empty number leaves out cf_number altogether
        // rather than sending an empty string.
        pwCommandBody.getAction().addProperty("on", event.enabled ? 1 : 0);
        if (!TextUtils.isEmpty(event.number)) {
            pwCommandBody.getAction().addProperty("cf_number", event.number);
        }
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwCommandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_CALL_FORWARDING call.enqueue onCompleted: " + pwResponse);

                if (pwResponse.isSuccessful()) {
                    // Only this path marks the event successful; both failure paths carry an error
                    // message instead.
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
        start(this);
    }

    private void fetchDashboardData() {
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_dashboard_data");
        // The action id goes both inside the action JSON and onto the body, and both use the same
        // literal, as in the other commands that set one.
        pwCommandBody.getAction().addProperty("actionid", "dashboard_action_id");
        pwCommandBody.setActionId("dashboard_action_id");
        PwCommand<DashboardResponse> call = pwConnection
                .preparePwCommand(pwCommandBody, DashboardResponse.class);

        call.enqueue(new PwCommand.Callback<DashboardResponse>() {

            @Override
            public void onCompleted(DashboardResponse result) {
                Logger.d(TAG, " call.enqueue onCompleted");
                // The result is cached on App before the event is posted, so subscribers that read
                // the cache see the new data. It is cached and posted without checking
                // isSuccessful.
                App.app.dashboardResponse = result;
                mEventBus.post(new PwEvents.DashboardDataFetched()
                        .setDashboardResponse(result));
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "call.enqueue onError " + throwable);
                PwEvents.DashboardDataFetched fetched = new PwEvents.DashboardDataFetched();
                // -1 marks a thrown failure. On this path the cached dashboardResponse is left
                // untouched.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.JoinConference event) {
        Logger.d(TAG, "onEvent " + event);

        final PwCommandBody pwCommandBody = new PwCommandBody("start_conf");
        final JsonObject action = pwCommandBody.getAction();
        action.addProperty("actionid", "ACTION_JOIN_CONFERENCE");
        // Same device value as the non-mobile branch of StartConference.
        action.addProperty("device", 3);
        action.addProperty("number", event.getConferenceNumber());
        String dynId = event.getDynamicConferenceId();
        // The dynamic-meetme fields are added only when an id is present; otherwise the join goes
        // by conference number alone.
        if (dynId != null) {
            action.addProperty("dynamic-meetme", 1);
            action.addProperty("join-dynamic-meetme-id", dynId);
            Logger.d(TAG, "JOINING DYNAMIC CONFERENCE: " + dynId);
        }
        JsonArray numbers = new JsonArray();
        // Participant numbers are sent as given here, unlike AddToCall and StartConference, which
        // normalize them first.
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
     * Called directly rather than through the bus.
     */
    public void setDndStatus(boolean dnd) {
        Logger.d(TAG, "setDndStatus dnd=" + dnd);
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_dnd");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_DND");
        // dnd is sent as the string "1" or "0", not a number, unlike the caller id and call
        // forwarding flags.
        pwCommandBody.getAction().addProperty("dnd", dnd ? "1" : "0");
        pwCommandBody.setActionId("ACTION_DND");
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwCommandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse result) {
                Logger.d(TAG, "ACTION_DND call.enqueue onCompleted: " + result);
                // Success and failure post the same event with no error or result attached, so
                // listeners must re-read the DND state themselves.
                EventBus.getDefault().post(new PwEvents.DndSettingsUpdated());
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_DND call.enqueue onError " + throwable);
                EventBus.getDefault().post(new PwEvents.DndSettingsUpdated());
            }
        });
    }

    private void checkIn() {
        Logger.d(TAG, "checkIn");

        // The default FirebaseApp must be initialized before FirebaseInstanceId.getInstance() is
        // used.
        FirebaseApp.initializeApp(PwService.this);
        // Only a success listener is registered, so if the token cannot be fetched no check-in
        // command is sent and nothing is logged.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteParticipant action) {
        Logger.d(TAG, "onEvent " + action);

        PwCommandBody pwCommandBody = new PwCommandBody("mute");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_MUTE_PARTICIPANT");
        pwCommandBody.getAction().addProperty("bridge_uid", action.getConferenceId());
        pwCommandBody.getAction().addProperty("participant_uid", action.getParticipantId());
        // mute is sent as the string "1" or "0".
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddToCall action) {
        Logger.d(TAG, "onEvent " + action);

        PwCommandBody pwCommandBody = new PwCommandBody("add_into_call");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_ADD_TO_CALL");
        pwCommandBody.getAction().addProperty("call_id", action.getCallUid());

        // Each number is normalized before it goes into the request.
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
                // A completed response always posts an AddToCallResponse: success carries the
                // conference number, failure carries the server's message and code.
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

            // A thrown failure posts nothing, so subscribers get no AddToCallResponse on this
            // path.
            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onError " + throwable);
            }

        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartConference action) {
        Logger.d(TAG, "onEvent " + action);

        // Both preferences default to false when unset. from_number is sent only when mobile data
        // is connected and "sipOverMobile" is off; in every other case the device field is sent
        // instead.
        boolean commandOverSip = App.app.prefs.getBoolean("sipOverMobile", false);
        boolean isWiFi = App.app.isMobileConnected() && !commandOverSip;

        PwCommandBody pwCommandBody = new PwCommandBody("start_conf");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_START_CONFERENCE");

        if (isWiFi) {
            String phoneNumber = App.app.profile.getPhoneNumber();
            // The profile number is reformatted only when this preference is on; otherwise it is
            // sent unchanged.
            if (App.app.prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber,
                        App.app.profile.getCountryCode(), App.app.profile.getPbxCountryPrefix());
            }
            pwCommandBody.getAction().addProperty("from_number", phoneNumber);
        } else {
            pwCommandBody.getAction().addProperty("device", 3);
        }

        // The current time in milliseconds becomes the conference number for a dynamic conference.
        // A value such as 1234567890123 is sent as a JSON number, and setStartedByMe records the
        // same digits as the string "1234567890123".
        long dynId = System.currentTimeMillis();
        // TextUtils.isEmpty treats null as empty, so a missing number also falls back to a dynamic
        // conference even when isDynamic() is false.
        if (action.isDynamic() || TextUtils.isEmpty(action.getNumber())) {
            pwCommandBody.getAction().addProperty("dynamic-meetme", 1);
            pwCommandBody.getAction().addProperty("number", dynId);
            App.app.confManager.setStartedByMe(String.valueOf(dynId));
        } else {
            // In this branch the number is sent as the event's string, not as a long.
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
                // A completed response always posts a StartConferenceResponse: success sets 1,
                // failure copies the server's message and code.
                if (result.isSuccessful()) {
                    response.setSuccess(1);
                } else {
                    response.setErrorMessage(result.getErrorMessage());
                    response.setErrorCode(result.getErrorCode());
                }
                EventBus.getDefault().post(response);
            }

            // A thrown failure posts no StartConferenceResponse.
            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_START_CONFERENCE call.enqueue onError " + throwable);
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchCalls event) {
        Logger.d(TAG, "onEvent " + event);
        fetchCalls();
    }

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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteToken event) {
        Logger.d(TAG, "onEvent " + event);

        // FirebaseApp is not initialized here; this relies on the default app already being set
        // up, as checkIn does. Only a success listener is registered, so if the token fetch fails
        // no command is sent.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StopNotifications event) {
        Logger.d(TAG, "onEvent " + event);

        // Same token flow as DeleteToken: the command is sent only after the token is obtained.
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

}
