/*
 * Lets the user blind-transfer one call. The number may be typed or chosen from a list of the
 * app's extensions sorted by extension number. Either way transfer posts an
 * Events.TransferActiveCall on EventBus and closes the screen; whichever code subscribes to that
 * event performs the transfer itself.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.sip.events.Events;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Blind transfer of a call to a typed number or to an extension picked from the list.
 */
public class TransferActivity extends AppCompatActivity {
    public static final String TAG = TransferActivity.class.getSimpleName();

    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    private int callId;

    public static Intent launch(Context context, int callId) {
        return new Intent(context, TransferActivity.class).putExtra(EXTRA_CALL_ID, callId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        setTitle(R.string.transfer_call);
        // A missing extra gives -1, which is still put into the posted event.
        callId = getIntent().getIntExtra(EXTRA_CALL_ID, -1);

        final EditText number = findViewById(R.id.activity_transfer_number);
        // Surrounding spaces are trimmed, so input that is only spaces is ignored by transfer.
        findViewById(R.id.activity_transfer_button).setOnClickListener(v -> transfer(number.getText().toString().trim()));

        // A copy of the extension map's values is sorted here, so the map itself stays untouched.
        final List<Extension> extensions = new ArrayList<>(App.app.extensions.values());
        // The sort compares extension strings as text, so "100" comes before "20".
        Collections.sort(extensions, (a, b) -> a.getExtension().compareTo(b.getExtension()));
        // The labels follow the sorted list's order, so a tapped row's position indexes straight
        // into extensions.
        List<String> labels = new ArrayList<>();
        for (Extension extension : extensions) {
            labels.add(getString(R.string.extension_name_, extension.getName(), extension.getExtension()));
        }
        ListView list = findViewById(R.id.activity_transfer_extensions);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> transfer(extensions.get(position).getExtension()));
    }

    private void transfer(String contact) {
        // The screen stays open on empty input so the user can type a number.
        if (TextUtils.isEmpty(contact)) return;
        Logger.d(TAG, "transfer callId=" + callId + " to " + contact);
        EventBus.getDefault().post(new Events.TransferActiveCall(callId, contact));
        finish();
    }
}
