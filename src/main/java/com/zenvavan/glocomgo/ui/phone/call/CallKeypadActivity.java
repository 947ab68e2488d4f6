/*
 * Opens the in-call dial pad for one call by placing a CallKeypadFragment in the content area and
 * passing the call id to it as a fragment argument.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.R;

/**
 * Hosts {@link CallKeypadFragment}: a dial pad sending DTMF tones into a call.
 */
public class CallKeypadActivity extends AppCompatActivity {
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    public static void show(Context context, int callId) {
        // The caller supplies the call id; the fragment then sends each key press to this call.
        context.startActivity(new Intent(context, CallKeypadActivity.class).putExtra(EXTRA_CALL_ID, callId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.keypad);
        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second dial pad over the first.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing extra becomes -1 and is passed on unchanged.
            args.putInt(EXTRA_CALL_ID, getIntent().getIntExtra(EXTRA_CALL_ID, -1));
            CallKeypadFragment fragment = new CallKeypadFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
