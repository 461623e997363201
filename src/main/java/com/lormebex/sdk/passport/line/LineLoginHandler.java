/*
 * Signs a user into the Gump backend with a LINE token. loginGumpWithLineAccessToken drops
 * duplicate calls and rejects tokens whose refresh window has passed. checkLineToken then sends
 * either the access token or the refresh token to the server. On a usable reply it stores the
 * returned LINE token, records LINE as the login type in GumpPreference, installs the session key,
 * sets the global uid and reports a GumpUser through the UICallback. A failed request or unusable
 * reply clears the LINE token through logout and reports CODE_ERR.
 */
package com.lormebex.sdk.passport.line;

import android.app.Activity;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.NullAccessToken;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.service.ApiService;
import com.lormebex.sdk.utils.Logger;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class LineLoginHandler {

    /**
     * Used as the context for GumpPreference once the server replies.
     */
    private Activity currentActivity;

    private static final String TAG = "LineLoginHandler";
    /**
     * Set when a request starts and cleared only in the subscriber's onCompleted or onError. A
     * second login attempted while a request is running is dropped with only a log line.
     */
    private boolean isProcessing = false;

    public LineLoginHandler(Activity activity) {
        currentActivity = activity;
    }

    public void loginGumpWithLineAccessToken(LineAccessToken accessToken, final UICallback callback){
        if (isProcessing) {
            Logger.d(TAG, "Line login result is being uploaded,the task is duplicated.");
            return;
        }

        // This check comes before the in-flight flag is set, so the early return leaves
        // isProcessing unchanged. The caller gets CODE_PLAT_TOKEN_EXPIRED and no network call is
        // made.
        if (accessToken.isRFTokenExpired()) {
            if (callback != null) {
                callback.onError(UICallback.CODE_PLAT_TOKEN_EXPIRED, "Line token is expired");
            }
            return;
        }

        checkLineToken(accessToken, callback);
    }

    public static void logout() {
        // The current token is replaced by a NullAccessToken of LINE origin rather than by null.
        LineAccessToken.setCurrentAccessToken(new NullAccessToken(AccessToken.TokenOrigin.LINE_TOKEN));
    }

    private void checkLineToken(LineAccessToken accessToken, final UICallback callback) {
        isProcessing = true;
        // An expired access token is replaced by its refresh token
        String token = accessToken.isExpired()
                ? ""
                : accessToken.getToken();
        String rfToken = accessToken.isExpired()
                ? accessToken.getRefreshToken()
                : "";
        // Exactly one of the two token values is non-empty. The user id is sent in both cases.
        ApiHelper.obtain().checkLineToken(token, rfToken, accessToken.getUserId()).subscribe(new Subscriber<ResponseBody>() {

            @Override
            public void onCompleted() {
                isProcessing = false;
            }

            @Override
            public void onError(Throwable e) {
                isProcessing = false;
                logout();
                if (callback != null) {
                    callback.onError(UICallback.CODE_ERR, e.getMessage());
                }
            }

            @Override
            public void onNext(ResponseBody responseBody) {

                JSONObject json = null;
                try {
                    // A body that cannot be read or is not JSON leaves json null, which falls
                    // through to the logout and "response error" branch below.
                    json = new JSONObject(responseBody.string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    UserInfo userInfo = ApiService.parse(json);
                    LineAccessToken token = ApiService.parseLineAccessToken(json);

                    // The LINE token from the reply is stored whenever one is present. If user
                    // info is then missing, logout replaces it again.
                    if (token != null) {
                        LineAccessToken.setCurrentAccessToken(token);
                    }

                    if (userInfo != null) {
                        GumpPreference.getPreference(currentActivity).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
                        GumpPreference.getPreference(currentActivity).setLastPassportType(GumpPreference.ACCOUNT_TYPE_LINE);
                        GumpPreference.getPreference(currentActivity).setQuickUName(userInfo.nick);
                        GumpPreference.getPreference(currentActivity).setGumpUid(userInfo.userId);

                        // The session key becomes the current Gump token before the callback
                        // fires, so code reacting to ACTION_LOGIN already sees it.
                        final GumpSessionKey sessionKey = GumpSessionKey.createFromString(userInfo.sessionKey);
                        GumpSessionKey.setCurrentAccessToken(sessionKey);

                        // set global uid
                        GumpSDK.uid = userInfo.userId;

                        GumpUser user = new GumpUser();
                        user.setAccountType(GumpPreference.ACCOUNT_TYPE_LINE);
                        user.setSessionKey(sessionKey);
                        user.setUid(userInfo.userId);
                        Logger.d(TAG, "activity is " + (currentActivity == null ? "" : "not ") + "null");
                        if (callback != null) {
                            callback.onActionSucced(UICallback.ACTION_LOGIN, user);
                        }
                    } else {
                        logout();
                        if (callback != null) {
                            callback.onError(UICallback.CODE_ERR, "response error");
                        }
                    }
                } else {
                    logout();
                    if (callback != null) {
                        callback.onError(UICallback.CODE_ERR, "response error");
                    }
                }
            }
        });
    }
}
