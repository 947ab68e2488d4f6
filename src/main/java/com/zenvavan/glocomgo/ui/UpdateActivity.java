/*
 * Reads the stored update details from the preferences once in onCreate and wires three buttons,
 * each writing preference values before closing the screen; only the download button also leaves
 * the app for the stored link.
 */
package com.zenvavan.glocomgo.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;

/**
 * Shows the update that PwService.handleCheckUpdateResponse stored (UPDATE_VERSION,
 * UPDATE_CHANGELOG, UPDATE_LINK). "Later" sets UPDATE_REMINDER_SET, so the same version is not
 * announced again; "Ignore" stores it as UPDATE_IGNORE_VERSION.
 */
public class UpdateActivity extends AppCompatActivity {
    public static final String TAG = UpdateActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        setTitle(R.string.update_available_title);
        final String version = App.app.prefs.getString("UPDATE_VERSION", "");
        final String link = App.app.prefs.getString("UPDATE_LINK", "");
        ((TextView) findViewById(R.id.update_version)).setText(getString(R.string.update_version_, version));
        ((TextView) findViewById(R.id.update_changelog)).setText(App.app.prefs.getString("UPDATE_CHANGELOG", ""));

        // With no stored link the download button is disabled, so a click only ever opens a
        // non-empty link.
        findViewById(R.id.update_download).setEnabled(!TextUtils.isEmpty(link));
        findViewById(R.id.update_download).setOnClickListener(v -> {
            // UPDATE_AVAILABLE is cleared before the link opens, so the update stops being flagged
            // once the user went to download it; apply() writes in the background, which is enough
            // since nothing here reads it back.
            App.app.prefs.edit().putBoolean("UPDATE_AVAILABLE", false).apply();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            finish();
        });
        findViewById(R.id.update_later).setOnClickListener(v -> {
            // Unlike the other two buttons, Later leaves UPDATE_AVAILABLE as it is.
            App.app.prefs.edit().putBoolean("UPDATE_REMINDER_SET", true).apply();
            finish();
        });
        findViewById(R.id.update_ignore).setOnClickListener(v -> {
            // Both values go through one editor and are committed together.
            App.app.prefs.edit().putString("UPDATE_IGNORE_VERSION", version).putBoolean("UPDATE_AVAILABLE", false).apply();
            finish();
        });
    }
}
