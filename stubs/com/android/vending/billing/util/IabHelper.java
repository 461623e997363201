package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * Stand-in for the Google Play in-app billing helper: the Play Store billing service
 * cannot be had in this build, so nothing here talks to Google Play.
 *
 * - The "store" is in memory and process-wide: the owned, unconsumed purchases.
 * - Every answer is posted to the main thread, as with the real asynchronous service.
 *   Only one operation may be pending at a time (IabAsyncInProgressException otherwise);
 *   the operation counts as finished just before its listener is called.
 * - Setup succeeds when the public key is non-empty and fails when it is empty.
 * - A purchase flow answers "user cancelled" (-1005) and charges nothing, unless a test
 *   has called approveNextPurchase(). No product code may call that method.
 * - After disposeWhenFinished() no further answer is delivered.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	// The stand-in store, shared by all helpers of the process. Guarded by sOwned.
	private static final List<Purchase> sOwned = new ArrayList<Purchase>();
	private static boolean sApproveNext;
	private static int sOrderSeq;

	private final Context mContext;
	private final String mPublicKey;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mSetupDone;
	private volatile boolean mDisposed;
	private boolean mAsyncInProgress;
	private String mAsyncOperation = "";
	// Request code of the pending purchase flow; -1 (never a valid request code) when none.
	private int mPurchaseRequestCode = -1;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		Context app = ctx.getApplicationContext();
		mContext = app != null ? app : ctx;
		mPublicKey = base64PublicKey;
	}

	/** TEST ONLY: makes the next launchPurchaseFlow (in any helper) succeed, once. */
	public static void approveNextPurchase() {
		synchronized (sOwned) {
			sApproveNext = true;
		}
	}

	/** TEST ONLY: empties the stand-in store and withdraws a pending approval. */
	public static void reset() {
		synchronized (sOwned) {
			sOwned.clear();
			sApproveNext = false;
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		final boolean ok = !TextUtils.isEmpty(mPublicKey);
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) return;
				mSetupDone = ok;
				listener.onIabSetupFinished(ok
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
						: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
								"Billing unavailable: no public key."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		final Inventory inventory;
		synchronized (sOwned) {
			inventory = new Inventory(sOwned);
		}
		deliver(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		final IabResult result = consume(purchase);
		deliver(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		final List<Purchase> consumed = new ArrayList<Purchase>(purchases);
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase p : consumed) {
			results.add(consume(p));
		}
		deliver(new Runnable() {
			public void run() {
				listener.onConsumeMultiFinished(consumed, results);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		mPurchaseRequestCode = requestCode;
		final Purchase purchase;
		synchronized (sOwned) {
			if (sApproveNext) {
				sApproveNext = false;
				purchase = newPurchase(sku, extraData, ++sOrderSeq);
				sOwned.add(purchase);
			} else {
				purchase = null;
			}
		}
		deliver(new Runnable() {
			public void run() {
				if (purchase != null) {
					listener.onIabPurchaseFinished(
							new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				} else {
					listener.onIabPurchaseFinished(
							new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		synchronized (this) {
			// The stand-in answers without an activity; it only claims the code of its own pending flow.
			return mAsyncInProgress && mPurchaseRequestCode != -1 && requestCode == mPurchaseRequestCode;
		}
	}

	public void disposeWhenFinished() {
		mDisposed = true;
	}

	private Purchase newPurchase(String sku, String extraData, int seq) {
		String token = UUID.randomUUID().toString();
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", "GPA." + seq);
			json.put("packageName", mContext.getPackageName());
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", extraData == null ? "" : extraData);
			json.put("purchaseToken", token);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// Not an RSA signature: no Google key signs anything here, so a server check must reject it.
		return new Purchase(json.toString(), "stand-in-unsigned:" + token);
	}

	private static IabResult consume(Purchase purchase) {
		synchronized (sOwned) {
			// Purchases are the store's own objects, so identity is the match.
			if (purchase != null && sOwned.remove(purchase)) {
				return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku.");
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
	}

	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		checkNotDisposed();
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform " + operation + ".");
		}
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncInProgress = true;
		mAsyncOperation = operation;
	}

	// Posts an answer to the main thread; the operation ends first, so the listener may start another.
	private void deliver(final Runnable answer) {
		mHandler.post(new Runnable() {
			public void run() {
				synchronized (IabHelper.this) {
					mAsyncInProgress = false;
					mAsyncOperation = "";
					mPurchaseRequestCode = -1;
				}
				if (!mDisposed) {
					answer.run();
				}
			}
		});
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}
}
