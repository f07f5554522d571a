/*
 * Robolectric tests of how MainActivity picks its screen and when it starts PlayerService.
 * launch() opens the app from the launcher, checks that it shows the song history and started the
 * service with INTENT_START, then runs that Intent through PlayerService to get its foreground
 * notification. The tests read that notification's text and actions and reopen the activity from
 * its PendingIntents. The singleton is dropped after each test so that settings, player and timer
 * do not carry over.
 */
package com.melnetor.mf0ec499ba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void reset() {
        // ConfigSingleton is static, so without this its player, listeners and timer would reach
        // the next test.
        ConfigSingleton.getInstance().resetInstance();
    }

    static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Class<?> screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    /** Opens the app from the launcher and hands the service Intent it started to PlayerService. */
    private static Notification launch() {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(SongHistoryContentFragment.class, screen(activity));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, started.getAction());
        PlayerService service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void theLauncherStartsThePlayerServiceInTheForeground() {
        Notification notification = launch();

        assertEquals("Now Playing", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        assertArrayEquals(PlayerServiceTest.PLAY_ACTIONS, PlayerServiceTest.actionTitles());
    }

    @Test
    public void theNotificationOpensEachScreenWithoutStartingTheServiceAgain() {
        Notification notification = launch();
        // The content Intent plus the first and third actions, Alarm and Song History in
        // PLAY_ACTIONS order, paired by index with the screen each one must open.
        PendingIntent[] intents = {notification.contentIntent, notification.actions[0].actionIntent, notification.actions[2].actionIntent};
        Class<?>[] screens = {SongHistoryContentFragment.class, SleepFragment.class, SongHistoryContentFragment.class};

        for (int i = 0; i < intents.length; i++) {
            MainActivity activity = open(shadowOf(intents[i]).getSavedIntent());
            assertEquals(screens[i], screen(activity));
            // Null means this opening started no service at all.
            assertNull(shadowOf(activity).getNextStartedService());
        }
    }
}
