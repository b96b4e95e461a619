/*
 * Overlay that shows one of three panels over a login screen: a progress panel, an error panel
 * with close and retry buttons, or a block panel with one action button. onProgress, onError and
 * onBlock each make the overlay visible with just their own panel shown, and onDone hides the
 * overlay again. The caller passes in the error to show and the click handlers, so the overlay
 * never decides what retry or block does.
 */
package com.cyvotor.igo.javaclient.login.components;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvotor.igo.javaclient.login.api.LoginError;
import com.vietmap.S2OBU.R;

public class ProgressCover extends FrameLayout {

    private View view;
    private RelativeLayout progressContainer;
    private RelativeLayout errorContainer;
    private TextView errorText;
    private Button close;
    private Button retry;
    private RelativeLayout blockContainer;
    private TextView blockText;
    private Button block;

    public ProgressCover(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        view = inflate(context, R.layout.component_progress_cover, null);
        progressContainer = view.findViewById(R.id.pc_progressContainer);
        errorContainer = view.findViewById(R.id.pc_errorContainer);
        errorText = view.findViewById(R.id.pc_errorText);
        // With a link movement method, links inside the error text respond to taps.
        errorText.setMovementMethod(LinkMovementMethod.getInstance());
        close = view.findViewById(R.id.pc_closeButton);
        retry = view.findViewById(R.id.pc_retryButton);
        blockContainer = view.findViewById(R.id.pc_blockContainer);
        blockText = view.findViewById(R.id.pc_blockText);
        blockText.setMovementMethod(LinkMovementMethod.getInstance());
        block = view.findViewById(R.id.pc_blockButton);

        // Everything starts hidden, so the overlay covers nothing until one of the show calls
        // runs.
        view.setVisibility(INVISIBLE);
        progressContainer.setVisibility(INVISIBLE);
        errorContainer.setVisibility(INVISIBLE);
        blockContainer.setVisibility(INVISIBLE);

        // Close only hides the overlay and runs no caller action.
        close.setOnClickListener((v) -> onDone());

        addView(view);
    }

    // region | Public methods

    public void onProgress() {
        view.setVisibility(VISIBLE);
        progressContainer.setVisibility(VISIBLE);
        errorContainer.setVisibility(INVISIBLE);
        blockContainer.setVisibility(INVISIBLE);
    }


    public void onError(LoginError error, OnClickListener onRetryClicked) {
        view.setVisibility(VISIBLE);
        progressContainer.setVisibility(INVISIBLE);
        errorContainer.setVisibility(VISIBLE);
        blockContainer.setVisibility(INVISIBLE);

        errorText.setText(error.stringRes);

        // Retry is offered only for NO_INTERNET and OTHER. For any other error the button is
        // disabled, so a listener left from an earlier call stays attached but cannot fire.
        if(error.equals(LoginError.NO_INTERNET) || error.equals(LoginError.OTHER)) {
            retry.setOnClickListener(onRetryClicked);
            retry.setEnabled(true);
        }
        else retry.setEnabled(false);
    }

    public void onBlock(LoginError error, OnClickListener onBlockClicked) {
        view.setVisibility(VISIBLE);
        progressContainer.setVisibility(INVISIBLE);
        errorContainer.setVisibility(INVISIBLE);
        blockContainer.setVisibility(VISIBLE);

        blockText.setText(error.stringRes);

        block.setOnClickListener(onBlockClicked);
        block.setEnabled(true);
    }

    public void onDone() {
        view.setVisibility(INVISIBLE);
        progressContainer.setVisibility(INVISIBLE);
        errorContainer.setVisibility(INVISIBLE);
        // Dropping the retry listener releases the finished request's callback from the button.
        retry.setOnClickListener(null);
    }

    // endregion

}
