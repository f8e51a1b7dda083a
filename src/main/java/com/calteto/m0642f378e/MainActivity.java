/*
 * Builds the main screen, loads the station settings into ConfigSingleton and asks PlayerService
 * to start. It then keeps the Play button label in step with the service's local broadcasts. Each
 * button tap becomes an action: Play sends pause or play depending on ConfigSingleton.isPlaying,
 * and the other two buttons swap the fragment in the container. The receiver is registered in
 * onCreate and removed in onDestroy.
 */
package com.calteto.m0642f378e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The main screen: a Play button, the sleep timer and song history screens, and the player service.
 */
public class MainActivity extends AppCompatActivity {

    Button playBtn;

    // The Play button's label follows the player service.
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playBtn.setText("Stop");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playBtn.setText("Play");
            } else {
                // The filter admits only three actions, so this branch handles the buffering
                // broadcast.
                playBtn.setText("Buffering...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Must come before the start intent and any fragment so the stream and API URLs are set.
        // The application context is used because it outlives this activity.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());
        sendToPlayer(PlayerService.INTENT_START);

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);

        playBtn = findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying is already true while buffering, so a tap while the label reads
                // Buffering... sends pause.
                sendToPlayer(ConfigSingleton.getInstance().isPlaying ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new SongHistoryContentFragment());
            }
        });

        // Skipped on recreation because the fragment manager restores the shown fragment itself.
        // An intent carrying the alarm action opens the sleep timer instead of the history.
        if (savedInstanceState == null) {
            show(PlayerService.INTENT_ALARM.equals(getIntent().getAction()) ? new SleepFragment() : new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    private void sendToPlayer(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void show(Fragment fragment) {
        // replace removes whatever fragment the container held, so only one screen is shown at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

}
