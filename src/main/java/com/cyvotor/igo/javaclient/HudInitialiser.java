/*
 * Listens for the HUD-initialized broadcast action and, on each one, sends the native side a
 * guidance-provider "get_update" message through callIgo, without bringing the main activity to
 * the foreground.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.DynamicIntentReceiver;

public class HudInitialiser extends DynamicIntentReceiver {
    @Override
    protected String[] action() {
        return new String[]{"com.vietmap.hud.HUD_INITIALIZED"};
    }

    @Override
    protected void dispatchIntent(final Context context, final Intent intent) {
        AndroidGo.getInstance().callIgo("android.on_message_received", null,
                "{\"type\":\"guidance_provider\", \"command\":\"get_update\"}");
    }

    @Override
    protected boolean bringMainActivityInForeground() {
        return false;
    }
}
