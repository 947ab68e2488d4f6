/*
 * Sends a signed-out user to sign-in, otherwise shows a row of tab buttons that switch between the
 * dial pad and one ListView fed by database queries. The tab field is the shared state: showTab
 * sets it, and bindRow and onRowClicked read it to know which columns a cursor row holds, so the
 * adapter's cursor must always belong to the current tab. A cursor is opened on start and on every
 * tab change and released on stop. Calls go through the running PwService and open
 * OngoingCallActivity, while voicemail rows open VoicemailPlayActivity with the ids of the whole
 * list.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallLogEntry;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.ui.login.LoginActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.voicemail.VoicemailPlayActivity;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.utils.FormattingUtils;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.utils.PjSipException;

/**
 * The launcher. When not signed in it opens the sign-in screen; otherwise
 * it starts PwService and shows four tabs over one screen: the dial pad, recent calls (call_log),
 * new voicemail and old voicemail.
 */
public class MainActivity extends AppCompatActivity implements Dialpad.DialpadListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    private static final String EXTRA_TAB = "EXTRA_TAB";
    public static final int TAB_KEYPAD = 0;
    public static final int TAB_RECENT = 1;
    public static final int TAB_VOICEMAIL = 2;
    public static final int TAB_VOICEMAIL_OLD = 3;
    private static final int MENU_SETTINGS = 1;
    /**
     * Indexed by the TAB_ constants, so the ids must stay in the order keypad, recent, new
     * voicemail, old voicemail.
     */
    private static final int[] TAB_IDS = {R.id.main_tab_keypad, R.id.main_tab_recent, R.id.main_tab_voicemail, R.id.main_tab_voicemail_old};

    /**
     * Current tab; bindRow and onRowClicked use it to interpret the cursor's columns.
     */
    private int tab;
    private Dialpad dialpad;
    private View lists;
    private ResourceCursorAdapter adapter;

    public static Intent showRecentCalls(Context context) {
        return show(context, TAB_RECENT);
    }

    public static Intent showVoiceMessages(Context context) {
        return show(context, TAB_VOICEMAIL);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings a running MainActivity forward and hands it the
     * intent through onNewIntent instead of creating a second one.
     */
    private static Intent show(Context context, int tab) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_TAB, tab);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Signed in means credentials given and their PBX found (Profile.isCompleted).
        if (App.app.profile.isLoggedOut()) {
            Logger.d(TAG, "not signed in");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Opening the app asks to be online again, also after "appQuit" (signed in on another
        // device). App starts the service on a process start; a second start reuses its connection.
        App.app.prefs.edit().putBoolean("appQuit", false).apply();
        startService(new Intent(this, PwService.class));

        setContentView(R.layout.activity_main);
        dialpad = findViewById(R.id.main_dialpad);
        dialpad.setDialpadListener(this);
        lists = findViewById(R.id.main_lists);
        ListView list = findViewById(R.id.main_list);
        list.setEmptyView(findViewById(R.id.main_empty));
        // Starts without a cursor, which showTab supplies; simple_list_item_2 gives the two text
        // views that bindRow fills.
        adapter = new ResourceCursorAdapter(this, android.R.layout.simple_list_item_2, null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor c) {
                bindRow(view.findViewById(android.R.id.text1), view.findViewById(android.R.id.text2), c);
            }
        };
        list.setAdapter(adapter);
        // The position indexes the current cursor, which onRowClicked reads again.
        list.setOnItemClickListener((parent, view, position, id) -> onRowClicked(position));
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int t = i;
            // Copied to a final local because the lambda cannot capture the loop variable, which
            // keeps changing.
            findViewById(TAB_IDS[i]).setOnClickListener(v -> showTab(t));
        }
        // Only remembered here; onStart shows it after registering, so the list is reloaded each
        // time the screen becomes visible.
        tab = getIntent().getIntExtra(EXTRA_TAB, TAB_KEYPAD);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; an intent without EXTRA_TAB keeps the tab already
        // shown.
        setIntent(intent);
        showTab(intent.getIntExtra(EXTRA_TAB, tab));
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Reloads the cursor for the tab, which onStop released.
        showTab(tab);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        // changeCursor(null) closes the old cursor, so no query stays open while the screen is
        // hidden.
        adapter.changeCursor(null);
        super.onStop();
    }

    /**
     * Shows the dial pad or the list of the tab, read afresh from the database.
     */
    void showTab(int tab) {
        this.tab = tab;
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setEnabled(i != tab);
        }
        dialpad.setVisibility(tab == TAB_KEYPAD ? View.VISIBLE : View.GONE);
        lists.setVisibility(tab == TAB_KEYPAD ? View.GONE : View.VISIBLE);
        String query = null;
        if (tab == TAB_RECENT) {
            query = CallLogEntry.getAllQuery();
            // Opening recent calls counts as seeing the missed calls, so their notifications are
            // removed.
            CommonNotificationsManager.getInstance(this).clearMissedCallNotifs();
        } else if (tab != TAB_KEYPAD) {
            query = Voicemail.getAllQuery(tab == TAB_VOICEMAIL ? Voicemail.FOLDER_NEW : Voicemail.FOLDER_OLD);
        }
        // The keypad has no query, so its cursor is null and the previous one is closed; the query
        // runs on the main thread, as every caller here is on it.
        adapter.changeCursor(query == null ? null : App.db.getReadableDatabase().rawQuery(query, null));
    }

    private void bindRow(TextView title, TextView detail, Cursor c) {
        if (tab == TAB_RECENT) {
            String name = c.getString(c.getColumnIndex(CallLogEntry.NAME));
            String number = c.getString(c.getColumnIndex(CallLogEntry.NUMBER));
            // Missed takes precedence over outgoing; a row with neither flag set counts as
            // incoming.
            int direction = c.getInt(c.getColumnIndex(CallLogEntry.MISSED)) == 1 ? R.string.main_call_missed
                    : c.getInt(c.getColumnIndex(CallLogEntry.OUTGOING)) == 1 ? R.string.main_call_outgoing
                    : R.string.main_call_incoming;
            // A call without a saved name shows the number as title.
            title.setText(TextUtils.isEmpty(name) ? number : name);
            detail.setText(getString(direction) + ", " + number + ", "
                    + formatTime(this, c.getLong(c.getColumnIndex(CallLogEntry.TIMESTAMP))));
        } else {
            // Trimmed so that a name of only blanks counts as none and the extension is shown
            // instead.
            String name = c.getString(c.getColumnIndex(Voicemail.FROM_NAME)).trim();
            String extension = c.getString(c.getColumnIndex(Voicemail.FROM_EXTENSION));
            title.setText(name.isEmpty() ? extension : name);
            // DURATION is in seconds and is scaled to milliseconds for getTimeString, e.g. 65
            // becomes 65000.
            detail.setText(extension + ", " + FormattingUtils.getTimeString(c.getInt(c.getColumnIndex(Voicemail.DURATION)) * 1000)
                    + ", " + formatTime(this, c.getLong(c.getColumnIndex(Voicemail.TIMESTAMP))));
        }
    }

    /**
     * Timestamps below 10^11 are taken as seconds (the PBX does not fix the unit), others as ms.
     */
    public static String formatTime(Context context, long timestamp) {
        // E.g. 1600000000 is below the limit and becomes 1600000000000 ms, while 1600000000000
        // passes unchanged.
        return DateUtils.formatDateTime(context, timestamp < 100000000000L ? timestamp * 1000 : timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    private void onRowClicked(int position) {
        Cursor c = adapter.getCursor();
        if (tab == TAB_RECENT) {
            // Only recent calls move to the clicked row; the voicemail branch walks the whole
            // cursor instead.
            c.moveToPosition(position);
            onCallClicked(c.getString(c.getColumnIndex(CallLogEntry.NUMBER)));
            return;
        }
        // Every id of the tab goes to the player along with the clicked position so it can step
        // through the list; the loop ends when moveToPosition returns false past the last row.
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToPosition(i); i++) {
            ids[i] = c.getLong(c.getColumnIndex("_id"));
        }
        // The folder is passed as the string new or old, matching the tab.
        startActivity(VoicemailPlayActivity.getLaunchIntent(this, ids, position, tab == TAB_VOICEMAIL ? "new" : "old"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched event) {
        // Only a voicemail tab is queried again; on other tabs the new rows appear the next time
        // such a tab is opened.
        if (tab == TAB_VOICEMAIL || tab == TAB_VOICEMAIL_OLD) {
            showTab(tab);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.main_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(SettingsActivity.getShowGeneralSettingsIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCallClicked(String number) {
        Logger.d(TAG, "onCallClicked number=" + number);
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // Without a running service there is nothing to place the call through.
        if (App.app.pwService == null) {
            Toast.makeText(this, R.string.main_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // makeCall returns the id the call screen opens with; the dial pad is cleared only
            // after success, so a failed number stays for editing.
            int callId = App.app.pwService.makeCall(number);
            dialpad.setNumber("");
            startActivity(OngoingCallActivity.showOngoingCall(this, callId));
        } catch (PjSipException e) {
            Logger.w(TAG, "makeCall failed: " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onVoicemailButtonPressed() {
        // Goes through the same checks, so an empty voicemail number does nothing.
        onCallClicked(App.app.profile.getVoicemailNumber());
    }

    /**
     * Key and plus presses need no handling on this screen.
     */
    @Override
    public void onKeyPressed(String key) {
    }

    @Override
    public void onPlusPressed() {
    }
}
