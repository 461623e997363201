/*
 * Holds the current token for each origin in memory, one field per origin, backed by an
 * AccessTokenCache. The public setter updates the field and persists the change. The load methods
 * read from the cache and fill the fields without writing back. Passing a NullAccessToken clears
 * that origin's field and removes its cached entry.
 */
package com.lormebex.sdk.passport;

import com.lormebex.sdk.passport.AccessToken.TokenOrigin;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;

final public class AccessTokenManager {

	static final String TAG = "AccessTokenManager";

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed manager
	 * to other threads.
	 */
	static private volatile AccessTokenManager instance;

	private FBAccessToken currentFBAccessToken;
	private GoogleAccessToken currentGoogleAccessToken;
	private WechatAccessToken currentWechatAccessToken;
	private LineAccessToken currentLineAccessToken;
	private GumpSessionKey currentGumpSessionKey;

	private final AccessTokenCache accessTokenCache;

	AccessTokenManager(AccessTokenCache accessTokenCache) {
		Validate.notNull(accessTokenCache, "accessTokenCache");
		this.accessTokenCache = accessTokenCache;
	}

	/**
	 * The first call creates the cache, which needs the SDK application context; later calls
	 * return the same instance.
	 */
	public static AccessTokenManager getInstance() {
		if (instance == null) {
			synchronized (AccessTokenManager.class) {
				if(instance == null)
				{
					AccessTokenCache accessTokenCache = new AccessTokenCache();
					instance = new AccessTokenManager(accessTokenCache);
				}
			}
		}
		return instance;
	}

	public FBAccessToken getCurrentFBAccessToken() {
		return currentFBAccessToken;
	}

	public GoogleAccessToken getCurrentGoogleAccessToken() {
		return currentGoogleAccessToken;
	}

	public WechatAccessToken getCurrentWechatAccessToken() {
		return currentWechatAccessToken;
	}
	public LineAccessToken getCurrentLineAccessToken() {
		return currentLineAccessToken;
	}

	public GumpSessionKey getCurrentGumpSessionKey() {
		return currentGumpSessionKey;
	}

	/**
	 * Passes shouldCache false because the token was just read from the cache. Returns false when
	 * nothing is cached or the entry is unreadable, and then the current field keeps its previous
	 * value.
	 */
	public boolean loadCurrentAccessToken(TokenOrigin origin) {
		AccessToken token = accessTokenCache.load(origin);
		if (token != null) {
			setCurrentAccessToken(token, false);
			return true;
		}
		return false;
	}

	/**
	 * Each origin loads independently, and the result is true even when none of them was found.
	 */
	public boolean loadAllCurrentAccessToken() {
		loadCurrentAccessToken(TokenOrigin.FB_TOKEN);
		loadCurrentAccessToken(TokenOrigin.GOOGLE_TOKEN);
		loadCurrentAccessToken(TokenOrigin.WECHAT_TOKEN);
		loadCurrentAccessToken(TokenOrigin.LINE_TOKEN);
		loadCurrentAccessToken(TokenOrigin.GUMP_SESSION);
		return true;
	}

	public void setCurrentAccessToken(AccessToken accessToken) {
		setCurrentAccessToken(accessToken, true);
	}

	/**
	 * Casts by origin, so a token whose class does not match its origin throws ClassCastException.
	 * A null argument throws NullPointerException when origin is read.
	 */
	private void setCurrentAccessToken(AccessToken accessToken, boolean shouldCache) {

		boolean isNullToken = accessToken instanceof NullAccessToken;

		switch (accessToken.origin) {
			case FB_TOKEN:
				currentFBAccessToken = isNullToken ? null : (FBAccessToken) accessToken;
				break;
			case GOOGLE_TOKEN:
				currentGoogleAccessToken = isNullToken ? null : (GoogleAccessToken) accessToken;
				break;
			case WECHAT_TOKEN:
				currentWechatAccessToken = isNullToken ? null : (WechatAccessToken) accessToken;
				break;
			case LINE_TOKEN:
				currentLineAccessToken = isNullToken ? null : (LineAccessToken) accessToken;
				break;
			case GUMP_SESSION:
				currentGumpSessionKey = isNullToken ? null : (GumpSessionKey) accessToken;
				break;
			default:
				break;
		}

		if (shouldCache) {
			// A NullAccessToken is never saved, because its toJSONObject returns null. Its entry
			// is removed instead, so a later load finds nothing for that origin.
			if (!isNullToken) {
				accessTokenCache.save(accessToken);
			}else {
				accessTokenCache.clear(accessToken.origin);
			}
		}
	}

}
