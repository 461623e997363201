/*
 * Holds the logged-in user's uid, session key and account type, set through setters and read
 * through getters; nothing checks the values, so a null uid or session key passes through
 * unchanged.
 */
package com.lormebex.sdk.bean;

import com.lormebex.sdk.passport.GumpSessionKey;

/**
 * The logged-in user handed to LoginStateListener.onLoginSuccess. accountType is one of the
 * GumpPreference.ACCOUNT_TYPE_* values.
 */
public class GumpUser {
    private String uid;
    private GumpSessionKey sessionKey;
    private int accountType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public GumpSessionKey getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(GumpSessionKey sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }
}
