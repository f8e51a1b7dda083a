package com.calteto.m0642f378e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's part that Robolectric leaves to the test: it hands each service intent the app sends
 * to PlayerService as Android would, plays the settings' stream, and lets time pass on the main
 * looper and the app's own Looper threads. Launch and the tests share it.
 */
class Phone {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Media info is keyed by this source, which matches what setDataSource receives.
     */
    final DataSource stream = DataSource.toDataSource(app.getString(R.string.stream_url));
    final List<String> broadcasts = new ArrayList<>();
    ServiceController<PlayerService> service;

    Phone() {
        // A live stream: prepared in half a second, then an hour long.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(3600000, 500));
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Records every player broadcast in order, for the tests' list and last-broadcast checks.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    PlayerService deliver() {
        Intent intent;
        // Under Robolectric startService only queues the intent. This loop drains the queue,
        // including intents the service or the timer send while it runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // Created once on the first intent and then reused, as Android keeps a started
                // service.
                service = Robolectric.buildService(PlayerService.class).create();
            }
            // Every intent gets flags 0 and startId 1.
            service.get().onStartCommand(intent, 0, 1);
        }
        return service.get();
    }

    PlayerService send(String action) {
        app.startService(new Intent(app, PlayerService.class).setAction(action));
        return deliver();
    }

    /** Lets the seconds pass a tenth at a time, handing on the app's service intents. */
    void pass(double seconds) throws InterruptedException {
        // One step per tenth: pass(0.1) runs 1 step and pass(1) runs 10. The deliver after the
        // loop catches intents from the last step, and pass(0) does only that.
        for (int i = 0; i < seconds * 10; i++) {
            deliver();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Five real milliseconds per step give the app's own Looper threads a chance to run.
            Thread.sleep(5);
        }
        deliver();
    }

    /** Waits for the app's threads, such as a fetch from the station, up to 10 s of real time. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // 200 waits of 50 ms make 10 s. On timeout it returns quietly and the caller's assertion
        // fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The app's notification, or null. */
    Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification is looked at.
        return all.isEmpty() ? null : all.get(0);
    }

    static String text(Notification notification, String extra) {
        // A missing extra comes back as the text "null".
        return String.valueOf(notification.extras.getCharSequence(extra));
    }

    static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

}
