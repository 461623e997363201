/*
 * Contract for VK sign-in: init and refreshContext prepare the bridge, login starts an interactive
 * VK login, handleActivityResult feeds the returned result back, and loginWithToken reuses an
 * existing VK token.
 */
package com.lormebex.sdk.bridge;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lormebex.sdk.passport.UICallback;
import com.vk.sdk.VKAccessToken;

public interface VKLoginBridge {
    void init(Activity activity);

    void refreshContext(Activity activity);

    void login(Fragment fragment, UICallback callback);

    void loginWithToken(VKAccessToken token, UICallback callback);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void interruptAutoLogin(boolean interrupt);
}
