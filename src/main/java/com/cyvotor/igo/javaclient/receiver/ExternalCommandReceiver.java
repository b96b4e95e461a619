/*
 * Listens for one external-command broadcast action and forwards its "command" string extra to the
 * engine as "android.on_message_received", leaving the app in the background.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Hands the "command" extra of the external-command broadcast to the engine, without bringing the
 * app forward.
 */
public class ExternalCommandReceiver extends DynamicIntentReceiver {
    private static final String logname = "ExternalCommandReceiver";

    @Override
    protected String[] action() {
        return new String[]{"com.vietmap.S2OBU.javaclient.EXTERNAL_COMMAND"};
    }

    @Override
    protected void dispatchIntent(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        // An intent without the extra, or with an extra that is not a string, gives null and is
        // dropped after a log line.
        if (command == null) {
            DebugLogger.D2(logname, "no command in the intent");
            return;
        }
        AndroidGo.getInstance().callIgo("android.on_message_received", null, command);
    }

    @Override
    protected boolean bringMainActivityInForeground() {
        return false;
    }
}
