/*
 * start saves the current text and runs one CountDownTimer that writes the remaining seconds on
 * each tick. restore, reached either from onFinish or from cancel, puts the text back and
 * re-enables the view. The timer field being null is what marks the button idle.
 */
package com.fenrinix.autorescue.driver.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Verification-code button: start() disables it and counts 60 s down ("60s" ... "1s"), then the
 * original text comes back and it is enabled again.
 */
public class CountDownButton extends AppCompatTextView {
    private CountDownTimer timer;
    private CharSequence text;

    public CountDownButton(Context context) {
        super(context);
    }

    public CountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        // While a countdown runs, start does nothing, so repeated taps cannot restart it or
        // overwrite the saved text with "Ns".
        if (timer != null) return;
        text = getText();
        setEnabled(false);
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 rounds up, so 59,990 ms left still shows "60s" instead of "59s".
                setText((millisUntilFinished + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                restore();
            }
        }.start();
    }

    /**
     * True when no countdown is running.
     */
    public boolean isFinish() {
        return timer == null;
    }

    public void cancel() {
        if (timer == null) return;
        timer.cancel();
        restore();
    }

    private void restore() {
        // Clearing the timer lets the next start run again.
        timer = null;
        setText(text);
        setEnabled(true);
    }
}
