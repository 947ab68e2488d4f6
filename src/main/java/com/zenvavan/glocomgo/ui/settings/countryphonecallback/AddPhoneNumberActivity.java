/*
 * Collects a country, a number and a label, and lets the number through only once libphonenumber
 * accepts it. The starting country comes from the launch intent. Tapping it opens
 * CountriesActivity, and the returned code replaces it through showCountry. Save parses the typed
 * text against that country. A valid result ends the screen with RESULT_OK; a parse error or an
 * invalid number only shows a toast and keeps the screen open.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenvavan.glocomgo.R;

import java.util.Locale;

/**
 * Adds a callback number: country (picked with CountriesActivity), number and label. A valid
 * number is returned in E.164 as "EXTRA_PHONE_NUMBER" with "EXTRA_COUNTRY_CODE" and "EXTRA_LABEL".
 */
public class AddPhoneNumberActivity extends AppCompatActivity {
    private static final String EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE";
    private static final int PICK_COUNTRY = 1;

    private String countryCode;
    private TextView country;

    public static Intent getIntent(Context context, String countryCode) {
        Intent intent = new Intent(context, AddPhoneNumberActivity.class);
        intent.putExtra(EXTRA_COUNTRY_CODE, countryCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_phone_number);
        setTitle(R.string.add_phone_number_title);
        country = findViewById(R.id.add_phone_number_country);
        final EditText number = findViewById(R.id.add_phone_number_number);
        final EditText label = findViewById(R.id.add_phone_number_label);
        showCountry(getIntent().getStringExtra(EXTRA_COUNTRY_CODE));

        // The current code goes along so the list opens with it checked.
        country.setOnClickListener(v -> startActivityForResult(
                new Intent(this, CountriesActivity.class).putExtra("COUNTRY_CODE", countryCode), PICK_COUNTRY));
        findViewById(R.id.add_phone_number_save).setOnClickListener(v -> {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            try {
                // The country only supplies a missing prefix: with no country set, only text
                // starting with "+" parses, and anything else throws and ends in the toast.
                Phonenumber.PhoneNumber parsed = util.parse(number.getText().toString(), countryCode);
                if (util.isValidNumber(parsed)) {
                    Intent data = new Intent();
                    data.putExtra("EXTRA_PHONE_NUMBER", util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164));
                    // The region is read back from the number itself, so it can differ from the
                    // picked country: a valid "+44…" number typed while DE is picked yields GB.
                    data.putExtra("EXTRA_COUNTRY_CODE", util.getRegionCodeForNumber(parsed));
                    data.putExtra("EXTRA_LABEL", label.getText().toString().trim());
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
            } catch (NumberParseException e) {
                // reported below like any other invalid number
            }
            Toast.makeText(this, R.string.add_phone_number_invalid, Toast.LENGTH_SHORT).show();
        });
    }

    /** The SIM gives lower case ("de"); libphonenumber wants "DE". */
    private void showCountry(String code) {
        // A null code keeps countryCode null, and an empty one shows the placeholder text; "de"
        // becomes "DE" and shows as "Germany (DE)" in an English locale.
        countryCode = code == null ? null : code.toUpperCase(Locale.ROOT);
        country.setText(code == null || code.isEmpty() ? getString(R.string.add_phone_number_country)
                : new Locale("", countryCode).getDisplayCountry() + " (" + countryCode + ")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps the previous country.
        if (requestCode == PICK_COUNTRY && resultCode == RESULT_OK) {
            showCountry(data.getStringExtra("COUNTRY_CODE"));
        }
    }
}
