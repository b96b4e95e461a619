/*
 * Checks that the engine's open call shows a dialog over the map whose content is a WebView
 * loading the given URL, and that the close call dismisses that same dialog.
 */
package com.cyvotor.igo.javaclient.browser;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvotor.igo.javaclient.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        TestApp.startToMap();
    }

    @Test
    public void engineOpensAPageOverTheMapAndClosesIt() {
        Engine.invoke("android.inAppBrowser.open", "https://maps.example/help");
        TestApp.idle();
        Dialog page = ShadowDialog.getLatestDialog();
        // The WebView is the first child of the dialog's content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://maps.example/help", shadowOf(web).getLastLoadedUrl());
        assertTrue(page.isShowing());
        Engine.invoke("android.inAppBrowser.close");
        TestApp.idle();
        assertFalse(page.isShowing());
    }
}
