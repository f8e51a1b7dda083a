/*
 * Runs PlayerService against the shadow MediaPlayer and checks what each intent or event does to
 * the notification's info text and actions, the media session's playback state, the local
 * broadcasts, ConfigSingleton and the service's foreground state. Each test starts from a service
 * that has received INTENT_START, with a stream that prepares in 500 ms. Some tests swap in a
 * different MediaInfo before playing so the stream fails or ends. The singleton is dropped after
 * each test so players and listeners do not carry over.
 */
package com.calteto.m0642f378e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private Phone phone;
    private PlayerService service;
    private ConfigSingleton config;

    @Before
    public void start() {
        phone = new Phone();
        service = phone.send(PlayerService.INTENT_START);
        config = ConfigSingleton.getInstance();
    }

    @After
    public void reset() {
        ConfigSingleton.resetInstance();
    }

    private void assertNotification(String info, String middleAction) {
        Notification notification = phone.notification();
        assertEquals(info, Phone.text(notification, Notification.EXTRA_INFO_TEXT));
        assertEquals(Arrays.asList("Alarm", middleAction, "Song History"), Phone.actions(notification));
    }

    private int sessionState() {
        // Reads the service's private session by field name, so renaming that field breaks these
        // tests.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mSession");
        return session.getController().getPlaybackState().getState();
    }

    private String lastBroadcast() {
        // Throws if no broadcast has arrived yet.
        return phone.broadcasts.get(phone.broadcasts.size() - 1);
    }

    @Test
    public void playBuffersThenPlays() throws Exception {
        phone.send(PlayerService.INTENT_PLAY);
        // Straight after the intent the stream is still preparing, so the middle action still
        // reads Play.
        assertNotification("Buffering...", "Play");
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, sessionState());
        phone.pass(1);
        assertNotification("Now Playing", "Pause");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), phone.broadcasts);
        assertTrue(config.getMediaPlayerPlaying());
    }

    @Test
    public void pauseStopsPlayback() throws Exception {
        phone.send(PlayerService.INTENT_PLAY);
        phone.pass(1);
        phone.send(PlayerService.INTENT_PAUSE);
        phone.pass(0.1);
        assertNotification("Stopped", "Play");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, lastBroadcast());
        assertFalse(config.getMediaPlayerPlaying());
        // Pausing leaves the foreground but keeps the notification, as the assertNotification
        // above shows.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void quitRemovesTheNotificationForGood() throws Exception {
        phone.send(PlayerService.INTENT_PLAY);
        phone.pass(1);
        phone.send(PlayerService.INTENT_QUIT);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(config.getMediaPlayerPlaying());
        // Ten seconds covers two 5-second intervals, so a late reconnect or poll would have had
        // time to bring the notification back.
        phone.pass(10);
        assertNull(phone.notification());
    }

    @Test
    public void playerErrorPutsPlayBack() throws Exception {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3600000, 500);
        // The error fires 100 ms into playback, after the stream has started, and reaches the
        // service through ConfigSingleton.onError.
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(phone.stream, broken);
        phone.send(PlayerService.INTENT_PLAY);
        phone.pass(1);
        assertNotification("Stopped", "Play");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Plays a stream that ends by itself after a second. */
    private void cutStream() throws Exception {
        // Zero preparation delay and a one-second length, so the two seconds below cover
        // preparing, playing and the completion that leaves the service buffering.
        ShadowMediaPlayer.addMediaInfo(phone.stream, new ShadowMediaPlayer.MediaInfo(1000, 0));
        phone.send(PlayerService.INTENT_PLAY);
        phone.pass(2);
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, lastBroadcast());
    }

    @Test
    public void audioCutRetriesEveryFiveSeconds() throws Exception {
        final int[] players = {0};
        // Counts each MediaPlayer constructed, and prepareStream constructs one per call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);

        // A stream that comes back: playing again ends the retries.
        cutStream();
        // Registered after the cut, so the retry finds a stream that plays for an hour.
        ShadowMediaPlayer.addMediaInfo(phone.stream, new ShadowMediaPlayer.MediaInfo(3600000, 0));
        players[0] = 0;
        phone.pass(5);
        assertNotification("Now Playing", "Pause");
        phone.pass(20);
        // One new player in 25 seconds means the first retry succeeded and no further retries
        // followed.
        assertEquals(1, players[0]);
        assertTrue(config.getMediaPlayerPlaying());

        // A stream that never comes back: five retries, then stopped.
        phone.send(PlayerService.INTENT_PAUSE);
        cutStream();
        // Makes setDataSource throw, so each retry fails through prepareStream's catch block into
        // onError.
        ShadowMediaPlayer.addException(phone.stream, new IOException("gone"));
        players[0] = 0;
        phone.pass(25);
        // Five players in 25 seconds is one retry every 5 seconds.
        assertEquals(5, players[0]);
        // isPlaying stays true throughout the retries, so the flag alone cannot tell retrying from
        // playing.
        assertTrue(config.isPlaying);
        phone.pass(5);
        assertFalse(config.isPlaying);
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, lastBroadcast());
    }

    private void broadcast(Intent intent) throws Exception {
        phone.app.sendBroadcast(intent);
        phone.pass(0.1);
    }

    @Test
    public void networkLossAndCallsStopPlayback() throws Exception {
        phone.send(PlayerService.INTENT_PLAY);
        phone.pass(1);
        // The shadow network is connected by default, so this broadcast and the idle call state
        // below leave playback running.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(config.getMediaPlayerPlaying());
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(config.isPlaying);

        phone.send(PlayerService.INTENT_PLAY);
        phone.pass(1);
        // With no active network at all, the receiver's null check is what stops playback.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(config.isPlaying);
    }

    @Test
    public void taskRemovedTearsEverythingDown() throws Exception {
        phone.send(PlayerService.INTENT_PLAY);
        phone.pass(1);
        // Called directly, as the system does when the app's task is removed.
        service.onTaskRemoved(new Intent());
        assertFalse(config.isPlaying);
        assertNull(phone.notification());
        assertTrue(shadowOf(phone.app).getRegisteredReceivers().isEmpty());
        // The service has dropped the singleton, so getInstance now returns a new object.
        assertNotSame(config, ConfigSingleton.getInstance());
        phone.pass(10);
        assertNull(phone.notification());
    }

}
