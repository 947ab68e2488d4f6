package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.sip.events.IpChangeEvent;
import com.zenvavan.glocomgo.sip.events.NetworkConnectivityEvent;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Hosts {@link OngoingCallFragment} and hands it the service's call state callbacks and the
 * EventBus events it waits for.
 */
public class OngoingCallActivity extends AppCompatActivity implements PwService.CallStateListener {
    public static final String TAG = OngoingCallActivity.class.getSimpleName();

    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    private static final String EXTRA_ANSWER = "EXTRA_ANSWER";

    private OngoingCallFragment fragment;
    private int shownCallId = -1;
    private PwService listenedService;

    public static Intent showOngoingCall(Context context, int callId) {
        return new Intent(context, OngoingCallActivity.class).putExtra(EXTRA_CALL_ID, callId);
    }

    /**
     * Like {@link #showOngoingCall}, and the screen answers the call when it opens.
     */
    public static Intent showAndAnswerOngoingCall(Context context, int callId) {
        return showOngoingCall(context, callId).putExtra(EXTRA_ANSWER, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showCall(getIntent());
        } else {
            // Recreated: the fragment is restored, and the call is not answered again.
            shownCallId = getIntent().getIntExtra(EXTRA_CALL_ID, -1);
            fragment = (OngoingCallFragment) getSupportFragmentManager().findFragmentByTag(OngoingCallFragment.TAG);
        }
    }

    /** The screen is singleTop: an intent for another call (or an answer) reaches it here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(EXTRA_ANSWER, false) || intent.getIntExtra(EXTRA_CALL_ID, -1) != shownCallId) {
            setIntent(intent);
            showCall(intent);
        }
    }

    private void showCall(Intent intent) {
        shownCallId = intent.getIntExtra(EXTRA_CALL_ID, -1);
        Logger.d(TAG, "showCall callId=" + shownCallId);
        if (intent.getBooleanExtra(EXTRA_ANSWER, false) && App.app.pwService != null) {
            try {
                App.app.pwService.answerCall(shownCallId);
            } catch (PjSipException e) {
                Logger.w(TAG, "answerCall failed: " + e.getMessage());
            }
        }
        fragment = OngoingCallFragment.showCall(shownCallId);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, OngoingCallFragment.TAG).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        listenedService = App.app.pwService;
        if (listenedService != null) {
            listenedService.registerCallStateListener(this);
        }
    }

    @Override
    protected void onStop() {
        if (listenedService != null) {
            listenedService.unregisterCallStateListener(this);
            listenedService = null;
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** True while the fragment has its views, so its handlers can run. */
    private boolean fragmentReady() {
        return fragment != null && fragment.getView() != null && App.app.pwService != null;
    }

    @Override
    public void onCallStateChanged(CallInfo callInfo) {
        if (fragmentReady()) fragment.onCallStateChanged(callInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallUpdatedEvent event) {
        if (fragmentReady()) fragment.onCallUpdated(event);
    }

    /** The service posts the GSM call state as the strings "CALL_STATE_IDLE" / "CALL_STATE_OFFHOOK". */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        if (("CALL_STATE_IDLE".equals(event) || "CALL_STATE_OFFHOOK".equals(event)) && fragmentReady()) {
            fragment.onPhoneCallStateChanged();
        }
    }

    /** A number asked for with Add to call that the PBX could not reach. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ErrorAddingIntoCall event) {
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IpChangeEvent event) {
        if (fragmentReady()) fragment.handleIpChangeEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkConnectivityEvent event) {
        if (fragment != null && fragment.getView() != null) fragment.handleNetworkConnectivityEvent(event);
    }

    /** Shows the conference's participant count under the title. */
    public void updateParticipantsTabCount(int count) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setSubtitle(getString(R.string.conference_participants, count));
    }

    /** Shows the conference number as the title. */
    public void setConferenceNumber(String number) {
        setTitle(number);
    }
}
