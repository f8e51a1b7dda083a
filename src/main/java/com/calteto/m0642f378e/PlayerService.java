/*
 * Runs audio playback as a foreground service with one media-style notification and a media
 * session. Start, play, pause and quit arrive as intent actions in onStartCommand and are passed
 * to the shared ConfigSingleton. That singleton's stop, play, error and audio-cut callbacks, bound
 * on start, rewrite the notification, the session's playback state and the local broadcasts. A
 * background Looper thread polls now-playing data every 5 seconds and pushes title, artist and
 * artwork into the same notification builder, which the notification methods change in place under
 * the service's lock. The network and phone-state receivers live from onCreate until teardown.
 */
package com.calteto.m0642f378e;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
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

public class PlayerService extends Service {

    /**
     * Single id for startForeground and every notify call, so each update replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * Action on the intent that opens MainActivity from the notification body.
     */
    public static final String ACTION_MAIN = "com.calteto.m0642f378e.player.action.main";
    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers inside this process see
     * them.
     */
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m0642f378e.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m0642f378e.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m0642f378e.player.broadcast.audio.buffering";
    public static final String BROADCAST_UPDATE = "com.calteto.m0642f378e.player.broadcast.update";
    /**
     * START, PLAY, PAUSE and QUIT are handled by onStartCommand; ALARM and HISTORY are set on
     * intents that open MainActivity from notification buttons.
     */
    public static final String INTENT_START = "com.calteto.m0642f378e.player.intent.start";
    public static final String INTENT_PLAY = "com.calteto.m0642f378e.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m0642f378e.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.m0642f378e.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.m0642f378e.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.m0642f378e.player.intent.history";

    /**
     * Bitmaps keyed by URL, so a URL that was already fetched can be served without a new
     * download.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * Shared by all three notification variants as the first and third action buttons.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    /**
     * Updater thread; null until an INTENT_START, and interrupted on quit or task removal.
     */
    private Thread thread = null;

    /**
     * The one notification builder. Its actions, content info, title, text and icon are
     * overwritten in place, so fields set by one method carry into notifications built by another.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private MediaSessionCompat mSession;
    private ConfigSingleton configSingleton;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;


    /**
     * Swiping the app away tears everything down in this order: stop playback, remove the
     * notification, interrupt the updater, drop the receivers, leave foreground, stop, reset the
     * shared config, then kill the process. Nothing after killProcess runs, and no state survives
     * into a new process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if(thread != null) {
            thread.interrupt();
        }
        // unregisterReceiver throws if a receiver is not registered; the catch keeps that from
        // halting the teardown steps that follow.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * Builds everything that outlives single commands: the receivers, the four pending intents,
     * the notification channel, the media session and the base notification builder. Buttons are
     * added later, per playback state.
     */
    @Override
    public void onCreate() {

        Intent intent;
        PendingIntent pendingIntent;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Receivers are registered here and unregistered in onTaskRemoved or onDestroy.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification body relaunches MainActivity as a new, cleared task.
        intent = new Intent(this, MainActivity.class);
        intent.setAction(ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All pending intents here use request code 0; they stay distinct because their intent
        // actions differ.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_QUIT);
        PendingIntent close = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        intent = new Intent(this, MainActivity.class);
        intent.setAction(INTENT_ALARM);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        intent = new Intent(this, MainActivity.class);
        intent.setAction(INTENT_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from Android O; on older versions the compat builder ignores the
        // channel id passed below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound.
            NotificationChannel channel = new NotificationChannel("media_playback_channel", "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // The session token goes into the MediaStyle so the system renders a media notification.
        // Its playback state is set in onStartCommand and in the listeners from bindAudioEvents.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);


        // Starts with empty title and text; updateNowPlaying fills those in, and the state methods
        // add the buttons. Compact view indices 0, 1 and 2 cover all three actions, because each
        // state method adds exactly three, in the order alarm, play or pause, history.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(close)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }


    /**
     * Clearing mActions first is required because the builder is reused; without it, each state
     * change would append three more buttons. The Play button sends INTENT_PLAY back to this
     * service.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {

        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent);
        return builder.setContentInfo("Stopped");

    }


    /**
     * Same buttons as the play state, so tapping Play while buffering sends INTENT_PLAY again;
     * only the bold content info differs.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {

        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent);
        return builder.setContentInfo(Html.fromHtml("<b>Buffering...</b>"));

    }


    /**
     * The middle button becomes Pause, which sends INTENT_PAUSE to onStartCommand.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {

        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent);
        return builder.setContentInfo("Now Playing");

    }


    /**
     * Not synchronized itself; it is only called from updateNowPlaying, which holds the lock.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap loadedImage) {

        return builder.setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(loadedImage);

    }


    /**
     * Called from the updater thread, so the shared builder is touched off the main thread; it holds
     * the same lock as the get*Notification methods, so the actions do not change while it builds.
     */
    private synchronized void updateNowPlaying(String title, String artist, Bitmap loadedImage) {

        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, artist, loadedImage).build());

    }


    /**
     * Each action is tested separately, but the constants differ, so at most one branch runs.
     * START_STICKY asks the system to recreate the service after it is killed; such restarts
     * arrive with a null intent, which the first check skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction() != null) {

            // The config receives the base context before any branch, so this repeats on every
            // play and pause as well.
            configSingleton.setParentContext(getBaseContext());

            // Goes foreground with the Play notification first, then starts the poller, then binds
            // the config callbacks. bindAudioEvents runs only on this action.
            if (intent.getAction().equals(INTENT_START)) {
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }
            if (intent.getAction().equals(INTENT_PLAY)) {

                // Reports buffering to in-process receivers and to the media session before
                // startMedia, then shows the buffering notification. The onPlay listener switches
                // to the pause variant when it fires.
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                        stateBuilder.setState(PlaybackState.STATE_BUFFERING,0,0).build()));

                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }
            // Pause only stops media; the notification change comes from the onStop listener.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }
            // Quit stops the service and the updater thread, so the notification stays gone.
            if (intent.getAction().equals(INTENT_QUIT)) {
                if (thread != null) {
                    thread.interrupt();
                }
                configSingleton.stopMedia();
                stopForeground(true);
                stopSelf();
            }

        }

        return START_STICKY;
    }


    /**
     * Registers four ConfigSingleton callbacks that map playback events to the notification,
     * broadcasts and session state. One PlaybackState.Builder is shared by all of them and
     * overwritten by each setState; position and speed are always 0.
     */
    private void bindAudioEvents() {

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        // On stop, and likewise on connection error, the Play variant is shown.
        // stopForeground(false) then drops foreground status while keeping the notification
        // visible.
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                        stateBuilder.setState(PlaybackState.STATE_STOPPED,0,0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                        stateBuilder.setState(PlaybackState.STATE_PLAYING,0,0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                        stateBuilder.setState(PlaybackState.STATE_STOPPED,0,0).build()));
            }
        });


        // A cut stream is reported as buffering and handed to a new ReconnectThread, which retries
        // on its own Looper; no notification change is made here.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });

    }


    /**
     * Mirrors the receiver cleanup in onTaskRemoved and releases the media session.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSession.release();
        super.onDestroy();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }


    /**
     * Runs a Looper on a new thread so a Handler can repeat one Runnable every 5 seconds off the
     * main thread; the first run comes 5 seconds after start. Each run does its network work, the
     * JSON fetch and the image download, on this thread.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
             @Override
             public void run() {

                Looper.prepare();
                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // isInterrupted here reads the updater thread's own flag; once it is set,
                        // this tick ends without posting another.
                        if (isInterrupted()) {
                            return;
                        }

                        // While playing, the current track is read from the NowPlaying response; a
                        // null response skips this tick's update but still reschedules.
                        if (configSingleton.isPlaying) {
                            JSONObject json = APIManager.getDataFromServer("NowPlaying");
                            if (json != null) {
                                try {
                                    JSONObject track = json.getJSONObject("current_track");
                                    String title = "";
                                    String artwork = "";
                                    String artist = "";

                                    // Titles arrive as "Artist - Title". "A - B" gives artist A
                                    // and title B; "A - B - C" gives title B and drops C. "Song -
                                    // " splits to ["Song"], which becomes the title alone, and
                                    // exactly " - " splits to an empty array, leaving both empty.
                                    if (!track.getString("title").contains(" - ")) {
                                        title = track.getString("title");
                                    } else {
                                        String sSplit[] = track.getString("title").split(" - ");

                                        if (sSplit.length != 0) {

                                            if (sSplit.length == 1) {
                                                title = sSplit[0];
                                            } else {
                                                title = sSplit[1];
                                                artist = sSplit[0];
                                            }

                                        }
                                    }

                                    // When live with artwork that is set and not "none", the
                                    // track's large artwork URL is used; every other case shows
                                    // the logo.
                                    if (configSingleton.getLive()) {
                                        if (configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                            artwork = track.getString("artwork_url_large");
                                            updateNowPlaying(title, artist, getBitmapFromURL(artwork));
                                        } else {
                                            artwork = configSingleton.getLogoImage();
                                            updateNowPlaying(title, artist, getBitmapFromURL(artwork));
                                        }
                                    } else {
                                        artwork = configSingleton.getLogoImage();
                                        updateNowPlaying(title, artist, getBitmapFromURL(artwork));
                                    }

                                    // Receivers are told only after the notification has been
                                    // updated.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // When not playing, each tick blanks title and artist and shows the
                            // logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // Rescheduling stops only after an interrupt from onTaskRemoved or Quit;
                        // the Looper itself is never quit.
                        if(!thread.isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        }
                    }
                }, 5000);

                // Blocks here, dispatching the handler's messages, for the rest of the thread's
                // life.
                Looper.loop();

            }
        };

        thread.start();
    }


    /**
     * Looks up the URL in the cache first. On a miss it opens an HTTP connection, decodes the
     * stream and caches the result. Any IOException, including MalformedURLException for a bad
     * URL, returns null and skips the cache put.
     */
    private Bitmap getBitmapFromURL(String fileUrl) {

        Bitmap result;
        HttpURLConnection connection = null;

        try {

            result = cache.get(fileUrl);

            if (result != null) {
                return result;
            } else {
                URL url = new URL(fileUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for undecodable data, and that null is cached too.
                result = BitmapFactory.decodeStream(input);
                cache.put(fileUrl, result);
            }

            return result;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // connection stays null on a cache hit, so disconnect runs only after a download
            // attempt.
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

}
