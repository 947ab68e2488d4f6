/*
 * Asks for a number in a dialog built in code and, on the positive button, posts an
 * Events.TransferActiveCall for the call id given to getInstance. Empty input posts nothing; the
 * dialog closes either way.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.sip.events.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks for a number and transfers the given call to it.
 */
public class TransferToNumberDialog extends DialogFragment {
    public static final String TAG = TransferToNumberDialog.class.getSimpleName();

    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    /** @param callId pjsua call id, or -1 when no call is to be transferred */
    public static TransferToNumberDialog getInstance(int callId) {
        Bundle args = new Bundle();
        // The id is kept in the arguments so a recreated dialog still transfers the same call.
        args.putInt(EXTRA_CALL_ID, callId);
        TransferToNumberDialog dialog = new TransferToNumberDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to -1 when the argument is missing, the same value getInstance documents for
        // no call.
        final int callId = requireArguments().getInt(EXTRA_CALL_ID, -1);
        final EditText number = new EditText(requireContext());
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setHint(R.string.transfer_number_hint);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.transfer_call)
                .setView(number)
                .setPositiveButton(R.string.transfer, (dialog, which) -> {
                    String contact = number.getText().toString().trim();
                    // Input that is blank after trimming posts no event, yet the button still
                    // closes the dialog, so the user must reopen it to try again.
                    if (!TextUtils.isEmpty(contact)) {
                        // The call id goes into the event as is, including -1.
                        EventBus.getDefault().post(new Events.TransferActiveCall(callId, contact));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
