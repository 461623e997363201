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
	private int loginType;
	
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

		// login types: 10 = LINE, 5 = Facebook, 8 = Google
		switch(loginType){
			case 10:
				lineLoginWork(uid, accessToken, sessionKey);
				break;
			case 5:
				fbLoginWork(uid, accessToken, sessionKey);
				break;
			case 8:
				goolgeLoginWork(uid, accessToken, sessionKey);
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
		GumpPreference.getPreference(context).setAutoLoginType(10);
		GumpPreference.getPreference(context).setLastPassportType(10);
		GumpPreference.getPreference(context).setGumpUid(uid);
		GumpSDK.uid = uid;

		try {
			final LineAccessToken lineAccessToken = LineAccessToken.createAccessTokenFromString(accessToken);
			CookieSyncManager.createInstance(context).sync();
			LineAccessToken.setCurrentAccessToken(lineAccessToken);
			final GumpSessionKey gumpSessionKey = GumpSessionKey.createFromString(sessionKey);
			GumpSessionKey.setCurrentAccessToken(gumpSessionKey);

			Handler mHandler = new Handler(context.getMainLooper());
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(GumpSDK.USER_STATE_LISTENER != null) {

						GumpUser gumpUser = new GumpUser();
						gumpUser.setUid(uid);
						gumpUser.setSessionKey(gumpSessionKey);
						gumpUser.setAccountType(10);
						GumpSDK.USER_STATE_LISTENER.onLoginSuccess(gumpUser);
					}
					((Activity) context).finish();
				}
			});

		} catch (PassportException e) {
			e.printStackTrace();
		}
	}
	
	private void fbLoginWork(final String uid, String accessToken, String sessionKey){
		// stored passport type for Facebook is 7, the reported account type is 5
		GumpPreference.getPreference(context).setAutoLoginType(7);
		GumpPreference.getPreference(context).setLastPassportType(7);
		GumpPreference.getPreference(context).setGumpUid(uid);
		GumpSDK.uid = uid;
		
		try {
			final FBAccessToken fbAccessToken = FBAccessToken.createAccessTokenFromString(accessToken);

			CookieSyncManager.createInstance(context).sync();
			FBAccessToken.setCurrentAccessToken(fbAccessToken);
			final GumpSessionKey gumpSessionKey = GumpSessionKey.createFromString(sessionKey);
			GumpSessionKey.setCurrentAccessToken(gumpSessionKey);

			Handler mHandler = new Handler(context.getMainLooper());
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(GumpSDK.USER_STATE_LISTENER != null) {

						GumpUser gumpUser = new GumpUser();
						gumpUser.setUid(uid);
						gumpUser.setSessionKey(gumpSessionKey);
						gumpUser.setAccountType(5);
						GumpSDK.USER_STATE_LISTENER.onLoginSuccess(gumpUser);
					}
					((Activity) context).finish();
				}
			});

		} catch (PassportException e) {
			e.printStackTrace();
		}
	}
	
	private void goolgeLoginWork(final String gumpUid, String accessToken, String sessionKey){

		Logger.i(TAG, "google Token received");

		GumpPreference.getPreference(context).setAutoLoginType(8);
		GumpPreference.getPreference(context).setLastPassportType(8);
		GumpPreference.getPreference(context).setGumpUid(gumpUid);
		GumpSDK.uid = gumpUid;

		try {

			final GoogleAccessToken googleAccessToken = GoogleAccessToken.createAccessTokenFromString(accessToken);

			CookieSyncManager.createInstance(context).sync();
			GoogleAccessToken.setCurrentAccessToken(googleAccessToken);
			final GumpSessionKey gumpSessionKey = GumpSessionKey.createFromString(sessionKey);
			GumpSessionKey.setCurrentAccessToken(gumpSessionKey);

			Handler mHandler = new Handler(context.getMainLooper());
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(GumpSDK.USER_STATE_LISTENER != null) {

						GumpUser gumpUser = new GumpUser();
						gumpUser.setUid(gumpUid);
						gumpUser.setSessionKey(gumpSessionKey);
						gumpUser.setAccountType(8);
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
