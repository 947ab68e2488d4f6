/*
 * Runs the in-call screen for one SIP call whose integer id comes from the fragment arguments. It
 * reads that call's CallInfo from App.app.pwService and shows the name, number, avatar and a
 * running timer. Button taps become service calls for mute, hold, speaker, hangup, keypad,
 * transfer and adding participants. Public handlers such as onCallStateChanged, onCallUpdated,
 * handleIpChangeEvent and handleNetworkConnectivityEvent refresh the labels, enable the transfer,
 * invite and hold buttons only in invite state 5 (confirmed), and finish the host activity once
 * the call is gone. The callId field is the shared state: it is set from the arguments,
 * overwritten from CallInfo and reset to -1 on disconnect, after which every button tap just
 * closes the screen. Audio routing goes through the MediaManager singleton, whose media-state
 * listener is registered in onStart and removed in onStop.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallUIContactInfo;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.events.IpChangeEvent;
import com.zenvavan.glocomgo.sip.events.NetworkConnectivityEvent;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.contacts.ContactInfo;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.main.PickerPhoneNumber;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.ui.widgets.IconButton;
import com.zenvavan.glocomgo.utils.GlideApp;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.Utils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.call.CallInfo;
import org.pjsip.media.SrtpInfo;
import org.pjsip.utils.PjSipException;

/**
 * Generic fragment for setting up current call.
 * Meant to be used in OngoingCallActivity
 */
public class OngoingCallFragment extends Fragment implements View.OnClickListener, Dialpad.DialpadListener {
    public static final String TAG = "OngoingCallFragment";

    /**
     * Request codes that onActivityResult compares against; REQUEST_PICK_CONTACTS is passed when
     * the contact picker is started from the invite button.
     */
    private static final int REQUEST_PICK_CONTACTS = 1;
    private static final int REQUEST_ADD_NUMBERS = 2;

    /**
     * Argument key written by showCall and read back in onActivityCreated.
     */
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    protected View mute;
    protected View holdCall;
    protected View addToCall;
    protected View transfer;
    protected View hangup;
    protected View keypad;
    protected IconButton speaker;
    protected ImageView avatar;
    protected TextView name;

    protected Chronometer chronometer;

    /**
     * DTMF keys queued by onKeyPressed and drained by DtmfSender. The copy-on-write list lets the
     * send loop walk a snapshot while further keys are added.
     */
    CopyOnWriteArrayList<String> dtmfTones = new CopyOnWriteArrayList<>();
    /**
     * A single runnable instance, so that removeCallbacks in onKeyPressed can cancel a send that
     * is still pending. The no-argument Handler is bound to the looper of the thread that builds
     * the fragment.
     */
    DtmfSender dtmfSender = new DtmfSender();
    Handler dtmfSenderHandler = new Handler();

    /**
     * Local toggle states mirrored into MediaManager. mCallMuted is resynced from the mute
     * button's selection in onResume, and speakerOn is reloaded from MediaManager in
     * showCallUiFromSession.
     */
    boolean mCallMuted = false;
    boolean speakerOn = false;

    /**
     * Delay in seconds, read from the DTMF_DELAY preference with a default of 0; onKeyPressed
     * multiplies it by 1000.
     */
    private int dtmfDelay;
    /**
     * -1 means no call. The onClick guard closes the screen whenever it still holds -1.
     */
    protected int callId = -1;
    /**
     * Latest CallInfo read from the service. onActivityCreated, onResume, onCallUpdated and
     * onPhoneCallStateChanged refresh it, and checkCallState reads its status text and SIP call
     * id.
     */
    private CallInfo callSession;
    /**
     * Toggled by the Bluetooth entry of the more-options dialog and posted as SipEvents.SetBtOn.
     */
    private boolean btOn;
    /**
     * Created in onActivityCreated; onPause removes counterRunnable from it and nulls both fields.
     */
    private Handler durationCounterHandler;
    private TextView networkChangeInfoTextView;
    /**
     * Conference uid for this call. It is looked up lazily from callsManager.getCallIds() by
     * remote extension on the first invite tap, and it keys every AddToCall event.
     */
    private String callUid;
    /**
     * When true, 603 and 404 responses show their toast without closing the screen.
     */
    private boolean transferAttempted;
    /**
     * Selects a supervised transfer in showTransferToNumberDialog, which clears it after one use
     * and records supervisedTransferAttempted.
     */
    private boolean supervisedTransfer;
    private boolean supervisedTransferAttempted;
    // holds time stamp of moment when button hangup is pressed
    protected long hangupButtonPressed;
    private Runnable counterRunnable;
    protected TextView extTextView;
    /**
     * Set by the first hangup tap. A second tap while it is true restarts the SIP stack and closes
     * the screen whatever the call state.
     */
    private boolean forceHangup;
    /**
     * Becomes true once the speaker button has been turned into an audio-route picker. From then
     * on the media listener updates its icon, and showCallUiFromSession stops setting its selected
     * state.
     */
    private boolean bluetoothSpeakerIconFlag = false;

    /**
     * Builds the fragment with the call id stored in its arguments; onActivityCreated reads it
     * back with -1 as the fallback.
     */
    public static OngoingCallFragment showCall(int callId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, callId);
        OngoingCallFragment fragment = new OngoingCallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.d(TAG, "onCrateView");
        View fragmentView = inflater.inflate(R.layout.fragment_ongoing_call, container, false);
        mute = fragmentView.findViewById(R.id.fragment_ongoing_call_mute);
        holdCall = fragmentView.findViewById(R.id.fragment_ongoing_call_hold);
        addToCall = fragmentView.findViewById(R.id.fragment_ongoing_call_invite);
        keypad = fragmentView.findViewById(R.id.fragment_ongoing_call_keypad);
        transfer = fragmentView.findViewById(R.id.fragment_ongoing_call_transfer);
        hangup = fragmentView.findViewById(R.id.fragment_ongoing_call_hangup);
        speaker = fragmentView.findViewById(R.id.fragment_ongoing_call_speaker);
        name = fragmentView.findViewById(R.id.fragment_ongoing_call_name);
        avatar = fragmentView.findViewById(R.id.fragment_ongoing_call_avatar);
        chronometer = fragmentView.findViewById(R.id.fragment_ongoing_call_chronometer);
        extTextView = fragmentView.findViewById(R.id.fragment_ongoing_call_ext);
        networkChangeInfoTextView = fragmentView.findViewById(R.id.view_in_call_network_change_info);
        networkChangeInfoTextView.setVisibility(View.GONE);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");
        if (App.app.pwService == null) {
            finishActivity();
            return;
        }
        if ((App.app.pwService.ipChangeOpType == 5 || App.app.pwService.ipChangeOpType == 0)) {
            networkChangeInfoTextView.setVisibility(View.GONE);
        }

        mute.setOnClickListener(this);
        transfer.setOnClickListener(this);
        holdCall.setOnClickListener(this);
        keypad.setOnClickListener(this);
        hangup.setOnClickListener(this);
        speaker.setOnClickListener(this);
        addToCall.setOnClickListener(this);
        durationCounterHandler = new Handler();

        // With the default 0, onKeyPressed posts the DTMF send with no delay.
        dtmfDelay = App.app.prefs.getInt("DTMF_DELAY", 0);
        callId = getArguments().getInt(EXTRA_CALL_ID, -1);
        Logger.d(TAG, "callId=" + callId);
        try {
            callSession = App.app.pwService.getCallInfo(callId);
            // A null CallInfo, or one without remote info, makes showCallUiFromSession cancel the
            // notification and close the screen.
            showCallUiFromSession(callSession);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        setHasOptionsMenu(true);

        // From API 31 on, BLUETOOTH_CONNECT is a runtime permission. It is requested with code
        // 105, and setupBluetooth runs right away either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {   // Android 12
            if (!Permissions.isGranted(requireContext(), Manifest.permission.BLUETOOTH_CONNECT))
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 105);
        }

        setupBluetooth();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.in_call, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.in_call_more_options:
                showMoreOptionsDialog(callId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (durationCounterHandler != null) {
            durationCounterHandler.removeCallbacks(counterRunnable);
            durationCounterHandler = null;
            counterRunnable = null;
        }
        super.onPause();
        Logger.i(TAG, "onPause called");
    }

    @Override
    public void onStart() {
        super.onStart();
        // register to get callback whenever media state is changed
        MediaManager.getInstance(getContext())
                .registerMediaStateListener(requireContext(),
                        (Boolean btConn, Boolean speaker) -> {
                    Logger.d(TAG, "Media state changed: (btConn: " + btConn  +" speakerOn: " + speaker + ")");
                    updateBluetoothSpeakerIconState(btConn, speaker);
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear request for media callbacks
        MediaManager.getInstance(requireContext()).unregisterMediaStateListener(requireContext());
    }

    /**
     * Turns the speaker button into a route picker only when MediaManager reports at least one
     * connected headset. With no headset it stays a plain speaker toggle handled by onClick.
     */
    public void setupBluetooth() {
        if(!MediaManager.getInstance(requireContext()).getConnectedHeadsetDevices().isEmpty()) {
            updateAudioOutputSelectionView();
        }
        else Logger.d(TAG, "setupBluetooth: empty list of devices");
    }

    /**
     * Replaces the onClick(this) listener that onActivityCreated set on the speaker button, so the
     * speaker case in onClick no longer runs. It can be called again from onResume and
     * onPhoneCallStateChanged, and each call installs a fresh listener.
     */
    private void updateAudioOutputSelectionView() {
        speaker.setSelected(false);
        speaker.setLabel(getString(R.string.audio));
        speaker.setIconResId(R.drawable.sht_ic_bluetooth);
        bluetoothSpeakerIconFlag = true;

        // Bluetooth is routed on here only when MediaManager says the user prefers it.
        if(MediaManager.getInstance(requireContext()).userWantsBluetooth())
            MediaManager.getInstance(requireContext()).setBluetoothOn(true);

        // Labels are read once and captured by the lambdas. Menu items are matched by title, so
        // the three strings must differ.
        String earpiece = getString(R.string.earpiece);
        String speakerLabel = getString(R.string.speaker);
        String bluetooth = getString(R.string.bluetooth);

        speaker.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(requireContext(), speaker);
            menu.getMenu().add(earpiece).setIcon(R.drawable.sht_ic_earpiece);
            menu.getMenu().add(speakerLabel).setIcon(R.drawable.ic_speaker_blue);
            menu.getMenu().add(bluetooth).setIcon(R.drawable.sht_ic_bluetooth);

            menu.setOnMenuItemClickListener(item -> {
                // Speaker turns Bluetooth off before turning the speakerphone on; earpiece turns
                // both off.
                if (item.getTitle().equals(bluetooth)) {
                    MediaManager.getInstance(requireContext()).setBluetoothOn(true);
                    speaker.setIconResId(R.drawable.sht_ic_bluetooth);
                } else if (item.getTitle().equals(speakerLabel)) {
                    MediaManager.getInstance(requireContext()).setBluetoothOn(false);
                    MediaManager.getInstance(requireContext()).setSpeakerphoneOn(true);
                    speaker.setIconResId(R.drawable.ic_speaker_blue);
                } else if (item.getTitle().equals(earpiece)) {
                    speaker.setIconResId(R.drawable.sht_ic_earpiece);
                    MediaManager.getInstance(requireContext()).setBluetoothOn(false);
                    MediaManager.getInstance(requireContext()).setSpeakerphoneOn(false);
                }
                // Returns false; the route change has already been made inside the listener.
                return false;
            });
            // A MenuPopupHelper with setForceShowIcon is used because PopupMenu does not show item
            // icons by default.
            MenuPopupHelper menuHelper = new MenuPopupHelper(requireContext(),
                    (MenuBuilder) menu.getMenu(), v);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        });
    }

    /**
     * Does nothing until picker mode is active. Speaker takes priority over Bluetooth: btConn=true
     * with speakerOn=true gives the speaker icon, btConn=true with speakerOn=false gives the
     * Bluetooth icon, and false with false gives the earpiece icon.
     */
    private void updateBluetoothSpeakerIconState(Boolean bluetooth, Boolean speakerOn) {
        if(!bluetoothSpeakerIconFlag) return;

        speaker.setSelected(false);
        if(bluetooth && !speakerOn)
            speaker.setIconResId(R.drawable.sht_ic_bluetooth);
        else if(speakerOn)
            speaker.setIconResId(R.drawable.ic_speaker_blue);
        else
            speaker.setIconResId(R.drawable.sht_ic_earpiece);
    }

    /**
     * Renders the call from CallInfo and adopts its id as callId. If CallInfo or its remote info
     * is null, it cancels the notification and closes the screen instead.
     */
    private void showCallUiFromSession(CallInfo callInfo) {
        Logger.d(TAG, "showCallUiFromSession");
        if (callInfo == null || callInfo.getRemoteInfo() == null) {
            Logger.w(TAG, "callSession or getRemoteInfo null");
            cancelCallNotification();
            finishActivity();
            return;
        }
        callId = callInfo.getId();
        CallUIContactInfo contactInfo = new CallUIContactInfo(callInfo);
        name.setText(contactInfo.getName());
        extTextView.setText(contactInfo.getNumber());
        // Hides the number line when it would repeat the name, for example when both resolve to
        // the same digits.
        if(Objects.equals(contactInfo.getName(), contactInfo.getNumber()))
            extTextView.setVisibility(View.GONE);
        if (contactInfo.getAvatar() != null) {
            // The avatar is either an Integer drawable resource, set directly, or another value
            // that Glide loads with a placeholder and a circle crop.
            if (contactInfo.getAvatar() instanceof Integer) {
                avatar.setImageResource((int)contactInfo.getAvatar());
            } else {
                GlideApp.with(this)
                        .load(contactInfo.getAvatar())
                        .placeholder(R.drawable.ic_contact_placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions().circleCrop())
                        .into(avatar);
            }
        } else {
            GlideApp.with(this)
                    .load(R.drawable.ic_contact_placeholder)
                    .apply(new RequestOptions().circleCrop())
                    .into(avatar);
        }

        // invite state 5: confirmed
        if (callInfo.getInvState() == 5) {
            // The connect duration is in seconds. For 42 seconds the base becomes now − 42000 ms,
            // so the chronometer starts at 00:42 instead of 00:00.
            chronometer.setBase(SystemClock.elapsedRealtime() - (callInfo.getConnectDuration() * 1000L));
            chronometer.start();
        }
        if(!bluetoothSpeakerIconFlag)
            speaker.setSelected(MediaManager.getInstance(getContext()).isSpeakerphoneOn());

        mute.setSelected(MediaManager.getInstance(getContext()).isMicrophoneMuted());
        speakerOn = MediaManager.getInstance(getContext()).isSpeakerphoneOn();
    }

    /**
     * Fetches the call's SRTP info and only logs it. It does nothing when the service is missing,
     * and exceptions are printed.
     */
    private void updateSrtpStatus() {
        SrtpInfo srtpInfo = null;

        try {
            if (App.app.pwService != null) {
                srtpInfo = App.app.pwService.getCallSrtpInfo(callId);
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "srtpInfo: " + srtpInfo);
    }

    @Override
    public void onClick(View view) {
        Logger.d(TAG, "onClick callId=" + callId);
        if (callId == -1) {
            cancelCallNotification();
            finishActivity();
            return;
        }
        int id = view.getId();
        // make exceptions for hangup button pressing, it should work anytime
        if (id != R.id.fragment_ongoing_call_hangup && !App.app.isConnected()) {
            Toast.makeText(getActivity(), R.string.call_actions_network_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        CallInfo callSession = null;
        try {
            callSession = App.app.pwService.getCallInfo(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        if (callSession == null ) {
            cancelCallNotification();
            finishActivity();
            return;
        }

        switch (id) {
            case R.id.fragment_ongoing_call_mute:
                Logger.d(TAG, "call mute clicked");
                // Flips the local flag and pushes it to the microphone. onResume resyncs the flag
                // from the button so that the two agree.
                mCallMuted = !mCallMuted;
                MediaManager.getInstance(getContext()).setMicrophoneMute(mCallMuted);
                mute.setSelected(mCallMuted);
                break;
            case R.id.fragment_ongoing_call_hold:
                Logger.d(TAG, "call hold clicked, local hold: " + callSession.isLocalHold());
                // The button is flipped before the request is made. A locally held call is resumed
                // with a re-INVITE, except while a GSM call is active; any other call is put on
                // hold. onPhoneCallStateChanged later sets the button from the engine's local-hold
                // flag.
                holdCall.setSelected(!holdCall.isSelected());
                if (callSession.isLocalHold()) {
                    if (App.app.pwService.hasGsmCallActive()) {
                        Toast.makeText(getActivity(), R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            App.app.pwService.reinviteCall(callSession.getId());
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        App.app.pwService.holdCall(callSession.getId());
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.fragment_ongoing_call_speaker:
                Logger.d(TAG, "call speaker clicked");
                // Runs only while the speaker button is a plain toggle, because picker mode
                // replaces this listener.
                speakerOn = !speakerOn;
                speaker.setSelected(speakerOn);
                MediaManager.getInstance(getContext()).setSpeakerphoneOn(speakerOn);
                break;
            case R.id.fragment_ongoing_call_invite:
                // Blocked during a GSM call. The remote extension is resolved, and callUid is
                // looked up from it once and then cached; an unknown extension shows "call not
                // found" and stops.
                if (App.app.pwService.hasGsmCallActive()) {
                    Toast.makeText(getActivity(), R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                    return;
                }
                String ext = Utils.getExtension(callSession.getRemoteInfo());
                Logger.d(TAG, "remoteIfno=" + callSession.getRemoteInfo());
                Logger.d(TAG, "ext=" + ext);
                Logger.d(TAG, "calls=" + App.app.callsManager.getCalls());
                Logger.d(TAG, "dynamic confs=" + App.app.confManager.getDynamicConferences());
                Logger.d(TAG, "static confs=" + App.app.confManager.getStaticConferences());
                Logger.d(TAG, "callIds=" + App.app.callsManager.getCallIds());
                // resolve the call uid from the remote extension when it is not known yet
                if (TextUtils.isEmpty(callUid)) {
                    if (!App.app.callsManager.getCallIds().containsKey(ext)) {
                        Toast.makeText(getContext(), R.string.call_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        callUid = App.app.callsManager.getCallIds().get(ext);
                    }
                }
                ArrayList<String> checkedExtensions = new ArrayList<>();
                ArrayList<String> checkedContacts = new ArrayList<>();
                // The picker preselects the remote extension. If the call belongs to a conference,
                // found by the call's conference id or else by treating the extension as a
                // conference number, the preselection becomes all of its participants. Example:
                // remote 1002 with no conference gives checked [1002] and an empty conference
                // number.
                checkedExtensions.add(ext); // add participant in call to the checked list
                Call call = App.app.callsManager.getCallBySipId(callSession.getCallId());
                Conference conference = null;
                if (call != null && call.isConferenceCall()) {
                    // if we are in conference call, get the conference number
                    conference = App.app.confManager.getConference(call.getConferenceId());
                }

                if (conference == null) {
                    conference = App.app.confManager.getConferenceByNumber(ext);
                }

                if (conference != null) {
                    // if we are in conference, add all participants
                    checkedExtensions.clear();
                    List<Conference.Participant> participants = conference.getParticipants();
                    for (Conference.Participant participant : participants) {
                        checkedExtensions.add(participant.getCid());
                    }
                } else {
                    Logger.w(TAG, "Conf not found by number or sip call ID");
                }

                // The picked people come back in onActivityResult under REQUEST_PICK_CONTACTS.
                startActivityForResult(PickContactsActivity.getLaunchIntent(getContext(),
                        checkedExtensions, checkedContacts,
                        conference == null ? "" : conference.getNumber(), callId),
                        REQUEST_PICK_CONTACTS);
                break;
            case R.id.fragment_ongoing_call_hangup:
                // Hangup works in two stages. The first tap hangs up the call, or restarts the SIP
                // stack when offline, and arms forceHangup. A second tap restarts the stack and
                // closes the screen immediately.
                Logger.d(TAG, "call hangup clicked, forceHangup=" + forceHangup);
                if (TextUtils.isEmpty(callSession.getRemoteInfo()))
                    Logger.w(TAG, "remoteInfo empty on call hangup");
                if (forceHangup) {
                    // allow another force hangup when needed
                    forceHangup = false;
                    try {
                        App.app.pwService.restartPjsua(true);
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                    cancelCallNotification();
                    finishActivity();
                    return;
                }
                forceHangup = true;
                if (App.app.isConnected()) {
                    try {
                        App.app.pwService.hangupCall(callSession.getId());
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                    // The transfer, invite and hold buttons are disabled right after hangup so
                    // they can't be used while the call is torn down.
                    disableOptionsButtons();
                } else {
                    try {
                        App.app.pwService.restartPjsua(true);
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                }
                // log hangup button press timestamps
                hangupButtonPressed = System.currentTimeMillis();
                break;
            case R.id.fragment_ongoing_call_keypad:
                Logger.d(TAG, "call keypad clicked");
                showKeypad(callSession.getId());
                break;
            case R.id.fragment_ongoing_call_transfer:
                Logger.d(TAG, "call transfer clicked");
                // Transfer runs in its own activity for this call's id.
                startActivity(TransferActivity.launch(getContext(), callSession.getId()));
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the call notification only when the launching intent carries a notificationID extra
     * other than the -1 default. It needs the fragment to be attached, since it calls
     * getActivity() unchecked.
     */
    private void cancelCallNotification() {
        if (getActivity().getIntent() != null
                && getActivity().getIntent().getIntExtra("notificationID", -1) != -1) {
            Logger.d(TAG, "CANCEL NON EXISTING CALL");
            int notifId = getActivity().getIntent().getIntExtra("notificationID", -1);
            CommonNotificationsManager.getInstance(getContext()).cancelCallByNotifId(notifId);
        }
    }

    private void showMoreOptionsDialog(final int callId) {
        // The item order must match the switch indexes: 0 is Bluetooth, 1 is volume settings, 2 is
        // call statistics.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(
                new CharSequence[]{
                        getString(R.string.bluetooth),
                        getString(R.string.volume_settings),
                        getString(R.string.call_statistics)
                }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    case 0:
                        // Without BLUETOOTH_CONNECT on API 31 and later, the toggle is refused
                        // with a toast and btOn stays unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {   // Android 12
                            if (!Permissions.isGranted(requireContext(), Manifest.permission.BLUETOOTH_CONNECT)) {
                                Toast.makeText(requireContext(), R.string.permission_needed, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        // The speaker is switched off first through the button's current click
                        // listener, so that speaker and Bluetooth are not requested together.
                        if (speakerOn)
                            speaker.performClick();

                        // The local flag flips on each selection and the new value is posted on
                        // the default EventBus.
                        btOn = !btOn;

                        EventBus.getDefault().post(new SipEvents.SetBtOn(btOn));
                        break;
                    case 1:
                        CallVolumeControlFragment fragment = new CallVolumeControlFragment();
                        fragment.show(getChildFragmentManager(), CallVolumeControlFragment.TAG);
                        break;
                    case 2:
                        CallStatsActivity.show(getActivity(), callId);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * -1 requests a blind transfer; otherwise the dialog gets this call's id for a supervised
     * transfer. The supervised flag is consumed by a single dialog.
     */
    private void showTransferToNumberDialog(CallInfo callInfo) {
        // -1 means no supervised transfer
        int callSipId;
        if (supervisedTransfer) {
            callSipId = callInfo.getId();
        } else {
            callSipId = -1;
        }
        final TransferToNumberDialog transferDialog = TransferToNumberDialog.getInstance(callSipId);
        transferDialog.show(getChildFragmentManager(), TransferToNumberDialog.TAG);
        if (supervisedTransfer)
            supervisedTransferAttempted = true;
        supervisedTransfer = false;
    }

    /**
     * Only transfer, invite and hold are toggled; mute, keypad, speaker and hangup stay usable in
     * every state.
     */
    protected void disableOptionsButtons() {
        transfer.setEnabled(false);
        addToCall.setEnabled(false);
        holdCall.setEnabled(false);
    }

    private void enableOptionsButtons() {
        transfer.setEnabled(true);
        addToCall.setEnabled(true);
        holdCall.setEnabled(true);
    }

    @Override
    public void onKeyPressed(String key) {
        Logger.d(TAG, "onKeyPressed key=" + key);
        dtmfTones.add(key);
        dtmfSenderHandler.removeCallbacks(dtmfSender);
        dtmfSenderHandler.postDelayed(dtmfSender, dtmfDelay * 1000);
    }

    /**
     * Sends each queued key through the service in the order it was pressed. A failed key is
     * printed and skipped, and the queue is emptied after the loop.
     */
    private class DtmfSender implements Runnable {

        @Override
        public void run() {
            Logger.d(TAG, "dtmf keys to send: " + dtmfTones);
            for (String toneStr : dtmfTones) {
                Logger.d(TAG, "sending key: " + toneStr);
                try {
                    App.app.pwService.sendDtmf(callId, toneStr);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }
            dtmfTones.clear();
        }
    }

    /**
     * Ignores events for any other call id. The status code is checked first: 603 and 404 toast
     * and close unless a transfer was attempted, and 401 closes when media isn't active. Then the
     * invite state updates the labels and buttons.
     */
    public void onCallStateChanged(CallInfo callInfo) {
        Logger.d(TAG, "onCallStateChanged " + callInfo);
        // After a disconnect callId is -1, so later events for the ended call stop here.
        if (callId != callInfo.getId()) {
            Logger.w(TAG, "callId not matching, ignoring...");
            return;
        }
        int inviteState = callInfo.getInvState();
        int lastStatusCode = callInfo.getLastStatus();
        Log.d(TAG, "inviteState: " + callInfo.getInvState());

        Logger.i(TAG, "callSession=" + callInfo);
        Logger.i(TAG, "lastStatusCode=" + lastStatusCode);
        Logger.i(TAG, "callState=" + inviteState);
        Logger.i(TAG, "lastStatusComment=" + callInfo.getLastStatusText());
        Logger.i(TAG, "localHold: " + callInfo.isLocalHold());
        if (lastStatusCode == 603) {
            Toast.makeText(getContext(), "DECLINED (603)", Toast.LENGTH_SHORT).show();
            if (!transferAttempted) {
                finishActivity();
            }
        }
        if (lastStatusCode == 404) {
            Toast.makeText(getContext(), "NOT FOUND (404)", Toast.LENGTH_SHORT).show();
            if (!transferAttempted) {
                finishActivity();
            }
        }
        // call media status 1: active
        if (lastStatusCode == 401 && callInfo.getCallMediaStatus() != 1) {
            finishActivity();
        }
        Logger.d(TAG, "onCallStateChanged: Callstate" + inviteState);
        switch (inviteState) {
            case 1: // calling
                chronometer.setText(R.string.calling);
                disableOptionsButtons();
                break;
            case 3: // early
                chronometer.setText(R.string.ringing);
                disableOptionsButtons();
                break;
            case 4: // connecting
                chronometer.setText(R.string.connecting);
                disableOptionsButtons();
                break;
            case 5: // confirmed
                updateSrtpStatus();
                chronometer.setBase(SystemClock.elapsedRealtime() -
                        (callInfo.getConnectDuration()) * 1000L);
                chronometer.start();
                enableOptionsButtons();
                break;
            case 6: // disconnected
                disableOptionsButtons();
                chronometer.stop();
                chronometer.setText(getString(R.string.disconnected));
                // Resetting callId makes any later button tap close the screen through the guard
                // in onClick.
                callId = -1;
                // Drops this call's SIP-call-id-to-uid mapping from callsManager.
                if (App.app.callsManager.getSipCallIdsToUid().containsKey(callInfo.getCallId())) {
                    App.app.callsManager.getSipCallIdsToUid().remove(callInfo.getCallId());
                }
                // Any other code, for example 486, opens a blocking error dialog with the status
                // text and code. Codes 0, 200 and 487 close the screen directly.
                if (lastStatusCode != 0 && lastStatusCode != 200 && lastStatusCode != 487) { // 0 or 200 means user hang up call, ignore
                    showCallErrorDialog(lastStatusCode, callInfo.getLastStatusText());
                } else {
                    finishActivity();
                }
                // Returns early so that a disconnected call is not re-rendered by
                // showCallUiFromSession.
                return;
            default:
                break;
        }
        // refresh caller info for the new call state
        showCallUiFromSession(callInfo);
    }

    /**
     * The dialog can't be cancelled, so OK is the only way out. OK finishes the activity only if
     * it is still attached and not already finishing.
     */
    private void showCallErrorDialog(int code, String error) {
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.call_error_, error, code))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null && !getActivity().isFinishing())
                            finishActivity();
                    }
                })
                .show();
    }

    /**
     * The voicemail, call and plus dialpad callbacks do nothing on this screen; only onKeyPressed
     * acts.
     */
    @Override
    public void onVoicemailButtonPressed() {

    }

    @Override
    public void onCallClicked(String number) {

    }

    @Override
    public void onPlusPressed() {

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume during");

        // Picker mode is set up again only when the user prefers Bluetooth.
        if(MediaManager.getInstance(getContext()).userWantsBluetooth()) setupBluetooth();

        // getView() is non-null here because onResume follows view creation.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // An ended call the engine no longer knows closes the screen like a missing
                    // service.
                    CallInfo callInfo = App.app.pwService != null ? App.app.pwService.getCallInfo(callId) : null;
                    if (callInfo != null) {

                        // Mute is read back from the button because mCallMuted is fragment-local
                        // and may have drifted.
                        holdCall.setSelected(callInfo.isLocalHold());
                        mCallMuted = mute.isSelected();

                        checkCallState(callInfo.getInvState(), callInfo.getLastStatus());
                    } else {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            cancelCallNotification();
                            finishActivity();
                        }
                    }
                } catch (PjSipException e) {
                    e.printStackTrace();
                    // call no longer exists
                    if (e.getCode() == 171140) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            cancelCallNotification();
                            finishActivity();
                        }
                    }
                }
            }
        }, 200L);

        // A failed read is ignored, so callSession keeps its previous value. The check below
        // closes only when no call was ever loaded or the service is gone.
        if (App.app.pwService != null) {
            try {
                callSession = App.app.pwService.getCallInfo(callId);
            } catch (PjSipException ignored) {
            }
        }

        // session null or call disconnected
        if (callSession == null || App.app.pwService == null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                cancelCallNotification();
                finishActivity();
            }
            return;
        }

        // Sets the same labels as onCallStateChanged for states 1, 3, 4 and 5. Any other state
        // leaves the view unchanged.
        int state = callSession.getInvState();
        Logger.d(TAG, String.valueOf(state));
        switch (state) {
            case 1: // calling
                chronometer.setText(getString(R.string.calling));
                disableOptionsButtons();
                break;
            case 3: // early
                chronometer.setText(getString(R.string.ringing));
                disableOptionsButtons();
                break;
            case 5: // confirmed
                updateSrtpStatus();
                chronometer.setBase(SystemClock.elapsedRealtime() -
                        (callSession.getConnectDuration()) * 1000L);
                chronometer.start();
                enableOptionsButtons();
                break;
            case 4: // connecting
                chronometer.setText(getString(R.string.connecting));
                disableOptionsButtons();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityResult requstCode=" + requestCode + " resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        // A null list under any of the three extras is skipped, so a partial selection still
        // posts.
        if (requestCode == REQUEST_PICK_CONTACTS) {
            List<Extension> extensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
            List<ContactInfo> contacts = data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS");
            List<PickerPhoneNumber> phoneNumbers = data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS");
            Logger.d(TAG, "extensions=" + extensions + " contacts=" + contacts);
            ArrayList<String> sipUris = new ArrayList<>();
            if (extensions != null) {
                for (Extension e : extensions) {
                    sipUris.add(e.getExtension());
                }
            }
            if (contacts != null) {
                for (ContactInfo contact : contacts) {
                    sipUris.add(contact.getNumber());
                }
            }
            if (phoneNumbers != null) {
                for (PickerPhoneNumber phoneNumber : phoneNumbers) {
                    sipUris.add(phoneNumber.getNumber());
                }
            }
            PwEvents.AddToCall addToCall = new PwEvents.AddToCall(callUid);
            addToCall.setParticipantNumbers(sipUris);
            EventBus.getDefault().post(addToCall);
        }
        // This branch reads different extras and logs confNumber without using it for the event.
        if (requestCode == REQUEST_ADD_NUMBERS) {
            List<ContactInfo> contacts = data.getParcelableArrayListExtra("SELECTED_CONTACTS");
            String confNumber = data.getStringExtra("EXTRA_CONFERENCE_NUMBER");
            Logger.d(TAG, "confNumber=" + confNumber + " contacts=" + contacts);
            ArrayList<String> sipUris = new ArrayList<>();
            if (contacts != null) {
                for (ContactInfo contact : contacts) {
                    sipUris.add(contact.getNumber());
                }
            }
            PwEvents.AddToCall addToCall = new PwEvents.AddToCall(callUid);
            addToCall.setParticipantNumbers(sipUris);
            EventBus.getDefault().post(addToCall);
        }
    }

    /**
     * Re-reads the call and acts only on events whose SIP call id matches, or that carry none, and
     * only when the event state is 3. It then makes the invite button visible and shows either the
     * conference or the connected party.
     */
    public void onCallUpdated(CallUpdatedEvent callUpdated) {
        Logger.d(TAG, "onCallUpdated " + callUpdated);
        try {
            callSession = App.app.pwService.getCallInfo(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        String sipCallId;
        if (callSession != null) {
            sipCallId = callSession.getCallId();
        } else {
            // When the call can't be read, an empty id makes any event that carries a SIP call id
            // mismatch and return.
            sipCallId = "";
        }
        Logger.d(TAG, "onCallUpdated callID= " + sipCallId);
        if (!sipCallId.equals(callUpdated.getSipCallId()) && callUpdated.getSipCallId() != null)
            return;
        boolean enableAddToCall = callUpdated.getState() == 3;

        if (!enableAddToCall || sipCallId == null) return;

        Call call = App.app.callsManager.getCallBySipId(sipCallId);
        if (call != null) {
            addToCall.setVisibility(View.VISIBLE);
            Logger.d(TAG, "onCallUpdated call= " + call);
            // For a conference, the host must be an OngoingCallActivity because of the casts. It
            // shows the participant count, the conference number, the conference name when
            // present, and the conference icon.
            if (call.isConferenceCall()) {
                // if we are in conference call, show conference details
                Conference conference = App.app.confManager.getConference(call.getConferenceId());
                Logger.w(TAG, "onCallUpdated: CONFERENCE IS: " + conference);
                if (conference != null) {
                    // update UI
                    ((OngoingCallActivity)getActivity()).updateParticipantsTabCount(conference.getParticipants().size());
                    // update conf name on the call screen
                    ((OngoingCallActivity)getActivity()).setConferenceNumber(conference.getNumber());
                    if (conference.getName() != null)
                        name.setText(conference.getName());
                    extTextView.setText(conference.getNumber());
                    avatar.setImageResource(R.drawable.sht_ic_conf);
                }
            } else {
                if (!TextUtils.isEmpty(callUpdated.getConnectedNum())) {
                    // A number found in App.app.extensions shows that extension's name, number and
                    // avatar. Any other number falls back to a contact lookup by number.
                    Extension connectedExtension = App.app.extensions.get(callUpdated.getConnectedNum());
                    if (connectedExtension == null) {
                        Pair<String, Object> ci = Utils.getContactDisplayNameAndAvatarByNumber(callUpdated.getConnectedNum());
                        // With no contact name, the number becomes the name and the number line is
                        // set INVISIBLE, which keeps its layout space.
                        if (TextUtils.isEmpty(ci.first)) {
                            name.setText(callUpdated.getConnectedNum());
                            extTextView.setVisibility(View.INVISIBLE);
                        } else {
                            name.setText(ci.first);
                            extTextView.setVisibility(View.VISIBLE);
                            extTextView.setText(callUpdated.getConnectedNum());
                        }
                        if (ci.second == null) {
                            GlideApp.with(this)
                                    .load(R.drawable.ic_contact_placeholder)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(new RequestOptions().circleCrop())
                                    .into(avatar);
                        } else {
                            // The contact avatar is cast to String for Glide, so the lookup must
                            // return a String or null as its second value.
                            GlideApp.with(this)
                                    .load((String) ci.second)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(new RequestOptions().circleCrop())
                                    .into(avatar);
                        }
                    } else {
                        name.setText(connectedExtension.getName());
                        extTextView.setVisibility(View.VISIBLE);
                        extTextView.setText(connectedExtension.getExtension());
                        GlideApp.with(this)
                                .load(Utils.getAvatarGlideUrl(connectedExtension.getAvatarFileName()))
                                .placeholder(R.drawable.ic_contact_placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(new RequestOptions().circleCrop())
                                .into(avatar);
                    }
                }
            }
        }
    }

    /**
     * The keypad opens as a separate activity for the given call id.
     */
    private void showKeypad(int callId) {
        CallKeypadActivity.show(getContext(), callId);
    }

    /**
     * Waits one second, then re-reads the call, sets the hold button from the engine's local-hold
     * flag and re-applies the Bluetooth picker if preferred. It returns quietly if the service is
     * missing or the call has ended.
     */
    public void onPhoneCallStateChanged() {
        Logger.d(TAG, "onPhoneCallStateChanged");
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.app.pwService != null) {
                        callSession = App.app.pwService.getCallInfo(callId);
                        // The call may have ended during the wait.
                        if (callSession == null) return;
                        Logger.d(TAG, "onPhoneCallStateChanged: State is: " + callSession.getStateText());
                        Logger.d(TAG, "onPhoneCallStateChanged local hold: " + callSession.isLocalHold());
                        Logger.d(TAG, "onPhoneCallStateChanged remote hold: " + callSession.isRemoteHold());
                        holdCall.setSelected(callSession.isLocalHold());
                        if (MediaManager.getInstance(getContext()).userWantsBluetooth()) setupBluetooth();
                    }
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }
        }, 1000L);
    }

    /**
     * Only hides the network banner, for operation types 5 and 0; other types leave it as it was.
     */
    public void handleIpChangeEvent(IpChangeEvent event) {
        Logger.d(TAG, "handleIpChange " + event);
        if ((event.getIpChangeOpType() == 5 || event.getIpChangeOpType() == 0)) {
            networkChangeInfoTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the waiting-for-network banner while disconnected and hides it once connected.
     */
    public void handleNetworkConnectivityEvent(NetworkConnectivityEvent event) {
        if (event.isConnected())
            networkChangeInfoTextView.setVisibility(View.GONE);
        else {
            networkChangeInfoTextView.setVisibility(View.VISIBLE);
            networkChangeInfoTextView.setText(R.string.waiting_for_network);
        }
    }

    /**
     * Updates option buttons for the given invite state and closes the screen
     * when the call is disconnected.
     *
     * @param appCallState invite state of the call
     * @param lastStatus   last SIP status code of the call
     */
    private void checkCallState(int appCallState, int lastStatus) {
        // Reads the status text and SIP call id from the callSession field rather than from a
        // parameter, so callers must have refreshed that field first.
        switch (appCallState) {
            case 1: // calling
                disableOptionsButtons();
                break;
            case 3: // early
                disableOptionsButtons();
                break;
            case 4: // connecting
                disableOptionsButtons();
                break;
            case 5: // confirmed
                updateSrtpStatus();
                enableOptionsButtons();
                break;
            case 6: // disconnected
                disableOptionsButtons();
                callId = -1;
                if (lastStatus != 0 && lastStatus != 200 && lastStatus != 487) { // 0 or 200 means user hang up call, ignore
                    showCallErrorDialog(lastStatus, callSession.getLastStatusText());
                } else {
                    finishActivity();
                }
                // The SIP-call-id-to-uid mapping is removed after the dialog or the finish has
                // started.
                if (App.app.callsManager.getSipCallIdsToUid().containsKey(callSession.getCallId())) {
                    App.app.callsManager.getSipCallIdsToUid().remove(callSession.getCallId());
                }
                break;
        }
    }

    /**
     * Can be called more than once: it does nothing when the fragment is detached or the activity
     * is already finishing.
     */
    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
