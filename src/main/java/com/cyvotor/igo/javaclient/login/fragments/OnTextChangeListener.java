/*
 * TextWatcher adapter that reduces each change to the new text and the count of replaced
 * characters, leaving the before and after callbacks empty.
 */
package com.cyvotor.igo.javaclient.login.fragments;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class OnTextChangeListener implements TextWatcher {
    public abstract void onChange(CharSequence s, int before);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.onChange(s, before);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
