package com.lormebex.sdk.bean;

/**
 * Handed to PurchaseCallback.onPurchaseCompleted; the payment flows pass null for it.
 */
public class PurchaseResult {
}
