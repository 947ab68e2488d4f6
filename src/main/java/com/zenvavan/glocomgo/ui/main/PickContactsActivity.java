/*
 * Builds a sorted multiple-choice list of every extension except the user's own, disables and
 * pre-checks the rows already in the call, and on Done returns the newly checked extensions, the
 * typed number and the call id as the activity result. The extensions field fixes the row order,
 * so list positions, the adapter's isEnabled and the checked states all index it the same way.
 */
package com.zenvavan.glocomgo.ui.main;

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
import com.zenvavan.glocomgo.ui.contacts.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Picks the extensions (App.app.extensions) and an outside number to add to a call. Extensions
 * already in the call come checked and cannot be changed; only the new ones are returned.
 */
public class PickContactsActivity extends AppCompatActivity {
    public static final String TAG = PickContactsActivity.class.getSimpleName();
    /**
     * Carries the extension numbers already in the call; onCreate reads the list without a null
     * check, so callers must pass one.
     */
    private static final String EXTRA_CHECKED_EXTENSIONS = "EXTRA_CHECKED_EXTENSIONS";
    private static final String EXTRA_CHECKED_CONTACTS = "EXTRA_CHECKED_CONTACTS";
    private static final String EXTRA_CONFERENCE_NUMBER = "EXTRA_CONFERENCE_NUMBER";
    /**
     * Passed through unchanged to the result, or -1 when missing, so the caller knows which call
     * the picks belong to.
     */
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    private final ArrayList<Extension> extensions = new ArrayList<>();
    private ArrayList<String> checkedExtensions;

    public static Intent getLaunchIntent(Context context, ArrayList<String> checkedExtensions,
                                         ArrayList<String> checkedContacts, String conferenceNumber, int callId) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putStringArrayListExtra(EXTRA_CHECKED_EXTENSIONS, checkedExtensions);
        intent.putStringArrayListExtra(EXTRA_CHECKED_CONTACTS, checkedContacts);
        intent.putExtra(EXTRA_CONFERENCE_NUMBER, conferenceNumber);
        intent.putExtra(EXTRA_CALL_ID, callId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_contacts);
        checkedExtensions = getIntent().getStringArrayListExtra(EXTRA_CHECKED_EXTENSIONS);
        String conferenceNumber = getIntent().getStringExtra(EXTRA_CONFERENCE_NUMBER);
        setTitle(TextUtils.isEmpty(conferenceNumber) ? getString(R.string.pick_contacts_title)
                : getString(R.string.pick_contacts_conference_, conferenceNumber));

        for (Extension extension : App.app.extensions.values()) {
            // Leaves out the signed-in user's own extension.
            if (!extension.getExtension().equals(App.app.profile.getExtension())) {
                extensions.add(extension);
            }
        }
        // Compared as strings, so 100 sorts before 20; the row texts are built after sorting so
        // text and index match.
        Collections.sort(extensions, (a, b) -> a.getExtension().compareTo(b.getExtension()));
        ArrayList<String> rows = new ArrayList<>();
        for (Extension extension : extensions) {
            rows.add(getString(R.string.extension_name_, extension.getName(), extension.getExtension()));
        }

        final ListView list = findViewById(R.id.pick_contacts_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return !checkedExtensions.contains(extensions.get(position).getExtension());
            }
        });
        for (int i = 0; i < extensions.size(); i++) {
            // Pre-checks exactly the rows that isEnabled disables, so these can never be
            // unchecked.
            list.setItemChecked(i, checkedExtensions.contains(extensions.get(i).getExtension()));
        }

        final EditText number = findViewById(R.id.pick_contacts_number);
        findViewById(R.id.pick_contacts_done).setOnClickListener(v -> {
            ArrayList<Extension> selected = new ArrayList<>();
            for (int i = 0; i < extensions.size(); i++) {
                // Disabled rows still report as checked, so comparing with checkedExtensions keeps
                // them out of the result.
                if (list.isItemChecked(i) && !checkedExtensions.contains(extensions.get(i).getExtension())) {
                    selected.add(extensions.get(i));
                }
            }
            ArrayList<PickerPhoneNumber> numbers = new ArrayList<>();
            String typed = number.getText().toString().trim();
            // An empty field adds nothing, leaving an empty list rather than a blank number.
            if (!typed.isEmpty()) {
                numbers.add(new PickerPhoneNumber(typed));
            }
            Intent data = new Intent();
            data.putParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS", selected);
            // The contacts list is always empty here, but the key is still filled so the caller
            // always finds a list.
            data.putParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS", new ArrayList<ContactInfo>());
            data.putParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS", numbers);
            data.putExtra(EXTRA_CALL_ID, getIntent().getIntExtra(EXTRA_CALL_ID, -1));
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
