/*
 * Shows the ringing screen for one incoming call over the lock screen. onCreate looks the call up
 * in the service and closes at once if it is missing. Otherwise it registers for call state
 * callbacks and shows the caller. Answer hands the call to OngoingCallActivity and Decline hangs
 * up, and both then close this screen. The listener stays registered until onDestroy, so a state
 * change to answered or ended closes this screen even when the user acted from elsewhere.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.RequestOptions;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallUIContactInfo;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.utils.GlideApp;
import com.zenvavan.glocomgo.utils.Logger;

import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Ringing screen: shows the caller, answers (through the call screen) or declines.
 */
public class IncomingCallActivity extends AppCompatActivity implements PwService.CallStateListener {
    public static final String TAG = IncomingCallActivity.class.getSimpleName();

    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    private int callId;
    /**
     * Holds the service instance the listener was registered on, so onDestroy unregisters from
     * that same instance even if App.app.pwService has changed meanwhile; it is null when nothing
     * was registered.
     */
    private PwService listenedService;

    /** The service starts it from outside an activity, hence a new task. */
    public static Intent showIncomingCall(Context context, int callId) {
        return new Intent(context, IncomingCallActivity.class)
                .putExtra(EXTRA_CALL_ID, callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ringing screen shows over the lock screen and wakes the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_incoming_call);
        // A missing extra gives -1, which then fails the lookup below and closes the screen.
        callId = getIntent().getIntExtra(EXTRA_CALL_ID, -1);
        Logger.d(TAG, "onCreate callId=" + callId);

        CallInfo callInfo = null;
        listenedService = App.app.pwService;
        if (listenedService != null) {
            try {
                callInfo = listenedService.getCallInfo(callId);
            } catch (PjSipException e) {
                // A lookup failure leaves callInfo null, which closes the screen just below.
                Logger.w(TAG, "call " + callId + " not found: " + e.getMessage());
            }
        }
        // The call may have ended before the screen opened.
        if (callInfo == null || callInfo.getInvState() == 6) {
            // Cleared so onDestroy does not unregister a listener that was never registered.
            listenedService = null;
            finish();
            return;
        }
        listenedService.registerCallStateListener(this);
        showCaller(callInfo);
        findViewById(R.id.activity_incoming_call_answer).setOnClickListener(v -> answer());
        findViewById(R.id.activity_incoming_call_decline).setOnClickListener(v -> decline());
    }

    @Override
    protected void onDestroy() {
        // Listens until destroyed, so the screen closes even while the call screen covers it.
        if (listenedService != null) listenedService.unregisterCallStateListener(this);
        super.onDestroy();
    }

    private void showCaller(CallInfo callInfo) {
        CallUIContactInfo contactInfo = new CallUIContactInfo(callInfo);
        ((TextView) findViewById(R.id.activity_incoming_call_name)).setText(contactInfo.getName());
        TextView number = findViewById(R.id.activity_incoming_call_number);
        number.setText(contactInfo.getNumber());
        // The number line is hidden when there is none or when it only repeats the displayed name.
        if (contactInfo.getNumber() == null || contactInfo.getNumber().equals(contactInfo.getName())) {
            number.setVisibility(View.GONE);
        }
        ImageView avatar = findViewById(R.id.activity_incoming_call_avatar);
        Object avatarSource = contactInfo.getAvatar();
        // An Integer avatar is taken as a drawable resource id; anything else goes to Glide, and a
        // null avatar loads the placeholder cropped to a circle.
        if (avatarSource instanceof Integer) {
            avatar.setImageResource((int) avatarSource);
        } else {
            GlideApp.with(this)
                    .load(avatarSource == null ? R.drawable.ic_contact_placeholder : avatarSource)
                    .placeholder(R.drawable.ic_contact_placeholder)
                    .apply(new RequestOptions().circleCrop())
                    .into(avatar);
        }
    }

    /** As the notification's Answer: refused during a GSM call, else the call screen answers. */
    private void answer() {
        // Without a service nothing can be answered, so the screen just closes.
        if (App.app.pwService == null) {
            finish();
            return;
        }
        // The screen stays open after the toast, so the user can still answer later or decline.
        if (App.app.pwService.hasGsmCallActive()) {
            Toast.makeText(this, R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = OngoingCallActivity.showAndAnswerOngoingCall(this, callId);
        // The notification id extra is forwarded unchanged, or -1 when it is missing.
        intent.putExtra("notificationID", getIntent().getIntExtra("notificationID", -1));
        startActivity(intent);
        // Closing here, rather than waiting for the state callback, removes the ringing screen as
        // soon as the call screen starts.
        finish();
    }

    /** As the notification's Decline: hangs up a call that still exists and clears its notification. */
    private void decline() {
        PwService pwService = App.app.pwService;
        if (pwService != null) {
            try {
                // Only a call that still exists is hung up; a lookup failure is printed and the
                // screen still closes.
                if (pwService.getCallInfo(callId) != null) {
                    pwService.hangupCall(callId);
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        }
        int notificationId = getIntent().getIntExtra("notificationID", -1);
        // -1 means the screen was opened without a notification id, so there is nothing to cancel.
        if (notificationId != -1) {
            CommonNotificationsManager.getInstance(this).cancelCallByNotifId(notificationId);
        }
        finish();
    }

    /** Closes once the call is answered (connecting/confirmed) or has ended. */
    @Override
    public void onCallStateChanged(CallInfo callInfo) {
        // Callbacks for other calls are ignored, and the isFinishing check stops repeated
        // callbacks from calling finish again.
        if (callInfo.getId() == callId && callInfo.getInvState() >= 4 && !isFinishing()) {
            finish();
        }
    }
}
