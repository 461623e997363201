/*
 * Expires the cookies that web logins leave on a fixed pair of origins per provider, so a later
 * web login starts without the earlier sign-in. Each clear reads the cookie header for one origin,
 * rewrites every cookie name in it with an empty value and a past expiry, then syncs. An origin
 * with no cookies is left alone and not synced.
 */
package com.lormebex.sdk.web;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Clears the cookies that the web login pages leave for a provider, so the next web login asks
 * again.
 */
public class CookiesUtility {

    public static void clearFacebookCookies(Context context) {
        clearCookiesForDomain(context, "https://facebook.com");
        clearCookiesForDomain(context, "https://m.facebook.com");
    }

    public static void clearGoogleCookies(Context context) {
        clearCookiesForDomain(context, "https://google.com");
        clearCookiesForDomain(context, "https://accounts.google.com");
    }

    /**
     * Expires every cookie set for the domain.
     */
    private static void clearCookiesForDomain(Context context, String domain) {
        CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(domain);
        if (TextUtils.isEmpty(cookies)) {
            return;
        }
        for (String cookie : cookies.split(";")) {
            // Only the name before the first '=' is kept; a piece that is just "=" splits into an
            // empty array, which the length check skips.
            String[] cookieParts = cookie.split("=");
            if (cookieParts.length > 0) {
                cookieManager.setCookie(domain, cookieParts[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
            }
        }
        syncManager.sync();
    }
}
