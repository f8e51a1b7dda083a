/*
 * Lets the user pick a sleep delay of 0 to 23 hours and 0 to 59 minutes, then shows the time left.
 * The delay itself is handed to ConfigSingleton; this fragment only runs a CountDownTimer to show
 * the time left. The button label, "Start" or "Stop", serves as the mode flag, and hidePickers and
 * showPickers switch it together with which views are visible.
 */
package com.calteto.m0642f378e;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    View rootView;
    ConfigSingleton config;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    Button timerBtn;
    TextView sleepTimer;
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        // No wrapping, so scrolling stops at the range ends instead of jumping from 23 to 0.
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // When the config still holds a timer, the view opens in stop mode and counts down from
        // the time getCountDownRemains returns.
        if(config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the label set by hidePickers. In that mode startTimer has already run, so
                // countDownTimer is set unless onFinish cleared it, and onFinish also resets the
                // label.
                if ("Stop".contentEquals(timerBtn.getText())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Hours and minutes become one millisecond count: 1 h 30 min gives 3,600,000 +
                    // 1,800,000 = 5,400,000 ms. 0 h 0 min gives 0, and the display timer then
                    // finishes at once and shows the pickers again.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }

            }
        });

        return rootView;

    }


    /**
     * Ticks every second. The countdown is cancelled when the view is destroyed, and a new view
     * starts it again from the time left.
     */
    private void startTimer(long time) {

        countDownTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining milliseconds into whole hours, leftover minutes and
                // leftover seconds. For example, 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3,725
                // − 3,720 = 5 s, shown as 01:02:05.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Cleared so onDestroyView skips cancelling a timer that has already finished.
                countDownTimer = null;
                showPickers();
            }

        }.start();
    }


    /**
     * INVISIBLE keeps the pickers' layout space, so the countdown text appears without the layout
     * shifting.
     */
    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }


    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }


    public void showMsg() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    // An AlertDialog button dismisses the dialog after its listener runs, so
                    // nothing more is needed here.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroyView() {
        // countDownTimer is null before any start and after it finishes.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
