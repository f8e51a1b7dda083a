/*
 * Checks MainActivity together with PlayerService under Robolectric. It covers the start intent
 * and first screen on launch, the screens opened from the notification, and the Play button label
 * as the service reports buffering, playing and stopped. Phone hands queued service intents to a
 * real PlayerService and advances the main looper.
 */
package com.calteto.m0642f378e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void reset() {
        // Without this, the static instance and its player would carry over into the next test in
        // the same process.
        ConfigSingleton.resetInstance();
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void launchStartsThePlayerAndShowsTheHistory() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first queued service intent after launch is the start request sent from onCreate.
        assertEquals(PlayerService.INTENT_START, shadowOf(activity.getApplication()).getNextStartedService().getAction());
        assertTrue(screen(activity) instanceof SongHistoryContentFragment);
    }

    @Test
    public void notificationActionsOpenTheirScreens() throws Exception {
        Phone phone = new Phone();
        phone.send(PlayerService.INTENT_START);
        Notification notification = phone.notification();
        // Actions are taken by position: 0 opens the sleep timer and 2 the history, the same
        // Alarm, middle, Song History order that PlayerServiceTest checks.
        notification.actions[0].actionIntent.send();
        assertTrue(screen(open(phone)) instanceof SleepFragment);
        notification.actions[2].actionIntent.send();
        assertTrue(screen(open(phone)) instanceof SongHistoryContentFragment);
        notification.contentIntent.send();
        // The content intent opens the activity with ACTION_MAIN, which is not the alarm action,
        // so the history is shown.
        assertEquals(PlayerService.ACTION_MAIN, open(phone).getIntent().getAction());
    }

    private static MainActivity open(Phone phone) {
        // Each send queues one activity start, and this takes the oldest, so calls to open must
        // follow the order of the sends.
        Intent intent = shadowOf(phone.app).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void playButtonFollowsThePlayer() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the start intent from onCreate, so the service exists before the first tap.
        phone.deliver();

        activity.playBtn.performClick();
        assertEquals(PlayerService.INTENT_PLAY, shadowOf(phone.app).peekNextStartedService().getAction());
        // A tenth of a second delivers the play intent and the buffering broadcast but falls short
        // of the 500 ms preparation set in Phone, so the label still reads Buffering...; the next
        // second gets past it.
        phone.pass(0.1);
        assertEquals("Buffering...", activity.playBtn.getText().toString());
        phone.pass(1);
        assertEquals("Stop", activity.playBtn.getText().toString());

        activity.playBtn.performClick();
        assertEquals(PlayerService.INTENT_PAUSE, shadowOf(phone.app).peekNextStartedService().getAction());
        phone.pass(0.1);
        assertEquals("Play", activity.playBtn.getText().toString());
    }

}
