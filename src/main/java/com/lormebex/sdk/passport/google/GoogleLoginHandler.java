/*
 * Exchanges an unexpired Google token for a session with the SDK's passport server through
 * ApiHelper.checkGoogleToken. The public entry rejects duplicate calls and expired tokens before
 * sending anything. On a CODE_OK reply, the account type, nick, user id and session key are saved
 * to GumpPreference, GumpSessionKey and GumpSDK.uid, and a GumpUser is passed to the callback. A
 * failed request or any other reply clears the Google token and cookies through logout. The
 * isProcessing flag, shared with the subscriber, allows only one exchange at a time.
 */
package com.lormebex.sdk.passport.google;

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

public class GoogleLoginHandler {
	private static final String TAG = "GoogleLoginHandler";
	private Activity currentActivity;
	/**
	 * True from sending a request until its stream completes or errors.
	 */
	private boolean isProcessing = false;


	public GoogleLoginHandler(Activity activity) {
		this.currentActivity = activity;
	}

	public void loginGumpWithAccessToken(GoogleAccessToken accessToken, UICallback uiCallback) {
		// A duplicate call is dropped without notifying uiCallback.
		if (isProcessing) {
			Logger.d(TAG, "Google login result is being uploaded,the task is duplicated.");
			return;
		}
		// An expired token is rejected locally with CODE_PLAT_TOKEN_EXPIRED, so no request is
		// sent.
		if (accessToken.isExpired()) {
			if (uiCallback != null) {
				uiCallback.onError(UICallback.CODE_PLAT_TOKEN_EXPIRED, "Google token is expired");
			}
			return;
		}
		checkGoogleToken(accessToken.getToken(), uiCallback);
	}

	/**
	 * Resets the current token to a null token with the Google origin and clears the Google
	 * cookies of the application context.
	 */
	public static void logout(Activity activity) {
		GoogleAccessToken.setCurrentAccessToken(new NullAccessToken(AccessToken.TokenOrigin.GOOGLE_TOKEN));
		CookiesUtility.clearGoogleCookies(activity.getApplicationContext());
	}

	private void checkGoogleToken(String googleToken, final UICallback uiCallback) {
		// Set before subscribing, so calls made while this request runs are dropped.
		isProcessing = true;
		ApiHelper.obtain().checkGoogleToken(googleToken)
				.subscribe(new Subscriber<PassportResponse>() {

					@Override
					public void onCompleted() {
						// Runs after onNext, so the flag clears only once the reply has been
						// handled.
						isProcessing = false;
					}

					@Override
					public void onError(Throwable e) {
						isProcessing = false;
						// A transport failure also drops the Google token and reports
						// CODE_NETWORK_ERROR.
						logout(currentActivity);
						if (uiCallback != null) {
							uiCallback.onError(UICallback.CODE_NETWORK_ERROR, "transfer google token has error");
						}
					}

					@Override
					public void onNext(PassportResponse passportResponse) {
						// A null response or any code other than CODE_OK counts as a rejection.
						if (passportResponse != null && passportResponse.getCode() == Constants.Code.CODE_OK) {
							// 写入缓存
							GumpPreference.getPreference(currentActivity).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
							GumpPreference.getPreference(currentActivity).setLastPassportType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
							GumpPreference.getPreference(currentActivity).setQuickUName(passportResponse.getNick());
							GumpPreference.getPreference(currentActivity).setGumpUid(passportResponse.getUserId());

							GumpSessionKey accessToken = GumpSessionKey.createFromString(passportResponse.getSessionKey());
							// The parsed session key becomes the process-wide current key and is
							// also attached to the returned GumpUser.
							GumpSessionKey.setCurrentAccessToken(accessToken);
							GumpSDK.uid = passportResponse.getUserId();
							GumpUser gumpUser = new GumpUser();
							gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
							gumpUser.setSessionKey(accessToken);
							gumpUser.setUid(passportResponse.getUserId());
							Logger.d(TAG, "activity is " + (currentActivity == null ? "" : "not ") + "null");

							if (uiCallback != null)
								uiCallback.onActionSucced(UICallback.ACTION_LOGIN, gumpUser);
						}else
						{
							// A rejected reply logs out like a transport failure but reports
							// CODE_ERR; isProcessing is cleared later by onCompleted.
							logout(currentActivity);
							if (uiCallback != null) {
								uiCallback.onError(UICallback.CODE_ERR, "transfer google token response has error");
							}
						}
					}
				});
	}
}
