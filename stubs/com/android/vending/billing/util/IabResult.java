package com.android.vending.billing.util;

/*
 * Stand-in for the Google Play in-app billing helper classes: the Play Store billing
 * service cannot be had in this build. See IabHelper for how the stand-in behaves.
 *
 * The outcome of one billing operation: a response code (0 is success) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
