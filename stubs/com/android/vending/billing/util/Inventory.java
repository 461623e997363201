package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Google Play in-app billing helper classes: the Play Store billing
 * service cannot be had in this build. See IabHelper for how the stand-in behaves.
 *
 * The owned, unconsumed purchases at the time of a query.
 */
public class Inventory {
	private final List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases) {
		mPurchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
