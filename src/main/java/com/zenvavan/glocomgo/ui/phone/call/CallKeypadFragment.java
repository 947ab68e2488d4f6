/*
 * Turns dial pad presses into DTMF tones for one call. The call id comes from the arguments set by
 * CallKeypadActivity, each key goes to the running service's sendDtmf, and the call and voicemail
 * callbacks are left empty because those buttons are hidden.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.utils.Logger;

import org.pjsip.utils.PjSipException;

/**
 * Dial pad of a call: each key press is sent as a DTMF tone into the call given by the
 * "EXTRA_CALL_ID" argument.
 */
public class CallKeypadFragment extends Fragment implements Dialpad.DialpadListener {
    public static final String TAG = CallKeypadFragment.class.getSimpleName();

    /**
     * Stays -1 when there are no arguments, and that -1 is then passed to sendDtmf as is.
     */
    private int callId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_keypad, container, false);
        if (getArguments() != null) callId = getArguments().getInt("EXTRA_CALL_ID", -1);
        Dialpad dialpad = view.findViewById(R.id.fragment_call_keypad_dialpad);
        dialpad.setDialpadListener(this);
        // Calling and voicemail have no meaning inside a call.
        dialpad.findViewById(R.id.dialpad_call).setVisibility(View.GONE);
        dialpad.findViewById(R.id.dialpad_voicemail).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onKeyPressed(String key) {
        // With no service running the key press is dropped without any message.
        if (App.app.pwService == null) return;
        try {
            App.app.pwService.sendDtmf(callId, key);
        } catch (PjSipException e) {
            // A failed tone is only logged; the dial pad keeps working for later keys.
            Logger.w(TAG, "sendDtmf failed: " + e.getMessage());
        }
    }

    @Override
    public void onCallClicked(String number) {
    }

    @Override
    public void onPlusPressed() {
    }

    @Override
    public void onVoicemailButtonPressed() {
    }
}
