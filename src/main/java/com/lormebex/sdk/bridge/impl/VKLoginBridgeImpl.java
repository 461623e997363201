/*
 * Signs a user in through VK and exchanges the VK access token for a Gump session. init sets
 * VKSdk's static state by reflection. login or loginWithToken obtain a VK token, and
 * handleActivityResult routes the VK result to checkVKLogin, which posts the token and VK user id
 * to the server through ApiHelper. The callback given to login is stored and reused when the
 * activity result arrives. isProcessing is shared between the result handler and the request, so a
 * VK result that arrives during an upload is dropped.
 */
package com.lormebex.sdk.bridge.impl;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bridge.VKLoginBridge;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.http.PassportResponse;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.utils.Logger;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.lang.reflect.Field;

import rx.Subscriber;

/**
 * Basic login wrapper for VKSDK
 */
public class VKLoginBridgeImpl implements VKLoginBridge {
    private static final String TAG = "VKLoginBridgeImpl";

    /**
     * Set by login and read in handleActivityResult; if a result arrives with no prior login call
     * it stays null, and the null checks below then report nothing.
     */
    private UICallback callback;
    /**
     * Only refreshContext assigns this and init does not, so refreshContext must run before a
     * successful server response, because onNext hands this Activity to GumpPreference.
     */
    private Activity context;
    private boolean interruptAutoLogin = false;

    /**
     * True from the start of a server check until its onCompleted or onError; onResult skips any
     * VK result that arrives while it is true.
     */
    private boolean isProcessing = false;

    @Override
    public void init(Activity context) {
        // The fields are set in order and each lookup can throw; if one throws, the later
        // assignments and wakeUpSession are skipped and the exception is only printed.
        try {
            // Static way to set the VK appId
            Field sAppId = VKSdk.class.getDeclaredField("sCurrentAppId");
            sAppId.setAccessible(true);
            // For a static field Field.set ignores its target argument, so passing VKSdk.class has
            // the same effect as passing null.
            sAppId.set(VKSdk.class, GumpSDK.VKID);
            Field sCurrentApiVersion = VKSdk.class.getDeclaredField("sCurrentApiVersion");
            sCurrentApiVersion.setAccessible(true);
            sCurrentApiVersion.set(VKSdk.class, "5.21");

            // Reset the login state before waking up the session
            Field sCurrentLoginState = VKSdk.class.getDeclaredField("sCurrentLoginState");
            sCurrentLoginState.setAccessible(true);
            sCurrentLoginState.set(VKSdk.class, VKSdk.LoginState.Unknown);
            // Uses the application context, so the session is not tied to the Activity passed in.
            VKSdk.wakeUpSession(context.getApplicationContext());

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshContext(Activity context) {
        this.context = context;
    }

    @Override
    public void login(Fragment fragment, UICallback callback) {
        // Stored before VK opens so the activity result can report to it; a later login call
        // replaces it, so only the most recent caller is notified.
        this.callback = callback;
        // VKSdk takes an Activity; the result comes back to it, and ContainerActivity hands it to
        // Passport.onActivityResult.
        VKSdk.login(fragment.getActivity(), new String[]{
                "nohttps", "friends", "wall", "photos",
                "messages", "docs"
        });
    }

    @Override
    public void loginWithToken(VKAccessToken currentAccessToken, UICallback callback) {
        // A null or expired token fails at once with CODE_PLAT_TOKEN_EXPIRED and no network call;
        // callback is used here without a null check, so it must be non-null.
        if (null == currentAccessToken || currentAccessToken.isExpired()) {
            callback.onError(UICallback.CODE_PLAT_TOKEN_EXPIRED, "VK token is expired");
        } else {
            checkVKLogin(currentAccessToken.accessToken, currentAccessToken.userId, callback);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns VKSdk.onActivityResult's own result, so the caller can tell whether VK consumed
        // this request.
        return VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {

            @Override
            public void onResult(VKAccessToken res) {
                if (isProcessing) {
                    Logger.d(TAG, "VK login result is being uploaded.The task is duplicated.");
                    return;
                }
                // Uses the callback stored by login, not one passed to this method.
                checkVKLogin(res.accessToken, res.userId, callback);
            }

            @Override
            public void onError(VKError error) {
                if (callback != null) {
                    callback.onError(UICallback.CODE_ERR, error.errorMessage);
                }
                Logger.w(TAG, "Vk login error:" + error.errorMessage);
            }
        });
    }

    private void checkVKLogin(String accessToken, String vkUid, final UICallback callback) {
        // Set before subscribing so that a VK result delivered while this request runs is ignored
        // by onResult.
        isProcessing = true;
        ApiHelper.obtain().checkVKLogin(accessToken, vkUid).subscribe(new Subscriber<PassportResponse>() {
            @Override
            public void onCompleted() {
                isProcessing = false;
            }

            @Override
            public void onError(Throwable t) {
                isProcessing = false;
                VKSdk.logout();
                if (callback != null) {
                    callback.onError(UICallback.CODE_NETWORK_ERROR, t.getMessage());
                }
            }

            @Override
            public void onNext(PassportResponse passportResponse) {
                // Success needs both a non-null response and CODE_OK; anything else logs out of VK
                // and reports CODE_ERR with a fixed message.
                if (null != passportResponse && passportResponse.getCode() == Constants.Code.CODE_OK) {
                    // Records VK as the auto-login and last passport type and saves the nick and
                    // Gump uid before the user object is built.
                    GumpPreference.getPreference(context).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_VK);
                    GumpPreference.getPreference(context).setLastPassportType(GumpPreference.ACCOUNT_TYPE_VK);
                    GumpPreference.getPreference(context).setQuickUName(passportResponse.getNick());
                    GumpPreference.getPreference(context).setGumpUid(passportResponse.getUserId());
                    GumpSessionKey sessionKey = GumpSessionKey.createFromString(passportResponse.getSessionKey());
                    // The parsed key becomes the SDK-wide current session key, and GumpSDK.uid is
                    // set, both before the callback receives the user.
                    GumpSessionKey.setCurrentAccessToken(sessionKey);
                    GumpSDK.uid = passportResponse.getUserId();

                    GumpUser user = new GumpUser();
                    user.setAccountType(GumpPreference.ACCOUNT_TYPE_VK);
                    user.setSessionKey(sessionKey);
                    user.setUid(passportResponse.getUserId());
                    if (callback != null) {
                        callback.onActionSucced(UICallback.ACTION_LOGIN, user);
                    }
                } else {
                    VKSdk.logout();
                    if (callback != null) {
                        callback.onError(UICallback.CODE_ERR, "response error");
                    }
                }
            }
        });
    }

    @Override
    public void interruptAutoLogin(boolean interrupt) {
        interruptAutoLogin = interrupt;
    }
}
