/*
 * Counts one step at a time between two values on an Android Handler, reporting each step to at
 * most one listener. start resets and schedules ticks until the end value, and stop cancels the
 * pending tick and reports the count as not running.
 */
package com.cyvotor.igo.javaclient.login.api;

import android.os.Handler;

public class Counter {
    private int current;
    private final int to;
    private final int delay;
    private final int delta;
    private final int from;

    private Handler handler;

    public boolean isRunning(){
        return handler != null;
    }

    public interface OnCountListener {
        void onCount(int current, boolean isRunning);
    }

    private OnCountListener listener;

    public Counter(int from, int to, int delay) {
        this.from = from;
        this.to = to;
        this.delay = delay;
        // Integer division gives the step sign: 120 to 0 gives -120 / 120 = -1. Equal ends make
        // the divisor zero and throw ArithmeticException.
        this.delta = (to - from) / Math.abs(to - from);
    }

    public Counter(int to) {
        this(0, to, 1000);
    }

    public void setOnCountListener(OnCountListener listener) {
        this.listener = listener;
        // The new listener gets the current state at once, without waiting for a tick.
        listener.onCount(current, isRunning());
    }

    public void unsetOnCountListener() {
        this.listener = null;
    }

    public void start() {
        current = from;
        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one.
        handler = new Handler();
        handler.postDelayed(runTask, delay);
        if (listener != null) {
            listener.onCount(current, true);
        }
    }

    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(runTask);
        }
        handler = null;
        if (listener != null) {
            listener.onCount(current, false);
        }
    }

    private Runnable runTask = new Runnable() {
        @Override
        public void run() {
            current += delta;
            // Keeps ticking until current reaches 'to'. For example, 120 to 0 at 1000 ms
            // reports 119..1 as running, then 0 as stopped after 120 s.
            if (current != to) {
                if (listener != null) {
                    listener.onCount(current, true);
                }
                handler.postDelayed(this, delay);
            } else {
                stop();
            }
        }
    };

}
