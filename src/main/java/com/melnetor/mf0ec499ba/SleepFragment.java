/*
 * Shows either hour and minute pickers or a live countdown, and the button toggles between them by
 * reading its own text. The real sleep timer is held by ConfigSingleton through setCountDownTimer
 * and cancelCountDownTimer. This fragment's CountDownTimer only drives the display. When the view
 * is recreated while a timer is running, the display restarts from config.getCountDownRemains.
 */
package com.melnetor.mf0ec499ba;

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

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Fragment to set a sleep timer to shut off the audio stream when the preferred amount of time
// has passed as specified by the user. Has a progress display to show the user the time left in
// the timer.
//
////////////////////////////////////////////////////////////////////////////////////////////////////
public class SleepFragment extends Fragment {
    View v;
    NumberPicker hours;
    NumberPicker minutes;
    /**
     * Display-only timer; the timer that counts for the app is held in ConfigSingleton.
     */
    CountDownTimer countDownTimer;
    Button timerBtn;
    ConfigSingleton config;
    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);
        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);

        // Ranges are 0–23 hours and 0–59 minutes, with no wrap-around, so the longest timer is 23
        // h 59 min.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        // A running timer in config means the view was recreated mid-countdown, so the countdown
        // is shown instead of the pickers.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text is the state flag: hidePickers sets "Stop" and showPickers sets
                // "Start".
                if (timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // For example, 1 h and 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms,
                    // which is passed both to config and to the display timer. A choice of 0 and 0
                    // gives 0 ms.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    private void startTimer(long time) {
        // Ticks every 1000 ms. Each field is the total minus the larger unit, so 3,725,000 ms
        // gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as "01:02:05".
        countDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the field lets onDestroyView skip cancel; nothing in this fragment
                // stops playback itself.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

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

    /**
     * The OK button's listener is empty, so it only closes the dialog.
     */
    public void showMsg () {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle("Sleep Timer Set");
        adb.setMessage("Your sleep timer has been set.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {}
        });
        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * The countdown display holds this view; a new view continues from the time left in config.
     */
    @Override
    public void onDestroyView() {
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
