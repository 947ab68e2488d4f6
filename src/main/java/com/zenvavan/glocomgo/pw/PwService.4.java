package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.pw.model.CallForwardingStatusResponse;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.CallerIdStatusResponse;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.HintsResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.PjsuaListener;

/**
 * Service that sends PW commands over pwConnection and turns replies into EventBus events,
 * database writes and profile updates. Handlers marked MAIN run on the main thread.
 */
public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener,
        PjsuaListener {
    public static final String TAG;
    private boolean mServiceIsStarted;
    BroadcastReceiver networkBroadcastReceiver;
    private PwConnection pwConnection;
    private int startId;
    EventBus mEventBus = EventBus.getDefault();
    /**
     * Two worker threads carry voicemail database and file work, so up to two such tasks can run
     * at the same time.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.HangupCall hangupCall) {
        Logger.d(TAG, "onEvent " + hangupCall);

        final PwCommandBody body = new PwCommandBody("hangup");
        // The call id comes straight from the event, and the result is only logged.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        Logger.d(TAG, "onEventad " + event);
        // Only this string is acted on; any other string event is logged and ignored.
        if (event.equals("ACTION_CHECK_FOR_UPDATES")) {
            checkForUpdates(false);
        }
    }

    private void fetchMeetmeList() {
        final PwCommandBody body = new PwCommandBody("cmd_meetme_list");
        // The action id goes both inside the action object and on the body itself.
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

    public void fetchCalls() {
        Logger.d(TAG, "fetchCalls");

        final PwCommandBody body = new PwCommandBody("cmd_calls");
        body.setActionId("ACTION_CALLS");
        pwConnection.preparePwCommand(body, CallsResponse.class).enqueue(new PwCommand.Callback<CallsResponse>() {

            @Override
            public void onCompleted(CallsResponse response) {
                Logger.d(TAG, "ACTION_CALLS call.enqueue onCompleted: " + response);
                Logger.d(TAG, "ACTION_CALLS success: " + response.isSuccessful());
                // callsManager and the conference list are updated only on success, but
                // ActiveCallsFetched is posted either way so subscribers always get an answer.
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
                // Transport errors are reported with error code -1 and the exception message,
                // instead of a calls response.
                PwEvents.ActiveCallsFetched event = new PwEvents.ActiveCallsFetched();
                event.setErrorMessage(e.getMessage());
                event.setErrorCode(-1);
                mEventBus.post(event);
            }
        });
    }

    private void checkCallerIdBlockedStatus() {
        Logger.d(TAG, "checkCallerIdBlockedStatus");
        final PwCommandBody body = new PwCommandBody("cmd_get_block_callerid_status");
        pwConnection.preparePwCommand(body, CallerIdStatusResponse.class).enqueue(new PwCommand.Callback<CallerIdStatusResponse>() {

            @Override
            public void onCompleted(CallerIdStatusResponse response) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID_STATUS call.enqueue onCompleted: " + response);
                // Settings are touched and CallerIdSettingsUpdated is posted only on success.
                // Errors are only logged.
                if (response.isSuccessful()) {
                    App.app.dashboardResponse.setCallForwardingEnabled(response.getBlocked());
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID_STATUS call.enqueue onError " + e);
            }
        });

    }

    private void checkCallForwardingStatus() {
        Logger.d(TAG, "getCallForwardingStatus");
        final PwCommandBody body = new PwCommandBody("cmd_get_call_forwarding_status");
        pwConnection.preparePwCommand(body, CallForwardingStatusResponse.class)
                .enqueue(new PwCommand.Callback<CallForwardingStatusResponse>() {

                    @Override
                    public void onCompleted(CallForwardingStatusResponse response) {
                        Logger.d(TAG, "ACTION_CALL_FORWARDING_STATUS call.enqueue onCompleted: " + response);
                        // CallForwardingSettingsUpdated is posted only on success. An empty
                        // numbers list leaves forwardingNumber null.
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

    public void fetchCallerIdNumbers() {
        Logger.d(TAG, "fetchCallerIdNumbers");
        final PwCommandBody body = new PwCommandBody("cmd_get_callerid_numbers");
        pwConnection.preparePwCommand(body, CallerIdNumbersResponse.class)
                .enqueue(new PwCommand.Callback<CallerIdNumbersResponse>() {

                    @Override
                    public void onCompleted(CallerIdNumbersResponse response) {
                        Logger.d(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onCompleted: " + response);
                        // On success the response object itself is posted, so subscribers take
                        // CallerIdNumbersResponse directly.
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

    private void fetchEnabledEnhancedServices() {
        Logger.d(TAG, "fetchEnabledEnhancedServices");
        final PwCommandBody body = new PwCommandBody("cmd_get_enhanced_services");
        pwConnection.preparePwCommand(body, EnhancedServicesResponse.class)
                .enqueue(new PwCommand.Callback<EnhancedServicesResponse>() {

                    @Override
                    public void onCompleted(EnhancedServicesResponse response) {
                        Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onCompleted: " + response);
                        // EnhancedServicesUpdated is posted on success, on an unsuccessful
                        // response and on error, so subscribers are always notified. Only success
                        // saves the enabled list into PbxwareConfig.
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

    private void refreshHints() {
        final PwCommandBody body = new PwCommandBody("cmd_hints");
        pwConnection.preparePwCommand(body, HintsResponse.class).enqueue(new PwCommand.Callback<HintsResponse>() {

            @Override
            public void onCompleted(HintsResponse response) {
                Logger.d(TAG, "ACTION_HINTS call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    // One ContentValues is reused and cleared on every pass, so each extension row
                    // gets only its own hint column updated.
                    ContentValues cv = new ContentValues();
                    for (HintsResponse.ExtHint hint : response.getHints()) {
                        cv.clear();
                        cv.put("hint", hint.getHint());
                        ExtensionsDao.update(App.db.getWritableDatabase(), hint.getExtension(), cv);
                    }
                    // Posted once after all hint rows are written, and only on success.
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
        doResolveDns(event.emailAddress, new ResolveDnsListener() {

            // The resolved address and port are saved to the profile before DnsResolutionDone is
            // posted, so subscribers read the new values.
            @Override
            public void onDone(String address, int port) {
                App.app.profile.setServerAddress(address).setServerPort(port).save();
                mEventBus.post(new PwEvents.DnsResolutionDone());
            }

            @Override
            public void onDnsResolutionFailed() {
                // Failure posts the same event type with success set to false instead of a
                // separate event.
                PwEvents.DnsResolutionDone event = new PwEvents.DnsResolutionDone();
                event.success = false;
                mEventBus.post(event);
            }
        });
    }

    private void checkVoiceMail() {
        Logger.d(TAG, "checkVoiceMail");
    }

    private void getVoicemailList() {
        Logger.d(TAG, "getVoicemailList");
        final PwCommandBody body = new PwCommandBody("cmd_vm_list");
        pwConnection.preparePwCommand(body, VoicemailResponse.class).enqueue(new PwCommand.Callback<VoicemailResponse>() {

            @Override
            public void onCompleted(final VoicemailResponse response) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_LIST call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    // Handling runs on the two-thread executor so the database rewrite stays off
                    // the callback thread. An unsuccessful response leaves stored voicemails
                    // unchanged.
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
     * Voicemails are stored with folder 0 for the "new" list and folder 1 for the "old" list; the
     * notification filter below depends on that numbering.
     */
    private void handleVoicemailResponse(VoicemailResponse response) {
        for (Voicemail newVm : response.getNewVm()) {
            newVm.setFolder(0);
        }
        for (Voicemail oldVm : response.getOld()) {
            oldVm.setFolder(1);
        }

        // This must run before deleteAll, because it compares against the rows already stored in
        // folder 0. After the delete, every new voicemail would look unseen and trigger a
        // notification again.
        List<Voicemail> notificationVoicemails = filterNewVoicemailsForNotification(response.getNewVm());

        // The stored list is replaced as a whole rather than merged, so voicemails missing from
        // this response disappear locally.
        Voicemail.deleteAll(App.db.getWritableDatabase());
        Voicemail.saveAll(App.db.getWritableDatabase(), response.getNewVm());
        Voicemail.saveAll(App.db.getWritableDatabase(), response.getOld());

        // The count covers only the new folder. For example, 3 new and 5 old voicemails give a
        // count of 3.
        App.app.profile.setVoicemailCount(response.getNewVm().size());

        mEventBus.post(new PwEvents.VoicemailListFetched(notificationVoicemails));
    }

    // Returns the new voicemails that are not yet stored in the "new" folder.
    private List<Voicemail> filterNewVoicemailsForNotification(List<Voicemail> newVoicemails) {
        List<Voicemail> notNotifiedVoicemails = new ArrayList<>();

        SQLiteDatabase db = App.db.getReadableDatabase();
        List<Voicemail> previouslyRecievedNew = Voicemail.retrieveVoicemailsByFolder(db, 0);

        // Matching uses Voicemail.equals through contains. An empty input gives an empty list, and
        // duplicates that are not yet stored are both added.
        for (Voicemail received : newVoicemails) {
            if (!previouslyRecievedNew.contains(received)) {
                Logger.d(TAG, "New Voicemail Added to notification list");
                notNotifiedVoicemails.add(received);
            }
        }

        return notNotifiedVoicemails;
    }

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
                    // The decoded file is written on the executor. VoicemailFile is posted only
                    // after the save call returns, and the folder flag is true only for "new".
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            decodeAndSaveVoicemail(response.getContent(), response.getFileName(), response.getFolder().equals("new"));
                            mEventBus.post(new PwEvents.VoicemailFile(response.getFileName()));
                        }
                    });
                } else {
                    // Both an unsuccessful response and a transport error are reported as a
                    // LoginFailed event carrying the error message.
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

    private void archiveVoicemails(PwEvents.ArchiveVoicemail event) {
        Logger.d(TAG, "archiveVoicemails " + event);
        for (String fileName : event.getFileNames()) {
            // Local copies live at filesDir/voicemail/<folder>/<fileName>. They are removed before
            // the server request, so they are gone whatever the server answers.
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
        // Every name from the event is sent in one request. An empty list still sends the command
        // with an empty files array.
        for (String fileName : event.getFileNames()) {
            fileArray.add(fileName);
        }
        body.getAction().add("files", fileArray);

        pwConnection.preparePwCommand(body, VoicemailFileResponse.class).enqueue(new PwCommand.Callback<VoicemailFileResponse>() {

            @Override
            public void onCompleted(final VoicemailFileResponse response) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onCompleted: " + response);
                // Subscribers receive VoicemailArchive(true) on success, or the server or
                // exception message otherwise.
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

    private void deleteVoicemails(PwEvents.DeleteVoicemail event) {
        Logger.d(TAG, "deleteVoicemails " + event);
        for (String fileName : event.getFileNames()) {
            // Local copies are deleted first, independent of the server result, using the same
            // filesDir/voicemail/<folder>/<fileName> layout as archiving.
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
                // Subscribers receive VoicemailDelete(true) on success, or the server or exception
                // message otherwise.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopAllServicesEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // The service tears down only after the connection reports it is disconnected, so no event
        // arrives after unregistering.
        pwConnection.disconnect(new PwConnection.DisconnectListener() {
            @Override
            public void onDone() {
                Logger.d(TAG, "PwConnection.DestroyListener onDone");
                mEventBus.unregister(PwService.this);
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered. That case is logged and shutdown continues.
                try {
                    unregisterReceiver(networkBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    Logger.w(TAG, "couldn't unregister networkBroadcastReceiver, not registered");
                }
                App.app.connectionStatus.setPwStatus(false, 0, "Disconnected");

                // On logout, stopping the service is deferred to clearAvatarsAndVoicemail, which
                // calls stopSelf after the files are removed, and only if mServiceIsStarted is
                // still true.
                if (App.app.profile.isLoggedOut()) {
                    App.app.profile.resetOnLogout().save();
                    App.app.clearDbIfPossible();
                    clearAvatarsAndVoicemail();
                } else {
                    // The flag is cleared before stopSelf so that a later clearAvatarsAndVoicemail
                    // does not stop the service a second time.
                    mServiceIsStarted = false;
                    stopSelf(startId);
                }
            }
        });
    }

    /**
     * Deletes only the entries directly inside the avatars, voicemail/new and voicemail/old
     * directories. Each call creates its own single-thread executor.
     */
    private void clearAvatarsAndVoicemail() {
        Logger.d(TAG, "clearAvatars");
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File avatarsDir = new File(App.app.getFilesDir() + "/avatars");
                if (avatarsDir.exists()) {
                    File[] avatarFiles = avatarsDir.listFiles();
                    // listFiles returns null when the directory cannot be read, so that case is
                    // skipped instead of throwing.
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

                if (mServiceIsStarted) {
                    stopSelf(startId);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.TokenUpdated tokenUpdated) {
        Logger.d(TAG, "onEvent " + tokenUpdated.getClass().getSimpleName());
        // The token is sent only while a connection exists and is in state 4. Otherwise this
        // update is not sent or kept here.
        if (pwConnection != null && pwConnection.isInState(4)) {
            sendToken(tokenUpdated.getOldToken(), tokenUpdated.getNewToken(), App.app.profile.getPublicKey());
        }
    }

    /**
     * onDone receives the resolved server address and port. onDnsResolutionFailed is the failure
     * path.
     */
    public interface ResolveDnsListener {
        void onDnsResolutionFailed();

        void onDone(String serverAddress, int port);
    }
}
