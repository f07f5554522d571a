/*
 * Runs a started, unbound foreground service that owns one media-style notification, a media
 * session and a poll of the "NowPlaying" endpoint every 5 seconds on its own Looper thread.
 * onCreate builds the shared notification builder, the pending intents and the session, then
 * onStartCommand acts on the incoming intent's action. INTENT_START must come first: it makes the
 * service foreground, starts the poller and installs the ConfigSingleton listeners. Those
 * listeners swap the notification's action set, send the local BROADCAST_AUDIO_* intents and move
 * the session's playback state. The poller rewrites title, artist and artwork through the same
 * builder, posting to the main thread.
 */
package com.melnetor.mf0ec499ba;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Service keeping audio playback running in the background. Also manages
// background connection checking, phone state checking, and sending out updates to
// the values to be displayed.
//
////////////////////////////////////////////////////////////////////////////////////////////////////
public class PlayerService extends Service {
    /**
     * Actions that onStartCommand handles are START, PLAY, PAUSE and QUIT; ALARM, HISTORY and
     * ACTION_MAIN are put on intents that open MainActivity.
     */
    public static final String INTENT_START = "com.melnetor.mf0ec499ba.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.mf0ec499ba.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.mf0ec499ba.player.intent.pause";
    public static final String INTENT_ALARM = "com.melnetor.mf0ec499ba.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.mf0ec499ba.player.intent.history";
    public static final String INTENT_QUIT = "com.melnetor.mf0ec499ba.player.intent.quit";
    public static final String ACTION_MAIN = "com.melnetor.mf0ec499ba.player.action.main";
    /**
     * Sent through LocalBroadcastManager after every poll whose JSON parsed, so listeners in the
     * app can refresh what they display.
     */
    public static final String BROADCAST_UPDATE = "com.melnetor.mf0ec499ba.player.broadcast.update";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.mf0ec499ba.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.mf0ec499ba.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.mf0ec499ba.player.broadcast.audio.stop";
    private ConfigSingleton configSingleton;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Shared by startForeground and every notify call, so each update replaces the one visible
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * Created once in onCreate and attached again by every action-set getter below.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    private MediaSessionCompat mSession;
    private NotificationManager notificationManager;

    /**
     * Keyed by image URL; getBitmapFromURL checks it first, so a poll repeating the same artwork
     * URL does not download it again.
     */
    private MemoryCache cache = new MemoryCache();

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        thread.interrupt();
        // unregisterReceiver throws if a receiver is already unregistered, for example after
        // INTENT_QUIT; the exception is logged so the remaining teardown still runs.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        configSingleton.cancelCountDownTimer();
        configSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        /** Register the broadcast receivers to monitor the different changes in state,
         * such as which connections are present.
         * phone state, and network connection
         */
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // Registered here for the life of the service and unregistered on INTENT_QUIT or in
        // onTaskRemoved.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // Must be assigned here because every branch of onStartCommand and every listener uses it.
        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification body opens MainActivity in a fresh task (CLEAR_TASK) carrying
        // ACTION_MAIN.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // Routes the MediaStyle cancel button back to this service as INTENT_QUIT.
        PendingIntent pquitIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent aIntent = new Intent(this, MainActivity.class);
        aIntent.setAction(INTENT_ALARM);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The alarm, history and main intents all use request code 0 but stay distinct
        // PendingIntents because their actions differ.
        alarmIntent = PendingIntent.getActivity(this, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hIntent = new Intent(this, MainActivity.class);
        hIntent.setAction(INTENT_HISTORY);
        hIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, hIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = configSingleton.getIsMusicPlaying() ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_play_arrow_white_24dp;

        /**
         * Create the notification channel and media session used by the playback notification.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder below; IMPORTANCE_LOW posts
            // the notification without sound.
            NotificationChannel mChannel = new NotificationChannel("media_playback_channel", "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The session token handed to MediaStyle ties the notification's transport controls to
        // this session.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // The single builder is mutated in place by every getter below, so title, text and large
        // icon persist across action-set swaps. setShowActionsInCompactView(0, 1, 2) refers to the
        // three actions each getter adds, in the order alarm, play/pause, history.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(pquitIntent)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(pquitIntent)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken())
                )
                .setContentInfo("Now Playing")
                .setShowWhen(false);

        super.onCreate();
    }

    private NotificationCompat.Builder builder;

    /**
     * Clears the builder's previous actions so repeated calls do not pile them up. It then adds
     * alarm, Play (which sends INTENT_PLAY) and history. It is used at start, after a stop and
     * after a connection error.
     */
    private NotificationCompat.Builder getPlayNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Keeps the same actions as the play variant, but the content info shows a bold "Buffering..."
     * rendered by Html.fromHtml. It is shown right after INTENT_PLAY until the onPlay listener
     * swaps in the pause variant.
     */
    private NotificationCompat.Builder getBufferingNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * The middle action sends INTENT_PAUSE instead of INTENT_PLAY; this set is shown once
     * ConfigSingleton reports playback started.
     */
    private NotificationCompat.Builder getPauseNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Touches only title, text and large icon, so whichever action set was last added stays. For
     * example, updates after onPlay keep the Pause button.
     */
    private NotificationCompat.Builder getUpdatedNotification(String track, String subtitle, Bitmap image) {
        return builder.setContentTitle(track).setContentText(subtitle).setLargeIcon(image);
    }

    /**
     * Called from the updater thread; the shared builder is changed and built on the main thread,
     * like in the play and stop listeners.
     */
    private void updateNowPlaying(final String track, final String subtitle, final Bitmap image) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(track, subtitle, image).build());
            }
        });
    }

    /**
     * Assigned by startUpdaterThread. It stays null when the system restarts the service with a
     * null intent, because that start never reaches INTENT_START.
     */
    private Thread thread;

    /**
     * Each action is matched by its own if. A null intent, which START_STICKY restarts deliver,
     * does nothing. Returning START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(INTENT_START)) {
                // The notification must be built before startForeground, which keeps the service
                // alive while the app is in the background.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }
            if (intent.getAction().equals(INTENT_PLAY)) {
                // Announces buffering to the app and the session before starting media; the
                // PLAYING state and the Pause button come later from the onPlay listener.
                PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }
            if (intent.getAction().equals(INTENT_PAUSE)) {
                // Only stops media; the notification, broadcast and session state change through
                // the OnStopMediaListener installed by bindAudioEvents.
                configSingleton.stopMedia();
            }
            // Stops audio, polling and the sleep timer, unregisters the receivers, releases the media
            // session, drops foreground status together with its notification, and ends the service.
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                configSingleton.cancelCountDownTimer();
                // A service that the system restarted has no updater thread.
                if (thread != null) {
                    thread.interrupt();
                }
                // As in onTaskRemoved, a receiver that is no longer registered throws.
                try {
                    unregisterReceiver(networkStateReceiver);
                    unregisterReceiver(phoneStateReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mSession.release();
                stopForeground(true);
                stopSelf();
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Registers three ConfigSingleton callbacks that share one PlaybackState.Builder, each setting
     * position 0 and speed 0. Stop and error call stopForeground(false), which keeps the
     * notification but drops foreground status.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
    }

    // This Thread is the one responsible for getting the current info on the live stream.
    private void startUpdaterThread() {
        // Looper.prepare plus a Handler let the runnable reschedule itself with postDelayed. The
        // first poll runs 5 s after start and each later one 5 s after the previous finishes.
        // Interruption is checked before and after each poll; quitting the Looper makes loop()
        // return and the thread end.
        thread = new Thread() {
            public void run() {
                Looper.prepare();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A poll already scheduled when the service quit must not post the
                        // notification again; the Looper quits so the thread ends.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        // When this returns null nothing is updated, but the next poll is still
                        // scheduled below.
                        JSONObject json = APIManager.getDataFromServer("NowPlaying");
                        if (json != null) {
                            try {
                                JSONObject currentTrack = json.getJSONObject("current_track");
                                String title;
                                String artist;
                                // Titles of the form "Artist - Song" are split on the first " - ":
                                // "Band - Tune - Live" gives artist "Band" and title "Tune - Live";
                                // without the separator the whole string is the title and the
                                // artist is empty.
                                if (!currentTrack.getString("title").contains(" - ")) {
                                    title = currentTrack.getString("title");
                                    artist = "";
                                } else {
                                    // The limit of 2 keeps any later " - " inside the title part.
                                    String[] separated = currentTrack.getString("title").split(" - ", 2);
                                    title = separated[1];
                                    artist = separated[0];
                                }
                                // Track artwork is used only while live and when the configured
                                // artwork is set and not "none"; otherwise the logo image is
                                // shown. The download happens here on the poll thread, before
                                // updateNowPlaying posts to the main thread.
                                if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                    updateNowPlaying(title, artist, getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                } else {
                                    updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                }
                                // Sent after every parsed response, even when the bitmap came back
                                // null.
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!thread.isInterrupted()) {
                            h.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                Looper.loop();
            }
        };
        thread.start();

    }

    /**
     * Returns the cached bitmap for the URL or downloads one, decodes it with BitmapFactory and
     * caches it. Any IOException, including a malformed URL, is logged and yields null. Callers
     * run it on the poll thread because it performs network I/O.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap;
        try {
            myBitmap = cache.get(strURL);
            if (cache.get(strURL) == null) {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                } finally {
                    // In finally so the connection is released even when connect or getInputStream
                    // throws.
                    connection.disconnect();
                }
                cache.put(strURL, myBitmap);
            }

        } catch (IOException e) {
            e.printStackTrace();
            myBitmap = null;
        }
        return myBitmap;
    }


    /**
     * Returning null means clients cannot bind; the service is driven only through startService
     * intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
