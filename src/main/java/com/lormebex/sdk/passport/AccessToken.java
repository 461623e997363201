/*
 * Defines the base login token, holding a token string and an expiry date, for one of several
 * origins. The nested enum gives each origin its own SharedPreferences key. The static getters and
 * setter forward to the AccessTokenManager singleton. toJSONObject writes a versioned JSON form.
 * Builder turns that JSON back into the subclass chosen by origin, through that class's
 * createFromJSONObject.
 */
package com.lormebex.sdk.passport;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccessToken {

	public static enum TokenOrigin {
		GUMP_SESSION,
		GOOGLE_TOKEN,
		FB_TOKEN,
		WECHAT_TOKEN,
		LINE_TOKEN;
		
		/**
		 * Each origin maps to a distinct key, so tokens of different origins sit side by side in
		 * one preferences file without overwriting each other.
		 */
		public String getPreferencesKey() {
			String key = "";
			switch (this) {
				case FB_TOKEN:
					key = AccessTokenCache.CACHED_FB_ACCESS_TOKEN_KEY;
					break;
				case GOOGLE_TOKEN:
					key = AccessTokenCache.CACHED_GOOGLE_ACCESS_TOKEN_KEY;
					break;
				case WECHAT_TOKEN:
					key = AccessTokenCache.CACHED_WECHAT_ACCESS_TOKEN_KEY;
					break;
				case LINE_TOKEN:
					key = AccessTokenCache.CACHED_LINE_ACCESS_TOKEN_KEY;
					break;
				case GUMP_SESSION:
					key = AccessTokenCache.CACHED_GUMP_SESSION_KEY;
					break;
				default:
					break;
			}
			return key;
		}
	}
	
	/**
	 * Long.MAX_VALUE milliseconds is a moment that is never reached, so a token built without an
	 * expiry never reports isExpired as true.
	 */
	private static final Date	MAX_DATE		= new Date(Long.MAX_VALUE);
	private static final Date	DEFAULT_EXPIRATION_TIME	= MAX_DATE;
	
	/**
	 * Not set by this constructor; subclasses assign it after super(). The cache and the manager
	 * switch on it, so a null origin throws NullPointerException there.
	 */
	public 		TokenOrigin	origin;
	
	protected final Date		expires;
	protected final String		token;

	protected static final int	CURRENT_JSON_FORMAT	= 1;
	protected static final String VERSION_KEY		= "version";
	protected static final String TOKEN_KEY			= "token";
	protected static final String EXPIRES_AT_KEY 	= "expires_at";
	
	public AccessToken(String token, @Nullable Date expiresAt) {
		
		Validate.notNullOrEmpty(token, "accessToken");
		// A null expiry becomes MAX_DATE, which keeps expires non-null for hashCode, isExpired and
		// toJSONObject.
		expires = expiresAt == null ? DEFAULT_EXPIRATION_TIME : expiresAt;
		this.token = token;
	}
	
	/**
	 * The cast is unchecked: the caller chooses AT, so asking for the wrong type fails with
	 * ClassCastException at the caller's assignment. If no token is current for that origin, the
	 * result is null.
	 */
	@SuppressWarnings("unchecked")
	public static <AT extends AccessToken> AT getCurrentAccessToken(TokenOrigin origin) {
		
		switch (origin) {
			case FB_TOKEN:
				return (AT) AccessTokenManager.getInstance().getCurrentFBAccessToken();
			case GOOGLE_TOKEN:
				return (AT) AccessTokenManager.getInstance().getCurrentGoogleAccessToken();
			case LINE_TOKEN:
				return (AT) AccessTokenManager.getInstance().getCurrentLineAccessToken();
			case WECHAT_TOKEN:
				return (AT) AccessTokenManager.getInstance().getCurrentWechatAccessToken();
			case GUMP_SESSION:
				return (AT) AccessTokenManager.getInstance().getCurrentGumpSessionKey();
			default:
				return null;
		}
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		AccessTokenManager.getInstance().setCurrentAccessToken(accessToken);
	}
	
	public String getToken() {
		return token;
	}

	public Date getExpires() {
		return expires;
	}

	private String tokenToString() {
		return token == null ? "null" : token;
	}

	@Override
	public String toString() {
		return "{AccessToken token:" + tokenToString() + "}";
	}

	@Override
	public int hashCode() {
		return 	(527 + 
				expires.hashCode()) * 31 + 
				token.hashCode();
	}

	/**
	 * Turns a count of seconds from now into an absolute date. For example, "3600" with now at
	 * 1,000,000 ms gives 1,000,000 + 3,600,000 = 4,600,000 ms. "0" means no expiry and gives the
	 * maximum date. Empty or non-numeric text returns null, which the constructor then turns into
	 * MAX_DATE.
	 */
	public static Date getStringAsDate(String dateString, Date now) {
		if (TextUtils.isEmpty(dateString)) {
			return null;
		}

		long secondsFromNow = 0;
		try {
			secondsFromNow = Long.parseLong(dateString);
		} catch (NumberFormatException e) {
			return null;
		}

		if (secondsFromNow == 0) {
			return new Date(Long.MAX_VALUE);
		}
		return new Date(now.getTime() + (secondsFromNow * 1000L));
	}

	public boolean isExpired() {
		// Uses a strict after(), so a token whose expiry equals the current instant still counts
		// as valid.
		return new Date().after(expires);
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(VERSION_KEY, CURRENT_JSON_FORMAT);
		obj.put(TOKEN_KEY, token);
		// Stores absolute epoch milliseconds, not the seconds-from-now form that getStringAsDate
		// parses.
		obj.put(EXPIRES_AT_KEY, expires.getTime());
		return obj;
	}

	static public class Builder {
		private JSONObject jsonObject;
		
		public Builder fromJSONObject(JSONObject jsonObject) {
			this.jsonObject = jsonObject;
			return this;
		}

		/**
		 * fromJSONObject must be called first; otherwise a null object is passed to the factory.
		 */
		public AccessToken build(TokenOrigin origin) throws JSONException {
			switch (origin) {
				case FB_TOKEN:
					return FBAccessToken.createFromJSONObject(jsonObject);
				case GOOGLE_TOKEN:
					return GoogleAccessToken.createFromJSONObject(jsonObject);
				case LINE_TOKEN:
					return LineAccessToken.createFromJSONObject(jsonObject);
				case WECHAT_TOKEN:
					return WechatAccessToken.createFromJSONObject(jsonObject);
				case GUMP_SESSION:
					return GumpSessionKey.createFromJSONObject(jsonObject);
				default:
					return null;
			}
		}
	}
}
