/*
 * JavaScript bridge for a payment web page. The page reports its version through webVer and starts
 * a Google Play purchase through payWithGP. It calls closeWin to end the flow, which closes the
 * activity and reports a cancel or a completion to the purchase listener.
 */
package com.lormebex.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.pay.GooglePayHelper;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.Utils;

public class JSPay {
	private static final String TAG = "JSPay";
	private Activity context;
	private String generateOrderUrlQuery;
	private WebView web;
	/**
	 * Set by the page and passed to GooglePayHelper; it stays null if payWithGP is called before
	 * webVer.
	 */
	private String webVer;
	public JSPay(Context context, WebView webView, String generateOrderUrlQuery) {
		// The cast throws ClassCastException at construction unless the context is an Activity.
		this.context = (Activity)context;
		this.generateOrderUrlQuery = generateOrderUrlQuery;
		web = webView;
	}
	
	@JavascriptInterface
	public boolean hasGP(){
		return Utils.hasGP();
	}

	@JavascriptInterface
	public void webVer(String ver){
		webVer = ver;
	}
	
	@JavascriptInterface
	public void payWithBlue(final int type, final int qty, final String orderId, final String orderUrl ){
		Logger.i(TAG, "Blue payment has been not supported!");
	}
	
	@JavascriptInterface
	public void closeWin(String purchaseToken, String orderId, String payLoad){
		context.finish();
		if(GumpSDK.PURCHASE_LISTENER != null){
			// An empty or null purchase token means cancellation. Any non-empty token reports
			// completion, and no purchase details are passed.
			if(TextUtils.isEmpty(purchaseToken)){
				GumpSDK.PURCHASE_LISTENER.onPurchaseCanceled();
			}else{
				GumpSDK.PURCHASE_LISTENER.onPurchaseCompleted(null);
			}
		}
	}
	
	@JavascriptInterface
	public void payWithGP(final String key, final String productId, final String amount, final String roleId){
		
		if(context != null){
			// The page calls in on the WebView's bridge thread; the helper shows dialogs, so it runs on the UI thread.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GooglePayHelper pay = new GooglePayHelper(context, key, amount, productId, roleId, generateOrderUrlQuery, webVer);
					pay.setFrom(web);
					pay.setupIAB();
				}
			});
		}
	}
	
}
