/*
 * Persists tokens as JSON strings in a private SharedPreferences file, one entry per origin under
 * the key the enum supplies. load rebuilds a token through AccessToken.Builder. A failure to
 * serialize or parse is swallowed: save writes nothing, and load returns null.
 */
package com.lormebex.sdk.passport;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.passport.AccessToken.TokenOrigin;

import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenCache {

	static final String SHARED_PREFERENCES_NAME						= "com.gump.AccessTokenManager.SharedPreferences";

	static final String CACHED_FB_ACCESS_TOKEN_KEY					= "com.gump.fb.AccessTokenManager.CachedAccessToken";
	static final String CACHED_GOOGLE_ACCESS_TOKEN_KEY				= "com.gump.google.AccessTokenManager.CachedAccessToken";
	static final String CACHED_WECHAT_ACCESS_TOKEN_KEY				= "com.gump.wechat.AccessTokenManager.CachedAccessToken";
	static final String CACHED_LINE_ACCESS_TOKEN_KEY				= "com.gump.line.AccessTokenManager.CachedAccessToken";
	static final String CACHED_GUMP_SESSION_KEY			= "com.gump.Session.AccessTokenManager.CachedSessionKey";

	private final SharedPreferences sharedPreferences;
	
	AccessTokenCache(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	/**
	 * Needs GumpSDK's application context to be available when it is constructed.
	 */
	public AccessTokenCache() {
		this(GumpSDK
				.getApplicationContext()
				.getSharedPreferences(
						SHARED_PREFERENCES_NAME,
						Context.MODE_PRIVATE));
	}

	public AccessToken load(TokenOrigin origin) {
		
		return hasCachedAccessToken(origin) ? getCachedAccessToken(origin) : null;
	}

	public void save(AccessToken accessToken) {
		Validate.notNull(accessToken, "accessToken");

		try {
			JSONObject jsonObject = accessToken.toJSONObject();
			// apply() commits asynchronously. The key comes from the token's own origin, so a
			// token with a mismatched origin lands under another origin's entry.
			sharedPreferences
					.edit().putString(accessToken.origin.getPreferencesKey(), jsonObject.toString()).apply();
		} catch (JSONException e) {
			// Ignore
		}
	}

	public void clear(TokenOrigin origin) {
		sharedPreferences
				.edit()
				.remove(origin.getPreferencesKey())
				.apply();
	}

	private boolean hasCachedAccessToken(TokenOrigin origin) {
		return sharedPreferences.contains(origin.getPreferencesKey());
	}

	/**
	 * Malformed stored JSON yields null instead of an exception, so a corrupt entry looks the same
	 * as an empty one.
	 */
	private AccessToken getCachedAccessToken(TokenOrigin origin) {
		String jsonString = sharedPreferences.getString(origin.getPreferencesKey(), null);
		if (jsonString != null) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonString);
				return new AccessToken.Builder().fromJSONObject(jsonObject).build(origin);
			} catch (JSONException e) {
				return null;
			}
		} else {
			return null;
		}
	}
}
