package com.android.vending.billing.util;

/*
 * Stand-in for the Google Play in-app billing helper classes: the Play Store billing
 * service cannot be had in this build. See IabHelper for how the stand-in behaves.
 *
 * One purchase as the store reports it: the original JSON and its signature. The
 * signature made by the stand-in is NOT a real RSA signature (see IabHelper).
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String originalJson, String signature) {
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
