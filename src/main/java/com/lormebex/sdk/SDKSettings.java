package com.lormebex.sdk;

import com.lormebex.sdk.utils.Logger;

/**
 * Configuration class for initial SDK
 */
public class SDKSettings {

    /**
     * Whether the logo is shown. Off unless setLogoShow(true) is called.
     */
    boolean isShowLogo = false;
    boolean isScreenLandscape = true;
    boolean isDebug = false;
    /**
     * Bit mask of requested third-party supports built from the THIRD_SUPPORT_* flags; 0 means
     * none requested.
     */
    int thirdSupportSpec = 0x00;
    PaymentVersion paymentVersion = PaymentVersion.V3;
    boolean debugToast = false;

    /**
     * Each flag owns one distinct bit (1, 2, 4, 8, 16), so combinations stay unambiguous: FB |
     * GOOGLE is 0x09. A new flag must take an unused bit, next 0x20.
     */
    public static final int THIRD_SUPPORT_FB = 0x01;
    public static final int THIRD_SUPPORT_VK = 0x02;
    public static final int THIRD_SUPPORT_WECHAT = 0x04;
    public static final int THIRD_SUPPORT_GOOGLE = 0x08;
    public static final int THIRD_SUPPORT_LINE = 0x10;

    /**
     * If set to true, more logs will be output
     */
    public static void enableDebugLogging(boolean on) {
        // Static setting on Logger, so it changes logging for the whole process, not just this
        // settings object.
        Logger.LOG_LEVEL = on ? Logger.LOG_LEVEL_DEBUG : Logger.LOG_LEVEL_INFO;
    }

    /**
     * Whether the Gump logo is shown.
     */
    public void setLogoShow(boolean isShow) {
        isShowLogo = isShow;
    }

    /**
     * This API is deprecated. Please refer to {@link #requestThirdSupport(int)}
     */
    @Deprecated
    public void setFBEnable(boolean isEnabled) {
        if(isEnabled) {
            requestThirdSupport(THIRD_SUPPORT_FB);
        }else {
            removeThirdSupport(THIRD_SUPPORT_FB);
        }
    }

    /**
     * This API is deprecated. Please refer to {@link #requestThirdSupport(int)}
     */
    @Deprecated
    public void setVKEnable(boolean isEnabled) {
        if(isEnabled) {
            requestThirdSupport(THIRD_SUPPORT_VK);
        }else {
            removeThirdSupport(THIRD_SUPPORT_VK);
        }
    }

    /**
     * This API is deprecated. Please refer to {@link #requestThirdSupport(int)}
     */
    @Deprecated
    public void setWechatEnable(boolean isEnabled) {
        if(isEnabled) {
            requestThirdSupport(THIRD_SUPPORT_WECHAT);
        }else {
            removeThirdSupport(THIRD_SUPPORT_WECHAT);
        }
    }

    /**
     * This API is deprecated. Please refer to {@link #requestThirdSupport(int)}
     */
    @Deprecated
    public void setGoogleEnable(boolean isEnabled) {
        if(isEnabled) {
            requestThirdSupport(THIRD_SUPPORT_GOOGLE);
        }else {
            removeThirdSupport(THIRD_SUPPORT_GOOGLE);
        }
    }

    /**
     * This API is deprecated. Please refer to {@link #requestThirdSupport(int)}
     */
    @Deprecated
    public void setLineEnable(boolean isEnabled) {
        if(isEnabled) {
            requestThirdSupport(THIRD_SUPPORT_LINE);
        }else {
            removeThirdSupport(THIRD_SUPPORT_LINE);
        }
    }

    /**
     * Landscape orientation is assumed by default.
     * @param isScreenLandscape set to false if you use portrait orientation in this game
     */
    public void setScreenLandscape(boolean isScreenLandscape) {
        this.isScreenLandscape = isScreenLandscape;
    }

    public void setPaymentVersion(PaymentVersion version) {
        this.paymentVersion = version;
    }

    public boolean isShowLogo() {
        return isShowLogo;
    }

    public boolean isScreenLandscape() {
        return isScreenLandscape;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isFbEnable() {
        // True when the FB bit is set, whatever other bits are set.
        return (thirdSupportSpec & THIRD_SUPPORT_FB) != 0x00;
    }

    public boolean isVkEnable() {
        return (thirdSupportSpec & THIRD_SUPPORT_VK) != 0x00;
    }

    public boolean isGoogleEnable() {
        return (thirdSupportSpec & THIRD_SUPPORT_GOOGLE) != 0x00;
    }

    public boolean isWechatEnable() {
        return (thirdSupportSpec & THIRD_SUPPORT_WECHAT) != 0x00;
    }

    public boolean isLineEnable() {
        return (thirdSupportSpec & THIRD_SUPPORT_LINE) != 0x00;
    }

    public boolean isDebugToast() {
        return debugToast;
    }

    /**
     * @param thirdFlag use one or combination of bit fields in constants:
     *                  {@link SDKSettings#THIRD_SUPPORT_FB} or {@link SDKSettings#THIRD_SUPPORT_VK}
     */
    public void requestThirdSupport(int thirdFlag) {
        // OR only adds bits; requesting a flag that is already set changes nothing.
        thirdSupportSpec |=  thirdFlag;
    }

    public void removeThirdSupport(int thirdFlag) {
        // Clears only the given bits; removing a flag that was never requested is a no-op.
        thirdSupportSpec &= ~thirdFlag;
    }

    /**
     * @return the bit mask of the requested third-party supports
     */
    public int getThirdSupportSpec() {
        return thirdSupportSpec;
    }

    /**
     * @return the number of requested third-party supports (set bits)
     */
    public int getThirdSupportSum() {
        // Counts set bits. Each v &= v - 1 clears the lowest set bit, e.g. 0x0B -> 0x0A -> 0x08 ->
        // 0 gives 3.
        int cnt = 0;
        int v = thirdSupportSpec;
        // The loop runs only while v is positive, so a mask with bit 31 set counts as 0.
        while (v >0) {
            v &= (v-1);
            ++cnt;
        }
        return cnt;
    }

    public void setDebugToast(boolean debugToast) {
        this.debugToast = debugToast;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public PaymentVersion getPaymentVersion() {
        return paymentVersion;
    }
}
