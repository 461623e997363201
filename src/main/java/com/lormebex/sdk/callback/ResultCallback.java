package com.lormebex.sdk.callback;

/**
 * Answer of GumpSDK.checkRisk: true when the server reports a risk for this app.
 */
public interface ResultCallback {
    void onResult(boolean isRisk);
}
