package com.lormebex.sdk;

/**
 * Version of the web payment pages. toString() is the path segment that the pay URLs put right
 * after the server URI, e.g. "/v4".
 */
public enum PaymentVersion {
    V3("/v3"),
    V4("/v4");

    private final String path;

    PaymentVersion(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
