/*
 * Shows live statistics for one call. onResume subscribes to EventBus and switches collection on,
 * and onPause reverses both steps. Each CallInfo event for the shown call is looked up in the
 * service's stats map, and the newest sample is formatted into the text view.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.sip.models.SimpleCallStats;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;

import java.util.List;

/**
 * Shows the statistics the service collects for a call. Collection is switched on only while
 * this screen is in front; the service posts the call's CallInfo after each sample (every 2 s).
 */
public class CallStatsActivity extends AppCompatActivity {
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    /**
     * Holds the pjsua call id from the intent, or -1; events for any other call are ignored.
     */
    private int callId;
    private TextView statsText;

    public static void show(Context context, int callId) {
        context.startActivity(new Intent(context, CallStatsActivity.class).putExtra(EXTRA_CALL_ID, callId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_stats);
        setTitle(R.string.call_statistics);
        callId = getIntent().getIntExtra(EXTRA_CALL_ID, -1);
        statsText = findViewById(R.id.activity_call_stats_text);
        // Stays on screen until the first usable sample arrives, and for good if no service is
        // running.
        statsText.setText(R.string.call_stats_waiting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribing before collection is switched on means the first CallInfo the service posts
        // already has a receiver.
        EventBus.getDefault().register(this);
        if (App.app.pwService != null) App.app.pwService.setWatchCallStats(true);
    }

    @Override
    protected void onPause() {
        // Collection is switched off before unsubscribing, so sampling stops whenever this screen
        // leaves the front.
        if (App.app.pwService != null) App.app.pwService.setWatchCallStats(false);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallInfo callInfo) {
        if (callInfo.getId() != callId || App.app.pwService == null) return;
        // The service keys its collected stats by the SIP Call-ID.
        SimpleCallStats stats = App.app.pwService.getCallStats().get(callInfo.getCallId());
        if (stats == null) return;
        List<SimpleCallStats.SimpleCallStatsEntry> entries = stats.getStatsEntries();
        // With no samples yet the earlier text is kept rather than cleared.
        if (entries.isEmpty()) return;
        // Only the newest sample is shown; entries.size() fills the last placeholder as the sample
        // count, for example 5 after five samples.
        SimpleCallStats.SimpleCallStatsEntry last = entries.get(entries.size() - 1);
        statsText.setText(getString(R.string.call_stats_, callInfo.getRemoteInfo(), stats.getCodec(),
                last.getTxJitter(), last.getRxJitter(), last.getTxKbps(), last.getRxKbps(),
                last.getTxLoss(), last.getRxLoss(), last.getOpusKbps(), entries.size()));
    }
}
