/*
 * Reads the call state from each phone-state broadcast and, for a ringing or answered call, ends
 * playback through the shared ConfigSingleton, which releases the player and fires its stop
 * listener.
 */
package com.melnetor.mf0ec499ba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when a call rings or is answered while the stream plays.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Calling equals on the constants lets a broadcast without the extra, whose state is null,
        // fall through without throwing; IDLE matches neither.
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
