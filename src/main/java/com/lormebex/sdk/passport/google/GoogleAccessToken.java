/*
 * Holds a Google access token string and its expiry date, and always tags the token with the
 * GOOGLE_TOKEN origin. Tokens can be built from a versioned JSON object, from an "@"-separated
 * string, or from an Android Parcel whose field order writeToParcel and the Parcel constructor
 * share.
 */
package com.lormebex.sdk.passport.google;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Google token.
 */
public final class GoogleAccessToken extends AccessToken implements Parcelable {

    /**
     * Rebuilds tokens through the package-private Parcel constructor.
     */
    public static final Creator<GoogleAccessToken> CREATOR = new Creator<GoogleAccessToken>() {
        @Override
        public GoogleAccessToken createFromParcel(Parcel source) {
            return new GoogleAccessToken(source);
        }

        @Override
        public GoogleAccessToken[] newArray(int size) {
            return new GoogleAccessToken[size];
        }
    };

    public GoogleAccessToken(String token, @Nullable Date expires) {
        super(token, expires);
        // Set after the superclass constructor, so every token built here reports GOOGLE_TOKEN.
        this.origin = TokenOrigin.GOOGLE_TOKEN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality compares the expiry and the token string only; origin is ignored.
        if (!(o instanceof GoogleAccessToken)) {
            return false;
        }

        GoogleAccessToken googleToken = (GoogleAccessToken) o;

        if (!this.expires.equals(googleToken.expires)) {
            return false;
        }
        if (!this.token.equals(googleToken.token)) {
            return false;
        }


        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static GoogleAccessToken createFromJSONObject(JSONObject jsonObject) throws JSONException {
        int version = jsonObject.getInt(VERSION_KEY);
        // Older and current formats pass; only a version above CURRENT_JSON_FORMAT throws.
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }

        String token = jsonObject.getString(TOKEN_KEY);
        // The expiry is stored as epoch milliseconds.
        Date expires = new Date(jsonObject.getLong(EXPIRES_AT_KEY));

        return new GoogleAccessToken(token, expires);
    }

    public static GoogleAccessToken createAccessTokenFromString(String googleTokenString) throws PassportException {
        if (TextUtils.isEmpty(googleTokenString)) {
            throw new PassportException();
        }
        // For "abc@1700", "abc" is the token and "1700" is parsed as the expiry, with the current
        // time passed to getStringAsDate as its second argument; text after a second "@" is
        // ignored, and input with no "@" throws.
        String[] tokenInfo = googleTokenString.split("@");
        if (tokenInfo != null && tokenInfo.length > 1) {
            String token = tokenInfo[0];
            String expiresStringValue = tokenInfo[1];
            Date expiresTime = AccessToken.getStringAsDate(expiresStringValue, new Date());
            return new GoogleAccessToken(token, expiresTime);
        } else {
            throw new PassportException();
        }
    }

    GoogleAccessToken(Parcel parcel) {
        // Reads token, expiry millis, then origin.
        super(parcel.readString(), new Date(parcel.readLong()));
        this.origin = (TokenOrigin) parcel.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order of the Parcel constructor
        dest.writeString(this.token);
        dest.writeLong(this.expires.getTime());
        dest.writeSerializable(this.origin);
    }
}
