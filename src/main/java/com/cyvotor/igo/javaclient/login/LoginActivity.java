/*
 * Hosts the phone login flow: a swipe-locked two-page pager, a title bar whose back action changes
 * per page, and a progress cover that callers drive through the public progress methods. Pages
 * change only through onPage and onBackPressed, which keep the title and page index in step. On
 * login success the phone number and token are encrypted into private shared preferences, a device
 * ID built from the Android ID and phone number goes to ManufacturerIDProvider, and the activity
 * finishes.
 */
package com.cyvotor.igo.javaclient.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.Encryptor;
import com.cyvotor.igo.javaclient.locking.ManufacturerIDProvider;
import com.cyvotor.igo.javaclient.login.api.LoginError;
import com.cyvotor.igo.javaclient.login.components.ProgressCover;
import com.cyvotor.igo.javaclient.login.components.TitleBar;
import com.vietmap.S2OBU.R;

public class LoginActivity extends FragmentActivity {

    private TitleBar titleBar;
    private ProgressCover progressCover;
    private ViewPager2 viewPager;
    private FragmentStateAdapter pagerAdapter;

    private final String logname = "LoginActivity";
    private SharedPreferences preferences;
    private final String SHARED_PREFERENCES_NAME = "PrimoServiceSharedPreferences";
    private final String PHONE_NUMBER = "phoneNumber";
    private final String TOKEN = "token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DebugLogger.D3(logname, "onCreate");

        preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String encryptedPhoneNumber = preferences.getString(PHONE_NUMBER, "");
        Encryptor.decrypt(encryptedPhoneNumber);

        viewPager = findViewById(R.id.pager);
        // Swiping is turned off, so only onPage and onBackPressed can change the page.
        viewPager.setUserInputEnabled(false);

        pagerAdapter = new CustomPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(new ZoomOutPageTransformer());

        titleBar = findViewById(R.id.titleBar);
        progressCover = findViewById(R.id.progressCover);
        // The first page is registration, so the title starts without a back action.
        setUpTitleBar(R.string.vm_loginSDTPlaceHolder);
    }

    /**
     * Sets the title and calls clearOnBack to drop the previous page's back action.
     */
    public void setUpTitleBar(int title) {
        titleBar.setTitle(title);
        titleBar.clearOnBack();
    }

    public void setUpTitleBar(int title, View.OnClickListener onBack) {
        titleBar.setTitle(title);
        titleBar.setOnBack(onBack);
    }

    public void disableTitleBarOnBack() {
        titleBar.disableOnBack();
    }

    public void enableTitleBarOnBack() {
        titleBar.enableOnBack();
    }

    public void onProgressStart() {
        progressCover.onProgress();
    }

    public void onProgressDone() {
        progressCover.onDone();
    }

    public void onProgressError(LoginError error, View.OnClickListener onRetry) {
        progressCover.onError(error, onRetry);
    }

    /**
     * Unlike onProgressError, the cover's button here exits the whole application instead of
     * retrying.
     */
    public void onProgressBlock(LoginError error) {
        progressCover.onBlock(error, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit application
                Application.exit(true);
            }
        });
    }

    /**
     * Each state sets its title first and then the pager index, 0 for REGISTER and 1 for VERIFY.
     * The verify page's back action routes through onBackPressed, so the title-bar button and the
     * system back key behave the same.
     */
    public void onPage(State state) {
        if (state.equals(State.REGISTER)) {
            setUpTitleBar(R.string.vm_loginSDTPlaceHolder);
            viewPager.setCurrentItem(0);
        } else if (state.equals(State.VERIFY)) {
            setUpTitleBar(R.string.vm_verifyPhoneNumber, new View.OnClickListener() {
                @Override
                public void onClick(View v) {onBackPressed();}
            });
            viewPager.setCurrentItem(1);
        }
    }

    public enum State {
        REGISTER,
        VERIFY
    }

    public void onLoginSuccess(String phoneNumber, String token) {
        DebugLogger.D3(logname, "onLoginSuccess");
        SharedPreferences.Editor editor = preferences.edit();
        String enPhoneNumber = Encryptor.encrypt(phoneNumber);
        String enToken = Encryptor.encrypt(token);
        editor.putString(PHONE_NUMBER, enPhoneNumber);
        editor.putString(TOKEN, enToken);
        // commit writes synchronously, so both values are stored before finish closes the
        // activity.
        editor.commit();
        String android_id = Settings.Secure.getString(Application.anApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Uses the same Android ID plus phone number form that LoginApi sends as unique_id.
        ManufacturerIDProvider.getInstace().setID(android_id+"+"+phoneNumber);

        finish();
    }

    @Override
    public void onBackPressed() {
        // While the title bar's back action is disabled, the system back key is ignored too.
        if(!titleBar.isBackEnabled()){
            return;
        }else {
            // On the register page, back leaves the activity and exits the application. On the
            // verify page it returns to registration and restores that page's title.
            if (viewPager.getCurrentItem() == 0) {
                super.onBackPressed();
                Application.exit(true);
            } else {
                setUpTitleBar(R.string.vm_loginSDTPlaceHolder);
                viewPager.setCurrentItem(0);
            }
        }
    }
}
