/*
 * Signs a user in through WeChat and exchanges a stored WeChat token for a Gump session. init
 * creates and registers the IWXAPI handle that login and isInstallWX use, so init must run first.
 * login only sends the authorization request. The token check runs through loginWithToken, which
 * reads WechatAccessToken's current token and passes it to checkWechatToken for the server call.
 */
package com.lormebex.sdk.bridge.impl;

import android.app.Activity;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bridge.WechatBridge;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.http.PassportResponse;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import rx.Subscriber;

public class WechatBridgeImpl implements WechatBridge {

    private static final String TAG = "WechatBridgeImpl";
    /**
     * Set by init and refreshContext; login finishes this Activity, and onNext passes it to
     * GumpPreference.
     */
    private Activity context;

    private IWXAPI api;

    @Override
    public void init(Activity context) {
        this.context = context;
        // Built on the application context with the WeChat app id, then registered under the same
        // id; the true argument is the SDK's signature-check flag.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), GumpSDK.WECHAT_ID, true);
        api.registerApp(GumpSDK.WECHAT_ID);
    }

    @Override
    public void refreshContext(Activity context) {
        this.context = context;
    }

    @Override
    public void login() {
        SendAuth.Req req = new SendAuth.Req();
        // Requests the user-info scope; the state string travels with the request and comes back
        // in WeChat's reply.
        req.scope = "snsapi_userinfo";
        req.state = "wechat";
        api.sendReq(req);
        // The Activity is finished right after the request is sent, whatever sendReq returned; a
        // null context just skips this.
        if (null != context) {
            context.finish();
        }
    }

    @Override
    public boolean isInstallWX() {
        // Needs init to have run first, since api is only created there.
        return api.isWXAppInstalled();
    }

    @Override
    public void loginWithToken(UICallback callback) {
        WechatAccessToken currentToken = WechatAccessToken.getCurrentAccessToken();
        // A missing or expired token reports CODE_PLAT_TOKEN_EXPIRED without a server call; with a
        // null callback nothing is reported.
        if (null == currentToken || currentToken.isExpired()) {
            if (callback != null)
                callback.onError(UICallback.CODE_PLAT_TOKEN_EXPIRED, "wechat token is expired");
        } else {
            checkWechatToken(currentToken.getToken(), currentToken.getOpenId(), callback);
        }
    }

    private void checkWechatToken(String accessToken, String openId, final UICallback callback) {
        // Each call sends its own request; onCompleted does nothing, and errors reach the callback
        // as CODE_NETWORK_ERROR with the exception message.
        ApiHelper.obtain().checkWechatToken(accessToken, openId).subscribe(new Subscriber<PassportResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(UICallback.CODE_NETWORK_ERROR, e.getMessage());
                }
            }

            @Override
            public void onNext(PassportResponse passportResponse) {
                // Only code 100000 counts as success; anything else is reported as -1.
                if (null != passportResponse && passportResponse.getCode() == Constants.Code.CODE_OK) {
                    // Records WeChat as the auto-login and last passport type and saves the nick;
                    // the session key reaches the caller only through the GumpUser built below.
                    GumpPreference.getPreference(context).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                    GumpPreference.getPreference(context).setLastPassportType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                    GumpPreference.getPreference(context).setQuickUName(passportResponse.getNick());

                    GumpSessionKey sessionKey = GumpSessionKey.createFromString(passportResponse.getSessionKey());
                    //set uid to apply other api
                    GumpSDK.uid = passportResponse.getUserId();

                    GumpUser user = new GumpUser();
                    user.setAccountType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                    user.setSessionKey(sessionKey);
                    user.setUid(passportResponse.getUserId());
                    if (callback != null) {
                        callback.onActionSucced(UICallback.ACTION_LOGIN, user);
                    }
                } else if (callback != null) {
                    callback.onError(UICallback.CODE_ERR, "response error");
                }
            }
        });
    }

}
