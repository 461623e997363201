/*
 * Session-key token for the GUMP_SESSION origin. It can be built from the cached JSON form, from a
 * "token@seconds" string, or from a Parcel. Equality uses the token and the expiry, the same
 * fields the base hashCode uses.
 */
package com.lormebex.sdk.passport;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

public class GumpSessionKey extends AccessToken implements Parcelable {

	public GumpSessionKey(String accessToken, @Nullable Date expiresAt) {
		super(accessToken, expiresAt);
		this.origin = TokenOrigin.GUMP_SESSION;
	}
	
	public static GumpSessionKey createFromJSONObject(JSONObject jsonObject) {
		// A missing version reads as 0 and is accepted; only versions newer than
		// CURRENT_JSON_FORMAT are rejected.
		if (jsonObject.optInt(VERSION_KEY) > CURRENT_JSON_FORMAT) {
			throw new PassportException("Unknown AccessToken serialization format.");
		}
		
		String token = jsonObject.optString(TOKEN_KEY);
		// A missing expires_at reads as 0, which is the epoch, so such a token is already expired.
		Date expires = new Date(jsonObject.optLong(EXPIRES_AT_KEY));

		return new GumpSessionKey(token, expires);
	}
	
	public static GumpSessionKey createFromString(final String stringSessionKey) {
		if ( TextUtils.isEmpty(stringSessionKey) ) {
			throw new PassportException();
		}
		
		// Format: "<token>@<seconds until expiry>"
		String[] tokens = stringSessionKey.split("@");
		if ( tokens.length <= 1 ) {
			throw new PassportException();
		}
		
		String token	= tokens[0];
		// Non-numeric seconds give a null date here, and the constructor then treats the key as
		// never expiring.
		Date expires	= getStringAsDate(tokens[1], new Date());
		
		return new GumpSessionKey(token, expires);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
		{
			return true;
		}
		
		if (!(o instanceof GumpSessionKey)) {
			return false;
		}
		
		GumpSessionKey that = (GumpSessionKey) o;
		return this.expires.equals(that.expires) &&
				this.token.equals(that.token);
	}

	/**
	 * Reads in the same order writeToParcel writes: token, expiry millis, origin.
	 */
	GumpSessionKey(Parcel parcel) {
		super(parcel.readString(), new Date(parcel.readLong()));
		this.origin = (TokenOrigin)parcel.readSerializable();
	}

	public static final Creator<GumpSessionKey> CREATOR = new Creator<GumpSessionKey>() {
		@Override
		public GumpSessionKey createFromParcel(Parcel in) {
			return new GumpSessionKey(in);
		}

		@Override
		public GumpSessionKey[] newArray(int size) {
			return new GumpSessionKey[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(token);
		dest.writeLong(expires.getTime());
		dest.writeSerializable(origin);
	}
}
