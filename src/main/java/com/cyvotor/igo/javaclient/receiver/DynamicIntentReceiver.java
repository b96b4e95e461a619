/*
 * Base for broadcast receivers registered on the application context at run time. register builds
 * a filter from the subclass's actions, and onReceive brings the main activity forward when the
 * subclass asks for it, then hands the intent to the subclass. unregister can be called even when
 * register never ran.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;

/**
 * A receiver registered at run time for the actions the subclass names. Other apps send these
 * broadcasts, so it is exported.
 */
public abstract class DynamicIntentReceiver extends BroadcastReceiver implements IReceiver {
    private static final String logname = "DynamicIntentReceiver";

    abstract protected String[] action();

    abstract protected void dispatchIntent(Context context, Intent intent);

    abstract protected boolean bringMainActivityInForeground();

    @Override
    public void register() {
        IntentFilter filter = new IntentFilter();
        for (String a : action()) {
            filter.addAction(a);
        }
        // Android 13 added the export flag to runtime registration; older versions only have the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Application.anApplication.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            Application.anApplication.registerReceiver(this, filter);
        }
        DebugLogger.D5(logname, "registered " + getClass().getSimpleName());
    }

    @Override
    public void unregister() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught and only logged.
        try {
            Application.anApplication.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            DebugLogger.D3(logname, getClass().getSimpleName() + " was not registered");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.D4(logname, "onReceive: " + intent.getAction());
        // The activity start is asked for before dispatch, so it is already under way when the
        // subclass handles the intent.
        if (bringMainActivityInForeground()) {
            IgoActivity.startInForeground(0);
        }
        dispatchIntent(context, intent);
    }
}
