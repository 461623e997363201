/*
 * Holds a LINE login token together with its refresh token and LINE user id, on top of the shared
 * AccessToken fields. Instances come from the constructor, from the JSON that toJSONObject writes,
 * from an @-separated string, or from a Parcel. Reading and setting the current token is handed to
 * AccessTokenManager. isRFTokenExpired works out the refresh token's lifetime from the access
 * token's expiry.
 */
package com.lormebex.sdk.passport.line;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LineAccessToken extends AccessToken implements Parcelable {
    private static final String REFRESH_TOKEN_KEY = "refreshToken";
    private static final String USER_ID_KEY = "user_id";

    private String refreshToken;
    private String userId;

    /**
     * The origin is fixed to LINE_TOKEN here, while the Parcel constructor restores it from the
     * parcel instead.
     */
    public LineAccessToken(String userId, String tokenString, String refreshToken, @Nullable Date expires) {
        super(tokenString, expires);
        origin = TokenOrigin.LINE_TOKEN;
        this.refreshToken = refreshToken;
        this.userId = userId;
    }

    public static LineAccessToken getCurrentAccessToken() {
        return AccessTokenManager.getInstance().getCurrentLineAccessToken();
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessTokenManager.getInstance().setCurrentAccessToken(accessToken);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserId() {
        return userId;
    }

    // The refresh token stays valid for ten days after the access token expires
    public boolean isRFTokenExpired(){
        // Ten days is 10*24*60*60*1000 = 864,000,000 ms, which still fits in an int before it is
        // added to the long expiry time. The refresh token therefore counts as expired once that
        // span has passed after the access token's expiry.
        Date expireTime = new Date(getExpires().getTime() + 10 * 24 * 60 * 60 * 1000);
        Date now = new Date();
        return now.after(expireTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LineAccessToken)) {
            return false;
        }

        LineAccessToken that = (LineAccessToken) o;
        // Equality looks only at expiry, refresh token and token string, so userId and origin play
        // no part in it.
        return this.expires.equals(that.expires)
                && this.refreshToken.equals(that.refreshToken)
                && this.token.equals(that.token);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject object = super.toJSONObject();
        // The refresh token and user id keys are added only when the base class returned an
        // object.
        if (object != null) {
            object.put(REFRESH_TOKEN_KEY, refreshToken);
            object.put(USER_ID_KEY, userId);
        }
        return object;
    }

    public static LineAccessToken createFromJSONObject(JSONObject jsonObject) throws JSONException {
        // Versions up to CURRENT_JSON_FORMAT are accepted and a newer format is rejected.
        // getString and getLong throw JSONException when a key is absent, so token, expiry,
        // refresh token and user id must all be present.
        int version = jsonObject.getInt(VERSION_KEY);
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }

        String token = jsonObject.getString(TOKEN_KEY);
        Date expires = new Date(jsonObject.getLong(EXPIRES_AT_KEY));
        String refreshToken = jsonObject.getString(REFRESH_TOKEN_KEY);
        String userId = jsonObject.getString(USER_ID_KEY);
        return new LineAccessToken(userId, token, refreshToken, expires);
    }

    // Format: token@expires@refreshToken@userId
    public static LineAccessToken createAccessTokenFromString(String s) throws PassportException{
        if (TextUtils.isEmpty(s)) {
            throw new PassportException();
        }
        // Java's split drops trailing empty parts, so "a@1@r@" yields three parts and is rejected.
        // At least four parts are required, and any part after the fourth is ignored.
        String[] accessTokenValues = s.split("@");
        if (accessTokenValues.length <= 3) {
            throw new PassportException();
        }
        String token = accessTokenValues[0];
        // getStringAsDate receives the current time as its second argument.
        Date expires = getStringAsDate(accessTokenValues[1], new Date());
        String refreshToken = accessTokenValues[2];
        String userId = accessTokenValues[3];
        return new LineAccessToken(userId, token, refreshToken, expires);
    }


    // Parcelable implementation

    LineAccessToken(Parcel parcel) {
        // Reads must follow writeToParcel's order exactly: token, expiry millis, origin, refresh
        // token, user id. Any mismatch shifts every later field.
        super(parcel.readString(), new Date(parcel.readLong()));
        origin = (TokenOrigin)parcel.readSerializable();
        refreshToken = parcel.readString();
        userId = parcel.readString();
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
        dest.writeString(refreshToken);
        dest.writeString(userId);
    }

    public static final Parcelable.Creator<LineAccessToken> CREATOR = new Parcelable.Creator<LineAccessToken>() {
        public LineAccessToken createFromParcel(Parcel in) {
            return new LineAccessToken(in);
        }

        public LineAccessToken[] newArray(int size) {
            return new LineAccessToken[size];
        }
    };
}
