/*
 * First login page, where the user types a phone number and asks for a code. Typed text is copied
 * into the shared LoginApi phone value and also clears the shared code. While the page is started,
 * changes to the phone value are written back into the input, so the number is kept when the page
 * is left and shown again. Continue hides the keyboard, shows the progress overlay and sends the
 * register request. Success moves to the verify page; failure shows the error overlay, whose retry
 * sends the same request again.
 */
package com.cyvotor.igo.javaclient.login.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyvotor.igo.javaclient.login.LoginActivity;
import com.cyvotor.igo.javaclient.login.api.LoginApi;
import com.cyvotor.igo.javaclient.login.api.LoginError;
import com.cyvotor.igo.javaclient.login.api.LoginResponse;
import com.cyvotor.igo.javaclient.login.api.Observable;
import com.vietmap.S2OBU.R;

public class RegisterPhoneView extends PhoneFragment {

    // region | Views

    private View view;
    private EditText phoneInput;
    private AppCompatImageView clearButton;
    private TextView errorMessage;
    private Button continueButton;

    // endregion

    // region | Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_phone, container, false);

        phoneInput = view.findViewById(R.id.phoneInput);
        clearButton = view.findViewById(R.id.clearButton);
        errorMessage = view.findViewById(R.id.errorMessage);
        continueButton = view.findViewById(R.id.continueButton);

        clearButton.setOnClickListener((v) -> {
            // Setting empty text also goes through inputChangeListener, which resets the shared
            // phone and code values.
            phoneInput.setText("");
            continueButton.setEnabled(false);
        });

        phoneInput.setOnFocusChangeListener(onFocusChangeListener);
        phoneInput.addTextChangedListener(inputChangeListener);

        continueButton.setOnClickListener((v) -> {
            sendPhoneRequest();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        LoginApi.getInstance().phone.addAndExecuteOnChangeListener(phoneChangeListener);

    }

    @Override
    public void onStop() {

        // Removing the listener on stop pairs it with onStart, so phone changes no longer write
        // into a stopped page's views.
        LoginApi.getInstance().phone.removeOnChangeListener(phoneChangeListener);

        super.onStop();
    }

    // endregion

    // region | Network requests

    private void sendPhoneRequest() {
        hideKeyboard(phoneInput);
        getLoginActivity().onProgressStart();

        LoginApi.getInstance().registerPhoneRequest(getContext(), new LoginResponse() {
            @Override
            public void onSuccess() {
                LoginApi.getInstance().phone.postValue();
                // The reply may come after the page has left its activity.
                if (getLoginActivity() == null) return;
                getLoginActivity().onProgressDone();
                getLoginActivity().onPage(LoginActivity.State.VERIFY);
            }

            @Override
            public void onError(LoginError error) {
                if (getLoginActivity() == null) return;
                getLoginActivity().onProgressError(error, (v) -> {
                    sendPhoneRequest();
                });
            }
        });
    }

    // endregion

    // region | Private listeners

    private OnTextChangeListener inputChangeListener = new OnTextChangeListener() {
        @Override
        public void onChange(CharSequence s, int before) {
            // Continue is enabled only for exactly 10 characters; 9 or 11 leave it disabled.
            continueButton.setEnabled(s.length() == 10);
            LoginApi.getInstance().phone.setValue(s.toString());
            // Any edit to the number clears the stored code, so a code entered for an earlier
            // number is not kept.
            LoginApi.getInstance().code.setValue("");
        }
    };

    private Observable.OnChangeListener<String> phoneChangeListener = new Observable.OnChangeListener<String>() {
        @Override
        public void onChange(Observable<String> observable, String value) {
            // Writing the input here also runs inputChangeListener, which stores the value again
            // and clears the code.
            phoneInput.setText(value);
        }
    };

    // endregion

}
