/*
 * Holds one process-wide object that keeps the station settings read from resources and drives a
 * single MediaPlayer for the stream. startMedia records that playback is wanted and builds a fresh
 * player, which prepares asynchronously and later calls onPrepared, onError or onCompletion here.
 * Each callback acts only if its player is still the current one, then tells the one listener
 * registered for that event. setParentContext must run before startMedia or getApiUrl, or the URLs
 * are null. The sleep timer is a separate CountDownTimer that ends by sending a pause intent to
 * PlayerService.
 */
package com.calteto.m0642f378e;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * App-wide state: the station settings, the stream player with its listeners, and the sleep timer.
 */
public class ConfigSingleton implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Created lazily by getInstance; after resetInstance the next getInstance builds a new object
     * with no settings, player, listeners or timer.
     */
    private static ConfigSingleton instance;

    /**
     * True from startMedia until stopMedia, also while buffering or reconnecting.
     */
    public volatile boolean isPlaying = false;

    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    /**
     * The current player, or null after forceStop; every prepareStream replaces it, and each
     * callback compares its own player against it.
     */
    private MediaPlayer mediaPlayer;
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the sleep timer, refreshed about once a second by onTick and set to 0
     * by onFinish; cancelCountDownTimer leaves its last value in place.
     */
    private long countDownRemains;


    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }


    public static synchronized void resetInstance() {
        instance = null;
    }


    /**
     * Reads the station settings from res/values/settings.xml.
     */
    public void setParentContext(Context context) {
        streamUrl = context.getString(R.string.stream_url);
        apiUrl = context.getString(R.string.api_url);
        logoImage = context.getString(R.string.logo_image);
        artwork = context.getString(R.string.artwork);
        live = context.getResources().getBoolean(R.bool.live);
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


    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }


    /**
     * Prepares the stream asynchronously on a fresh player, replacing any player still preparing;
     * onPrepared starts it.
     */
    public synchronized void startMedia() {
        // Set before preparing, so reconnectMedia, the receivers and the Play button treat
        // playback as wanted while the stream is still buffering.
        isPlaying = true;
        prepareStream();
    }


    /**
     * Called by ReconnectThread from its own Looper thread while playback is wanted.
     */
    public synchronized void reconnectMedia() {
        // Once stopMedia has cleared the flag this does nothing, so a late retry cannot restart a
        // stream the user stopped.
        if (isPlaying) {
            prepareStream();
        }
    }


    public synchronized void stopMedia() {
        // Releasing first means a callback still queued from the old player fails the identity
        // check and does nothing.
        forceStop();
        isPlaying = false;
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }


    /**
     * Releases the player; the callbacks below ignore a player that is no longer the current one.
     */
    public synchronized void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    public synchronized boolean getMediaPlayerPlaying() {
        // False with no player and also while the player is still preparing, unlike isPlaying,
        // which is already true then.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }


    private void prepareStream() {
        // Only one player is held at a time; anything the released one still reports fails the mp
        // == mediaPlayer checks.
        forceStop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A data source that cannot be set is treated like a player I/O error: the player is
            // released and the connection error listener runs, synchronously inside startMedia or
            // reconnectMedia.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }


    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        // Only the current player may start; a player that was replaced or released in the
        // meantime is ignored.
        if (mp == mediaPlayer) {
            mp.start();
            if (onPlayMediaListener != null) {
                onPlayMediaListener.onPlay();
            }
        }
    }


    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            forceStop();
            if (onConnectionErrorListener != null) {
                onConnectionErrorListener.onError();
            }
        }
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion for the same player.
        return true;
    }


    /**
     * A live stream that ends by itself has been cut.
     */
    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        if (mp == mediaPlayer && onAudioCutListener != null) {
            onAudioCutListener.onCompletion();
        }
    }


    /**
     * Replaces any running sleep timer; when it ends, playback stops through PlayerService.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Cancelling first keeps a single timer counting, so a second call restarts the countdown
        // instead of adding another.
        cancelCountDownTimer();
        countDownRemains = millis;
        // Ticks every 1000 ms. With millis 90000, countDownRemains starts at 90000 and drops by
        // about 1000 per tick until onFinish sets it to 0.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Cleared before the pause is sent, so getCountDownTimer reports the timer as gone
                // once it has fired.
                countDownTimer = null;
                countDownRemains = 0;
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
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
