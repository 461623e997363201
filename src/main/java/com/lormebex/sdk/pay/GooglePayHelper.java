/*
 * Runs a Google Play in-app purchase for a Gump order. setupIAB connects IabHelper, registers for
 * purchase-update broadcasts and queries the inventory, and any leftover purchases are consumed
 * first. generateOrder then asks the Gump server for an orderId, and iab launches the Play
 * purchase flow with that id as payload. When the purchase finishes, verifyOrder sends Play's
 * signed receipt to the server and the purchase is consumed. The listeners chain each step and the
 * IabHelper and receiver sit in static fields shared across instances, so setupIAB must run first;
 * errors and cancels reach the PurchaseCallback and close the activity unless a WebView was set.
 */
package com.lormebex.sdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.vending.billing.util.IabBroadcastReceiver;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class GooglePayHelper implements IabBroadcastReceiver.IabBroadcastListener{
	private static final String TAG = "Gump payment in GooglePayHelper";
	/**
	 * Play product id, filled from the bundle or the constructor and passed to launchPurchaseFlow.
	 */
	private String skuId;
	private String base64EncodedPublicKey = "";
	private Activity act;
	/**
	 * Set from the server's generate-order reply and reused in the result page URL after
	 * verification.
	 */
	private String orderId;
	private WebView web;
	private ProgressDialog pDialog;
	/**
	 * Order query string that ends with the amount key and "=", so generateOrder can append the
	 * amount directly.
	 */
	private String generateOrderUrlQuery;
	private String roleId;
	private String amount;
	/**
	 * Static, so the most recent setupIAB call replaces the helper for every instance, and each
	 * listener reads whichever helper is current.
	 */
	public static IabHelper mHelper;
	public static IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Request code handed to launchPurchaseFlow for the Play purchase activity.
	 */
	static final int RC_REQUEST = 10001;
	private PurchaseCallback callback;
	private String webVer;

	public GooglePayHelper(Activity activity, String key, Bundle pay_info) {
        // A null bundle fails at once, and on this path webVer is always "4".
        if (pay_info == null){
            throw new RuntimeException("payInfo is Null");
        }

        this.act = activity;
        assembleOderUrlQuery(pay_info);
        base64EncodedPublicKey = key;
        webVer = "4";
	}

	/**
	 * queryStr must already end in the amount key with an empty value, because generateOrder
	 * appends amount to it unchanged.
	 */
	public GooglePayHelper(Activity activity, String key, String amount, String productId, String roleId, String queryStr, String webVer) {
		act = activity;
		skuId = productId;
		this.amount = amount;
		this.roleId = roleId;
		generateOrderUrlQuery = queryStr;
		this.webVer = webVer;
		
		base64EncodedPublicKey = key;

		Logger.d(TAG, "Google Play public key is "+(TextUtils.isEmpty(base64EncodedPublicKey) ? "empty" : "got"));
		Logger.d(TAG, "Google Play skuId is " + (TextUtils.isEmpty(productId) ? "empty" : "got"));
	}

    // Builds the order query; the amount value is appended in generateOrder()
    public void assembleOderUrlQuery(Bundle pay_info) {
        String appId = "appId=" + GumpSDK.appId;
        String appKey = "&appKey=" + GumpSDK.appKey;
        String userId = "&userId=" + GumpSDK.uid;
        String serverId = pay_info.getString(Constants.Keys.SERVERID);
        skuId = pay_info.getString(Constants.Keys.PRODUCT);
        String extraInfo = pay_info.getString(Constants.Keys.EXTRAINFO);
        roleId = pay_info.getString(Constants.Keys.ROLEID);
        // Bundle.getFloat yields 0.0 when the key is absent; for example, 0.99f becomes "0.99".
        amount = String.valueOf(pay_info.getFloat(Constants.Keys.AMOUNT));
        String channelId = GumpSDK.channelId;

        String sdkVer = GumpSDK.VERSION;
        String operatorParam = Utils.getOperatorParam();

        // Only the product id and extra info are URL-encoded; serverId and the SDK values are
        // inserted as they are.
        serverId = "&" + Constants.Keys.SERVERID + "=" + serverId;
        String productParam = "&" + Constants.Keys.PRODUCT + "=" + URLEncoder.encode(skuId);
        extraInfo = "&" + Constants.Keys.EXTRAINFO + "=" + URLEncoder.encode(extraInfo);
		String amountParam = "&" + Constants.Keys.AMOUNT + "=";


        generateOrderUrlQuery = appId + appKey + userId
                + "&channelId=" + channelId
                + serverId + productParam + extraInfo
                + "&sdk_ver=" + sdkVer
                + "&operator=" + operatorParam
                + amountParam
        ;
    }

	public void setFrom(WebView web) {
		this.web = web;
	}

	public void setCallback(PurchaseCallback callback){
		this.callback = callback;
	}

	public void setupIAB() {
		// The dialog stays up through setup, the inventory query and any consumption. It is
		// dismissed just before generateOrder or by payError.
		pDialog = new ProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(act, base64EncodedPublicKey);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Logger.i(TAG, "Setup finished.");

				// Setup failed or the helper was disposed of in the meantime.
				if (!result.isSuccess() || mHelper == null) {
					Logger.w(TAG, "Problem setting up in-app billing: " + result);
					payError();
					return;
				}

				// Dynamically register for broadcast messages about updated purchases.
				mBroadcastReceiver = new IabBroadcastReceiver(GooglePayHelper.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				// The receiver is registered on the activity and kept in a static field. It makes
				// receivedBroadcast query the inventory again.
				act.registerReceiver(mBroadcastReceiver, broadcastFilter);

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Logger.i(TAG, "Setup successful. Querying inventory.");
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Logger.e(TAG, "Error querying inventory. Another async operation in progress.");
				}
			}
		});

	}
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logger.i(TAG, "Query inventory finished.");

			// The query failed or the helper was disposed of in the meantime.
			if (result.isFailure() || mHelper == null){
				payError();
				return;
			}

			Logger.i(TAG, "Query inventory was successful.");

			// Consume any unconsumed purchases before starting a new order
			List<Purchase> allPurchases = inventory.getAllPurchases();
			
			// Owned items are consumed before a new order is made. The multi-consume listener then
			// starts the order, and this branch returns so that generateOrder runs only once.
			if(allPurchases != null && !allPurchases.isEmpty()){
				Logger.d(TAG, "We have something. Consuming it.");
				try {
					mHelper.consumeAsync(allPurchases, mConsumeMultiFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Logger.d(TAG, "Error consuming products. Another async operation in progress.");
				}
				return;
			}


			pDialog.dismiss();
			Logger.i(TAG, "Initial inventory query finished; fetching Gump orderId.");
			generateOrder();
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Failed, cancelled by the user, or the helper was disposed of in the meantime.
			if (result.isFailure() || mHelper == null) {
				// Only a user cancel goes to payCanceled. Any other failure, including a helper
				// disposed in the meantime, is reported as an error.
				if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
					payCanceled();
				} else {
					payError();
				}
				return;
			} else {
				Logger.i(TAG, "Purchase successful.");
			}
			Logger.i(TAG, "Uploading GP purchasing result.");
			// Verification starts before consumption, and both run asynchronously without waiting
			// for each other.
			verifyOrder(purchase);

			try {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				Logger.e(TAG, "Error consuming product. Another async operation in progress.");
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Logger.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			Logger.i(TAG, "Consuming result:" + result);
		}

	};

	//consume all products
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
			new IabHelper.OnConsumeMultiFinishedListener() {
				@Override
				public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
					// Failed consumptions are only logged, and the order is generated regardless.
					for (IabResult res : results) {
						if (!res.isSuccess()) {
							// handle error
							Logger.e(TAG, "Consume failed :" + res +"," + res.getResponse());
						}
					}
					pDialog.dismiss();
					generateOrder();
					Logger.i(TAG, "Multi inventories consumed");
				}
			};

	protected synchronized void iab(String orderId, String skuId) {
		try {
			// orderId is passed as the developer payload, which ties the Play purchase to the Gump
			// order.
			mHelper.launchPurchaseFlow(act, skuId, RC_REQUEST, mPurchaseFinishedListener, orderId);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Logger.e(TAG, "Error launching purchase flow. Another async operation in progress.");
		}
	}

	public void generateOrder() {
        String paramString = this.generateOrderUrlQuery
                            + this.amount
                            + "&payType=Google"
                            + "&" + Constants.Keys.SUB_PAYGATE_ID + "=" + Payment.PAY_ID_GP
                            + "&" + Constants.Keys.ROLEID + "=" + roleId
                            + "&webVer=" + webVer
                            + "&from=android";

        // Turns the query back into a map: every "?" is removed, then the string is split on "&"
        // and each pair on "=". For example, "appId=7&amount=0.99" gives {appId=7, amount=0.99},
        // and a key with nothing after "=" maps to an empty string. Encoded values stay encoded.
        String[] pairs = paramString.replace("?","").split("&");
        Map<String, Object> params = new HashMap<String, Object>();
        for (String param : pairs) {
            String[] pair = param.split("=");
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        ApiHelper.obtain().generateOrder(params).subscribe(new Subscriber<ResponseBody>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Logger.e(TAG, "Error generating order. " + e.getMessage());

            }

            @Override
            public void onNext(ResponseBody responseBody) {
                if (responseBody != null) {
                    Logger.i(TAG, "/v1/order/generate.do response:" + responseBody);
                    JSONObject json = null;
                    try {
                        json = new JSONObject(responseBody.string());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (json != null) {
                        int code = json.optInt("code");
                        // Only CODE_OK launches the purchase. Other codes and network errors are
                        // only logged, and since the progress dialog was already dismissed,
                        // nothing further is shown.
                        if (code == Constants.Code.CODE_OK) {
                            JSONObject data = json.optJSONObject("data");
                            orderId = data.optString("orderId");
                            Logger.i(TAG, "Fetching Gump orderId finished,launching GP purchase.");
                            iab(orderId, skuId);
                        }
                    }
                }
            }
        });
	}

	private void verifyOrder(Purchase purchase) {
        // The callback is told the purchase completed, with null, before the server has checked
        // the receipt.
        if(callback != null)
			callback.onPurchaseCompleted(null);

        final ProgressDialog dialog = ProgressDialog.show(act, "", ResUtil.getString(act, "loading"));

        // Sends Play's original JSON and signature for checking on the server. The loading dialog
        // closes on completion or on error.
        ApiHelper.obtain().veriGPPayload(purchase.getOriginalJson(), purchase.getSignature()).subscribe(new Subscriber<ResponseBody>() {
            @Override
            public void onCompleted() {
                dialog.cancel();
            }

            @Override
            public void onError(Throwable e) {
                dialog.cancel();
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                // After a reply, a WebView shows the Gump result page for orderId; without one,
                // the activity finishes. A failed verification only closes the dialog.
                if (web != null){
                    web.loadUrl(Constants.getServerUri() + "/v2/p/result.do?oid="+orderId);
                } else if(act != null){
                    act.finish();
                }

            }
        });


	}
	
	/**
	 * Reports code -1 with a fixed message. The activity is closed only when no WebView hosts the
	 * flow.
	 */
	private void payError(){
        if (pDialog != null && pDialog.isShowing()){
            pDialog.dismiss();
        }
		Toast.makeText(act, ResUtil.getString(act, "pay_error"), Toast.LENGTH_SHORT).show();
		if(callback != null)
            callback.onPurchaseError(-1, "Can't complete purchasing flow with Goolge Play.");
		if(web == null){
			act.finish();
		}
	}
	private void payCanceled() {
		if (callback != null) {
			callback.onPurchaseCanceled();
		}
		if(web == null){
			act.finish();
		}
	}

	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		Logger.i(TAG, "Received broadcast notification. Querying inventory.");
		try {
			// A purchase-update broadcast runs the inventory query again, and when the inventory
			// is empty that path generates a new order.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Logger.e(TAG, "Error querying inventory. Another async operation in progress.");
		}
	}

}
