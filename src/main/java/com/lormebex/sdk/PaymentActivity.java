/*
 * Runs one payment session in one of two modes chosen by the inflateView extra. In web mode it
 * loads a server payment page into a WebView with a JSPay bridge registered as "sdk". When started
 * by a uri whose host is com.gump.sdk, it instead loads the result page for the order id in that
 * uri's path. In the other mode it fetches a Google key from the backend and hands it, with the
 * pay info Bundle, to GooglePayHelper. Outcomes go to GumpSDK.PURCHASE_LISTENER, and
 * onActivityResult and onDestroy forward to or release the static GooglePayHelper state.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.pay.GooglePayHelper;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;
import com.lormebex.sdk.web.JSPay;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class PaymentActivity extends Activity {

    private static final String TAG = "Gump Payment in PaymentActivity";
    /**
     * Stays null in the in-app billing mode because initView returns early; onBackPressed checks
     * for that.
     */
    private WebView webView;
    private ProgressBar loading;
    /**
     * Bridge exposed to page scripts under the name "sdk"; it is recreated each time a page flow
     * starts.
     */
    private JSPay jsPay;

    /**
     * Every branch returns true, so the WebView never follows a url by itself. Only the last
     * branch loads the url in place, after Utils.offerBridge.
     */
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(TAG, "The webview is going to load url:" + url);
            // sms: links are handed to the system messaging app; without one the link is ignored
            if (url.startsWith("sms:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.w(TAG, "No app sends " + url);
                }
            } else if (url.startsWith("https://web-pay.line.me")){
                //LINE 协议
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Payment links on this host are sent out with ACTION_VIEW instead of being loaded
                // in the WebView.
                intent.setData(Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            } else {
                // offerBridge receives the target url and the current bridge before each in-page
                // load.
                Utils.offerBridge(view, url, jsPay);
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bar is visible from page start to page finish, and chromeClient updates its
            // value in between.
            loading.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            loading.setVisibility(View.GONE);

        }

    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            loading.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation follows the shared SDK settings and is set before any view is inflated.
        setRequestedOrientation(GumpSDK.getSettings().isScreenLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Defaults to true, so an intent without this extra, such as one opened from a uri, starts
        // the web mode.
        final boolean inflateView = getIntent().getBooleanExtra("inflateView", true);
        initView(inflateView);
        if (inflateView)	 {
            // An incoming uri with host com.gump.sdk carries an order id whose result is queried.
            String intentUri = checkIntentFromLine(getIntent());
            if (intentUri != null) {
                queryForBlueLinePay(intentUri);
            } else {
                showWebPay();
            }	
        } else {
            preparingIab();
        }

    }

    /**
     * The dialog closes on completion or error. A parsed CODE_OK response builds a GooglePayHelper
     * from the "google" key and the pay info and gives it the current purchase listener. A non-OK
     * code is only logged, an unparsable body reports onPurchaseError(-1, ...), and a network
     * error reaches no listener.
     */
    public void preparingIab() {
        Logger.d(TAG, "Starting iap...");
        final ProgressDialog progress = ProgressDialog.show(this, "", ResUtil.getString(this, "loading"));
        ApiHelper.obtain().getGPKey().subscribe(new Subscriber<ResponseBody>() {
            @Override
            public void onCompleted() {
                progress.cancel();
            }

            @Override
            public void onError(Throwable e) {
                progress.cancel();
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                JSONObject resp = null;
                try {
                    resp = new JSONObject(responseBody.string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (resp != null) {
                    Logger.d(TAG, "/v1/init_google.do==>"+resp.toString());
                    int code = resp.optInt(Constants.Keys.CODE);
                    if (code == Constants.Code.CODE_OK) {
                        JSONObject data = resp.optJSONObject("data");
                        String googleKey = data.optString("google");
                        final Bundle payInfo = getIntent().getBundleExtra(
                                Constants.Keys.PAYINFO);
                        GooglePayHelper helper = new GooglePayHelper(
                                PaymentActivity.this, googleKey, payInfo);
                        helper.setCallback(GumpSDK.PURCHASE_LISTENER);
                        helper.setupIAB();
                    } else {
                        Logger.d(TAG, "response code:" + code);
                    }
                } else {
                    if (GumpSDK.PURCHASE_LISTENER != null) {
                        GumpSDK.PURCHASE_LISTENER.onPurchaseError(-1,"Can't fetch the google pubkey from Gump.");
                    }

                }  

            }

        });
    }

    /**
     * Intercepts uris with host `com.gump.sdk` that point to the user's current order.
     * @param intent The intent from a uri triggered
     * @return the uri path, or null if the intent carries no such uri
     */
    private String checkIntentFromLine(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            if ("com.gump.sdk".equals(data.getHost())) {
                // getPath keeps the leading slash, so a uri ending in /12345 returns "/12345".
                return data.getPath();
            }
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        /**
         * We fire a request for get the order status for telling user it right now.
         */
        String intentUri = checkIntentFromLine(intent);
        // Handles new intents delivered to an existing instance; an intent without the
        // com.gump.sdk host changes nothing.
        if (intentUri != null) {
            queryForBlueLinePay(intentUri);
        }

    }

    /**
     * call gump backend for query the order status.
     * @param intentUri  the uri path; the part after the leading slash is the order id
     */
    private void queryForBlueLinePay(String intentUri) {
        // A path of only "/" (length 1) carries no order id, so nothing loads. "/12345" loads
        // result.do?oid=12345, because substring(1) drops the slash before encoding.
        if (intentUri.length() > 1) {
            // Here the bridge gets null where showWebPay passes the payment query string.
            jsPay = new JSPay(this, webView, null);
            webView.addJavascriptInterface(jsPay, "sdk");
            String version = GumpSDK.getSettings().getPaymentVersion()
                    .toString();
            webView.loadUrl(Constants.getServerUri() + version + "/p/result.do?oid=" + URLEncoder.encode(intentUri.substring(1)));
        }
    }

    /**
     * The URL is the server uri, then the payment version, then "/wide" in landscape, then
     * "/p/index.do", followed by the query. The order of appends matters: sbParam ends with the
     * AMOUNT key and "=" when it joins sbUrl. The bridge therefore receives the query up to that
     * point, while the amount, isgp, sessionKey and locale go only into the loaded URL.
     */
    private void showWebPay() {
        String version = GumpSDK.getSettings().getPaymentVersion().toString();
        StringBuilder sbUrl = new StringBuilder(Constants.getServerUri());
        sbUrl.append(version);
        sbUrl.append(GumpSDK.getSettings().isScreenLandscape?"/wide":"");
        sbUrl.append("/p/index.do");// payment
        // index

        StringBuilder sbParam = new StringBuilder("?");
        sbParam.append("appId=" + GumpSDK.appId);
        sbParam.append("&appKey=" + GumpSDK.appKey);
        sbParam.append("&userId=" + GumpSDK.uid);
        Bundle payInfo = getIntent().getBundleExtra(Constants.Keys.PAYINFO);

        String serverId = payInfo.getString(Constants.Keys.SERVERID);
        String roleId = payInfo.getString(Constants.Keys.ROLEID);
        String product = payInfo.getString(Constants.Keys.PRODUCT);
        String extraInfo = payInfo.getString(Constants.Keys.EXTRAINFO);
        String sessionKey = payInfo.getString("sessionKey");
        // getFloat yields 0.0 when the key is missing; the value is appended in Java float form,
        // e.g. 4.99.
        float amount = payInfo.getFloat(Constants.Keys.AMOUNT);

        sbParam.append("&channelId=" + GumpSDK.channelId);
        sbParam.append("&from=android");
        sbParam.append("&" + Constants.Keys.SERVERID + "=");
        sbParam.append(serverId);
        sbParam.append("&" + Constants.Keys.ROLEID + "=");
        sbParam.append(roleId);
        sbParam.append("&" + Constants.Keys.PRODUCT + "=");
        sbParam.append(URLEncoder.encode(product));
        sbParam.append("&" + Constants.Keys.EXTRAINFO + "=");
        sbParam.append(URLEncoder.encode(extraInfo));
        sbParam.append("&sdk_ver=" + GumpSDK.getVersion());
        sbParam.append("&operator=" + Utils.getOperatorParam());
        sbParam.append("&" + Constants.Keys.AMOUNT + "=");
        sbUrl.append(sbParam);
        sbUrl.append(amount);
        sbUrl.append("&isgp=");
        sbUrl.append(Utils.hasGP());
        sbUrl.append("&sessionKey=");
        sbUrl.append(sessionKey);
        sbUrl.append("&locale=");
        // Sent as language_country, e.g. en_US.
        sbUrl.append(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        jsPay = new JSPay(this, webView, sbParam.toString());
        webView.addJavascriptInterface(jsPay, "sdk");
        Logger.d(TAG, "payment url:" + sbUrl.toString());
        webView.loadUrl(sbUrl.toString());

    }

    /**
     * Does nothing in the in-app billing mode, which leaves webView and loading null.
     */
    private void initView(boolean withPayView) {
        if (!withPayView) {
            return;
        }
        setContentView(ResUtil.getLayoutId(
                getApplicationContext(), "pay_container"));
        webView = findViewById(ResUtil.getId(this,
                "payment_web"));
        loading = findViewById(ResUtil.getId(this, "loading_prog"));
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to call the "sdk" interface registered later.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // not cache web view data.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no helper set up, as in web mode, the result is dropped. Otherwise only results the
        // helper does not handle reach the superclass.
        if (GooglePayHelper.mHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        if (!GooglePayHelper.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history. Leaving the activity counts as a cancel
        // and calls onPurchaseCanceled; in the in-app billing mode, with no WebView, that happens
        // on the first press.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (GumpSDK.PURCHASE_LISTENER != null) {
                GumpSDK.PURCHASE_LISTENER.onPurchaseCanceled();
            }
            super.onBackPressed();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The helper and receiver are static on GooglePayHelper. They are released and nulled here
        // so they do not carry into the next PaymentActivity, and so onActivityResult sees no
        // helper.
        if (GooglePayHelper.mHelper != null) {
            GooglePayHelper.mHelper.disposeWhenFinished();
            GooglePayHelper.mHelper = null;
        }
        if (GooglePayHelper.mBroadcastReceiver != null) {
            unregisterReceiver(GooglePayHelper.mBroadcastReceiver);
            GooglePayHelper.mBroadcastReceiver = null;
        }

    }

}
