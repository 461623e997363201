package com.android.vending.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Stand-in for the Google Play in-app billing helper classes: the Play Store billing
 * service cannot be had in this build. See IabHelper for how the stand-in behaves.
 *
 * Passes "purchases updated" broadcasts on to a listener. The stand-in store never
 * sends such a broadcast itself.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mListener != null) {
			mListener.receivedBroadcast();
		}
	}
}
