/*
 * Lets the engine open and close a full-screen web page over the iGO activity through two
 * registered functors. Both functors post their work to the activity's UI thread, where the single
 * dialog is created and dismissed, so mDialog is read and written only there. Opening again first
 * dismisses the page already shown, so at most one dialog exists at a time.
 */
package com.cyvotor.igo.javaclient.browser;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

/**
 * Shows a web page over the iGO activity in a full-screen dialog; back or close dismisses it.
 */
public class InAppBrowser implements IFunctorCollection {
    private static final String logname = "InAppBrowser";
    private static InAppBrowser sInstance;
    /** Touched on the UI thread only. */
    private Dialog mDialog;

    private InAppBrowser() {
    }

    public static synchronized InAppBrowser getInstance() {
        if (sInstance == null) {
            sInstance = new InAppBrowser();
        }
        return sInstance;
    }

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.inAppBrowser.open", this, "open");
        androidGo.registerFunctor("android.inAppBrowser.close", this, "close");
    }

    public void open(final String url) {
        final IgoActivity activity = Application.getIgoActivity();
        // Without an activity the request is only logged, and the URL is dropped rather than kept
        // for later.
        if (activity == null) {
            DebugLogger.D2(logname, "no activity to open " + url);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Dismissing first replaces a page already open instead of stacking a second
                // dialog.
                dismiss();
                WebView webView = new WebView(activity);
                // Links open in the same view instead of an outside browser.
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(url);
                mDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                mDialog.setContentView(webView);
                mDialog.show();
            }
        });
    }

    public void close() {
        IgoActivity activity = Application.getIgoActivity();
        // Without an activity there is no UI thread to post to, so close does nothing.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    dismiss();
                }
            });
        }
    }

    private void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Clearing the field makes a second dismiss do nothing.
            mDialog = null;
        }
    }
}
