/*
 * Turns each event string the engine sends through android.igo_event into a broadcast with action
 * ACTION_IGO_EVENT, carrying the text in the "event" extra.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Broadcasts the engine's events to other apps, marked as coming from this app.
 */
public class IgoEvents implements IFunctorCollection {
    private static final String logname = "IgoEvents";
    public static final String ACTION_IGO_EVENT = "com.vietmap.S2OBU.javaclient.IGO_EVENT";

    @Override
    public void registerFunctors() {
        AndroidGo.getInstance().registerFunctor("android.igo_event", this, "igoEvent");
    }

    public void igoEvent(String event) {
        DebugLogger.D4(logname, "igoEvent: " + event);
        // The EXTRA_IS_INTERNAL_EVENT flag lets receivers tell this app's own broadcasts from ones
        // that other apps send with the same action.
        Application.anApplication.sendBroadcast(new Intent(ACTION_IGO_EVENT)
                .putExtra("event", event)
                .putExtra(IgoActivity.EXTRA_IS_INTERNAL_EVENT, true));
    }
}
