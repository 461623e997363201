/*
 * Exposes methods to JavaScript in a login web page and completes a third-party login when the
 * page reports success. The page reads the device, app and channel ids, then calls closeWin with a
 * uid, a provider access token and a session key. The login type fixed at construction picks the
 * Line, Facebook or Google path. Each path saves the account type and uid to preferences and to
 * the static GumpSDK.uid, parses and installs the provider token and the session key, then on the
 * main thread notifies the user-state listener and closes the hosting activity.
 */
package com.lormebex.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.Utils;

public class JSPassport {

	private static final String TAG = "JSPassport";
	private Context context;
	/**
	 * Holds one of the GumpPreference account type constants; any other value makes closeWin do
	 * nothing.
	 */
	private int loginType;
	
	/**
	 * context must be the Activity hosting the WebView, because each login path casts it in order
	 * to finish it.
	 */
	public JSPassport(Context context, int loginType){
		this.context = context;
		this.loginType = loginType;
	}
	
	@JavascriptInterface
	public String getDeviceId(){
		return Utils.getDeviceId();
	}
	
	@JavascriptInterface
	public void closeWin(final String uid, final String accessToken, final String sessionKey){

		Logger.i(TAG, "closeWin:" + loginType);

		switch(loginType){
			case GumpPreference.ACCOUNT_TYPE_LINE:
				lineLoginWork(uid, accessToken, sessionKey);
				break;
			case GumpPreference.ACCOUNT_TYPE_FB:
				fbLoginWork(uid, accessToken, sessionKey);
				break;
			case GumpPreference.ACCOUNT_TYPE_GOOGLE:
				googleLoginWork(uid, accessToken, sessionKey);
				break;
		}
	}

	@JavascriptInterface
	public String getAppId(){
		return GumpSDK.appId;
	}
	
	@JavascriptInterface
	public String getChannelId(){
		return GumpSDK.channelId;
	}

	private void lineLoginWork(final String uid, String accessToken, String sessionKey){
		// Preferences and GumpSDK.uid are written before the tokens are parsed, so after a
		// PassportException below they stay set while no listener is told and the activity stays
		// open.
		GumpPreference.getPreference(context).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
		GumpPreference.getPreference(context).setLastPassportType(GumpPreference.ACCOUNT_TYPE_LINE);
		GumpPreference.getPreference(context).setGumpUid(uid);
		GumpSDK.uid = uid;

		try {
			final LineAccessToken lineAccessToken = LineAccessToken.createAccessTokenFromString(accessToken);
			// Flushes the login page's WebView cookies to storage before the tokens are installed.
			CookieSyncManager.createInstance(context).sync();
			LineAccessToken.setCurrentAccessToken(lineAccessToken);
			final GumpSessionKey gumpSessionKey = GumpSessionKey.createFromString(sessionKey);
			GumpSessionKey.setCurrentAccessToken(gumpSessionKey);

			// Bridge methods run on a WebView background thread, so the listener call and finish
			// are posted to the main looper.
			new Handler(context.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					if(GumpSDK.USER_STATE_LISTENER != null) {

						GumpUser gumpUser = new GumpUser();
						gumpUser.setUid(uid);
						gumpUser.setSessionKey(gumpSessionKey);
						gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_LINE);
						GumpSDK.USER_STATE_LISTENER.onLoginSuccess(gumpUser);
					}
					((Activity) context).finish();
				}
			});

		} catch (PassportException e) {
			// Parse failures are only printed, and the page gets no result because closeWin
			// returns void.
			e.printStackTrace();
		}
	}
	
	private void fbLoginWork(final String uid, String accessToken, String sessionKey){
		// Preferences record the web Facebook type, while the GumpUser passed to the listener
		// reports ACCOUNT_TYPE_FB.
		GumpPreference.getPreference(context).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
		GumpPreference.getPreference(context).setLastPassportType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
		GumpPreference.getPreference(context).setGumpUid(uid);
		GumpSDK.uid = uid;
		
		try {
			final FBAccessToken fbAccessToken = FBAccessToken.createAccessTokenFromString(accessToken);

			CookieSyncManager.createInstance(context).sync();
			FBAccessToken.setCurrentAccessToken(fbAccessToken);
			final GumpSessionKey gumpSessionKey = GumpSessionKey.createFromString(sessionKey);
			GumpSessionKey.setCurrentAccessToken(gumpSessionKey);

			new Handler(context.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					if(GumpSDK.USER_STATE_LISTENER != null) {

						GumpUser gumpUser = new GumpUser();
						gumpUser.setUid(uid);
						gumpUser.setSessionKey(gumpSessionKey);
						gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
						GumpSDK.USER_STATE_LISTENER.onLoginSuccess(gumpUser);
					}
					((Activity) context).finish();
				}
			});

		} catch (PassportException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Follows the same steps as the Line path, using the Google token class in place of the Line
	 * one.
	 */
	private void googleLoginWork(final String gumpUid, String accessToken, String sessionKey){

		Logger.i(TAG, "google Token received");

		GumpPreference.getPreference(context).setAutoLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
		GumpPreference.getPreference(context).setLastPassportType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
		GumpPreference.getPreference(context).setGumpUid(gumpUid);
		GumpSDK.uid = gumpUid;

		try {

			final GoogleAccessToken googleAccessToken = GoogleAccessToken.createAccessTokenFromString(accessToken);

			CookieSyncManager.createInstance(context).sync();
			GoogleAccessToken.setCurrentAccessToken(googleAccessToken);
			final GumpSessionKey gumpSessionKey = GumpSessionKey.createFromString(sessionKey);
			GumpSessionKey.setCurrentAccessToken(gumpSessionKey);

			new Handler(context.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					if(GumpSDK.USER_STATE_LISTENER != null) {

						GumpUser gumpUser = new GumpUser();
						gumpUser.setUid(gumpUid);
						gumpUser.setSessionKey(gumpSessionKey);
						gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
						GumpSDK.USER_STATE_LISTENER.onLoginSuccess(gumpUser);
					}
					((Activity) context).finish();
				}
			});

		} catch (PassportException e) {
			e.printStackTrace();
		}
	}
	
}
