package com.lormebex.sdk.http;

/**
 * Gson model of the passport answers (login, sign up, session check and the third-party checks).
 * sessionKey has the "token@seconds" form that GumpSessionKey.createFromString reads; expires is in
 * seconds.
 */
public class PassportResponse {
    private int code;
    private String msg;
    private String userId;
    private String sessionKey;
    private String nick;
    private long expires;
    private String accessToken;
    private String openid;

    public int getCode() {
        return code;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getNick() {
        return nick;
    }

    public long getExpires() {
        return expires;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenid() {
        return openid;
    }

    @Override
    public String toString() {
        // Session keys and tokens are left out, as they grant access.
        return "{code:" + code + ", msg:" + msg + ", userId:" + userId + ", nick:" + nick + "}";
    }
}
