package com.zenvavan.glocomgo.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Call audio on the platform AudioManager: ringing (ringtone, vibration, audio focus), in-call
 * mode, speaker, microphone mute, Bluetooth SCO routing and short in-call tones. One instance per
 * process; it also follows SipEvents.SetBtOn from the call screen.
 */
public class MediaManager {

    public static final String TAG = MediaManager.class.getSimpleName();

    /** playInCallTone codes: a second call comes in while in a call. */
    public static final int TONE_CALL_WAITING = 1;
    /** playInCallTone codes: the network changed during a call. */
    public static final int TONE_NETWORK_CHANGE = 6;

    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    /** Told (on the main thread) whenever Bluetooth audio or the speaker is switched. */
    public interface MediaStateListener {
        void onMediaStateChanged(Boolean bluetoothConnected, Boolean speakerOn);
    }

    private static MediaManager instance;

    private final Context context;
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener ringFocus = focusChange -> { };
    private final AudioManager.OnAudioFocusChangeListener callFocus = focusChange -> { };
    private Ringtone ringtone;
    private boolean vibrating;
    private ToneGenerator toneGenerator;
    private boolean userWantsBluetooth;
    private MediaStateListener mediaStateListener;
    private BroadcastReceiver mediaStateReceiver;
    private Context mediaStateContext;

    public static synchronized MediaManager getInstance(Context context) {
        if (instance == null) instance = new MediaManager(context.getApplicationContext());
        return instance;
    }

    private MediaManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        EventBus.getDefault().register(this);
    }

    /**
     * Rings for an incoming call: the given ringtone URI, or the default ringtone when empty.
     * Silent mode neither rings nor vibrates; vibrate mode only vibrates.
     */
    @SuppressWarnings("deprecation")
    public synchronized void startRing(String ringtoneUri) {
        Logger.d(TAG, "startRing " + ringtoneUri);
        stopRingAndUnfocus();
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) return;
        audioManager.requestAudioFocus(ringFocus, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_PATTERN, 0);
            vibrating = true;
        }
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            Uri uri = TextUtils.isEmpty(ringtoneUri) ? Settings.System.DEFAULT_RINGTONE_URI : Uri.parse(ringtoneUri);
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
                ringtone.play();
            }
        }
    }

    @SuppressWarnings("deprecation")
    public synchronized void stopRingAndUnfocus() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrating) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
            vibrating = false;
        }
        audioManager.abandonAudioFocus(ringFocus);
    }

    public synchronized void playInCallTone(int tone) {
        Logger.d(TAG, "playInCallTone " + tone);
        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        if (tone == TONE_CALL_WAITING) {
            toneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, 2000);
        } else if (tone == TONE_NETWORK_CHANGE) {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE, 1000);
        }
    }

    /** A call is up: communication mode and the audio focus for the voice stream. */
    @SuppressWarnings("deprecation")
    public void setAudioInCall() {
        Logger.d(TAG, "setAudioInCall");
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.requestAudioFocus(callFocus, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** No call left: back to normal mode, routing and mute reset, focus given back. */
    @SuppressWarnings("deprecation")
    public void unsetAudioInCall() {
        Logger.d(TAG, "unsetAudioInCall");
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocus(callFocus);
        notifyMediaState();
    }

    /** The service is going away: no ringing, no tone generator. */
    public synchronized void stop() {
        stopRingAndUnfocus();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        notifyMediaState();
    }

    public boolean isMicrophoneMuted() {
        return audioManager.isMicrophoneMute();
    }

    public void setMicrophoneMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    /** Bluetooth headsets (SCO outputs) connected now. */
    public List<AudioDeviceInfo> getConnectedHeadsetDevices() {
        List<AudioDeviceInfo> devices = new ArrayList<>();
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) devices.add(device);
        }
        return devices;
    }

    /** Whether the user last chose Bluetooth audio; the call screen restores it. */
    public boolean userWantsBluetooth() {
        return userWantsBluetooth;
    }

    @SuppressWarnings("deprecation")
    public void setBluetoothOn(boolean on) {
        Logger.d(TAG, "setBluetoothOn " + on);
        userWantsBluetooth = on;
        if (on) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        notifyMediaState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SipEvents.SetBtOn event) {
        setBluetoothOn(event.isOn());
    }

    /**
     * One listener at a time. Besides the switches made here, SCO state broadcasts and headset
     * plugs are reported (the sticky SCO broadcast reports the current state at once).
     */
    public void registerMediaStateListener(Context context, MediaStateListener listener) {
        unregisterMediaStateListener(context);
        mediaStateListener = listener;
        mediaStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyMediaState();
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        context.registerReceiver(mediaStateReceiver, filter);
        mediaStateContext = context;
    }

    /** The receiver goes from the context it was registered with. */
    public void unregisterMediaStateListener(Context context) {
        if (mediaStateReceiver != null) {
            mediaStateContext.unregisterReceiver(mediaStateReceiver);
            mediaStateContext = null;
            mediaStateReceiver = null;
        }
        mediaStateListener = null;
    }

    @SuppressWarnings("deprecation")
    private void notifyMediaState() {
        if (mediaStateListener != null) {
            mediaStateListener.onMediaStateChanged(audioManager.isBluetoothScoOn(), audioManager.isSpeakerphoneOn());
        }
    }
}
