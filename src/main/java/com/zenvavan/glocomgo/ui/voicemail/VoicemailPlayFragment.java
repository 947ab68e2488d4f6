/*
 * Shows who left one voicemail, how long it is and when it came, and plays its audio file,
 * downloading the file first when it is not on disk. The download is requested by posting a
 * FetchVoicemailFile event. The answer comes back as a VoicemailFile or a LoginFailed event, and
 * the fetching flag ties that answer to this fragment's own request. A MediaPlayer is created on
 * first play, kept while paused, and released on completion or when the view goes away. The
 * fragment stays registered on the EventBus from onCreate to onDestroy.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.utils.FormattingUtils;
import com.zenvavan.glocomgo.utils.Logger;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One voicemail: its row from the voicemail table, its file under files/voicemail/<folder>
 * (fetched from the PBX when missing) and a play/pause button over Android's MediaPlayer.
 */
public class VoicemailPlayFragment extends Fragment {
    public static final String TAG = VoicemailPlayFragment.class.getSimpleName();
    private static final String ARG_ID = "ARG_ID";
    private static final String ARG_FOLDER = "ARG_FOLDER";

    private String folder;
    private String fileName;
    private TextView status;
    private Button play;
    private MediaPlayer player;
    private boolean fetching;
    private boolean playWhenFetched;

    public static VoicemailPlayFragment newInstance(long id, String folder) {
        VoicemailPlayFragment fragment = new VoicemailPlayFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ID, id);
        args.putString(ARG_FOLDER, folder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folder = getArguments().getString(ARG_FOLDER);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_voicemail_play, container, false);
        TextView from = v.findViewById(R.id.voicemail_play_from);
        TextView details = v.findViewById(R.id.voicemail_play_details);
        status = v.findViewById(R.id.voicemail_play_status);
        play = v.findViewById(R.id.voicemail_play_button);

        // The id comes from the arguments; if no row matches, fileName stays null and the labels
        // stay as inflated.
        Cursor c = App.db.getReadableDatabase().rawQuery(Voicemail.getSingleVmQuery(),
                new String[]{String.valueOf(getArguments().getLong(ARG_ID))});
        if (c.moveToFirst()) {
            String name = c.getString(c.getColumnIndex(Voicemail.FROM_NAME)).trim();
            String extension = c.getString(c.getColumnIndex(Voicemail.FROM_EXTENSION));
            fileName = c.getString(c.getColumnIndex(Voicemail.FILE_NAME));
            // The extension alone is shown when the name is empty or repeats it: name "Ann" with
            // extension "201" shows "Ann (201)", and name "201" shows "201".
            from.setText(name.isEmpty() || name.equals(extension) ? extension : name + " (" + extension + ")");
            // The duration column holds seconds, and getTimeString takes milliseconds: 75 becomes
            // 75000 and shows as "1:15".
            details.setText(FormattingUtils.getTimeString(c.getInt(c.getColumnIndex(Voicemail.DURATION)) * 1000) + ", "
                    + MainActivity.formatTime(getContext(), c.getLong(c.getColumnIndex(Voicemail.TIMESTAMP))));
        }
        c.close();

        play.setOnClickListener(view -> togglePlay());
        // A missing file is requested as soon as the view exists, before any tap.
        if (!getFile().exists()) {
            fetch();
        }
        return v;
    }

    File getFile() {
        return new File(App.app.getFilesDir() + "/voicemail/" + folder + "/" + fileName);
    }

    private void fetch() {
        Logger.d(TAG, "fetch " + folder + "/" + fileName);
        fetching = true;
        status.setText(R.string.voicemail_downloading);
        EventBus.getDefault().post(new PwEvents.FetchVoicemailFile(fileName, folder));
    }

    /**
     * Pausing keeps the player, so the next tap resumes from the same point. A tap with no player
     * builds and prepares one. If the file is still missing, the tap fetches it instead, and the
     * VoicemailFile handler calls back here to start playback.
     */
    void togglePlay() {
        if (player != null && player.isPlaying()) {
            player.pause();
            play.setText(R.string.voicemail_play);
            return;
        }
        if (player == null) {
            if (!getFile().exists()) {
                playWhenFetched = true;
                fetch();
                return;
            }
            player = new MediaPlayer();
            try {
                player.setDataSource(getFile().getPath());
                // prepare runs synchronously, so start below runs only once the file is ready to
                // play.
                player.prepare();
            } catch (IOException e) {
                Logger.w(TAG, "cannot play " + fileName + ": " + e);
                status.setText(R.string.voicemail_cannot_play);
                releasePlayer();
                return;
            }
            // Releasing on completion means the next tap builds a fresh player and plays from the
            // start.
            player.setOnCompletionListener(mp -> releasePlayer());
        }
        player.start();
        play.setText(R.string.voicemail_pause);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        play.setText(R.string.voicemail_play);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only pauses, keeping the player and its position for a later tap; the player is released
        // in onDestroyView.
        if (player != null && player.isPlaying()) {
            player.pause();
            play.setText(R.string.voicemail_play);
        }
    }

    @Override
    public void onDestroyView() {
        releasePlayer();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailFile event) {
        // Several pages can be registered at once, so the file name picks out this page's
        // download, and the fetching flag drops events this page never asked for.
        if (fetching && event.getFileName().equals(fileName)) {
            fetching = false;
            status.setText("");
            if (playWhenFetched) {
                playWhenFetched = false;
                togglePlay();
            }
        }
    }

    /** A failed cmd_vm_get_file is posted as LoginFailed with the server's message. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginFailed event) {
        // This event carries no file name, so every page with a fetch in flight stops waiting and
        // shows the message.
        if (fetching) {
            fetching = false;
            playWhenFetched = false;
            status.setText(event.getMessage());
        }
    }
}
