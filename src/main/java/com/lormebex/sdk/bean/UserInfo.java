package com.lormebex.sdk.bean;

/**
 * User fields of a flat login answer, as read by ApiService.parse.
 */
public class UserInfo {
    public String nick;
    public String passwd;
    public String userId;
    public String sessionKey;
}
