/*
 * One digit box in a verification-code row. It inflates a layout with a text view and a cursor
 * image, and lets callers fill or reset the digit and show or hide the cursor. An empty box shows
 * a gray "0" placeholder; setCode switches to the primary text color, so filled and empty boxes
 * differ only by color.
 */
package com.cyvotor.igo.javaclient.login.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.vietmap.S2OBU.R;

public class CodeItem extends FrameLayout {

    private View view;
    private TextView code;
    private AppCompatImageView cursor;

    public CodeItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // The layout is inflated with a null parent and then attached by addView below, so its
        // root becomes this frame's only child.
        view = inflate(context, R.layout.component_code_item, null);
        code = view.findViewById(R.id.ci_tvCode);
        cursor = view.findViewById(R.id.ci_ivCursor);

        code.setTextColor(ContextCompat.getColor(context, R.color.InactiveGray));
        code.setText("0");
        cursor.setVisibility(INVISIBLE);

        addView(view);
    }

    // region | Public methods

    public void setCode(char c) {
        code.setTextColor(ContextCompat.getColor(getContext(), R.color.PrimaryText));
        code.setText(String.valueOf(c));
    }

    public void clearCode() {
        code.setTextColor(ContextCompat.getColor(getContext(), R.color.InactiveGray));
        code.setText("0");
    }

    public void setCursor(boolean enabled) {
        if(enabled) cursor.setVisibility(VISIBLE);
        else cursor.setVisibility(INVISIBLE);
    }

    // endregion

}
