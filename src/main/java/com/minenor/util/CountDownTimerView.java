/*
 * Counts a time span down in a TextView, shown as hh:mm:ss. setTime stores the span and shows it.
 * startCountDown fixes an end time on the elapsedRealtime clock and posts the ticker to the
 * main-thread handler. Each ticker run recomputes the time left from that end time, so late posts
 * do not add drift, then updates the text and notifies the listener. It reposts itself until
 * nothing is left, then shows zero and calls onFinish once. stopCountDown clears the running flag
 * and the pending post.
 */
package com.minenor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * TextView that counts down a time span once a second, showing the time left as hh:mm:ss.
 */
public class CountDownTimerView extends AppCompatTextView {

    public interface TimerListener {
        void onTick(long millisUntilFinished);

        void onFinish();
    }

    private static final long TICK = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long time;
    private long endTime;
    private boolean running;
    private TimerListener listener;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long left = endTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                running = false;
                showTime(0);
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }
            showTime(left);
            if (listener != null) {
                listener.onTick(left);
            }
            // Waits one second, or only the time left when less remains, e.g. 400 ms left
            // schedules the last run exactly at the end.
            handler.postDelayed(this, Math.min(TICK, left));
        }
    };

    public CountDownTimerView(Context context) {
        super(context);
    }

    public CountDownTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Time to count down, in milliseconds. */
    public void setTime(long millis) {
        // A negative span becomes 0, so a started countdown finishes on its first run.
        time = Math.max(0, millis);
        showTime(time);
    }

    public void startCountDown() {
        // Stopping first keeps a restart from leaving two tickers posted.
        stopCountDown();
        long now = SystemClock.elapsedRealtime();
        // Long.MAX_VALUE (a permanent ban) must not overflow into the past.
        endTime = time > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + time;
        running = true;
        handler.post(ticker);
    }

    public void stopCountDown() {
        running = false;
        handler.removeCallbacks(ticker);
    }

    public void setOnTimerListener(TimerListener listener) {
        this.listener = listener;
    }

    private void showTime(long millis) {
        // Partial seconds round up, e.g. 1001 ms shows 00:00:02 and 3661000 ms shows 01:01:01;
        // hours are not wrapped.
        long seconds = (millis + 999) / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
    }
}
