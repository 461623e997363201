package com.lormebex.sdk.reuseable;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public class CETextChangeListener implements TextWatcher {

    private TextView editText;

    public CETextChangeListener(TextView editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        editText.setText("");
    }

    @Override
    public void afterTextChanged(Editable arg0) {

    }
}
