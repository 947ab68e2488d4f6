/*
 * Gives CountryAndPhoneFragment a container and a title, and the fragment does the rest of the
 * work.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.R;

/**
 * Hosts CountryAndPhoneFragment (the callback number screen); the fragment finishes it once the
 * numbers are saved.
 */
public class CountryAndPhoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_and_phone);
        setTitle(R.string.country_and_phone_title);
        // After a recreation the fragment manager restores the fragment itself, and adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.country_and_phone_container, new CountryAndPhoneFragment(), CountryAndPhoneFragment.TAG)
                    .commit();
        }
    }
}
