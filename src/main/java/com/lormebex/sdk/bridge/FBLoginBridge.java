package com.lormebex.sdk.bridge;

/**
 * Facebook SDK bridge, loaded by Passport through reflection like the VK and WeChat bridges. No
 * implementation ships: Facebook login runs through the web dialog and FBLoginHandler.
 */
public interface FBLoginBridge {
}
