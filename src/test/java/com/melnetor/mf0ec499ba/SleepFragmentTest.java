/*
 * Robolectric tests of the sleep timer screen that MainActivity shows for INTENT_ALARM. Each test
 * sets one minute on the picker and presses the timer button, then advances the main looper's
 * clock to check the countdown text, the button label and the picker's visibility. The timer lives
 * in ConfigSingleton, so it outlives the activity that set it. The singleton and the fake player
 * are reset after each test.
 */
package com.melnetor.mf0ec499ba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        ConfigSingleton.getInstance().resetInstance();
        ShadowMediaPlayer.resetStaticState();
    }

    private static MainActivity openSleepTimer() {
        return MainActivityTest.open(new Intent(PlayerService.INTENT_ALARM));
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aOneMinuteTimerStopsPlaybackWhenItEnds() {
        MainActivity activity = openSleepTimer();
        // The activity is opened first because its onCreate loads the stream URL that startMedia
        // uses, and the fake stream must be registered under that URL before the service plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getString(R.string.stream_url)), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        PlayerService service = PlayerServiceTest.start();
        PlayerServiceTest.send(service, PlayerService.INTENT_PLAY);

        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        assertEquals("Sleep Timer Set", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // After 15 clock seconds the 60-second timer shows 00:00:45 left.
        idleFor(15);
        assertEquals("00:00:45", ((TextView) activity.findViewById(R.id.sleepTimerView)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.minutePicker).getVisibility());

        // The remaining 45 seconds run the timer out; Robolectric records onFinish's startService
        // instead of delivering it, so the test hands that pause Intent to the service itself.
        idleFor(45);
        Intent pause = shadowOf(activity).getNextStartedService();
        service.onStartCommand(pause, 0, 3);
        // Zero seconds runs the work the pause posted without moving the clock.
        idleFor(0);

        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertArrayEquals(PlayerServiceTest.PLAY_ACTIONS, PlayerServiceTest.actionTitles());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.minutePicker).getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void reopeningContinuesTheCountdownAndStopCancelsIt() {
        MainActivity first = openSleepTimer();
        ((NumberPicker) first.findViewById(R.id.minutePicker)).setValue(1);
        first.findViewById(R.id.sleepTimerBtn).performClick();
        idleFor(20);

        // The second activity opens 20 seconds in; one more second leaves 60 - 21 = 39, so it
        // reads the same singleton timer.
        MainActivity second = openSleepTimer();
        idleFor(1);
        assertEquals("00:00:39", ((TextView) second.findViewById(R.id.sleepTimerView)).getText().toString());
        Button stop = second.findViewById(R.id.sleepTimerBtn);
        assertEquals("Stop", stop.getText().toString());
        stop.performClick();

        assertEquals(View.VISIBLE, second.findViewById(R.id.minutePicker).getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        // A full minute later no service has been started, so the cancelled timer never reached
        // onFinish.
        idleFor(60);
        assertNull(shadowOf(second).getNextStartedService());
    }
}
