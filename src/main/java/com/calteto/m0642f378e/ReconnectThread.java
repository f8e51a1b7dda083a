/*
 * Retries a cut stream on its own Looper thread, calling reconnectMedia every 5 seconds until the
 * media player reports playing or five tries pass. At that point it stops and force-stops media if
 * still silent, then quits its Looper.
 */
package com.calteto.m0642f378e;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {

        Looper.prepare();
        // A one-element array lets the anonymous Runnable bump a count captured as final; at the
        // 30 s tick it holds 5, which gives up.
        final int timesTried[] = {0};
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(config.getMediaPlayerPlaying()) {
                    currentThread().interrupt();
                }

                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    currentThread().interrupt();
                }

                // Up to 5 reconnects, at 5 s, 10 s, 15 s, 20 s and 25 s. Once it stops retrying,
                // the Looper quits and the thread ends.
                if(!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }

            }
        }, 5000);

        Looper.loop();

    }
}
