/*
 * Clears a linked error label whenever the watched text changes, so a stale validation message
 * disappears as soon as the user edits the field.
 */
package com.lormebex.sdk.reuseable;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public class CETextChangeListener implements TextWatcher {

    private TextView errorView;

    public CETextChangeListener(TextView errorView) {
        this.errorView = errorView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Runs on every edit, including deletions and edits that leave the text the same.
        errorView.setText("");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
