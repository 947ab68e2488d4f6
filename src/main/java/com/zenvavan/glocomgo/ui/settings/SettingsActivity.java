/*
 * Shows two settings. The first is a switch stored in the shared preferences under
 * "sipOverMobile", which asks the running service to check its SIP registration again on every
 * change. The second is a row that shows the profile's callback number and opens
 * CountryAndPhoneActivity to change it. The row's value is read again in onResume, so it shows
 * whatever that screen saved.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.utils.Logger;

import org.pjsip.utils.PjSipException;

/**
 * General settings: SIP over mobile data ("sipOverMobile") and the way to the callback number.
 */
public class SettingsActivity extends AppCompatActivity {
    public static final String TAG = SettingsActivity.class.getSimpleName();

    public static Intent getShowGeneralSettingsIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);
        CompoundButton sipOverMobile = findViewById(R.id.settings_sip_over_mobile);
        // The state is set before the listener is attached, so restoring it writes nothing and
        // does not call the service.
        sipOverMobile.setChecked(App.app.prefs.getBoolean("sipOverMobile", false));
        sipOverMobile.setOnCheckedChangeListener((button, checked) -> {
            App.app.prefs.edit().putBoolean("sipOverMobile", checked).apply();
            // The service adds the SIP account, or removes it on mobile data, as the switch says.
            if (App.app.pwService != null) {
                try {
                    // When pwService is null only the preference changes; a PjSipException is
                    // logged and the switch keeps its new state.
                    App.app.pwService.retryRegisterIfNeeded("settings");
                } catch (PjSipException e) {
                    Logger.w(TAG, "retryRegisterIfNeeded error: " + e);
                }
            }
        });
        findViewById(R.id.settings_callback_number).setOnClickListener(v ->
                startActivity(new Intent(this, CountryAndPhoneActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.settings_callback_number_value)).setText(App.app.profile.getPhoneNumber());
    }
}
