/*
 * Checks both ways the app starts: without a saved profile the launcher hands over to sign-in, and
 * with a complete saved profile the application start launches PwService.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.login.LoginActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends PbxTestCase {

    @Test
    public void launcherAsksToSignInWithoutProfile() {
        // Only created, not resumed: the hand-over to sign-in already happens at creation.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInStartStartsPwService() {
        app.profile.setEmail("alice@localhost").setPassword("secret").setServerAddress("localhost").setServerPort(1).save();
        // Runs the application start again because the App was created before this test saved the
        // profile.
        app.onCreate();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PwService.class.getName(), started.getComponent().getClassName());
    }
}
