package com.melnetor.mf0ec499ba;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Holds the station settings, the audio stream's player and the sleep timer, so that they outlive
// the activity and its fragments. Playback events reach PlayerService through the listeners.
//
////////////////////////////////////////////////////////////////////////////////////////////////////
public class ConfigSingleton {
    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    private static ConfigSingleton instance;

    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    private MediaPlayer mediaPlayer;
    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    private CountDownTimer countDownTimer;
    private long countDownRemains;

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * Drops the instance; the next getInstance() gives a fresh one without settings.
     */
    public void resetInstance() {
        synchronized (ConfigSingleton.class) {
            instance = null;
        }
    }

    /**
     * Takes the station settings from res/values/settings.xml; called by the app's start.
     */
    public void loadSettings(Resources resources) {
        streamUrl = resources.getString(R.string.stream_url);
        apiUrl = resources.getString(R.string.api_url);
        logoImage = resources.getString(R.string.logo_image);
        artwork = resources.getString(R.string.artwork);
        live = resources.getBoolean(R.bool.live);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getArtwork() {
        return artwork;
    }

    public boolean getLive() {
        return live;
    }

    /**
     * Prepares the stream asynchronously and starts it once prepared; then the play listener
     * fires. A stream that can't be opened or breaks later fires the connection error listener.
     */
    public void startMedia() {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    private void connectionError() {
        releasePlayer();
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public void stopMedia() {
        releasePlayer();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean getIsMusicPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    /**
     * Starts the sleep timer, which records the time left on each tick and at the end stops
     * playback through PlayerService, as the notification's Pause action does.
     */
    public void setCountDownTimer(long millis, Context context) {
        cancelCountDownTimer();
        final Context appContext = context.getApplicationContext();
        countDownRemains = millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                countDownRemains = 0;
                appContext.startService(new Intent(appContext, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
