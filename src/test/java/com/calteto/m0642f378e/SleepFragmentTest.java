/*
 * Drives the sleep timer screen of MainActivity: picking hours and minutes, starting and stopping
 * the countdown, the confirmation dialog, the remaining-time display, and the pause that ends
 * playback when the timer runs out. The Phone is built as a field, so its stream and broadcast
 * receiver exist before each activity. The singleton is dropped after each test.
 */
package com.calteto.m0642f378e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {

    private final Phone phone = new Phone();
    private MainActivity activity;

    @After
    public void reset() {
        ConfigSingleton.resetInstance();
    }

    /**
     * Opens the sleep screen, sets both pickers and presses the timer button. The asserted maxima
     * of 23 and 59 bound the values a caller may pass.
     */
    private Button startTimer(int hours, int minutes) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.sleepBtn).performClick();
        phone.pass(0.1);
        NumberPicker hourPicker = activity.findViewById(R.id.hourPicker);
        NumberPicker minutePicker = activity.findViewById(R.id.minutePicker);
        assertEquals(23, hourPicker.getMaxValue());
        assertEquals(59, minutePicker.getMaxValue());
        hourPicker.setValue(hours);
        minutePicker.setValue(minutes);
        Button button = activity.findViewById(R.id.sleepTimerBtn);
        button.performClick();
        // Idles the main looper so any work posted by the click has run before the checks.
        ShadowLooper.idleMainLooper();
        return button;
    }

    private String display() {
        return ((TextView) activity.findViewById(R.id.sleepTimerView)).getText().toString();
    }

    @Test
    public void startCountsDownAndStopCancels() throws Exception {
        Button button = startTimer(1, 30);
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Sleep Timer Set", title.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        // The first tick comes a frame after Start.
        assertTrue(display(), display().matches("01:(30:00|29:59)"));
        assertEquals("Stop", button.getText().toString());

        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void reopenedTimerResumesAndStopsPlaybackAtTheEnd() throws Exception {
        startTimer(0, 1);
        activity.playBtn.performClick();
        // Twenty seconds into a one-minute timer, leaving about 40 seconds.
        phone.pass(20);
        assertTrue(ConfigSingleton.getInstance().isPlaying);
        // Going to the history and back builds a new sleep screen, which must show the running
        // timer's remaining time, not the pickers.
        activity.findViewById(R.id.historyBtn).performClick();
        activity.findViewById(R.id.sleepBtn).performClick();
        ShadowLooper.idleMainLooper();
        // 60 s minus the 20 s already passed gives 00:00:40, or 39 if a tick has landed since.
        assertTrue(display(), display().matches("00:00:(40|39)"));

        // 41 seconds outlasts the 40 that remain, so onFinish sends the pause intent, Phone
        // delivers it, and playback stops.
        phone.pass(41);
        assertFalse(ConfigSingleton.getInstance().isPlaying);
    }

}
