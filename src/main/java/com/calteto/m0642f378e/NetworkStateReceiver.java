/*
 * Stops playback through ConfigSingleton when a connectivity broadcast arrives and the phone has
 * no connected network.
 */
package com.calteto.m0642f378e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when the phone loses its network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // A null active network means no network at all. Checking isPlaying keeps a player that is
        // already stopped from notifying the stop listener again.
        if ((network == null || !network.isConnected()) && config.isPlaying) {
            config.stopMedia();
        }
    }

}
