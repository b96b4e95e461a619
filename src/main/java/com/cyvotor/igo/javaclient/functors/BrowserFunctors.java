/*
 * Exposes one functor, registered under android.open_webpage, that opens a URL in an external
 * browser through an ACTION_VIEW intent started from the current activity.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Browser related
 * Functors
 */
public class BrowserFunctors implements IFunctorCollection {

        // Defaults to http:// when the url has no http or https scheme
        public void openWebPage(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            url = url.trim();
            Uri uri = Uri.parse(((url.startsWith("http://") || (url.startsWith("https://")))) ? url : "http://" + url);
            intent.setData(uri);
            // The BROWSABLE category limits matches to activities that accept links opened from a
            // browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            Application.getIgoActivity().startActivity(intent);
        }

        @Override
        public void registerFunctors() {
            AndroidGo androidGo = AndroidGo.getInstance();
            androidGo.registerFunctor("android.open_webpage", this, "openWebPage");
        }
}
