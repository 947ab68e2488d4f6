/*
 * Checks the voicemail flow of a signed-in app against the PBX test server: the list in the local
 * DB, the new-message notification, fetching, archiving and deleting files, and the play screen.
 * The app is driven by posting PwEvents requests on the default EventBus; the test registers
 * itself in listen and collects the three result event types in posted, where await finds them.
 * Server-side messages are read and changed through alice, the PbxUser for extension 101, and
 * local files are checked under filesDir/voicemail/<folder>.
 */
package com.zenvavan.glocomgo.voicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.PbxTestCase;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.voicemail.VoicemailPlayActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pbx.PbxServer;
import pbx.PbxUser;

public class VoicemailTest extends PbxTestCase {
    /**
     * Subscribers may run on the thread that posts the result, so a copy-on-write list lets await
     * stream over it while events arrive.
     */
    private final List<Object> posted = new CopyOnWriteArrayList<>();
    private PbxUser alice;

    /**
     * Registered before each test, so no result event posted during the test is missed.
     */
    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(PwEvents.VoicemailFile e) {
        posted.add(e);
    }

    @Subscribe
    public void onEvent(PwEvents.VoicemailArchive e) {
        posted.add(e);
    }

    @Subscribe
    public void onEvent(PwEvents.VoicemailDelete e) {
        posted.add(e);
    }

    /** Signs in as alice (one new voicemail from 102, one old from 103) and waits for the list in the DB. */
    private void signInWithVoicemail() {
        alice = pbx.getUser("101");
        signIn(EMAIL, PASSWORD);
        // The sign-in list fetch counts as done once the DB holds both messages, new and old
        // together.
        waitFor(() -> rows(Voicemail.FOLDER_NEW) + rows(Voicemail.FOLDER_OLD) == 2);
    }

    /**
     * Counts the DB rows in one folder, with the folder passed as a string argument.
     */
    private long rows(int folder) {
        return DatabaseUtils.queryNumEntries(app.db.getReadableDatabase(), Voicemail.TABLE, Voicemail.FOLDER + "=?",
                new String[]{String.valueOf(folder)});
    }

    /**
     * Waits for a posted event of the type and returns the first such event; posted is not emptied
     * here, so a later await for the same type returns that same event unless posted is cleared
     * first, as archiveAndDelete does.
     */
    private <T> T await(Class<T> type) {
        waitFor(() -> posted.stream().anyMatch(type::isInstance));
        for (Object o : posted) if (type.isInstance(o)) return type.cast(o);
        return null;
    }

    private File local(String folder, String name) {
        return new File(app.getFilesDir(), "voicemail/" + folder + "/" + name);
    }

    /**
     * Null until the app has posted the voicemail notification.
     */
    private Notification vmNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(CommonNotificationsManager.VOICEMAIL_NOTIF_ID);
    }

    @Test
    public void listStoredAndNewOnesNotifiedOnce() {
        signInWithVoicemail();
        waitFor(() -> vmNotification() != null);
        assertEquals(1, rows(Voicemail.FOLDER_NEW));
        // The one new message, from Bob, is the one the notification names.
        assertTrue(vmNotification().extras.getString(Notification.EXTRA_TEXT).contains("Bob Jones"));

        pbx.addVoicemail("101", "Carol White <103>", 4);
        waitFor(() -> rows(Voicemail.FOLDER_NEW) == 2);
        // A second new message replaces the text: it names Carol and no longer Bob.
        waitFor(() -> vmNotification().extras.getString(Notification.EXTRA_TEXT).contains("Carol"));
        assertFalse(vmNotification().extras.getString(Notification.EXTRA_TEXT).contains("Bob"));
    }

    @Test
    public void fileFetchedAndSaved() throws Exception {
        signInWithVoicemail();
        // Fetching from "old" must write the server's exact bytes into the old folder and nothing
        // into the new one.
        EventBus.getDefault().post(new PwEvents.FetchVoicemailFile("msg0000.wav", "old"));
        assertEquals("msg0000.wav", await(PwEvents.VoicemailFile.class).getFileName());
        assertArrayEquals(alice.oldVm.get(0).audio, Files.readAllBytes(local("old", "msg0000.wav").toPath()));
        assertFalse(local("new", "msg0000.wav").exists());
    }

    @Test
    public void archiveAndDelete() {
        signInWithVoicemail();
        // Fetched first so that the archive can be seen deleting the local copy in the new folder.
        EventBus.getDefault().post(new PwEvents.FetchVoicemailFile("msg0001.wav", "new"));
        await(PwEvents.VoicemailFile.class);
        assertTrue(local("new", "msg0001.wav").exists());

        // On success the server has moved the message: new is empty and old holds both.
        EventBus.getDefault().post(new PwEvents.ArchiveVoicemail("new", "old", Collections.singletonList("msg0001.wav")));
        assertTrue(await(PwEvents.VoicemailArchive.class).isSuccess());
        assertFalse(local("new", "msg0001.wav").exists());
        assertTrue(alice.newVm.isEmpty());
        assertEquals(2, alice.oldVm.size());

        EventBus.getDefault().post(new PwEvents.DeleteVoicemail("old", Collections.singletonList("msg0000.wav")));
        assertTrue(await(PwEvents.VoicemailDelete.class).isSuccess());
        assertEquals(1, alice.oldVm.size());
        assertEquals("msg0001.wav", alice.oldVm.get(0).fileName);

        // Cleared so the next await returns the second delete's result rather than the first;
        // deleting a message that is gone yields the server's message text.
        posted.clear();
        EventBus.getDefault().post(new PwEvents.DeleteVoicemail("old", Collections.singletonList("msg0000.wav")));
        assertEquals("No such voicemail", await(PwEvents.VoicemailDelete.class).getMessage());
    }

    @Test
    public void notificationOpensListAndPlayScreenPlaysTappedMessage() {
        signInWithVoicemail();
        waitFor(() -> vmNotification() != null);
        // The notification's content intent is used as is to open MainActivity on the list.
        Intent open = shadowOf(vmNotification().contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ListView list = main.findViewById(R.id.main_list);
        assertEquals(1, list.getAdapter().getCount());
        pbx.addVoicemail("101", "Carol White <103>", 4);
        // The open list picks up the added message without being reopened.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 1 is Bob's message, as the sender line asserted below shows; Carol's newer one is
        // row 0.
        shadowOf(list).performItemClick(1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VoicemailPlayActivity.class.getName(), play.getComponent().getClassName());

        // A 3000 ms media entry for the local path is registered before the player is built, so
        // ShadowMediaPlayer can prepare the downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local("new", "msg0001.wav").getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<VoicemailPlayActivity> player = Robolectric.buildActivity(VoicemailPlayActivity.class, play).setup();
        VoicemailPlayActivity screen = player.get();
        View page = page(screen);
        assertEquals("Bob Jones (102)", ((TextView) page.findViewById(R.id.voicemail_play_from)).getText().toString());
        // Play is pressed only after the file has been downloaded; the button then reads pause.
        waitFor(() -> local("new", "msg0001.wav").exists());
        Button button = page.findViewById(R.id.voicemail_play_button);
        button.performClick();
        assertEquals(screen.getString(R.string.voicemail_pause), button.getText().toString());

        // another message tapped while the player is still in the task
        shadowOf(list).performItemClick(0);
        // The next intent goes to the existing player, and the page is looked up again because the
        // message shown changes to Carol's.
        player.newIntent(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Carol White (103)", ((TextView) page(screen).findViewById(R.id.voicemail_play_from)).getText().toString());
    }

    /**
     * Looks up the current page's view on every call, so callers see whatever page the pager shows
     * after a new intent.
     */
    private static View page(VoicemailPlayActivity screen) {
        ViewPager pager = screen.findViewById(R.id.activity_voicemail_play_viewPager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).requireView();
    }

    @Test
    public void mwiRefetchesOnlyWithNewMessagesAndListIsReplacedWhole() {
        signInWithVoicemail();
        // Number of list fetches so far, as the baseline.
        int fetches = pbx.commands("cmd_vm_list").size();
        // A waiting-message push with zero new messages; in total only one more list fetch may
        // follow, the one after addVoicemail.
        pbx.pushEvent("101", PbxServer.json("event", "event_voicemail_message_waiting", "new_messages", 0));
        // Old messages are removed on the server only, so zero old rows after the refetch shows
        // that the DB list is replaced rather than merged.
        alice.oldVm.clear();
        pbx.addVoicemail("101", "0123456789", 5);
        waitFor(() -> rows(Voicemail.FOLDER_NEW) == 2);
        assertEquals(0, rows(Voicemail.FOLDER_OLD));
        assertEquals(fetches + 1, pbx.commands("cmd_vm_list").size());
    }

    @Test
    public void missingFileShowsServerMessageAndUnsafeNameIsNotWritten() {
        signInWithVoicemail();
        // The server copy gets a name that climbs out of the folder, so the stored msg0001.wav can
        // no longer be found and the play screen shows the server's reply.
        alice.newVm.get(0).fileName = "../../evil.wav";
        VoicemailPlayActivity screen = Robolectric.buildActivity(VoicemailPlayActivity.class,
                VoicemailPlayActivity.getLaunchIntent(app, new long[]{storedId("msg0001.wav")}, 0, "new")).setup().get();
        TextView status = page(screen).findViewById(R.id.voicemail_play_status);
        waitFor(() -> status.getText().toString().equals("No such voicemail"));

        // The request must still produce a result event; voicemail/new/../../evil.wav would
        // resolve to filesDir/evil.wav, the file that must not exist.
        EventBus.getDefault().post(new PwEvents.FetchVoicemailFile("../../evil.wav", "new"));
        await(PwEvents.VoicemailFile.class);
        assertFalse(new File(app.getFilesDir(), "evil.wav").exists());
    }

    /**
     * DB _id of a stored message found by file name; the play screen's launch intent takes such
     * ids.
     */
    private long storedId(String fileName) {
        return DatabaseUtils.longForQuery(app.db.getReadableDatabase(), "SELECT _id FROM " + Voicemail.TABLE
                + " WHERE " + Voicemail.FILE_NAME + "=?", new String[]{fileName});
    }
}
