/*
 * Edits the microphone and speaker levels of calls with two seek bars. bind ties each bar to its
 * preference key. It loads the saved level, and on each user drag it saves the new level and
 * passes it to the running service's adjustMicLevel or adjustSpeakerLevel.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.Logger;

import org.pjsip.utils.PjSipException;

/**
 * Microphone and speaker levels of calls: stored as the MIC_LEVEL / SPEAKER_LEVEL preferences
 * (1.0 = unchanged) and applied to the running engine at once.
 */
public class CallVolumeControlFragment extends DialogFragment {
    public static final String TAG = CallVolumeControlFragment.class.getSimpleName();

    /** Seek bar steps per 1.0 of level; the bars go from 0.0 to 2.0. */
    private static final int STEPS = 10;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_call_volume_control, null);
        bind(view.findViewById(R.id.fragment_call_volume_control_mic), "MIC_LEVEL");
        bind(view.findViewById(R.id.fragment_call_volume_control_speaker), "SPEAKER_LEVEL");
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.volume_settings)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    private void bind(SeekBar seekBar, final String key) {
        // Max is 20 steps, so the progress maps to a level as progress / 10, for example 15 gives
        // 1.5.
        seekBar.setMax(2 * STEPS);
        // The saved level is scaled and rounded to the nearest step, so a stored 0.75 becomes 7.5,
        // rounds to 8 and later saves back as 0.8. The listener is not set yet, so this call
        // changes nothing.
        seekBar.setProgress(Math.round(App.app.prefs.getFloat(key, 1.0f) * STEPS));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user are saved and applied.
                if (!fromUser) return;
                float level = progress / (float) STEPS;
                // The preference is written even when no service runs, so the level still applies
                // to later calls.
                App.app.prefs.edit().putFloat(key, level).apply();
                if (App.app.pwService == null) return;
                try {
                    // Any key other than MIC_LEVEL is treated as the speaker level.
                    if ("MIC_LEVEL".equals(key)) {
                        App.app.pwService.adjustMicLevel(level);
                    } else {
                        App.app.pwService.adjustSpeakerLevel(level);
                    }
                } catch (PjSipException e) {
                    Logger.w(TAG, "Unable to adjust " + key + ": " + e.getMessage());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }
}
