/*
 * Answers the engine's locale queries from the application's resource configuration. Both functors
 * read the first locale of the current configuration at each call, so a locale change shows up on
 * the next call.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.res.Configuration;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.Locale;

/**
 * Functors that give the language and country of the app's current locale.
 */
public class LocaleFunctors implements IFunctorCollection {

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.locale.getLanguage", this, "getLanguage");
        androidGo.registerFunctor("android.locale.getCountry", this, "getCountry");
    }

    public String getLanguage() {
        return currentLocale().getLanguage();
    }

    public String getCountry() {
        return currentLocale().getCountry();
    }

    private static Locale currentLocale() {
        Configuration config = Application.anApplication.getResources().getConfiguration();
        // Index 0 is the highest-priority locale. For it, getLanguage gives for example "en", and
        // getCountry gives "US", or "" when the locale has no country.
        return config.getLocales().get(0);
    }
}
