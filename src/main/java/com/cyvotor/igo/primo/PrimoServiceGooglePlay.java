/*
 * Sets up the Google Play main service. onCreate reads the phone number the activity stores, joins
 * it with the device's Android ID and passes the result to ManufacturerIDProvider.
 * registerInterfaces registers the functor collections and TTS functors with the application, then
 * the common receivers and three receivers of its own. onDestroy unregisters those three.
 */
package com.cyvotor.igo.primo;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Encryptor;
import com.cyvotor.igo.javaclient.HttpLogFunctors;
import com.cyvotor.igo.javaclient.HudInitialiser;
import com.cyvotor.igo.javaclient.MainService;
import com.cyvotor.igo.javaclient.PapagoLocationReceiver;
import com.cyvotor.igo.javaclient.Sound;
import com.cyvotor.igo.javaclient.ValidationFunctors;
import com.cyvotor.igo.javaclient.VietmapAudioFocusManager;
import com.cyvotor.igo.javaclient.VietmapAudioTrackAdapter;
import com.cyvotor.igo.javaclient.browser.InAppBrowser;
import com.cyvotor.igo.javaclient.functors.BrowserFunctors;
import com.cyvotor.igo.javaclient.functors.GPSFunctors;
import com.cyvotor.igo.javaclient.functors.IgoEvents;
import com.cyvotor.igo.javaclient.functors.IntentFunctor;
import com.cyvotor.igo.javaclient.functors.LocaleFunctors;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.functors.NavfusionFunctors;
import com.cyvotor.igo.javaclient.functors.SettingIntentFunctors;
import com.cyvotor.igo.javaclient.locking.ManufacturerIDProvider;
import com.cyvotor.igo.javaclient.receiver.ExternalCommandReceiver;
import com.cyvotor.igo.javaclient.store.IgoStore;
import com.cyvotor.igo.javaclient.tts.prilaren.TTSPrilaren;

public class PrimoServiceGooglePlay extends MainService {
    private static final String logname = PrimoServiceGooglePlay.class.getSimpleName();
    /**
     * Created with the service; its functors are registered in registerInterfaces.
     */
    private final TTSPrilaren mTTSPrilaren = new TTSPrilaren();
    /**
     * This receiver, the command receiver and the HUD initialiser are null until
     * registerInterfaces creates them; onDestroy relies on that.
     */
    private PapagoLocationReceiver mPapagoLocationReceiver;
    private ExternalCommandReceiver mExternalCommandReceiver;

    private HudInitialiser mHudInitialiser;

    @Override
    public void onCreate() {
        super.onCreate();
        // File and key must match the activity's SHARED_PREFERENCES_NAME and PHONE_NUMBER, or no
        // number is ever found here.
        SharedPreferences preferences = Application.anApplication.getSharedPreferences("PrimoServiceSharedPreferences", MODE_PRIVATE);
        String manufacturerMSISDN = Encryptor.decrypt(preferences.getString("phoneNumber", ""));
        final String androidId = Settings.Secure.getString(
                Application.anApplication.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The application exits when the device reports no Android ID.
        if (androidId == null) {
            Application.exit(true);
        }
        // The ID has the form androidId, then "+", then the decrypted number; with no stored
        // number the provider is left unset.
        if (manufacturerMSISDN != null && !manufacturerMSISDN.isEmpty()) {
            ManufacturerIDProvider.getInstace().setID(androidId + "+" + manufacturerMSISDN);
        }
    }

    @Override
    public void registerInterfaces() {
        // The base class's interfaces are registered first, then this service's collections.
        super.registerInterfaces();

        Application app = Application.anApplication;

        app.registerFunctorCollection(MailSmsContacts.INSTANCE);
        app.registerFunctorCollection(new IgoEvents());
        app.registerFunctorCollection(Application.getAntHttpUtility());
        app.registerFunctorCollection(new GPSFunctors());
        app.registerFunctorCollection(new SettingIntentFunctors());
        app.registerFunctorCollection(new IntentFunctor());

        // The sound object and its muting device are registered as two separate collections.
        app.registerFunctorCollection(Sound.getInstance());
        app.registerFunctorCollection(Sound.getInstance().getMutingDevice());

        app.registerFunctorCollection(new BrowserFunctors());
        app.registerFunctorCollection(InAppBrowser.getInstance());

        app.registerFunctorCollection(new NavfusionFunctors());

        app.registerFunctorCollection(new VietmapAudioFocusManager());
        app.registerFunctorCollection(new VietmapAudioTrackAdapter());
        app.registerFunctorCollection(new LocaleFunctors());
        app.registerFunctorCollection(new HttpLogFunctors());

        app.registerFunctorCollection(new ValidationFunctors());
        app.registerFunctorCollection(IgoStore.INSTANCE);

        mTTSPrilaren.registerFunctors();

        // The common receivers come first, then the service's own three, each of which is kept in
        // a field so onDestroy can unregister it.
        app.registerCommonReceivers();

        mPapagoLocationReceiver = new PapagoLocationReceiver();
        mPapagoLocationReceiver.register();

        mExternalCommandReceiver = new ExternalCommandReceiver();
        mExternalCommandReceiver.register();

        mHudInitialiser = new HudInitialiser();
        mHudInitialiser.register();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when registerInterfaces never ran before destruction. The process may outlive the
        // service, so the next one would receive every broadcast a second time.
        if (mExternalCommandReceiver != null) {
            mExternalCommandReceiver.unregister();
            // All three are created together in registerInterfaces, so the one null check covers
            // the other two.
            mPapagoLocationReceiver.unregister();
            mHudInitialiser.unregister();
        }
    }
}
