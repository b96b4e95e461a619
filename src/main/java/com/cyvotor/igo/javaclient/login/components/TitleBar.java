/*
 * Title bar with a text title and a back arrow that stays hidden until a back handler is set. The
 * arrow's alpha also serves as its enabled state. enableOnBack and disableOnBack change only the
 * alpha, and both the click wrapper and isBackEnabled test for an alpha of exactly 1.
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

import com.vietmap.S2OBU.R;

public class TitleBar extends FrameLayout {

    private View view;
    private AppCompatImageView back;
    private TextView titleText;

    public TitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        view = inflate(context, R.layout.component_title_bar, null);

        back = view.findViewById(R.id.tb_ibBack);
        titleText = view.findViewById(R.id.tb_tvTitle);

        back.setVisibility(INVISIBLE);

        addView(view);
    }

    // region | Public methods

    public void setOnBack(OnClickListener listener) {
        back.setVisibility(VISIBLE);
        // The handler runs only while the arrow is fully opaque, so a dimmed arrow swallows taps
        // rather than being disabled.
        back.setOnClickListener((v) -> {
            if(back.getAlpha() == 1) listener.onClick(v);
        });
    }

    public void clearOnBack() {
        back.setVisibility(INVISIBLE);
        back.setOnClickListener(null);
    }

    public void disableOnBack() {
        back.setAlpha(0.2f);
    }

    public void enableOnBack() {
        back.setAlpha(1f);
    }

    public boolean isBackEnabled() {
        return back.getAlpha() == 1;
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setTitle(int title) {
        titleText.setText(title);
    }

    public void setTitleColor(int color) {
        // Looks up the title view again by the same id that titleText was found by.
        TextView txtTitle = view.findViewById(R.id.tb_tvTitle);
        txtTitle.setTextColor(color);
    }

    public String getTitleText() {
        TextView txtTitle = view.findViewById(R.id.tb_tvTitle);
        return txtTitle.getText().toString();
    }

    // endregion


}
