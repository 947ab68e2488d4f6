/*
 * Groups the event types as nested static classes, so senders and subscribers share one namespace,
 * and the bus routes each post by its class, so the class alone picks the handler. Classes without
 * fields are pure signals. Payload events come in three shapes: public mutable fields filled by
 * the sender or by Gson, final fields set once in a constructor, and setters on result events,
 * some of which return this for chaining. Any field left unset keeps its Java default of false, 0
 * or null.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackPhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * EventBus events between the screens and PwService: requests to the PBX, their results, and the
 * PW socket events handled in PwService.onPwEvent. Setters that callers chain return the event.
 */
public class PwEvents {

    // ---- requests to PwService ----

    public static class FetchCalls {}

    /**
     * Carries no data, like the other empty request classes down to StartStopPwEvents; the request
     * is the class itself.
     */
    public static class FetchDashboardData {}

    public static class CheckEnhancedServices {}

    public static class CheckForUpdates {}

    public static class CheckVoiceMail {}

    public static class GetVoicemailList {}

    public static class GetEditions {}

    public static class GetMobilePhones {}

    public static class DownloadAvatars {}

    public static class RefreshHints {}

    public static class RetryLogin {}

    public static class DeleteToken {}

    public static class StopNotifications {}

    public static class StartStopPwEvents {}

    /** next_call_only wins over blocked. */
    public static class BlockCallerId {
        /**
         * There is no constructor, so the sender creates the event and then sets both flags; each
         * starts false, which means not blocked.
         */
        public boolean blocked;
        public boolean nextCallOnly;
    }

    /** number is the forwarding target; sent only when not empty. */
    public static class SetCallForwardingEnabled {
        public boolean enabled;
        /**
         * Stays null unless the sender assigns it, since the class has no constructor.
         */
        public String number;
    }

    public static class InitiateCallback {
        /**
         * Public and settable after construction; nothing here checks its format.
         */
        public String number;
    }

    /** The server domain is the part after "@". */
    public static class ResolveDnsEvent {
        public String emailAddress;
    }

    public static class SetPhoneNumbers {
        public List<CallbackPhoneNumber> phoneNumbers;

        /**
         * Stores the caller's list itself, not a copy, so changes the caller makes before delivery
         * are seen by the receiver.
         */
        public SetPhoneNumbers(List<CallbackPhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
        }
    }

    public static class ChangeAvatar {
        /**
         * Final and set only in the constructor, so the value cannot change after the event is
         * posted.
         */
        private final String avatarUri;

        public ChangeAvatar(String avatarUri) {
            this.avatarUri = avatarUri;
        }

        public String getAvatarUri() { return avatarUri; }
    }

    public static class FetchVoicemailFile {
        private final String fileName;
        /**
         * Together with fileName it names exactly one stored voicemail file.
         */
        private final String folder;

        /** folder is "new" or "old". */
        public FetchVoicemailFile(String fileName, String folder) {
            this.fileName = fileName;
            this.folder = folder;
        }

        public String getFileName() { return fileName; }

        public String getFolder() { return folder; }
    }

    public static class ArchiveVoicemail {
        private final String originalFolder;
        /**
         * Together with originalFolder this gives the direction of the move, e.g. from "new" to
         * "old" when archiving.
         */
        private final String destinationFolder;
        /**
         * One event moves the whole batch; this is the caller's own list, held by reference.
         */
        private final List<String> fileNames;

        public ArchiveVoicemail(String originalFolder, String destinationFolder, List<String> fileNames) {
            this.originalFolder = originalFolder;
            this.destinationFolder = destinationFolder;
            this.fileNames = fileNames;
        }

        public String getOriginalFolder() { return originalFolder; }

        public String getDestinationFolder() { return destinationFolder; }

        public List<String> getFileNames() { return fileNames; }
    }

    public static class DeleteVoicemail {
        private final String originalFolder;
        /**
         * Names the files inside originalFolder; a single event can delete several of them.
         */
        private final List<String> fileNames;

        public DeleteVoicemail(String originalFolder, List<String> fileNames) {
            this.originalFolder = originalFolder;
            this.fileNames = fileNames;
        }

        public String getOriginalFolder() { return originalFolder; }

        public List<String> getFileNames() { return fileNames; }
    }

    /** callId is the PBX call uid. */
    public static class HangupCall {
        /**
         * A string uid from the PBX, which is different from the int pjsua call id carried by
         * Events.TransferActiveCall.
         */
        private final String callId;

        public HangupCall(String callId) {
            this.callId = callId;
        }

        public String getCallId() { return callId; }
    }

    /** callId is the PBX call uid to move to this device. */
    public static class SwitchDevice {
        /**
         * The same kind of uid as HangupCall.callId, not a local pjsua call id.
         */
        private final String callId;

        public SwitchDevice(String callId) {
            this.callId = callId;
        }

        public String getCallId() { return callId; }
    }

    public static class AddToCall {
        private final String callUid;
        /**
         * Neither final nor set in the constructor, so it stays null until setParticipantNumbers
         * is called.
         */
        private List<String> participantNumbers;

        public AddToCall(String callUid) {
            this.callUid = callUid;
        }

        public String getCallUid() { return callUid; }

        public List<String> getParticipantNumbers() { return participantNumbers; }

        /**
         * Replaces the list by reference; the event carries whatever list is set when it is
         * posted.
         */
        public void setParticipantNumbers(List<String> participantNumbers) {
            this.participantNumbers = participantNumbers;
        }
    }

    /** A null or empty number with dynamic false still starts a dynamic conference. */
    public static class StartConference {
        private final String number;
        private final boolean dynamic;
        /**
         * Stored as passed, by reference; the constructor does not check it for null or emptiness.
         */
        private final List<String> participantNumbers;

        public StartConference(String number, boolean dynamic, List<String> participantNumbers) {
            this.number = number;
            this.dynamic = dynamic;
            this.participantNumbers = participantNumbers;
        }

        public String getNumber() { return number; }

        public boolean isDynamic() { return dynamic; }

        public List<String> getParticipantNumbers() { return participantNumbers; }
    }

    /** dynamicConferenceId is null for a static conference. */
    public static class JoinConference {
        private final String conferenceNumber;
        private final String dynamicConferenceId;
        /**
         * Extra numbers to add when joining; stored by reference like the other list fields here.
         */
        private final List<String> participantNumbers;

        public JoinConference(String conferenceNumber, String dynamicConferenceId, List<String> participantNumbers) {
            this.conferenceNumber = conferenceNumber;
            this.dynamicConferenceId = dynamicConferenceId;
            this.participantNumbers = participantNumbers;
        }

        public String getConferenceNumber() { return conferenceNumber; }

        public String getDynamicConferenceId() { return dynamicConferenceId; }

        public List<String> getParticipantNumbers() { return participantNumbers; }
    }

    public static class KickParticipant {
        private final String conferenceId;
        /**
         * Only meaningful together with conferenceId; the pair identifies one participant.
         */
        private final String participantId;

        public KickParticipant(String conferenceId, String participantId) {
            this.conferenceId = conferenceId;
            this.participantId = participantId;
        }

        public String getConferenceId() { return conferenceId; }

        public String getParticipantId() { return participantId; }
    }

    public static class MuteParticipant {
        private final String conferenceId;
        private final String participantId;
        /**
         * true asks to mute the participant and false to unmute, so one event type covers both
         * directions.
         */
        private final boolean muted;

        public MuteParticipant(String conferenceId, String participantId, boolean muted) {
            this.conferenceId = conferenceId;
            this.participantId = participantId;
            this.muted = muted;
        }

        public String getConferenceId() { return conferenceId; }

        public String getParticipantId() { return participantId; }

        public boolean isMuted() { return muted; }
    }

    public static class TokenUpdated {
        private final String oldToken;
        /**
         * The old and new tokens travel together, so a receiver can match the old value before
         * storing the new one.
         */
        private final String newToken;

        public TokenUpdated(String oldToken, String newToken) {
            this.oldToken = oldToken;
            this.newToken = newToken;
        }

        public String getOldToken() { return oldToken; }

        public String getNewToken() { return newToken; }
    }

    // ---- results posted by PwService ----

    public static class InitDone {}

    /**
     * A bare signal; the reason for a failed login travels in LoginFailed instead.
     */
    public static class LoginSuccessful {}

    public static class LoginFailed {
        private final String message;

        public LoginFailed(String message) {
            // Kept exactly as given, null included.
            this.message = message;
        }

        public String getMessage() { return message; }
    }

    /** success stays true unless the SRV lookup failed. */
    public static class DnsResolutionDone {
        /**
         * Starts true, so a poster only changes it on failure and a freshly made event reads as
         * success.
         */
        public boolean success = true;
    }

    public static class ExtensionsLoaded {}

    public static class AvatarsDownloaded {}

    public static class EnhancedServicesUpdated {}

    public static class DndSettingsUpdated {}

    /** extension "all" with hint -1 resets every hint. */
    public static class ExtensionHint {
        private final String extension;
        private final int hint;

        public ExtensionHint(String extension, int hint) {
            this.extension = extension;
            this.hint = hint;
        }
    }

    public static class DashboardDataFetched {
        private DashboardResponse dashboardResponse;
        private int errorCode;
        private String errorMessage;

        /**
         * Returns this, so creation and the response fit in one expression, e.g. new
         * DashboardDataFetched().setDashboardResponse(r).
         */
        public DashboardDataFetched setDashboardResponse(DashboardResponse dashboardResponse) {
            this.dashboardResponse = dashboardResponse;
            return this;
        }

        /**
         * Unlike the response setter this returns void, so the error fields must be set in
         * separate statements; errorCode stays 0 unless set.
         */
        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    public static class ActiveCallsFetched {
        private CallsResponse callsResponse;
        private int errorCode;
        private String errorMessage;

        /**
         * Chainable like DashboardDataFetched.setDashboardResponse; the two error setters below
         * are not.
         */
        public ActiveCallsFetched setCallsResponse(CallsResponse callsResponse) {
            this.callsResponse = callsResponse;
            return this;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * Null when the sender set only the error fields.
         */
        public CallsResponse getCallsResponse() { return callsResponse; }
    }

    /** error is null on success. */
    public static class CallerIdSettingsUpdated {
        private String error;

        /**
         * Returns this for chaining; if it is never called, error stays null, which marks success.
         */
        public CallerIdSettingsUpdated setError(String error) {
            this.error = error;
            return this;
        }

        public String getError() { return error; }
    }

    /** error is null on success. */
    public static class CallForwardingSettingsUpdated {
        private boolean successful;
        private String error;

        /**
         * Can only move successful to true and there is no setter back, so a new event starts as
         * not successful.
         */
        public CallForwardingSettingsUpdated setSuccessful() {
            this.successful = true;
            return this;
        }

        /**
         * Does not touch successful, so an error set after setSuccessful leaves both the flag and
         * the error in place.
         */
        public CallForwardingSettingsUpdated setError(String error) {
            this.error = error;
            return this;
        }

        public boolean isSuccessful() { return successful; }
    }

    public static class AddToCallResponse {
        private boolean successful;
        private String conferenceNumber;
        private int errorCode;
        private String errorMessage;

        /**
         * Every setter here returns void; until they are called, successful is false, errorCode is
         * 0 and both strings are null.
         */
        public void setSuccessful(boolean successful) {
            this.successful = successful;
        }

        public void setConferenceNumber(String conferenceNumber) {
            this.conferenceNumber = conferenceNumber;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public boolean isSuccessful() { return successful; }

        /**
         * Null unless setConferenceNumber was called.
         */
        public String getConferenceNumber() { return conferenceNumber; }

        public int getErrorCode() { return errorCode; }
    }

    public static class ConferenceUpdatedByNumber {
        private final String conferenceNumber;

        public ConferenceUpdatedByNumber(String conferenceNumber) {
            this.conferenceNumber = conferenceNumber;
        }
    }

    public static class ErrorAddingIntoCall {
        private final String message;

        /**
         * Kept as given; apart from this text the event has no other state.
         */
        public ErrorAddingIntoCall(String message) {
            this.message = message;
        }

        public String getMessage() { return message; }
    }

    /** message is null on success. */
    public static class AvatarChangeResponse {
        private final boolean success;
        private final String message;

        public AvatarChangeResponse(boolean success) {
            // Delegates to the two-argument constructor with a null message, e.g. new
            // AvatarChangeResponse(true) for the usual success case.
            this(success, null);
        }

        public AvatarChangeResponse(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() { return success; }
    }

    /** On error phoneNumbers is empty and message is set. */
    public static class GotMobilePhones {
        public List<PhoneNumber> phoneNumbers;
        public String message;

        public GotMobilePhones(List<PhoneNumber> phoneNumbers) {
            // Stores the list as given and leaves message null; unlike the message constructor, it
            // does not replace a null list.
            this.phoneNumbers = phoneNumbers;
        }

        public GotMobilePhones(String message) {
            // A fresh empty list, so on the error path the receiver gets an empty list rather than
            // null.
            this.phoneNumbers = new ArrayList<>();
            this.message = message;
        }
    }

    public static class SetPhoneNumbersResponse {
        public boolean success;
        public String message;

        public SetPhoneNumbersResponse(boolean success) {
            // message stays null in this form.
            this.success = success;
        }

        public SetPhoneNumbersResponse(String message) {
            // success keeps its default of false, so every response built from a message alone is
            // a failure.
            this.message = message;
        }
    }

    public static class VoicemailListFetched {
        /** Only the new voicemail not seen before, for the notification. */
        public List<Voicemail> newVoicemailList;

        public VoicemailListFetched(List<Voicemail> newVoicemailList) {
            // Held by reference, as the sender built it.
            this.newVoicemailList = newVoicemailList;
        }
    }

    /** The file was saved under files/voicemail/new|old. */
    public static class VoicemailFile {
        private final String fileName;

        public VoicemailFile(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() { return fileName; }
    }

    /** message is null on success. */
    public static class VoicemailArchive {
        private final boolean success;
        private final String message;

        public VoicemailArchive(boolean success) {
            this.success = success;
            // Set to null explicitly, so even new VoicemailArchive(false) carries no message: a
            // failure with no text.
            this.message = null;
        }

        public VoicemailArchive(String message) {
            // The message constructor always means failure, so success is forced to false.
            this.success = false;
            this.message = message;
        }

        public boolean isSuccess() { return success; }
    }

    /** message is null on success. */
    public static class VoicemailDelete {
        private final boolean success;
        private final String message;

        public VoicemailDelete(boolean success) {
            this.success = success;
            this.message = null;
        }

        /**
         * Same shape as VoicemailArchive: the boolean form carries no message, and the message
         * form is always a failure.
         */
        public VoicemailDelete(String message) {
            this.success = false;
            this.message = message;
        }

        public boolean isSuccess() { return success; }

        /**
         * Null for any event built with the boolean constructor, whatever the flag.
         */
        public String getMessage() { return message; }
    }

    // ---- PW socket events handled in PwService.onPwEvent (Gson-parsed) ----

    public static class CallbackFailed {}

    /**
     * Has no fields, so Gson fills nothing and ignores any keys in the socket JSON; only the class
     * matters.
     */
    public static class Reload {}

    public static class LogoutRequest {}

    public static class VoicemailWaiting {}

    public static class PwDisconnected {}

    /** status "on" means blocked. */
    public static class BlockCallerIdEvent {
        /**
         * There is no SerializedName here, so Gson matches the JSON keys "extension" and "status"
         * by field name, and renaming these fields would break parsing.
         */
        public String extension;
        public String status;
    }

    /** status "on" means forwarding enabled. */
    public static class CallForwardingEvent {
        public String extension;
        public String status;
    }
}
