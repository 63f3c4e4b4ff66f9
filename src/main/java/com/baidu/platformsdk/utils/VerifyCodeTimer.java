/*
 * Counts down one second at a time on the main thread, showing the remaining seconds on the label.
 * At zero it restores the retry text and re-enables the control.
 */
package com.baidu.platformsdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/** Locks the get-code control for 60 s and shows the seconds left on its label. */
public class VerifyCodeTimer {
    static final int SECONDS = 60;
    private final TextView label;
    private final View control;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Decrements before showing, so start shows "60s", the first tick "59s", and the
            // sixtieth tick reaches 0 and unlocks.
            secondsLeft--;
            if (secondsLeft > 0) {
                label.setText(secondsLeft + "s");
                // Each tick posts the next one, so the chain ends only when secondsLeft reaches 0.
                handler.postDelayed(this, 1000);
            } else {
                label.setText("重新获取");
                control.setEnabled(true);
            }
        }
    };

    public VerifyCodeTimer(TextView label, View control) {
        this.label = label;
        this.control = control;
    }

    public void start() {
        // Drops any pending tick first, so a restart mid-countdown does not leave two chains each
        // counting once a second.
        handler.removeCallbacks(tick);
        secondsLeft = SECONDS;
        control.setEnabled(false);
        label.setText(secondsLeft + "s");
        handler.postDelayed(tick, 1000);
    }
}
