/*
 * Holds an FB access token string and its expiry date, and always tags the token with the FB_TOKEN
 * origin. Tokens can be built from a versioned JSON object, from an underscore-separated string,
 * or from an Android Parcel, and writeToParcel writes the same three fields in the order the
 * Parcel constructor reads them. The static getter and setter hand off to the AccessTokenManager
 * singleton, which holds the application's current token.
 */
package com.lormebex.sdk.passport.fb;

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

/**
 * This class represents an FB token.
 */
public final class FBAccessToken extends AccessToken implements Parcelable {

    /**
     * Rebuilds tokens through the package-private Parcel constructor, so it depends on
     * writeToParcel keeping the same field order.
     */
    public static final Creator<FBAccessToken> CREATOR = new Creator<FBAccessToken>() {
        @Override
        public FBAccessToken createFromParcel(Parcel source) {
            return new FBAccessToken(source);
        }

        @Override
        public FBAccessToken[] newArray(int size) {
            return new FBAccessToken[size];
        }
    };

    public FBAccessToken(String token, @Nullable Date expires) {
        super(token, expires);
        // Set after the superclass constructor runs, so every token built here reports FB_TOKEN
        // whatever AccessToken itself assigns.
        this.origin = TokenOrigin.FB_TOKEN;
    }

    /**
     * Getter for the access token that is current for the application.
     *
     * @return The access token that is used by the application when making calls.
     */
    public static FBAccessToken getCurrentAccessToken() {
        return AccessTokenManager.getInstance().getCurrentFBAccessToken();
    }

    /**
     * Setter for the current access token, which will update the current access token used throughout the application.
     *
     * @param token The access token to use
     */
    public static void setCurrentAccessToken(AccessToken token) {
        // Accepts any AccessToken, not only FB ones; FBLoginHandler.logout clears the current
        // token by passing a NullAccessToken with the FB origin.
        AccessTokenManager.getInstance().setCurrentAccessToken(token);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Two tokens are equal when both their expiry and their token string match; origin is not
        // compared.
        if (!(o instanceof FBAccessToken)) {
            return false;
        }

        FBAccessToken fbToken = (FBAccessToken) o;

        if (!this.expires.equals(fbToken.expires)) {
            return false;
        }
        if (!this.token.equals(fbToken.token)) {
            return false;
        }


        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static FBAccessToken createFromJSONObject(JSONObject jsonObject) throws JSONException {
        int version = jsonObject.getInt(VERSION_KEY);
        // Formats up to and including CURRENT_JSON_FORMAT are accepted; only a newer format is
        // rejected.
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }

        String token = jsonObject.getString(TOKEN_KEY);
        // The expiry is read as epoch milliseconds.
        Date expires = new Date(jsonObject.getLong(EXPIRES_AT_KEY));

        return new FBAccessToken(token, expires);
    }

    public static FBAccessToken createAccessTokenFromString(String fbTokenString) throws PassportException {
        if (TextUtils.isEmpty(fbTokenString)) {
            throw new PassportException();
        }
        // For "abc_1700", "abc" becomes the token and "1700" is parsed as the expiry, with the
        // current time passed to getStringAsDate as its second argument; any further pieces are
        // ignored, and input with no underscore throws.
        String[] tokenInfo = fbTokenString.split("_");
        if (tokenInfo != null && tokenInfo.length > 1) {
            String token = tokenInfo[0];
            String expiresStringValue = tokenInfo[1];
            Date expiresTime = AccessToken.getStringAsDate(expiresStringValue, new Date());
            return new FBAccessToken(token, expiresTime);
        } else {
            throw new PassportException();
        }
    }

    FBAccessToken(Parcel parcel) {
        // Reads token, expiry millis and origin in that order, matching writeToParcel.
        super(parcel.readString(), new Date(parcel.readLong()));
        this.origin = (TokenOrigin) parcel.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.token);
        dest.writeLong(this.expires.getTime());
        dest.writeSerializable(this.origin);
    }
}
