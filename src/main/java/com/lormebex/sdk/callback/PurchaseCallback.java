/*
 * Purchase outcomes: completed with a result, which may be null, failed with a code and message,
 * or canceled.
 */
package com.lormebex.sdk.callback;

import com.lormebex.sdk.bean.PurchaseResult;

/**
 * 支付结果监听器
 */
public interface PurchaseCallback {
    void onPurchaseCompleted(PurchaseResult result);

    void onPurchaseError(int code, String message);

    void onPurchaseCanceled();
}
