/*
 * Exchanges a still-valid FB token for a session with the SDK's own passport server.
 * loginGumpWithFBAccessToken rejects duplicate calls and expired tokens, then checkFBToken sends
 * the token through ApiHelper. On a CODE_OK reply, the nick, user id and session key go into
 * GumpPreference, GumpSDK.uid and the current GumpSessionKey, and a GumpUser reaches the callback.
 * Any other reply, or a request error, runs logout. The isProcessing flag, shared by the entry
 * method and the subscriber, blocks a second exchange while a request is in flight.
 */
package com.lormebex.sdk.passport.fb;

import android.app.Activity;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.http.PassportResponse;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.NullAccessToken;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.web.CookiesUtility;

import rx.Subscriber;

public class FBLoginHandler {
	private static final String TAG = "FBLoginHandler";
	/**
	 * True from the moment a request is sent until its stream completes or fails.
	 */
	private boolean isProcessing = false;
	private Activity currentActivity;

	private static final String LOG_TAG = "FBLoginHandler";

	public FBLoginHandler(Activity activity) {
		currentActivity = activity;
	}

	public void loginGumpWithFBAccessToken(FBAccessToken accessToken, UICallback uiCallback) {
		// A duplicate call returns without notifying uiCallback.
		if (isProcessing) {
			Logger.d(LOG_TAG, "FB login result is being uploaded,the task is duplicated.");
			return;
		}
		// An expired token is refused locally, so no request is sent.
		if (accessToken.isExpired()) {
			if (uiCallback != null) {
				uiCallback.onError(UICallback.CODE_PLAT_TOKEN_EXPIRED, "FB token is expired");
			}
			return;
		}
		checkFBToken(accessToken.getToken(), uiCallback);
	}

	/**
	 * Replaces the current FB token with a null token of the same origin and clears the FB cookies
	 * of the application context.
	 */
	public static void logout(Activity activity) {
		FBAccessToken.setCurrentAccessToken(new NullAccessToken(AccessToken.TokenOrigin.FB_TOKEN));
		CookiesUtility.clearFacebookCookies(activity.getApplicationContext());
	}

	//
	// Private members and methods
	//
	private void checkFBToken(String facebookToken, final UICallback uiCallback) {
		// Set before subscribing, so a second call made while this request runs is dropped.
		isProcessing = true;
		ApiHelper.obtain().checkFBToken(facebookToken)
				.subscribe(new Subscriber<PassportResponse>() {
					@Override
					public void onCompleted() {
						// onNext has already handled any reply by the time the stream completes.
						isProcessing = false;
					}

					@Override
					public void onError(Throwable e) {
						isProcessing = false;
						// Any transport failure also drops the FB token, so a later login must
						// start from a fresh token.
						logout(currentActivity);
						if (uiCallback != null) {
							uiCallback.onError(UICallback.CODE_NETWORK_ERROR, "transfer FB token has error");
						}
					}

					@Override
					public void onNext(PassportResponse passportResponse) {
						Logger.i(LOG_TAG, "/v5/facebook/checklogin.do response:" + passportResponse);
						// A null response or any code other than CODE_OK takes the else branch,
						// which logs out and reports CODE_ERR rather than CODE_NETWORK_ERROR.
						if (passportResponse != null && passportResponse.getCode() == Constants.Code.CODE_OK) {
							// 写入缓存
							GumpPreference.getPreference(currentActivity).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
							GumpPreference.getPreference(currentActivity).setLastPassportType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
							GumpPreference.getPreference(currentActivity).setQuickUName(passportResponse.getNick());
							GumpPreference.getPreference(currentActivity).setGumpUid(passportResponse.getUserId());

							GumpSDK.uid = passportResponse.getUserId();
							// The session key from the reply becomes the process-wide current
							// GumpSessionKey before the callback sees it.
							GumpSessionKey accessToken = GumpSessionKey.createFromString(passportResponse.getSessionKey());
							GumpSessionKey.setCurrentAccessToken(accessToken);
							GumpUser gumpUser = new GumpUser();
							gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
							gumpUser.setSessionKey(accessToken);
							gumpUser.setUid(passportResponse.getUserId());

							Logger.d(LOG_TAG, "activity is " + (currentActivity == null ? "" : "not ") + "null");

							if (uiCallback != null)
								uiCallback.onActionSucced(UICallback.ACTION_LOGIN, gumpUser);
						} else {
							logout(currentActivity);
							if (uiCallback != null) {
								uiCallback.onError(UICallback.CODE_ERR, "transfer FB token response has error");
							}
						}
					}
				});
	}
}
