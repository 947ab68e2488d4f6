/*
 * Lets the user change or remove callback numbers in a list received in the launch intent. The
 * adapter shows the same list object that this activity edits. Each dialog action changes the list
 * in place and then calls notifyDataSetChanged. Done returns the list as it stands, with
 * RESULT_OK.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.Utils;

import java.util.ArrayList;

/**
 * Edits the callback numbers: a tap opens a dialog to change a number and its label or to remove
 * it. "Done" returns the list as "EXTRA_PHONE_NUMBERS"; back discards the changes.
 */
public class EditPhoneNumbersActivity extends AppCompatActivity {
    private static final String EXTRA_PHONE_NUMBERS = "EXTRA_PHONE_NUMBERS";

    private ArrayList<CallbackPhoneNumber> numbers;
    private CallbackPhoneNumbersAdapter adapter;

    public static Intent getLaunchIntent(Context context, ArrayList<CallbackPhoneNumber> numbers) {
        Intent intent = new Intent(context, EditPhoneNumbersActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_PHONE_NUMBERS, numbers);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_numbers);
        setTitle(R.string.edit_phone_numbers_title);
        numbers = getIntent().getParcelableArrayListExtra(EXTRA_PHONE_NUMBERS);
        adapter = new CallbackPhoneNumbersAdapter(this, numbers);
        adapter.setItemClickListener(this::edit);
        RecyclerView list = findViewById(R.id.edit_phone_numbers_list);
        list.setAdapter(adapter);
        findViewById(R.id.edit_phone_numbers_done).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_PHONE_NUMBERS, numbers));
            finish();
        });
    }

    void edit(final CallbackPhoneNumber number) {
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_phone_number, null);
        final EditText numberText = view.findViewById(R.id.edit_phone_number_number);
        final EditText labelText = view.findViewById(R.id.edit_phone_number_label);
        numberText.setText(number.getPhoneNumber());
        labelText.setText(number.getLabel());
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String phoneNumber = numberText.getText().toString().trim();
                    // An empty number keeps the old entry unchanged, though the dialog still
                    // closes.
                    if (phoneNumber.isEmpty()) {
                        return;
                    }
                    // The fields of CallbackPhoneNumber are final, so the edit is a new object.
                    // Its flag is worked out again from the new number and the profile's country
                    // code.
                    CallbackPhoneNumber edited = new CallbackPhoneNumber(phoneNumber, labelText.getText().toString().trim(),
                            Utils.getCountryIconResId(this, phoneNumber, App.app.profile.getCountryCode()));
                    // Carries the selected mark over, so editing the chosen number keeps it
                    // chosen.
                    edited.setSelected(number.isSelected());
                    // CallbackPhoneNumber does not override equals, so indexOf finds this exact
                    // instance and the new object takes its place at the same position.
                    numbers.set(numbers.indexOf(number), edited);
                    adapter.notifyDataSetChanged();
                })
                .setNeutralButton(R.string.edit_phone_numbers_remove, (dialog, which) -> {
                    // Removal also goes by reference; removing the selected number leaves no entry
                    // marked as selected.
                    numbers.remove(number);
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
