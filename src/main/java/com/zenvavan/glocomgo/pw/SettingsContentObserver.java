package com.zenvavan.glocomgo.pw;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.utils.Logger;

/**
 * Watches Settings.System while PwService has it registered (registerVolumeClickListener). A change
 * of the ring volume means a volume key was pressed, which silences the ringing of an incoming call.
 */
public class SettingsContentObserver extends ContentObserver {

    public static final String TAG = SettingsContentObserver.class.getSimpleName();

    private final Context context;
    private final AudioManager audioManager;
    private int previousVolume;
    private boolean registered;

    public SettingsContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (volume != previousVolume) {
            Logger.d(TAG, "onChange: ring volume " + previousVolume + " -> " + volume + ", stopping ring");
            previousVolume = volume;
            MediaManager.getInstance(context).stopRingAndUnfocus();
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    /** Registering takes the current ring volume as the one later changes are compared with. */
    public void setRegistered(boolean registered) {
        this.registered = registered;
        if (registered) previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }
}
