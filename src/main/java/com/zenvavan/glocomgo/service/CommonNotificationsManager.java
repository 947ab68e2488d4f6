/*
 * Builds, posts and cancels the app's status-bar notifications for calls, missed calls, voicemail,
 * logout, push data and updates, and creates the Android 8.0+ channels that those notifications
 * name. One lazily created instance holds the system NotificationManager and two id lists, so
 * later calls can cancel notifications that earlier calls posted. Call notifications are keyed by
 * the hash of the call's remote info, and missed-call notifications by the current time cast to
 * int. The rest use fixed ids, so a repost replaces the earlier one. On Android 8.0 and up,
 * createNotificationChannels has to run before posting, because the system does not show a
 * notification whose channel was never created. showCallsActiveNotif and showServiceRunningNotif
 * do not post through the manager; they hand their notification to a Service through
 * startForeground.
 */
package com.zenvavan.glocomgo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallUIContactInfo;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.receiver.CallNotificationActionBroadcastReceiver;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.ui.UpdateActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.call.CallInfo;

public class CommonNotificationsManager {

    private static final String THIS_FILE = "Notifications";
    private static final String TAG = CommonNotificationsManager.class.getSimpleName();

    // status bar notification number id
    public final static int REGISTER_NOTIF_ID = 1;
    /**
     * Fixed ids used by the cancel methods below; showCallNotif and the missed-call methods post
     * under computed ids, so cancelCalls and cancelMissedCalls do not reach those notifications.
     */
    public static final int CALL_NOTIF_ID = 2;
    public static final int CALLLOG_NOTIF_ID = 3;
    public static final int MESSAGE_NOTIF_ID = 4;
    /**
     * A single voicemail notification lives under this id, and each showNotificationForVoicemail
     * call replaces it.
     */
    public static final int VOICEMAIL_NOTIF_ID = 5;

    /**
     * Ids given to Service.startForeground rather than to notify.
     */
    private final static int ONGOING_CALLS_NOTIF = 888;
    private final static int SERVICE_RUNNING_NOTIF = 889;
    /**
     * Shared by showUserLoggedOnAnotherDeviceNotification and cancelLoggedOnOtherDevice, so the
     * cancel finds exactly what was posted.
     */
    private final static int USER_USES_OTHER_DEVICE_NOTIF = 2233;
    private final static int NEW_VERSION_NOTIF = 1133;
    private final static int ONGOING_NOTIFICATION_ID = 333;
    /**
     * Each update notice reuses this id and replaces the previous one.
     */
    private final static int UPDATE_AVAILABLE_ID = 9999;

    private App app;

    /**
     * The system stores channels by these ids, so changing a string creates a separate channel;
     * the old channel and the user's settings for it stay under the old id.
     */
    private static final String CH_CALLS_NOTIFS = "com.zenvavan.communicatorgov5play_CH_CALLS_NOTIFS";
    private static final String CH_VOICEMAIL_NOTIFS = "com.zenvavan.communicatorgov5play_CH_VOICEMAIL_NOTIFS";
    private static final String CH_MISSED_CALLS_NOTIFS = "com.zenvavan.communicatorgov5playCH_MISSED_CALLS_NOTIFS";
    private static final String CH_INCOMING_CALLS_NOTIFS = "com.zenvavan.communicatorgov5play_CH_INCOMING_CALLS_NOTIFS";
    private static final String CH_CALLS_SUM_STATUS = "com.zenvavan.communicatorgov5play_CH_CALLS_SUM_NOTIFS";
    private static final String CH_SERVICE_RUNNING = "com.zenvavan.communicatorgov5playCH_SERVICE_RUNNING";
    private static final String CH_OTHER_NOTIFS = "com.zenvavan.communicatorgov5play_CH_OTHER_NOTIFS";

    /**
     * Fetched once in the constructor; every post and cancel in this class goes through it.
     */
    private final NotificationManager notificationManager;
    private ConcurrentHashMap<String, NotificationCompat.Builder>
            outgoingFileTransfers = new ConcurrentHashMap<>();

    private NotificationCompat.Builder ongoingNotif;
    /**
     * Ids posted by showCallNotif, kept free of duplicates; cancelCallNotif removes one entry,
     * while cancelCallNotifs cancels every entry and leaves the list as it is.
     */
    private List<Integer> callNotifIds = new ArrayList<>();
    /**
     * Time-based ids, one per missed-call notification, appended on each post;
     * clearMissedCallNotifs cancels them but does not empty the list.
     */
    private List<Integer> missedCallNotifIds = new ArrayList<>();
    private final Context context;

    private boolean isServiceWrapper = false;

    /**
     * Holds the context from the first getInstance call for the life of the process; contexts
     * passed on later calls are ignored.
     */
    private static CommonNotificationsManager instance;
    /**
     * Static, so the startup cancel in the constructor runs only when the first instance is built.
     */
    private static boolean isInit = false;
    private NotificationCompat.Builder inCallNotification;

    /**
     * Builds the instance on first use and returns that same object on every later call.
     */
    public static CommonNotificationsManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommonNotificationsManager(context);
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    private CommonNotificationsManager(Context context) {
        // getApplicationContext must return the App subclass, or the cast below throws
        // ClassCastException.
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        app = ((App) context.getApplicationContext());

        if (!isInit) {
            // Removes leftover message, voicemail and fixed-id call notifications that may remain
            // from an earlier run of the process.
            cancelAll();
            cancelCalls();
            isInit = true;
        }

    }

    // ////////////////////////////
    // Calls
    // ////////////////////////////
    public void showCallNotif(CallInfo callInfo) {
        // Posts or refreshes the notification for one call. Ringing calls get Answer and Decline
        // actions, a full-screen intent and the heads-up channel; all other calls only open the
        // ongoing-call screen.
        Logger.d(TAG, "showCallNotif");
        final Context context = this.context;

        // choose the ticker text
        CharSequence tickerText = context.getText(R.string.ongoing_call);

        long when = System.currentTimeMillis();

        NotificationCompat.Builder inCallNotification = new NotificationCompat.Builder(context, CH_CALLS_NOTIFS);
        inCallNotification.setPriority(Notification.PRIORITY_HIGH);
        inCallNotification.setCategory(NotificationCompat.CATEGORY_CALL);
        inCallNotification.setSmallIcon(R.drawable.ic_phone_in_talk_black_24dp);
        inCallNotification.setTicker(tickerText);
        inCallNotification.setWhen(when);
        inCallNotification.setContentInfo(context.getString(R.string.app_name));
        inCallNotification.setOngoing(true);

        Intent notificationIntent;
        int call_id = callInfo.getId();
        // The id is the hash of the remote info, so re-notifying the same call replaces its
        // notification; cancelCallNotif must receive the same remote info to produce the same
        // hash.
        int notificationId = callInfo.getRemoteInfo().hashCode();

        Boolean ringing = false;
        // A call counts as ringing when the calls manager still lists its call id among the
        // incoming calls.
        if (App.app.callsManager.getIncomingCallIds().get(callInfo.getCallId()) != null) {
            ringing = true;
        }
        PendingIntent contentIntent;
        // An early-state call is treated as incoming only while it is ringing; an outgoing call in
        // its early state takes the else branch.
        if (callInfo.isIncoming() || (callInfo.isEarly() && ringing)) {
            notificationIntent = IncomingCallActivity.showIncomingCall(context, callInfo.getId());

            PendingIntent acceptIntent;
            // FLAG_IMMUTABLE exists only from API 23, which is why the check is here. On 23+,
            // Answer opens OngoingCallActivity directly, with its parent back stack built by
            // TaskStackBuilder.
            if (Build.VERSION.SDK_INT >= 23) {
                Intent answerIntent = OngoingCallActivity.showAndAnswerOngoingCall(context, call_id);
                answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(answerIntent);

                // Request code call_id together with FLAG_CANCEL_CURRENT replaces any answer
                // PendingIntent left from an earlier post for the same call.
                acceptIntent = stackBuilder.getPendingIntent(call_id, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            }else {
                // Below API 23, Answer is a broadcast carrying both the call id and the
                // notification id, so the receiver knows which call to answer and which
                // notification to remove.
                Intent acceptBroadcastIntent = new Intent(App.app.getApplicationContext(), CallNotificationActionBroadcastReceiver.class);
                acceptBroadcastIntent.setAction("com.zenvavan.glocomgo.ACTION_ANSWER");
                acceptBroadcastIntent.putExtra("CALL_ID", call_id);
                acceptBroadcastIntent.putExtra("NID", notificationId);

                // Accept and decline both use the call id as request code, and their actions
                // differ, so they stay separate PendingIntents, one pair per call.
                acceptIntent = PendingIntent.getBroadcast(context, call_id,
                        acceptBroadcastIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            }

            PendingIntent declineIntent;
            // Decline is always a broadcast, whatever the API level.
            Intent declineBroadcastIntent = new Intent(App.app.getApplicationContext(), CallNotificationActionBroadcastReceiver.class);
            declineBroadcastIntent.setAction("com.zenvavan.glocomgo.ACTION_DECLINE");
            declineBroadcastIntent.putExtra("CALL_ID", call_id);
            declineBroadcastIntent.putExtra("NID", notificationId);

            if (Build.VERSION.SDK_INT >= 23) {
                // FLAG_UPDATE_CURRENT keeps the matching PendingIntent and refreshes its extras
                // instead of cancelling it.
                declineIntent = PendingIntent.getBroadcast(context, call_id,
                        declineBroadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                declineIntent = PendingIntent.getBroadcast(context, call_id,
                        declineBroadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // A transparent icon leaves only the text labels visible on the action buttons.
            inCallNotification.addAction(R.drawable.ic_transparent, context.getString(R.string.answer), acceptIntent);
            inCallNotification.addAction(R.drawable.ic_transparent, context.getString(R.string.decline), declineIntent);

            if (Build.VERSION.SDK_INT >= 21) {
                // An empty pattern asks for no vibration; on Android 8.0+ the channel's vibration
                // setting applies instead.
                inCallNotification.setVibrate(new long[0]);
            }
            // Replaces the CH_CALLS_NOTIFS id given to the builder, moving ringing calls to the
            // heads-up channel, which has no sound of its own.
            inCallNotification.setChannelId(CH_INCOMING_CALLS_NOTIFS);

        } else {
            Logger.w(TAG, "PJSIP CALL STATE: " + callInfo.getInvState());
            notificationIntent = OngoingCallActivity.showOngoingCall(context, callInfo.getId());
        }

        // Hands the notification id to the opened activity through the intent.
        notificationIntent.putExtra("notificationID", notificationId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request code comes from the current time, so content intents built for different
            // calls, or at different moments, are separate PendingIntents rather than one shared
            // intent.
            contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        inCallNotification.setContentTitle(tickerText);
        inCallNotification.setContentText(getCallNotificationContentText(callInfo));
        inCallNotification.setContentIntent(contentIntent);
        if (callInfo.isIncoming() || (callInfo.isEarly() && ringing)) {
            // Reuses the content intent as the full-screen intent; the true flag marks it as high
            // priority.
            inCallNotification.setFullScreenIntent(contentIntent, true);
        }
        Notification notification = inCallNotification.build();
        // FLAG_NO_CLEAR keeps a "clear all" from removing the call notification, alongside
        // setOngoing above.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId, notification);

        // The same call can be re-notified many times, and this check keeps its id in the list
        // only once.
        if (!callNotifIds.contains(notificationId)) {
            callNotifIds.add(notificationId);
        }

    }

    /**
     * Builds the notification from the field context; the Service parameter is used only to move
     * that Service to the foreground under ONGOING_CALLS_NOTIF.
     */
    public void showCallsActiveNotif(Service context) {
        Logger.d(TAG, "showCallsActiveNotif");

        long when = System.currentTimeMillis();

        // A local builder that shadows the field of the same name; nothing is stored on the
        // instance.
        NotificationCompat.Builder ongoingNotif = new NotificationCompat.Builder(this.context, CH_CALLS_SUM_STATUS);
        ongoingNotif.setPriority(Notification.PRIORITY_MIN);
        ongoingNotif.setSmallIcon(R.drawable.ic_phone_in_talk_black_24dp);
        CharSequence ticker = this.context.getString(R.string.ongoing_calls_in, this.context.getString(R.string.app_name));
        ongoingNotif.setTicker(ticker);
        ongoingNotif.setWhen(when);
        ongoingNotif.setContentInfo(this.context.getString(R.string.app_name));

        // Ticker, title and text all use the same formatted string.
        CharSequence content = this.context.getString(R.string.ongoing_calls_in, this.context.getString(R.string.app_name));
        ongoingNotif.setContentTitle(content);
        ongoingNotif.setContentText(content);

        Notification notification = ongoingNotif.build();
        context.startForeground(ONGOING_CALLS_NOTIF, notification);

    }

    /**
     * Same structure as showCallsActiveNotif, but on the service-running channel with low
     * priority, under SERVICE_RUNNING_NOTIF.
     */
    public void showServiceRunningNotif(Service context) {
        Logger.d(TAG, "showServiceRunningNotif");

        int notificationIcon;

        // The brand build constant picks the small icon.
        if(BuildConfig.BRAND == 4){
            notificationIcon = R.drawable.ic_callswitch_notif;
        } else {
            notificationIcon = R.drawable.ic_app;
        }


        long when = System.currentTimeMillis();


        NotificationCompat.Builder ongoingNotif = new NotificationCompat.Builder(this.context, CH_SERVICE_RUNNING);
        ongoingNotif.setPriority(Notification.PRIORITY_LOW);
        ongoingNotif.setSmallIcon(notificationIcon);
        CharSequence ticker = this.context.getString(R.string.app_is_running, this.context.getString(R.string.app_name));
        ongoingNotif.setTicker(ticker);
        ongoingNotif.setWhen(when);
        ongoingNotif.setContentInfo(this.context.getString(R.string.app_name));

        CharSequence content = this.context.getString(R.string.app_is_running, this.context.getString(R.string.app_name));
        ongoingNotif.setContentTitle(content);
        ongoingNotif.setContentText(content);

        Notification notification = ongoingNotif.build();
        context.startForeground(SERVICE_RUNNING_NOTIF, notification);

    }

    /**
     * Example: name "Front Desk" with number "101" gives "Front Desk (101)". An empty name, or a
     * name equal to the number, gives just "101". Objects.equals also handles a null name.
     */
    private String getCallNotificationContentText(CallInfo callinfo) {
        CallUIContactInfo callUIContactInfo = new CallUIContactInfo(callinfo);
        if (!TextUtils.isEmpty(callUIContactInfo.getName())
                && !Objects.equals(callUIContactInfo.getName(), callUIContactInfo.getNumber())) {
            return callUIContactInfo.getName() + " (" + callUIContactInfo.getNumber() + ")";
        }
        return callUIContactInfo.getNumber();

    }

    /**
     * Reports a call that arrived while SIP was disabled on the device. Tapping it opens recent
     * calls, and an action opens general settings.
     */
    public void showNotificationForCallWhenSipIsDisabled(String remoteContact) {
        Logger.d(TAG, "showNotificationForCallWhenSipIsDisabled caller=" + remoteContact);

        final Context context = this.context;
        // choose the ticker text
        CharSequence tickerText = context.getText(R.string.missed_call_app);

        long when = System.currentTimeMillis();

        NotificationCompat.Builder missedCallNotif = new NotificationCompat.Builder(this.context, CH_MISSED_CALLS_NOTIFS);
        missedCallNotif.setSmallIcon(android.R.drawable.stat_notify_missed_call);
        missedCallNotif.setTicker(tickerText);
        missedCallNotif.setWhen(when);
        missedCallNotif.setOnlyAlertOnce(true);
        missedCallNotif.setAutoCancel(true);
        missedCallNotif.setContentInfo(context.getString(R.string.app_name));
        missedCallNotif.setDefaults(NotificationCompat.DEFAULT_ALL);
        // The color applies to the small icon and accents; the channel, not this call, controls
        // alerting on Android 8.0+.
        missedCallNotif.setColor(context.getResources().getColor(R.color.red));

        Intent showCallLogIntent = MainActivity.showRecentCalls(context);
        PendingIntent openSettingsIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The settings and content PendingIntents target different activities, so they stay
            // separate even when both get the same time-based request code.
            openSettingsIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    SettingsActivity.getShowGeneralSettingsIntent(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            openSettingsIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    SettingsActivity.getShowGeneralSettingsIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // An action icon of 0 means the action shows with no icon.
        missedCallNotif.addAction(new NotificationCompat.Action(0, context.getString(R.string.open_settings), openSettingsIntent));


        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    showCallLogIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    showCallLogIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }


        String content = context.getString(R.string.call_received_from_when_sip_was_disabled_on_mobile_,
                remoteContact);
        // The expanded view shows the whole message, while the collapsed view shows the content
        // text set below.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(R.string.missed_call));
        bigTextStyle.bigText(content);

        missedCallNotif.setContentTitle(context.getString(R.string.missed_call));
        missedCallNotif.setContentText(content);

        missedCallNotif.setStyle(bigTextStyle);
        missedCallNotif.setContentIntent(contentIntent);
        // Each call counts as exactly one missed call: the profile count is saved and subscribers
        // get a MissedCall event before the notification is posted.
        App.app.profile.incrementMissedCallsCount().save();
        EventBus.getDefault().post(new SipEvents.MissedCall());

        // Casting the time to int keeps its low 32 bits, so the id may be negative; two posts in
        // the same millisecond share an id, and the second replaces the first.
        int generatedId = (int) System.currentTimeMillis();
        notificationManager.notify(generatedId, missedCallNotif.build());

        // Recorded so that clearMissedCallNotifs can cancel this notification later.
        missedCallNotifIds.add(generatedId);

    }

    /* MISSED CALL */
    public void showNotificationForMissedCall(CallInfo callInfo) {
        // Same flow as showNotificationForCallWhenSipIsDisabled, except the text names the caller
        // through getCallNotificationContentText and there is no settings action.
        Logger.d(TAG, "showNotificationForMissedCall");
        final Context context = this.context;
        // choose the ticker text
        CharSequence tickerText = context.getText(R.string.missed_call_app);

        long when = System.currentTimeMillis();

        NotificationCompat.Builder missedCallNotif = new NotificationCompat.Builder(context, CH_MISSED_CALLS_NOTIFS);

        missedCallNotif.setSmallIcon(android.R.drawable.stat_notify_missed_call);
        missedCallNotif.setTicker(tickerText);
        missedCallNotif.setWhen(when);
        missedCallNotif.setOnlyAlertOnce(true);
        missedCallNotif.setAutoCancel(true);
        missedCallNotif.setContentInfo(context.getString(R.string.app_name));
        missedCallNotif.setDefaults(NotificationCompat.DEFAULT_ALL);
        missedCallNotif.setColor(context.getResources().getColor(R.color.red));

        Intent showCallLogIntent = MainActivity.showRecentCalls(context);

        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    showCallLogIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    showCallLogIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        missedCallNotif.setContentTitle(context.getString(R.string.missed_call));
        missedCallNotif.setContentText(getCallNotificationContentText(callInfo));
        missedCallNotif.setContentIntent(contentIntent);

        App.app.profile.incrementMissedCallsCount().save();
        EventBus.getDefault().post(new SipEvents.MissedCall());

        // The time-based id lets several missed calls show at once instead of replacing each
        // other.
        int generatedId = (int) System.currentTimeMillis();
        notificationManager.notify(generatedId, missedCallNotif.build());
        missedCallNotifIds.add(generatedId);

    }

    /**
     * Cancels only the fixed CALL_NOTIF_ID; per-call notifications need cancelCallNotif or
     * cancelCallNotifs.
     */
    public final void cancelCalls() {
        notificationManager.cancel(CALL_NOTIF_ID);
    }

    /**
     * Cancels only the fixed CALLLOG_NOTIF_ID; the time-keyed missed-call notifications are
     * removed by clearMissedCallNotifs.
     */
    public final void cancelMissedCalls() {
        notificationManager.cancel(CALLLOG_NOTIF_ID);
    }

    public final void cancelVoicemails() {
        notificationManager.cancel(VOICEMAIL_NOTIF_ID);
    }

    public final void cancelMessages() {
        notificationManager.cancel(MESSAGE_NOTIF_ID);
    }

    /**
     * Covers messages and voicemail only; calls and missed calls have their own cancel methods.
     */
    public final void cancelAll() {
        cancelMessages();
        cancelVoicemails();
    }

    /**
     * Shows a logout notice under a fixed id with no content intent and no auto-cancel, so it
     * stays until the user dismisses it or cancelLoggedOnOtherDevice runs.
     */
    public void showUserLoggedOnAnotherDeviceNotification() {
        final Context context = this.context;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CH_OTHER_NOTIFS);
        notification.setTicker(context.getString(R.string.app_logged_out));
        notification.setContentTitle(context.getString(R.string.app_has_logged_out));
        notification.setContentText(context.getString(R.string.logged_in_elsewhere));
        notification.setDefaults(NotificationCompat.DEFAULT_ALL);
        notification.setSmallIcon(R.drawable.ic_logo_notif_dc);
        notification.setContentInfo(context.getString(R.string.app_name));

        notification.setColor(context.getResources().getColor(R.color.red));
        // VISIBILITY_PUBLIC shows the full content on a secure lock screen.
        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationManager.notify(USER_USES_OTHER_DEVICE_NOTIF, notification.build());
    }

    public void cancelLoggedOnOtherDevice() {
        notificationManager.cancel(USER_USES_OTHER_DEVICE_NOTIF);
    }

    /**
     * Kept between calls so each voicemail update reuses the same builder; the ticker is set only
     * when the builder is created, so its count comes from the first list.
     */
    NotificationCompat.Builder messageVoicemail;
    public void showNotificationForVoicemail(List<Voicemail> voicemailsList) {
        Logger.d(TAG, "showNotificationForVoicemail voicemailList size: " + voicemailsList.size());
        Logger.i(TAG, "messageVoicemail is null: " + (messageVoicemail == null));
        // An empty list removes the voicemail notification and keeps the builder for the next
        // non-empty list.
        if(voicemailsList.isEmpty()){
            if(notificationManager != null) {
                notificationManager.cancel(VOICEMAIL_NOTIF_ID);
            }
            return;
        }

        if(messageVoicemail == null) {
            messageVoicemail = new NotificationCompat.Builder(context, CH_VOICEMAIL_NOTIFS);

            messageVoicemail.setSmallIcon(android.R.drawable.stat_notify_voicemail);
            messageVoicemail.setTicker(voicemailsList.size() + context.getResources().getString(R.string.new_voicemail_in)
                    + context.getResources().getString(R.string.app_name_menu));
            messageVoicemail.setWhen(System.currentTimeMillis());
            messageVoicemail.setDefaults(NotificationCompat.DEFAULT_ALL);
            messageVoicemail.setAutoCancel(true);
            // Reposting under the same id while the notification is still showing updates it
            // without alerting again.
            messageVoicemail.setOnlyAlertOnce(true);
            messageVoicemail.setContentInfo(context.getString(R.string.app_name));
        }

        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    MainActivity.showVoiceMessages(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    MainActivity.showVoiceMessages(context), PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // Joins the senders with ", ": ["101", "102", "103"] gives "101, 102, 103", and a single
        // entry gives "101" with no separator.
        String from = "";
        for(int i = 0; i < voicemailsList.size(); i++){
            from +=voicemailsList.get(i).getFrom();
            if(i < voicemailsList.size()-1){
                from += ", ";
            }
        }
        messageVoicemail.setContentTitle(context.getString(R.string.notif_new_voicemail_message));
        messageVoicemail.setContentText(context.getString(R.string.from) + " " + from);

        messageVoicemail.setContentIntent(contentIntent);
        // The fixed id replaces any earlier voicemail notification with the new sender list.
        notificationManager.notify(VOICEMAIL_NOTIF_ID, messageVoicemail.build());

    }

    /**
     * Shows received push data under fixed id 1111, so each new push replaces the last; collapsed
     * it shows a prefix plus the message, expanded the whole message.
     */
    public void showPushNotificationReceived(String message) {
        final Context context = this.context;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CH_OTHER_NOTIFS);
        notification.setTicker(context.getString(R.string.push_notification_received));
        notification.setContentTitle(context.getString(R.string.debug_push_notification_received));
        notification.setContentText(context.getString(R.string.data_) + message);
        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        notification.setSmallIcon(R.drawable.ic_notif);
        notification.setAutoCancel(true);
        notification.setDefaults(NotificationCompat.DEFAULT_ALL);
        notificationManager.notify(1111, notification.build());
    }

    /**
     * Callers pass the call's remote info, the string whose hash showCallNotif uses as the id. The
     * cast to Integer makes this List.remove(Object), not remove(int index).
     */
    public void cancelCallNotif(String callId) {
        // A null argument makes hashCode throw NullPointerException before anything is cancelled.
        notificationManager.cancel(callId.hashCode());
        callNotifIds.remove((Integer) callId.hashCode());
    }

    /**
     * Does not remove the id from callNotifIds, so cancelCallNotifs will cancel it again later;
     * cancelling an id that is not showing has no effect.
     */
    public void cancelCallByNotifId(int notificationId) {
        notificationManager.cancel(notificationId);
    }

    /**
     * Cancels every id seen so far without emptying the list, so repeated calls cancel the same
     * ids again.
     */
    public void cancelCallNotifs() {
        for (int callNotifId : callNotifIds) {
            notificationManager.cancel(callNotifId);
        }
    }

    /**
     * The ids stay in the list after this loop, so later calls repeat the cancels.
     */
    public void clearMissedCallNotifs() {
        for (int callNotifId : missedCallNotifIds) {
            notificationManager.cancel(callNotifId);
        }
    }

    /**
     * Tapping opens UpdateActivity; role is formatted into the message text.
     */
    public void notifyUpdateAvailable(String role) {
        final Context context = this.context;

        Intent intent = new Intent(context, UpdateActivity.class);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_CANCEL_CURRENT replaces the PendingIntent from any earlier
            // update notice.
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CH_OTHER_NOTIFS);

        notification.setTicker(context.getString(R.string.update_available_ticker));
        notification.setContentTitle(context.getString(R.string.update_available_title));
        notification.setContentText(context.getString(R.string.update_available_text_, role));
        notification.setDefaults(NotificationCompat.DEFAULT_ALL);
        notification.setContentIntent(contentIntent);
        notification.setSmallIcon(R.drawable.ic_notif);
        notification.setAutoCancel(true);

        notificationManager.notify(UPDATE_AVAILABLE_ID, notification.build());
    }

    public void createNotificationChannels() {
        // NotificationChannel exists only from API 26, so createChannels runs only behind this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        } else {
            Logger.d(TAG, "Creating notification channels is for Oreo and up");
        }
    }

    /**
     * Creating a channel whose id already exists does not reset its sound, vibration or
     * importance; those keep their first values or the user's changes.
     */
    private void createChannels() {
        // create android voicemail channel
        createChannel(CH_VOICEMAIL_NOTIFS, context.getString(R.string.voice_messages),
                context.getString(R.string.new_voice_messages_notifications),
                NotificationManager.IMPORTANCE_HIGH);

        // create android missed calls channel
        createChannel(CH_MISSED_CALLS_NOTIFS, context.getString(R.string.missed_call),
                context.getString(R.string.missed_calls_notifications),
                NotificationManager.IMPORTANCE_HIGH);

        // create android incoming calls channel
        createChannelForHeadsUp(CH_INCOMING_CALLS_NOTIFS, context.getString(R.string.incoming_calls),
                context.getString(R.string.incoming_calls),
                NotificationManager.IMPORTANCE_HIGH);

        // create android calls channel
        createChannel(CH_CALLS_NOTIFS, context.getString(R.string.calls_string),
                context.getString(R.string.active_calls_notifications),
                NotificationManager.IMPORTANCE_LOW);

        // create android calls summary channel
        createChannel(CH_CALLS_SUM_STATUS, context.getString(R.string.globalcalls),
                context.getString(R.string.global_calls_notifications),
                NotificationManager.IMPORTANCE_NONE);

        // create android service channel
        createChannel(CH_SERVICE_RUNNING, context.getString(R.string.bgservice),
                context.getString(R.string.bgservice_notifications),
                NotificationManager.IMPORTANCE_NONE);

        // create android other channel
        createChannel(CH_OTHER_NOTIFS, context.getString(R.string.other),
                context.getString(R.string.other_notifications),
                NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Only channels with importance HIGH or above get the default notification sound; for example,
     * IMPORTANCE_LOW leaves soundUri null, and the channel is silent.
     */
    private void createChannel(String channelId, String channelName, String desc,
                               int importance) {

        new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
        Uri soundUri = null;
        if (importance >= NotificationManager.IMPORTANCE_HIGH) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
        mChannel.setDescription(desc);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(true);
        // A null attributes argument leaves the sound's audio attributes unset.
        mChannel.setSound(soundUri, null);

        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Same as createChannel, except the sound is always turned off, so the incoming-call channel
     * can pop up as heads-up without a notification sound.
     */
    private void createChannelForHeadsUp(String channelId, String channelName, String desc,
                               int importance) {

        new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);

        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
        mChannel.setDescription(desc);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(true);
        // Sound stays off here whatever the importance; any ringing has to come from elsewhere.
        mChannel.setSound(null, null);

        notificationManager.createNotificationChannel(mChannel);
    }

}
