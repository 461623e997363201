/*
 * Holds a WeChat access token and its openid on top of the shared AccessToken fields. The openid
 * is not a constructor argument, so createFromJSONObject and other callers set it afterwards with
 * setOpenId. toJSONObject and the Parcel methods carry the openid along with the token, expiry and
 * origin. Reading and setting the current token goes through AccessTokenManager.
 */
package com.lormebex.sdk.passport.wechat;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatAccessToken extends AccessToken implements Parcelable {
    private static final String OPENID_KEY = "openid";

    /**
     * Stays null until setOpenId is called. JSONObject.put with a null value leaves the openid key
     * out of the JSON.
     */
    private String openId;

    public WechatAccessToken(String tokenString, @Nullable Date expires) {
        super(tokenString, expires);
        origin = TokenOrigin.WECHAT_TOKEN;
    }

    public static WechatAccessToken getCurrentAccessToken() {
        return AccessTokenManager.getInstance().getCurrentWechatAccessToken();
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessTokenManager.getInstance().setCurrentAccessToken(accessToken);
    }

    public static WechatAccessToken createFromJSONObject(JSONObject jsonObject) throws JSONException {
        int version = jsonObject.getInt(VERSION_KEY);
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }

        // Unlike the LINE token, missing fields do not throw here. optString gives an empty string
        // and optLong gives 0, so an absent expiry becomes new Date(0), the epoch.
        String token = jsonObject.optString(TOKEN_KEY);
        String openId = jsonObject.optString(OPENID_KEY);
        Date expires = new Date(jsonObject.optLong(EXPIRES_AT_KEY));
        WechatAccessToken wechatAccessToken = new WechatAccessToken(token, expires);
        wechatAccessToken.setOpenId(openId);
        return wechatAccessToken;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject object = super.toJSONObject();
        if (object != null) {
            object.put(OPENID_KEY, openId);
        }
        return object;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }


    protected WechatAccessToken(Parcel in) {
        // The read order must match writeToParcel: token, expiry millis, origin, openid.
        super(in.readString(), new Date(in.readLong()));
        origin = (TokenOrigin)in.readSerializable();
        openId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeLong(expires.getTime());
        dest.writeSerializable(origin);
        dest.writeString(openId);
    }

    public static final Parcelable.Creator<WechatAccessToken> CREATOR = new Parcelable.Creator<WechatAccessToken>() {
        @Override
        public WechatAccessToken createFromParcel(Parcel in) {
            return new WechatAccessToken(in);
        }

        @Override
        public WechatAccessToken[] newArray(int size) {
            return new WechatAccessToken[size];
        }
    };
}
