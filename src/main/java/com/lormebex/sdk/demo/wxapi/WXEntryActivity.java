/*
 * Activity whose onCreate only defers to WXCallbackActivity, so all handling stays in that parent
 * class.
 */
package com.lormebex.sdk.demo.wxapi;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lormebex.sdk.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
