/*
 * Finishes a WeChat sign-in: the WeChat SDK delivers its result through handleIntent to onResp, a
 * success code is exchanged for tokens by a server call in getWechatToken, and the subscriber then
 * stores the tokens, preferences and uid and reports a user. The static callback is the only
 * channel back to the caller and may be null. Cancel and error responses finish the activity at
 * once, while a success leaves finishing to the subscriber.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.http.PassportResponse;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Date;

import rx.Subscriber;

public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private static final String TAG = "WXCallback";
    /**
     * Static, so code that starts the WeChat flow can set it before this activity exists. Every
     * use is null-checked, so with no callback set the results are simply not reported.
     */
    public static UICallback callback = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here: before onCreate the activity has no context to give the WeChat API.
        api = WXAPIFactory.createWXAPI(this, GumpSDK.WECHAT_ID, true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest WeChat intent
        // rather than the one that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "response code:" + baseResp.errCode);
        // Only ERR_OK leads to a network call, and the cast assumes the response came from an auth
        // request. The other branches report and finish immediately.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                getWechatToken(((SendAuth.Resp)baseResp).code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if(callback!= null) callback.onError(UICallback.CODE_USER_CANCEL, "user cancel");
                finish();
                break;
            default:
                // The message joins the code and the text, for example code 5 with text "x" gives
                // "5:x".
                if(callback!=null ) callback.onError(UICallback.CODE_ERR, baseResp.errCode+":"+baseResp.errStr);
                finish();
        }
    }

    private void getWechatToken(String authCode) {
        // The empty dialog blocks the screen while the exchange runs and is dismissed in either
        // onCompleted or onError.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "");
        ApiHelper.obtain().getWechatToken(authCode).subscribe(new Subscriber<PassportResponse>() {
            @Override
            public void onCompleted() {
                progressDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                progressDialog.dismiss();
                if(callback!=null) callback.onError(UICallback.CODE_ERR, e.getMessage());
                finish();
            }

            @Override
            public void onNext(PassportResponse passportResponse) {
            	// A null response and a response with a non-OK code both take the error branch
            	// below.
            	if (passportResponse != null && passportResponse.getCode() == Constants.Code.CODE_OK) {
					long expire = passportResponse.getExpires();

                    // The value is scaled by 1000 before being added to the current milliseconds,
                    // so it is treated as seconds: 7200 becomes 7,200,000 ms, an expiry two hours
                    // from now.
                    expire *= 1000L;
                    WechatAccessToken wechatAccessToken = new WechatAccessToken(passportResponse.getAccessToken(),
							new Date(System.currentTimeMillis() + expire));
                    wechatAccessToken.setOpenId(passportResponse.getOpenid());
                    WechatAccessToken.setCurrentAccessToken(wechatAccessToken);

                    // Marks WeChat as both the auto-login type and the last passport type, and
                    // stores the returned uid in the same preferences.
                    GumpPreference.getPreference(WXCallbackActivity.this).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                    GumpPreference.getPreference(WXCallbackActivity.this).setLastPassportType(GumpPreference.ACCOUNT_TYPE_WECHAT);
					GumpPreference.getPreference(WXCallbackActivity.this).setGumpUid(passportResponse.getUserId());

					// The parsed session key becomes the current one, and the uid is also copied
					// into the static GumpSDK.uid.
					GumpSessionKey sessionKey = GumpSessionKey.createFromString(passportResponse.getSessionKey());
					GumpSessionKey.setCurrentAccessToken(sessionKey);
                    GumpSDK.uid = passportResponse.getUserId();

					// The user handed to the callback carries the same uid and session key object
					// that were just stored.
					GumpUser user = new GumpUser();
					user.setAccountType(GumpPreference.ACCOUNT_TYPE_WECHAT);
					user.setUid(passportResponse.getUserId());
					user.setSessionKey(sessionKey);
                    if(callback!=null) callback.onActionSucced(UICallback.ACTION_LOGIN, user);
                } else {
                    if(callback!=null) callback.onError(UICallback.CODE_ERR, "Can't fetch gumpId");
    			}
            	// Runs after both branches, so the activity closes whether the response was
            	// accepted or rejected.
            	finish();
            }
        });
    }
}
