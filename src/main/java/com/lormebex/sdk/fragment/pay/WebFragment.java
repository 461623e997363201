/*
 * Shows a web page inside the SDK. The URL comes from the fragment arguments, the page gets a
 * JavaScript object named "sdk", and a progress bar tracks each load. onCreateView only finds the
 * WebView and the bar. onActivityCreated then wires both clients, creates jsPay and starts the
 * load, so the clients rely on fields set in those two callbacks.
 */
package com.lormebex.sdk.fragment.pay;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;
import com.lormebex.sdk.web.JSPay;

public class WebFragment extends Fragment {
	private static final String TAG = "Gump Payment in WebFragment";
	private WebView webView;
	private ProgressBar loading;
	private JSPay jsPay;
	/**
	 * Replaced by the URL argument in onActivityCreated; the empty default only holds before then.
	 */
	String url = "";
	/**
	 * Returning true for every navigation means the WebView never follows a link by itself: sms
	 * links go to another app, and any other URL is first passed to Utils.offerBridge with jsPay
	 * and then loaded explicitly.
	 */
	private WebViewClient webClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.d(TAG, "The webview is going to load url:" + url);
			// sms: links are handed to the messaging app; without one the link is ignored
			if (url.startsWith("sms:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.w(TAG, "No app sends " + url);
				}
			} else {
				Utils.offerBridge(view, url, jsPay);
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The bar becomes visible when a page starts and hidden when it finishes, so it
			// reappears on every later navigation.
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading.setVisibility(View.GONE);
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(android.webkit.WebView view,
									  int newProgress) {
			loading.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		};
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(
				ResUtil.getLayoutId(getActivity(), "fragment_web"), container,
				false);
		webView = v.findViewById(ResUtil.getId(getActivity(),
				"mycard_web"));
		loading = v.findViewById(ResUtil.getId(getActivity(),
				"loading_prog"));
		return v;
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments bundle must be set before this point, otherwise the read below throws a
		// NullPointerException.
		Bundle bundle = getArguments();
		url = bundle.getString(Constants.Keys.URL);
		String urlQuery = bundle.getString(Constants.Keys.URL_QUERY);

		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(chromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// LOAD_NO_CACHE makes every load fetch from the network instead of reusing cached
		// responses.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// jsPay is created and registered before loadUrl, so scripts on the first page can already
		// call the "sdk" object.
		jsPay = new JSPay(getActivity(), webView, urlQuery);
		webView.addJavascriptInterface(jsPay, "sdk");
		webView.loadUrl(url);
	}

}
