/*
 * Stops playback through ConfigSingleton when a phone-state broadcast reports ringing or an active
 * call.
 */
package com.calteto.m0642f378e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when the phone rings or a call is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Idle, a missing extra and any other state leave playback alone; the constants come
        // first, so a null state simply fails both comparisons.
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.isPlaying) {
            config.stopMedia();
        }
    }

}
