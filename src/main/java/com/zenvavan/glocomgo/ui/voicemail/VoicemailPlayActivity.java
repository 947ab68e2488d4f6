/*
 * Shows a set of voicemails as swipeable pages, one per id, opening on a chosen page. Callers
 * build the launch Intent with getLaunchIntent, which stores the ids, start position and folder as
 * extras. Both onCreate and onNewIntent read those extras and pass them to prepareViewPager, which
 * builds a fresh adapter each time. If onCreate finds no id array, the activity closes. If
 * onNewIntent gets an intent without ids, it keeps the current pages.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.Logger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VoicemailPlayActivity extends AppCompatActivity {
    private static final String EXTRA_VOICEMAIL_IDS = "EXTRA_VOICEMAIL_IDS";
    private static final String EXTRA_CURRENT_POSITION = "EXTRA_CURRENT_POSITION";
    private static final String EXTRA_FOLDER = "EXTRA_FOLDER";

    private static final String TAG = VoicemailPlayActivity.class.getSimpleName();

    private App mApp;
    EventBus mEventBus = EventBus.getDefault();

    VoicemailPlayPagerAdapter mPagerAdapter;

    ViewPager mViewPager;

    /**
     * The extra keys here must match the ones read in onCreate and onNewIntent. Example: ids {7,
     * 9, 12} with position 1 opens on voicemail 9, and every page gets the same folder.
     */
    public static Intent getLaunchIntent(Context context, long[] voicemailIds, int currentPosition, final String folder) {
        final Intent intent =  new Intent(context, VoicemailPlayActivity.class);
        // With this flag an existing instance in the task is brought to the front instead of a new
        // one being created. onCreate does not run again; onNewIntent refills its pager.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra(EXTRA_VOICEMAIL_IDS, voicemailIds);
        intent.putExtra(EXTRA_CURRENT_POSITION, currentPosition);
        intent.putExtra(EXTRA_FOLDER, folder);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voicemail_play);

        mApp = ((App) getApplication());

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        mViewPager = (ViewPager) findViewById(R.id.activity_voicemail_play_viewPager);

        // Enabling home makes the toolbar's up arrow arrive in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // With no intent or no id array there is nothing to page through, so the activity closes
        // before building the pager.
        if (getIntent() == null) {
            finish();
            return;
        }
        long[] voicemailIds = getIntent().getLongArrayExtra(EXTRA_VOICEMAIL_IDS);
        if (voicemailIds == null) {
            finish();
            return;
        }

        for (int i = 0; i < voicemailIds.length; i++) {
            Logger.i(TAG, "voicemailIds[" + i + "]=" + voicemailIds[i]);
        }

        // A missing position defaults to 0, the first page, and a missing folder arrives as null.
        prepareViewPager(voicemailIds, getIntent().getIntExtra(EXTRA_CURRENT_POSITION, 0),
                getIntent().getStringExtra(EXTRA_FOLDER));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent means later getIntent calls return these extras instead of the
        // original launch ones.
        setIntent(intent);
        long[] voicemailIds = intent.getLongArrayExtra(EXTRA_VOICEMAIL_IDS);
        if (voicemailIds != null) {
            prepareViewPager(voicemailIds, intent.getIntExtra(EXTRA_CURRENT_POSITION, 0),
                    intent.getStringExtra(EXTRA_FOLDER));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so that views inflated in this activity pass through its
        // inflation hooks.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each call replaces the previous adapter and builds a new fragment list. An empty id array
     * gives an empty pager. ViewPager clamps the position to the page range, so position 5 with
     * three ids shows the last page.
     */
    void prepareViewPager(long[] voicemailIds, int currentPosition, final String folder) {
        List<VoicemailPlayFragment> fragmentList = new ArrayList<>();

        for (long id : voicemailIds) {
            fragmentList.add(VoicemailPlayFragment.newInstance(id, folder));
        }

        mPagerAdapter = new VoicemailPlayPagerAdapter(getSupportFragmentManager(), fragmentList);

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(currentPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow simply finishes, returning to whichever screen launched this one.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
