/*
 * Routes account actions to the server API and reports each outcome through a UICallback: quick
 * guest login, email login, session re-verification, password change and reset, third-party logins
 * and logout. One instance is created lazily by getInstance, which must run before any other use,
 * because the constructor reads the stored activity. The constructor builds only the provider
 * handlers whose settings flag is on. Each network call is an RxJava subscription; success codes
 * become a GumpUser or null for onActionSucced, and other codes or stream errors become UICallback
 * error codes. The current Gump session key is shared state: email login and verification store
 * it, loginWith* methods reuse it while unexpired, and logout clears it.
 */
package com.lormebex.sdk.passport;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.WXCallbackActivity;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bridge.FBLoginBridge;
import com.lormebex.sdk.bridge.VKLoginBridge;
import com.lormebex.sdk.bridge.WechatBridge;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.http.PassportResponse;
import com.lormebex.sdk.http.SimpleResponse;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.fb.FBLoginHandler;
import com.lormebex.sdk.passport.google.GoogleLoginHandler;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.line.LineLoginHandler;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.SecurityUtil;
import com.vk.sdk.VKAccessToken;

import java.util.Date;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Passport {
    private static final String TAG = "Passport";
    /**
     * Sole instance, created on the first getInstance call and kept in this static field.
     */
    private static Passport passport;
    /**
     * Replaced on every getInstance call; session verification, logout and the constructor read
     * it, so they use the most recent activity.
     */
    private static Activity currentActivity;
    /**
     * Time in milliseconds when dispatchLogin last ran; calculateDelay measures its 3000 ms window
     * from here.
     */
    private long startAutoLogin;
    private FBLoginHandler fbLoginHandler;
    private GoogleLoginHandler googleLoginHandler;
    private LineLoginHandler lineLoginHandler;

    /**
     * Field initializers run before the constructor body and this one reads currentActivity, so
     * getInstance must store the activity before constructing.
     */
    private Handler handler=new Handler(Passport.currentActivity.getMainLooper());

    //处理VK自动登陆的打断
    private VKLoginBridge vkBridge;

    //微信支持
    private WechatBridge wechatBridge;

    /**
     * Passes true to the VK bridge, while dispatchLogin passes false; passport must already exist,
     * so getInstance has to be called first.
     */
    public static void interruptAutoLogin() {
        if (passport.vkBridge != null) {
            passport.vkBridge.interruptAutoLogin(true);
        }
    }

    /**
     * Every call stores the activity and refreshes the VK and WeChat bridges with it. The FB,
     * Google and Line handlers keep the activity from the first call, and the settings flags are
     * read only then.
     */
    public static Passport getInstance(Activity activity) {
        currentActivity = activity;
        Logger.d(TAG, "activity=" + activity);
        if (passport == null) {
            passport = new Passport();
        }

        if (passport.vkBridge != null) {
            passport.vkBridge.refreshContext(currentActivity);
        }
        if (passport.wechatBridge != null) {
            passport.wechatBridge.refreshContext(currentActivity);
        }

        return passport;
    }

    /**
     * 处理FB和VK的登陆SDK的获取
     */
    private Passport() {
        // Each provider is set up only when its settings flag is on; otherwise its field stays
        // null and the flows that need it skip it.
        if (GumpSDK.getSettings().isFbEnable()) {
            fbLoginHandler = new FBLoginHandler(currentActivity);
        }

        if (GumpSDK.getSettings().isVkEnable()) {
            vkBridge = createVKBridge();
            // Null when the implementation class could not be loaded, in which case VK stays off.
            if (vkBridge != null) {
                vkBridge.init(currentActivity);
            }
        }

        if (GumpSDK.getSettings().isGoogleEnable()) {
            googleLoginHandler = new GoogleLoginHandler(currentActivity);
        }

        if (GumpSDK.getSettings().isWechatEnable()) {
            wechatBridge = createWechatBridge();
            if (wechatBridge != null) {
                wechatBridge.init(currentActivity);
            }
        }

        if (GumpSDK.getSettings().isLineEnable()) {
            lineLoginHandler = new LineLoginHandler(currentActivity);
        }
    }

    /**
     * False when WeChat is disabled or its bridge could not be created.
     */
    public boolean isInstalledWX() {
        if (wechatBridge != null) {
            return wechatBridge.isInstallWX();
        }
        return false;
    }

    private VKLoginBridge createVKBridge() {
        try {
            // The VK implementation is loaded by name, so VK works only when that class is
            // packaged. A missing class or failed instantiation is printed and yields null.
            Class clazz = Class.forName("com.lormebex.sdk.bridge.impl.VKLoginBridgeImpl");

            return (VKLoginBridge) clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    private WechatBridge createWechatBridge() {
        try {
            // Same reflective loading as createVKBridge, for WeChat; null on failure.
            Class clazz = Class.forName("com.lormebex.sdk.bridge.impl.WechatBridgeImpl");

            return (WechatBridge) clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    private FBLoginBridge createFBBridge() {
        try {
            Class clazz = Class.forName("com.lormebex.sdk.bridge.impl.FBLoginBridgeImpl");

            return (FBLoginBridge) clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * accountType, one of the GumpPreference.ACCOUNT_TYPE_* values, picks the flow. Any other value
     * does nothing and fires no callback.
     */
    public void dispatchLogin(Fragment fragment, int accountType, final UICallback callback) {
        // Start of the 3000 ms window used by calculateDelay.
        startAutoLogin = System.currentTimeMillis();
        Logger.d(TAG, "dispatchLogin type=" + accountType);
        if (vkBridge != null) {
            // Passes false before each dispatch, the opposite of the static interruptAutoLogin.
            vkBridge.interruptAutoLogin(false);
        }
        switch (accountType) {
            case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
                // Only the quick-registration and email-session cases use the fragment's activity;
                // the provider cases rely on currentActivity.
                doFakeLogin(fragment.getActivity(), callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_REG://用一个session进行登陆验证
                doVerSessionKey(fragment.getActivity(), accountType, callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_FB:
            case GumpPreference.ACCOUNT_TYPE_FB_WEB:
                loginWithFBToken(callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_VK:
                loginWithVKToken(callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                loginWithGoogle(callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_WECHAT:
                loginWithWechatToken(callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_LINE:
                loginWithLineToken(callback);
            default:
                break;
        }

    }

    /***************************** 快速登录 *****************************/
    public void doFakeLogin(final Activity activity, final UICallback callback) {
        // Asks the server for a guest account. On CODE_OK it records quick-reg as both the last
        // and the auto-login type and sets GumpSDK.uid. It then builds a GumpUser from the
        // response's user id and session string. Unlike doLogin, it calls neither
        // setCurrentAccessToken nor setGumpUid.
        ApiHelper.obtain().quickLogin()
                .subscribe(new Subscriber<PassportResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any stream error here is reported as CODE_ERR, not CODE_NETWORK_ERROR.
                        if (callback != null) {
                            callback.onError(UICallback.CODE_ERR, "network error");
                        }
                    }

                    @Override
                    public void onNext(final PassportResponse response) {
                        Logger.i(TAG, "quickLogin resp:" + response);
                        if (response.getCode() == Constants.Code.CODE_OK) {
                            GumpSDK.uid = response.getUserId();
                            GumpPreference.getPreference(activity).setLastPassportType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
                            GumpPreference.getPreference(activity).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);

                            GumpUser user = new GumpUser();
                            user.setAccountType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
                            user.setSessionKey(GumpSessionKey.createFromString(response.getSessionKey()));
                            user.setUid(response.getUserId());
                            if (callback != null) {
                                callback.onActionSucced(UICallback.ACTION_LOGIN, user);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(UICallback.CODE_ERR, "quick login respose error");
                            }
                        }
                    }
                });
    }

    private void doVerSessionKey(final Activity activity, final int accountType, final UICallback callback) {
        // Re-validates the stored Gump session by sending its token with the uid that doLogin
        // saved. On CODE_OK it refreshes the expiry while keeping the same token string.
        final GumpSessionKey gumpSessionKey = GumpSessionKey.getCurrentAccessToken(AccessToken.TokenOrigin.GUMP_SESSION);

        // With no stored session there is nothing to verify, so it fails at once without a
        // request.
        if (gumpSessionKey == null) {
            if (callback != null) {
                callback.onError(UICallback.CODE_ERR, "session is not exists");
            }
            return;
        }

        final String uid = GumpPreference.getPreference(activity).getGumpUid();

        Map<String, Object> map = ApiHelper.obtain().assembleCommonParam();
        map.put("sessionKey", gumpSessionKey.token);
        map.put("userId", uid);
        ApiHelper.obtain().veriSession(map).subscribe(new Subscriber<PassportResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Logger.debugToast(activity, "服务器无返回数据！！");
                if (callback != null) {
                    callback.onError(UICallback.CODE_NETWORK_ERROR, "network error");
                }
            }

            @Override
            public void onNext(PassportResponse response) {
                if (response.getCode() == Constants.Code.CODE_OK) {
                    long expiresTime = response.getExpires();
                    if (expiresTime > 0) {
                        GumpSDK.uid = uid;

                        // expires is in seconds: with 3600 the new key expires 3600 * 1000 ms, one
                        // hour, after the response arrives.
                        GumpSessionKey sessionKey = new GumpSessionKey(gumpSessionKey.token,
                                new Date(new Date().getTime() + expiresTime * 1000));
                        // Replacing the stored session lets hasValidSessionKey see the new expiry
                        // on later calls.
                        GumpSessionKey.setCurrentAccessToken(sessionKey);
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(sessionKey);
                        user.setAccountType(accountType);

                        if (callback != null) {
                            callback.onActionSucced(UICallback.ACTION_LOGIN, user);
                        }
                    }
                } else {
                    Logger.debugToast(activity, "response:" + response);
                    if (callback != null) {
                        callback.onError(UICallback.CODE_ERR, "verify session response has error");
                    }
                }
            }
        });
    }

    /**
     * ******************************* 启用邮箱登录 *****************************************
     */
    public void doLogin(final Activity activity, final String uName, String pw, final UICallback callback) {
        // The password goes through SecurityUtil.encryptPasswd before sending. The response code
        // chooses success or one of three error codes.
        Map<String, Object> map = ApiHelper.obtain().assembleCommonParam();
        map.put(Constants.Keys.EMAIL, uName);
        map.put(Constants.Keys.PWD_ENCRYPT, SecurityUtil.encryptPasswd(pw));
        ApiHelper.obtain().login(map)
                .subscribe(new Subscriber<PassportResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError(UICallback.CODE_ERR, "network error");
                        }
                    }

                    @Override
                    public void onNext(PassportResponse response) {
                        if (response.getCode() == Constants.Code.CODE_OK) {
                            // Stores ACCOUNT_TYPE_REG, the name and the uid. The uid is what
                            // doVerSessionKey later sends with the session key.
                            GumpPreference.getPreference(activity).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_REG);
                            GumpPreference.getPreference(activity).setLastPassportType(GumpPreference.ACCOUNT_TYPE_REG);
                            GumpPreference.getPreference(activity).setQuickUName(uName);
                            GumpPreference.getPreference(activity).setGumpUid(response.getUserId());
                            GumpPreference.getPreference(activity).addUserHistory(uName);

                            // The session is made current before the callback, so code run in
                            // onActionSucced already sees it.
                            GumpSessionKey sessionKey = GumpSessionKey.createFromString(response.getSessionKey());
                            GumpSessionKey.setCurrentAccessToken(sessionKey);
                            GumpSDK.uid = response.getUserId();

                            if (callback != null) {
                                GumpUser user = new GumpUser();
                                user.setUid(response.getUserId());
                                user.setSessionKey(sessionKey);
                                user.setAccountType(GumpPreference.ACCOUNT_TYPE_REG);
                                callback.onActionSucced(UICallback.ACTION_LOGIN, user);
                            }

                        } else if (response.getCode() == Constants.Code.CODE_INVALID_PWD) {
                            if (callback != null) {
                                callback.onError(UICallback.CODE_INVILAD_PWD, "password is invilad");
                            }
                        } else if (response.getCode() == Constants.Code.CODE_USER_NOT_EXIST) {
                            if (callback != null) {
                                callback.onError(UICallback.CODE_USER_NOT_EXIST, "user is not exists");
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(UICallback.CODE_ERR, "login response error");
                            }
                            Logger.debugToast(activity, "response:" + response);
                        }
                    }
                });
    }

    /*****************修改密码********************/
    public void modPassword(final Activity activity, String uid, String oldPwd, String newPwd, final UICallback callback) {
        // Both old and new passwords are encrypted before sending; success carries null data.
        ApiHelper.obtain().modPwd(uid, SecurityUtil.encryptPasswd(oldPwd), SecurityUtil.encryptPasswd(newPwd))
                .subscribe(new Subscriber<SimpleResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(UICallback.CODE_NETWORK_ERROR, "network has error");
                        }
                    }

                    @Override
                    public void onNext(SimpleResponse response) {
                        int code = response.getCode();
                        // Invalid password and unknown user get their own UICallback codes; every
                        // other server code becomes CODE_ERR.
                        switch (code) {
                            case Constants.Code.CODE_OK:
                                if (callback != null) {
                                    callback.onActionSucced(UICallback.ACTION_MODPWD, null);
                                }
                                break;
                            case Constants.Code.CODE_INVALID_PWD:
                                if (callback != null) {
                                    callback.onError(UICallback.CODE_INVILAD_PWD, "password is invalid");
                                }
                                break;
                            case Constants.Code.CODE_USER_NOT_EXIST:
                                if (callback != null) {
                                    callback.onError(UICallback.CODE_USER_NOT_EXIST, "user is not exists");
                                }
                                break;
                            default:
                                if (callback != null) {
                                    callback.onError(UICallback.CODE_ERR, "modpass response has error");
                                }
                                break;
                        }
                    }
                });
    }

    /*****************走reset 流程设置密码********************/
    public void resetPwd(Activity activity, String account, String newPwd, final UICallback callback) {
        ApiHelper.obtain().resetPwd(account, newPwd)
                .subscribe(new Subscriber<SimpleResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(UICallback.CODE_NETWORK_ERROR, "network has error");
                        }
                    }

                    @Override
                    public void onNext(SimpleResponse response) {
                        // A null response fires no callback. There is no invalid-password branch
                        // here, so that server code becomes CODE_ERR.
                        if (response != null) {
                            if (response.getCode() == Constants.Code.CODE_OK) {
                                if (callback != null) {
                                    callback.onActionSucced(UICallback.ACTION_RESET_PWD, null);
                                }
                            } else if (response.getCode() == Constants.Code.CODE_USER_NOT_EXIST) {
                                if (callback != null) {
                                    callback.onError(UICallback.CODE_USER_NOT_EXIST, "user is not exists");
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(UICallback.CODE_ERR, "reset password response has error");
                                }
                            }
                        }
                    }
                });
    }

    public void loginVK(Fragment fragment, UICallback callback) {
        // Without a VK bridge nothing happens and the callback is never called.
        if (vkBridge != null) {
            vkBridge.login(fragment, callback);
        }
    }

    /**
     * 发起微信登录
     */
    public void loginWechat(UICallback callback) {
        if (wechatBridge != null) {
            // The callback is stored before login starts so that WXCallbackActivity can reach it;
            // without a bridge neither step happens.
            WXCallbackActivity.callback = callback;
            wechatBridge.login();
        }
    }

    /**
     * Same rule for every loginWith* method: a stored, unexpired Gump session is checked with the
     * server instead of exchanging the provider token. The type passed to doVerSessionKey is the
     * account type reported back; here it is ACCOUNT_TYPE_FB even when dispatched as
     * ACCOUNT_TYPE_FB_WEB. With no valid session and no handler, no callback fires.
     */
    public void loginWithFBToken(final UICallback callback) {
        if (!hasValidSessionKey()) {
            if (fbLoginHandler != null) {
                fbLoginHandler.loginGumpWithFBAccessToken(AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.FB_TOKEN), callback);
            }
        } else {
            doVerSessionKey(currentActivity, GumpPreference.ACCOUNT_TYPE_FB, callback);
        }
    }

    public void loginWithGoogle(final UICallback callback) {
        if (!hasValidSessionKey()) {
            if (googleLoginHandler != null) {
                googleLoginHandler.loginGumpWithAccessToken(AccessToken
                        .getCurrentAccessToken(AccessToken.TokenOrigin.GOOGLE_TOKEN), callback);
            }
        } else {
            doVerSessionKey(currentActivity, GumpPreference.ACCOUNT_TYPE_GOOGLE, callback);
        }
    }

    public void loginWithVKToken(final UICallback callback) {
        if (!hasValidSessionKey()) {
            if (vkBridge != null) {
                // The VK token comes from the VK SDK's currentToken rather than from AccessToken.
                vkBridge.loginWithToken(VKAccessToken.currentToken(), callback);
            }
        } else {
            doVerSessionKey(currentActivity, GumpPreference.ACCOUNT_TYPE_VK, callback);
        }
    }

    public void loginWithWechatToken(final UICallback callback) {
        if (!hasValidSessionKey()) {
            if (wechatBridge != null) {
                // No token is passed to the WeChat bridge here, unlike the other providers.
                wechatBridge.loginWithToken(callback);
            }
        } else {
            doVerSessionKey(currentActivity, GumpPreference.ACCOUNT_TYPE_WECHAT, callback);
        }
    }

    public void loginWithLineToken(final UICallback callback) {
        if (!hasValidSessionKey()) {
            if (lineLoginHandler != null) {
                lineLoginHandler.loginGumpWithLineAccessToken(AccessToken.
                        getCurrentAccessToken(AccessToken.TokenOrigin.LINE_TOKEN), callback);
            }
        } else {
            doVerSessionKey(currentActivity, GumpPreference.ACCOUNT_TYPE_LINE, callback);
        }
    }

    public void logout(final UICallback callback) {
        // With no stored session, logout is reported as successful at once and no request is made.
        String uid = GumpPreference.getPreference(currentActivity).getGumpUid();
        GumpSessionKey gumpSessionKey = GumpSessionKey.getCurrentAccessToken(AccessToken.TokenOrigin.GUMP_SESSION);
        if (gumpSessionKey == null) {
            if (callback != null) {
                callback.onActionSucced(UICallback.ACTION_LOGOUT, null);
            }
            return;
        }
        final String sessionKey = gumpSessionKey.token;

        // The request runs on the io scheduler and its results are delivered on the main thread.
        ApiHelper.obtain().logout(uid, sessionKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        // onCompleted follows onNext, so on success the session is already cleared
                        // when the callback fires.
                        if (callback != null) {
                            callback.onActionSucced(UICallback.ACTION_LOGOUT, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        //无论如何清空本地用户会话
                        GumpSessionKey.setCurrentAccessToken(new NullAccessToken(AccessToken.TokenOrigin.GUMP_SESSION));

                        // A failed request is still reported to the callback as a successful
                        // logout.
                        if (callback != null) {
                            callback.onActionSucced(UICallback.ACTION_LOGOUT, null);
                        }
                    }

                    @Override
                    public void onNext(ResponseBody bodyResponse) {
                        // A NullAccessToken with the GUMP_SESSION origin is stored rather than
                        // null.
                        GumpSessionKey.setCurrentAccessToken(new NullAccessToken(AccessToken.TokenOrigin.GUMP_SESSION));
                    }
                });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only VK consumes activity results; the method returns false when no VK bridge exists.
        return vkBridge != null ? vkBridge.handleActivityResult(requestCode, resultCode, data) : false;
    }


    private long calculateDelay() {
        // Milliseconds left in a 3000 ms window since dispatchLogin, never below zero: 1200 ms
        // elapsed gives 1800, and 5000 ms elapsed gives 0.
        long t = 3000 - (System.currentTimeMillis() - startAutoLogin);
        return t >= 0 ? t : 0;
    }


    private boolean hasValidSessionKey() {
        GumpSessionKey gumpSessionKey = GumpSessionKey.getCurrentAccessToken(AccessToken.TokenOrigin.GUMP_SESSION);
        // A missing session and an expired one both count as invalid, which sends the loginWith*
        // methods into the provider flow.
        return gumpSessionKey != null && !gumpSessionKey.isExpired();
    }

    public boolean hasValidFBToken() {
        return FBAccessToken.getCurrentAccessToken() != null && !FBAccessToken.getCurrentAccessToken().isExpired();

    }

    public boolean hasValidGoogleToken() {
        return AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GOOGLE_TOKEN) != null &&
                !AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GOOGLE_TOKEN).isExpired();
    }

    public boolean hasValidLineToken() {
        // Line validity follows the refresh token's expiry through isRFTokenExpired, not
        // isExpired.
        return LineAccessToken.getCurrentAccessToken() != null &&
                !LineAccessToken.getCurrentAccessToken().isRFTokenExpired();
    }

    public boolean hasValidWechatToken() {
        return WechatAccessToken.getCurrentAccessToken() != null &&
                !WechatAccessToken.getCurrentAccessToken().isExpired();
    }
    public boolean hasValidVkToken(){
        // The VK SDK token is read once and then checked for null and expiry.
        VKAccessToken vkAccessToken=VKAccessToken.currentToken();
        return vkAccessToken!=null && !vkAccessToken.isExpired();
    }
}
