/*
 * Marker token meaning "no token" for an origin. The manager clears that origin's current field
 * and cache entry when it receives one.
 */
package com.lormebex.sdk.passport;

import org.json.JSONException;
import org.json.JSONObject;

public class NullAccessToken extends AccessToken{

    public NullAccessToken(TokenOrigin origin) {
        super("wechat", null);
        this.origin = origin;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        return null;
    }
}
