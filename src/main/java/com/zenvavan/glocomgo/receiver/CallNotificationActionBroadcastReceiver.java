/*
 * Handles the answer and decline actions of an incoming-call notification. onReceive reads the
 * action, call id and notification id from the intent. When the action or id is missing or the app
 * holds no PwService, it only cancels the notification, and it also stops the ringing if the
 * service is absent. Answer opens the ongoing call screen unless a GSM call is active, and decline
 * hangs up through the service and cancels the notification.
 */
package com.zenvavan.glocomgo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import org.pjsip.utils.PjSipException;

public class CallNotificationActionBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_CALL_ID = "CALL_ID";
    public static final String ACTION_DECLINE = "com.zenvavan.glocomgo.ACTION_DECLINE";
    public static final String ACTION_ANSWER = "com.zenvavan.glocomgo.ACTION_ANSWER";
    public static final String EXTRA_NOTIFICATION_ID = "NID";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A missing call id defaults to -1, which fails the callId < 0 check below.
        final int callId = intent.getIntExtra(EXTRA_CALL_ID, -1);
        final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        if (action == null || callId < 0 || App.app.pwService == null) {
            CommonNotificationsManager.getInstance(context).cancelCallByNotifId(notificationId);
            if (App.app.pwService == null) {
                MediaManager.getInstance(context).stopRingAndUnfocus();
            }
            return;
        }
        switch (action) {
            case ACTION_ANSWER:
                answerCall(context, callId, notificationId);
                break;
            case ACTION_DECLINE:
                rejectCall(context, callId, notificationId);
                break;
            default:
                break;
        }
    }

    private void answerCall(Context context, int callId, int notificationId) {
        // While a GSM call is active only a toast is shown; the notification and the SIP call are
        // left as they are.
        if (App.app.pwService.hasGsmCallActive()) {
            Toast.makeText(context, R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = OngoingCallActivity.showAndAnswerOngoingCall(context, callId);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void rejectCall(Context context, int callId, int notificationId) {
        PwService pwService = App.app.pwService;
        try {
            // Hangs up only when the service still reports the call; if getCallInfo returns null
            // nothing is done.
            if (pwService.getCallInfo(callId) != null) {
                pwService.hangupCall(callId);
                CommonNotificationsManager.getInstance(context).cancelCallByNotifId(notificationId);
            }
        } catch (PjSipException e) {
            e.printStackTrace();
            CommonNotificationsManager.getInstance(context).cancelCallByNotifId(notificationId);
        }
    }
}
