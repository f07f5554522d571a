package com.melnetor.mf0ec499ba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: runs the app in Robolectric, its host here, against the stub station (README), and
 * prints what the screen and the notification show. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        final boolean[] updated = {false};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated[0] = true;
            }
        }, new IntentFilter(PlayerService.BROADCAST_UPDATE));
        Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        // The poll runs on its own thread, five seconds on Robolectric's clock after the thread has
        // scheduled it; the clock moves a second each tenth of a second, ten seconds at most.
        for (int i = 0; i < 100 && !updated[0]; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        ListView list = activity.findViewById(R.id.lvMain);
        System.out.println("Screen: song history, " + list.getChildCount() + " rows");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.songTitle)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.songArtist)).getText());
        }
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (notification.getLargeIcon() != null ? ", with a large icon" : ""));
        for (Notification.Action action : notification.actions) {
            System.out.println("  action: " + action.title);
        }
    }
}
