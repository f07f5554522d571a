/*
 * Robolectric tests of PlayerService, driven by its Intent actions and by system broadcasts. Each
 * test begins with the station settings loaded, a one-hour fake stream registered at the settings'
 * stream URL, and the service already started with INTENT_START. Results are read from the
 * ConfigSingleton player, the local broadcasts recorded in order, the notification with id 1337,
 * and the service's private media session and poll thread, reached by reflection. The static
 * helpers are shared with MainActivityTest and SleepFragmentTest.
 */
package com.melnetor.mf0ec499ba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * The notification's action titles while nothing plays; during playback the middle one becomes
     * Pause.
     */
    static final String[] PLAY_ACTIONS = {"Alarm", "Play", "Song History"};
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Duration 3600000 ms, one hour, with a preparation delay of 0, so preparation completes on
     * the next main-looper idle.
     */
    private final ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(3600000, 0);
    private PlayerService service;

    @Before
    public void startPlayerService() {
        ConfigSingleton.getInstance().loadSettings(context.getResources());
        // Keyed by the same URL that startMedia passes to setDataSource, so the shadow player uses
        // this stream's timing and scheduled errors.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getString(R.string.stream_url)), stream);
        // Buffering, play and stop broadcasts are recorded in arrival order; the tests check them
        // by position.
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        service = start();
    }

    @After
    public void reset() {
        // Both the singleton and ShadowMediaPlayer's media info are static, so one test's player,
        // timer or scheduled error would otherwise reach the next.
        ConfigSingleton.getInstance().resetInstance();
        ShadowMediaPlayer.resetStaticState();
    }

    /** PlayerService as the app's start leaves it: started with INTENT_START. */
    static PlayerService start() {
        return Robolectric.buildService(PlayerService.class, new Intent(PlayerService.INTENT_START)).create().startCommand(0, 1).get();
    }

    static void send(PlayerService service, String action) {
        // Start id 2 follows the first start's 1; the idle then runs posted work, such as the
        // prepared callback, before the caller asserts.
        service.onStartCommand(new Intent(action), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // Idling the main looper is what delivers the broadcast to its receivers before the caller
        // checks.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification notification() {
        Context context = RuntimeEnvironment.getApplication();
        // Null once the notification has been cancelled, as the quit tests expect.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    static String[] actionTitles() {
        Notification.Action[] actions = notification().actions;
        String[] titles = new String[actions.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = actions[i].title.toString();
        }
        return titles;
    }

    private int sessionState() throws ReflectiveOperationException {
        // mSession is private, so the playback state that the session reports is read by
        // reflection.
        Field session = PlayerService.class.getDeclaredField("mSession");
        session.setAccessible(true);
        return ((MediaSessionCompat) session.get(service)).getController().getPlaybackState().getState();
    }

    private Thread pollThread() throws ReflectiveOperationException {
        // Read by reflection so the teardown test can wait for the private poll thread to end.
        Field thread = PlayerService.class.getDeclaredField("thread");
        thread.setAccessible(true);
        return (Thread) thread.get(service);
    }

    private boolean playing() {
        return ConfigSingleton.getInstance().getIsMusicPlaying();
    }

    @Test
    public void playBuffersThenPlaysTheStationStream() throws ReflectiveOperationException {
        // Sent without idling, so the notification is checked while preparation is still pending;
        // the idle that follows fires the prepared callback.
        service.onStartCommand(new Intent(PlayerService.INTENT_PLAY), 0, 2);
        assertEquals("Buffering...", notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(playing());
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
        assertArrayEquals(new String[]{"Alarm", "Pause", "Song History"}, actionTitles());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());
    }

    @Test
    public void pauseStopsTheStreamAndLeavesTheForeground() throws ReflectiveOperationException {
        send(service, PlayerService.INTENT_PLAY);
        send(service, PlayerService.INTENT_PAUSE);

        assertFalse(playing());
        // Index 2, because INTENT_PLAY has already produced the buffering and play broadcasts.
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, broadcasts.get(2));
        assertArrayEquals(PLAY_ACTIONS, actionTitles());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(PlaybackState.STATE_STOPPED, sessionState());
    }

    @Test
    public void aStreamThatBreaksBringsBackPlayAndLeavesTheForeground() {
        // A server-died error one second into playback; idling for two seconds passes that point,
        // so the player's error listener fires.
        stream.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        send(service, PlayerService.INTENT_PLAY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertFalse(playing());
        assertArrayEquals(PLAY_ACTIONS, actionTitles());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void quitStopsTheAudioRemovesTheNotificationAndEndsTheService() {
        send(service, PlayerService.INTENT_PLAY);
        ConfigSingleton.getInstance().setCountDownTimer(60000, context);
        send(service, PlayerService.INTENT_QUIT);

        assertFalse(playing());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // An empty list shows that quitting leaves no receiver registered with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void quitEndsAServiceThatTheSystemRestartedWithoutAStart() {
        // Created with no start Intent and then given a null one, as the system passes when it
        // restarts a service; quitting must still stop it.
        PlayerService restarted = Robolectric.buildService(PlayerService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        send(restarted, PlayerService.INTENT_QUIT);

        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void removingTheTaskTearsTheServiceDown() throws Exception {
        ConfigSingleton config = ConfigSingleton.getInstance();
        send(service, PlayerService.INTENT_PLAY);
        config.setCountDownTimer(60000, context);
        service.onTaskRemoved(new Intent(context, MainActivity.class));
        // The next scheduled poll ends the thread.
        for (int i = 0; i < 50 && pollThread().isAlive(); i++) {
            // Each round moves the clock one second and gives the thread 100 ms of real time, for
            // up to 50 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pollThread().join(100);
        }

        assertFalse(config.getIsMusicPlaying());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        // A different instance shows that the teardown dropped the shared singleton.
        assertNotSame(config, ConfigSingleton.getInstance());
        assertFalse(pollThread().isAlive());
        assertNull(config.getCountDownTimer());
    }

    @Test
    public void losingTheConnectionStopsPlaybackButAConnectedNetworkDoesNot() {
        send(service, PlayerService.INTENT_PLAY);
        // The shadow's default network counts as connected, so this broadcast must leave the
        // stream playing.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(playing());

        // With no active network the receiver's null branch stops the stream, and the notification
        // returns to PLAY_ACTIONS.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(playing());
        assertArrayEquals(PLAY_ACTIONS, actionTitles());
    }

    @Test
    public void aRingingOrAnsweredCallStopsPlaybackButAnIdlePhoneDoesNot() {
        Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Each round plays again because the previous round stopped playback; the reused Intent's
        // extra is set to IDLE first and then overwritten with the tested state.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
            send(service, PlayerService.INTENT_PLAY);
            broadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
            assertTrue(playing());
            broadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, state));
            assertFalse(state, playing());
        }
    }
}
