package com.lormebex.sdk.callback;

/**
 * Result of GumpSDK.init: code is GumpSDK.CODE.OK or GumpSDK.CODE.ERR_FETCH_INIT_PARAMS.
 */
public interface InitializeCallback {
    void initComplete(int code);
}
