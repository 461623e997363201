/*
 * Contract for WeChat sign-in: prepare with init, start with login, or reuse a stored token
 * through loginWithToken.
 */
package com.lormebex.sdk.bridge;

import android.app.Activity;

import com.lormebex.sdk.passport.UICallback;

public interface WechatBridge {

    void init(Activity activity);

    void refreshContext(Activity activity);

    void login();

    boolean isInstallWX();

    void loginWithToken(UICallback callback);

}
