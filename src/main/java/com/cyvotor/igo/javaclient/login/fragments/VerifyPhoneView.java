/*
 * Second login page, where a six-character code is typed into an EditText and mirrored into six
 * CodeItem boxes, with a cursor on the next box to fill. The typed code is stored in the shared
 * LoginApi code value, and changes to that value are drawn back into the input and the boxes while
 * the page is started. A shared counter drives the page. While it runs, the back arrow is dimmed,
 * the remaining time is shown and tapping the boxes opens the keyboard. When it stops, the message
 * becomes a resend prompt, the code is cleared and the keyboard is hidden. Send verifies the code
 * and hands the phone and token to the activity; resend repeats the register request.
 */
package com.cyvotor.igo.javaclient.login.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.cyvotor.igo.javaclient.login.api.Counter;
import com.cyvotor.igo.javaclient.login.api.LoginApi;
import com.cyvotor.igo.javaclient.login.api.LoginError;
import com.cyvotor.igo.javaclient.login.api.LoginResponse;
import com.cyvotor.igo.javaclient.login.api.Observable;
import com.cyvotor.igo.javaclient.login.components.CodeItem;
import com.vietmap.S2OBU.R;

public class VerifyPhoneView extends PhoneFragment {

    // region | Views

    private View view;
    private TextView descText;
    private TextView messageText;
    private Button sendButton;
    private EditText codeInput;
    private LinearLayoutCompat codeList;
    /**
     * The size is fixed at six, and the listeners index into this array directly, so the layout
     * must hold codeItem_0 to codeItem_5.
     */
    private CodeItem[] codeItems = new CodeItem[6];


    // endregion

    // region | Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_verify_phone, container, false);

        descText = view.findViewById(R.id.descText);
        messageText = view.findViewById(R.id.messageText);
        sendButton = view.findViewById(R.id.sendButton);
        codeInput = view.findViewById(R.id.testInput);
        codeList = view.findViewById(R.id.codeList);

        codeItems[0] = view.findViewById(R.id.codeItem_0);
        codeItems[1] = view.findViewById(R.id.codeItem_1);
        codeItems[2] = view.findViewById(R.id.codeItem_2);
        codeItems[3] = view.findViewById(R.id.codeItem_3);
        codeItems[4] = view.findViewById(R.id.codeItem_4);
        codeItems[5] = view.findViewById(R.id.codeItem_5);
        codeItems[0].setCursor(true);

        codeInput.addTextChangedListener(inputChangeListener);
        codeInput.setOnFocusChangeListener(onFocusChangeListener);

        codeList.setOnClickListener((v) -> {
            // The keyboard opens only while the counter runs, so no code can be typed after it
            // stops.
            if(LoginApi.getInstance().counter.isRunning()) showKeyboard(codeInput);
        });

        sendButton.setOnClickListener((v) -> {
            sendVerifyRequest();
        });

        messageText.setOnClickListener((v) -> {
            // Tapping the message resends only after the counter has stopped, when the message
            // shows the resend text.
            if(!LoginApi.getInstance().counter.isRunning()) sendPhoneRequest();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        LoginApi.getInstance().counter.setOnCountListener(countListener);
        LoginApi.getInstance().phone.addAndExecuteOnChangeListener(phoneChangeListener);
        LoginApi.getInstance().code.addAndExecuteOnChangeListener(codeChangeListener);
    }

    @Override
    public void onStop() {
        LoginApi.getInstance().phone.removeOnChangeListener(phoneChangeListener);
        LoginApi.getInstance().code.removeOnChangeListener(codeChangeListener);
        LoginApi.getInstance().counter.unsetOnCountListener();

        super.onStop();
    }

    // endregion

    // region | Private listeners

    private OnTextChangeListener inputChangeListener = new OnTextChangeListener() {
        @Override
        public void onChange(CharSequence s, int before) {
            int length = s.length();
            int lastIndex = length - 1;

            // before is the count of replaced characters, so 0 means text was added, and the new
            // character is taken to be the last one. Example: "12" becomes "123", so lastIndex is
            // 2; box 2 shows 3, its cursor goes off, and box 3's cursor goes on.
            if(before == 0) { // inserted char
                char c = s.charAt(lastIndex);

                codeItems[lastIndex].setCode(c);
                codeItems[lastIndex].setCursor(false);

                if(lastIndex < 5) codeItems[lastIndex + 1].setCursor(true);
            }
            else { // removed char
                // After a deletion the text is one shorter, so the emptied box is at lastIndex +
                // 1. Example: "123" becomes "12", so lastIndex is 1; box 2 is cleared and gets the
                // cursor, and box 3 loses it.
                codeItems[lastIndex + 1].clearCode();
                codeItems[lastIndex + 1].setCursor(true);

                // When the sixth box was emptied (lastIndex 4), there is no box after it to take
                // the cursor from.
                if(lastIndex < 4) codeItems[lastIndex + 2].setCursor(false);
            }

            sendButton.setEnabled(s.length() == 6);
            LoginApi.getInstance().code.setValue(s.toString());
        }
    };

    private Counter.OnCountListener countListener = new Counter.OnCountListener() {
        @Override
        public void onCount(int second, boolean started) {
            if (started) {
                getLoginActivity().disableTitleBarOnBack();
                messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.PrimaryText));
                messageText.setText(
                        Html.fromHtml(
                                getResources().getString(
                                        R.string.vm_countDownWarningOTP,
                                        countToMinSec(second)
                                )
                        )
                );
            }
            else {
                getLoginActivity().enableTitleBarOnBack();

                messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.ActiveBlue));
                messageText.setText(R.string.vm_resendVerifierCode);

                // The expired code is cleared from the shared value and send is disabled, so an
                // old code cannot be submitted.
                LoginApi.getInstance().code.postValue("");
                sendButton.setEnabled(false);
                hideKeyboard(codeInput);
            }
        }
    };

    private Observable.OnChangeListener<String> phoneChangeListener = new Observable.OnChangeListener<String>() {
        @Override
        public void onChange(Observable<String> observable, String value) {
            // The number is shown in bold with a +84 prefix inside the description string, which
            // is parsed as HTML.
            descText.setText(Html.fromHtml(
                    getResources().getString(R.string.vm_descriptionOTP, "<b>" + "+84" + value + "</b>")
            ));
        }
    };

    private Observable.OnChangeListener<String> codeChangeListener = new Observable.OnChangeListener<String>() {
        @Override
        public void onChange(Observable<String> observable, String value) {
            // The input is written with its watcher detached, so redrawing from the stored value
            // skips inputChangeListener's one-character logic.
            setCodeInputText(value);

            // Values longer than six are cut to six boxes, and the cursor goes on the first empty
            // box. Example: "123" fills boxes 0 to 2, clears 3 to 5 and puts the cursor on box 3;
            // a full code leaves no cursor.
            int max = Math.min(value.length(), codeItems.length);

            for(int i = 0; i < codeItems.length; i++) {
                if (i < max) codeItems[i].setCode(value.charAt(i));
                else codeItems[i].clearCode();

                codeItems[i].setCursor(false);
            }

            if(max < codeItems.length) codeItems[max].setCursor(true);


        }
    };

    // endregion

    // region | Private utility methods

    private void setCodeInputText(String text) {
        // Detaching the watcher around setText keeps a write from code from being treated as
        // typing and stored back into the shared code value.
        codeInput.removeTextChangedListener(inputChangeListener);
        codeInput.setText(text);
        codeInput.addTextChangedListener(inputChangeListener);
    }

    // endregion

    // region | Network requests

    private void sendVerifyRequest() {
        hideKeyboard(codeInput);
        getLoginActivity().onProgressStart();

        LoginApi.getInstance().verifyPhoneRequest(getContext(), new LoginResponse() {
            @Override
            public void onSuccess() {
                if (getLoginActivity() == null) return;
                getLoginActivity().onProgressDone();

                getLoginActivity().onLoginSuccess(
                        LoginApi.getInstance().phone.getValue(),
                        LoginApi.getInstance().token.getValue()
                );
            }

            @Override
            public void onError(LoginError error) {
                if (getLoginActivity() == null) return;
                // A blocked account shows the block overlay with no retry. Every other error
                // offers a retry of the same request.
                if(error.equals(LoginError.ACCOUNTS_BLOCKED)) {
                    getLoginActivity().onProgressBlock(error);
                }
                else {
                    getLoginActivity().onProgressError(error, (v) -> {
                        sendVerifyRequest();
                    });
                }
            }
        });
    }

    private void sendPhoneRequest() {
        // Unlike the register page, a successful resend stays on this page and only closes the
        // overlay.
        getLoginActivity().onProgressStart();

        LoginApi.getInstance().registerPhoneRequest(getContext(), new LoginResponse() {
            @Override
            public void onSuccess() {
                if (getLoginActivity() == null) return;
                getLoginActivity().onProgressDone();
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

    private String countToMinSec(int second) {
        // Example: 125 seconds gives m 2 and s 5, shown as "02:05". Minutes wrap at 60, so 3600
        // shows "00:00".
        int s = second % 60;
        int m = (second / 60) % 60;

        String ss = (s < 10) ? "0" + s : Integer.toString(s);
        String ms = (m < 10) ? "0" + m : Integer.toString(m);

        // The ActiveBlue color int is masked to its low 24 bits and printed as six hex digits,
        // dropping alpha, for the HTML font tag.
        String color = String.format(
                "#%06X", (0xFFFFFF & ContextCompat.getColor(getContext(), R.color.ActiveBlue))
        );

        return "<font color=" + color + ">" + ms + ":" + ss + "</font>";
    }

    // endregion

}
