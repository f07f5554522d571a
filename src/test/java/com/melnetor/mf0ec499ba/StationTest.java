/*
 * Runs Robolectric tests of the now-playing poll and the history screen against a local HTTP
 * server from Station, which moves through its playlist by wall-clock time. Each test starts that
 * server on port 8765 with its own track length, then opens MainActivity, starts the player
 * service through the sibling test helpers, or both. The tests alternate real sleeps, which let
 * the server's clock and network threads move on, with idling the main looper, which runs
 * Robolectric's scheduler and delivers posted results. A receiver registered before each test
 * counts update broadcasts.
 */
package com.melnetor.mf0ec499ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.Station;

/**
 * The now-playing poll and the song history against the stub station from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    /**
     * Read by both the server and the test, so history rows can be checked against the raw lines.
     */
    private static final Path PLAYLIST = Paths.get("stubs/playlist.txt");
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer station;
    /**
     * Increased only when the main looper is idled, since LocalBroadcastManager delivers through a
     * main-thread handler.
     */
    private int updates;

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates++;
            }
        }, new IntentFilter(PlayerService.BROADCAST_UPDATE));
    }

    @After
    public void stop() {
        if (station != null) {
            // Stops at once and frees port 8765 for the next test's server.
            station.stop(0);
        }
        ConfigSingleton.getInstance().resetInstance();
    }

    private static MainActivity open(String action) {
        return MainActivityTest.open(new Intent(action));
    }

    /** Lets five seconds pass and waits, five seconds at most, for the poll's update broadcasts. */
    private void poll(int expectedUpdates) throws InterruptedException {
        // Moves Robolectric's clock on so the service's timed poll fires; the loop then allows up
        // to 200 × 25 ms of real time for network results.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        for (int i = 0; i < 200 && updates < expectedUpdates; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theNotificationShowsWhatTheStationPlays() throws Exception {
        open(Intent.ACTION_MAIN);
        PlayerServiceTest.start();
        // With 6000 ms per track, index 0 stays current for the first six seconds of server time.
        station = Station.start(PLAYLIST, 8765, 6000);
        long started = System.currentTimeMillis();

        poll(1);
        assertEquals(1, updates);
        Notification notification = PlayerServiceTest.notification();
        assertEquals("Harbour Lights", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The Lanterns", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());

        // The server counts wall time, not the virtual clock, so this sleeps until 6100 ms after
        // start; elapsed/6000 becomes 1 and the second line is current.
        Thread.sleep(Math.max(0, started + 6100 - System.currentTimeMillis()));
        poll(2);
        assertEquals(2, updates);
        assertEquals("Slow Tide - Reprise", PlayerServiceTest.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void theHistoryListsTheTracksPlayedWithTheirArtwork() throws Exception {
        // After 600 ms about six 100 ms tracks have played, and History lists min(played, lines −
        // 1) of them, leaving out the current one.
        station = Station.start(PLAYLIST, 8765, 100);
        Thread.sleep(600);
        List<String> playlist = Files.readAllLines(PLAYLIST);
        ListView list = open(PlayerService.INTENT_HISTORY).findViewById(R.id.lvMain);
        // Real sleeps with idling for up to five seconds, until the row count matches and every
        // row shows the downloaded artwork.
        for (int i = 0; i < 200 && !(list.getChildCount() == playlist.size() - 1 && artworkShown(list)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(playlist.size() - 1, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.songTitle)).getText().toString();
            String artist = ((TextView) row.findViewById(R.id.songArtist)).getText().toString();
            // A row with an empty artist must match a whole line by its title alone; any other row
            // must match "artist - title".
            assertTrue(title + "/" + artist, playlist.contains(artist.isEmpty() ? title : artist + " - " + title));
        }
        assertTrue(artworkShown(list));
    }

    @Test
    public void theLoadedHistoryReachesTheAdapterTogetherWithTheListView() throws Exception {
        // The screen loads its history before any server exists, so that first request fails.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(PlayerService.INTENT_HISTORY)).setup();
        ListView list = screen.get().findViewById(R.id.lvMain);
        // The first load finds the station down; the one after pause and resume fills the list.
        Thread.sleep(300);
        station = Station.start(PLAYLIST, 8765, 100);
        Thread.sleep(600);
        screen.pause().resume();
        // Two seconds for the history thread: its result must not reach the adapter behind the
        // ListView's back.
        for (int i = 0; i < 40 && list.getCount() == list.getAdapter().getCount(); i++) {
            Thread.sleep(50);
        }
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Only now is the main looper idled, so the posted result reaches the list.
        for (int i = 0; i < 200 && list.getCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Files.readAllLines(PLAYLIST).size() - 1, list.getCount());
    }

    /** Whether each row shows the station's 64-pixel artwork instead of the avatar placeholder. */
    private static boolean artworkShown(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.songImage);
            if (((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 64) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void noPollShowsTheNotificationAgainAfterQuit() throws Exception {
        // A 30000 ms track keeps one song current for the whole test.
        station = Station.start(PLAYLIST, 8765, 30000);
        open(Intent.ACTION_MAIN);
        PlayerServiceTest.send(PlayerServiceTest.start(), PlayerService.INTENT_QUIT);

        // No update is expected, so this usually waits out the full five seconds before checking
        // the notification stays gone.
        poll(1);
        assertNull(PlayerServiceTest.notification());
    }

    @Test
    public void aStationThatIsDownShowsNothing() throws Exception {
        // No server is started, so every request to port 8765 fails.
        ListView list = open(PlayerService.INTENT_HISTORY).findViewById(R.id.lvMain);
        PlayerServiceTest.start();

        poll(1);
        assertEquals(0, updates);
        assertEquals("", PlayerServiceTest.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, list.getCount());
    }
}
