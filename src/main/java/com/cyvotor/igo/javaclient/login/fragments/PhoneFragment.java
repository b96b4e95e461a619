/*
 * Base fragment for the login pages. It gives subclasses the hosting login activity, helpers to
 * show and hide the keyboard, and a shared focus listener. The listener records the time and view
 * of the last focus gain. If that same view loses focus within 300 ms, it posts a request to give
 * the focus back. hideKeyboard detaches the listener so that a deliberate clearing of focus is not
 * undone.
 */
package com.cyvotor.igo.javaclient.login.fragments;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cyvotor.igo.javaclient.login.LoginActivity;

public class PhoneFragment extends Fragment {
    private final int minDelta = 300;
    private long focusTime = 0;
    private View focusTarget = null;

    // region | Protected methods

    protected LoginActivity getLoginActivity() {
        // Returns null while the fragment is not attached, which is why the subclasses' request
        // callbacks check it.
        return (LoginActivity) getActivity();
    }

    protected void showKeyboard(EditText editText) {
        editText.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    protected void hideKeyboard(EditText editText) {
        editText.clearFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        editText.setOnFocusChangeListener(null);
    }

    // endregion

    // region | Listeners

    // Gives focus back to a view that loses it shortly after gaining it
    protected View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            long time = System.currentTimeMillis();
            long delta = time - focusTime;

            if(hasFocus) {
                // A gain within 300 ms of the recorded one does not move the window. Example:
                // gains at 1000 and 1200 leave focusTime at 1000.
                if (delta > minDelta) {
                    focusTime = time;
                    focusTarget = v;
                }
            }
            else {
                if(delta <= minDelta && v == focusTarget) focusTarget.post(new Runnable() {
                    @Override
                    public void run() {
                        focusTarget.requestFocus();
                    }
                });
            }
        }
    };

    // endregion

}
