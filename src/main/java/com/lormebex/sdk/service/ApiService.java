/*
 * Turns JSON replies from the account server into model objects, checking the server's status code
 * first. Both parsers return null when the JSON is null or its code field isn't CODE_OK.
 * PushFetchService reuses CODE_OK for the same check.
 */
package com.lormebex.sdk.service;

import android.content.Context;

import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.passport.line.LineAccessToken;

import java.util.Date;

import org.json.JSONObject;

public class ApiService {
   
   public static final int CODE_OK = 100000;
   public static final int CODE_INVALID_PWD = 100010;
   public static final int CODE_USER_EXIST = 100011;
   public static final int CODE_USER_NOT_EXIST = 100012;

   private Context context;
   public ApiService(Context context) {
       this.context = context;
   }

   public static UserInfo parse(JSONObject json) {
       // optInt yields 0 for a missing code, so a reply without one is rejected like any other
       // failure.
       if(json == null || json.optInt("code") != CODE_OK) {
           return null;
       }
       UserInfo info = new UserInfo();
       // optString gives an empty string, not null, for any absent key, so the fields are never
       // null.
       info.nick = json.optString("nick");
       info.passwd = json.optString("passwd");
       info.userId = json.optString("userId");
       info.sessionKey = json.optString("sessionKey");
       return info;
   }

   public static LineAccessToken parseLineAccessToken(JSONObject json) {
       if(json == null || json.optInt("code") != CODE_OK) {
           return null;
       }
       String lineUserId = json.optString("line_user_id");
       String refreshToken = json.optString("refresh_token");
       String token = json.optString("access_token");
       String expiresIn = json.optString("expires_in");
       Date expires = LineAccessToken.getStringAsDate(expiresIn, new Date());
       return new LineAccessToken(lineUserId, token, refreshToken, expires);
   }
}
