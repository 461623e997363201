/*
 * Runs the payment screen under Robolectric for both ways a game can pay: a web page flow started
 * by GumpSDK.pay and a Google Play in-app purchase started by GumpSDK.iap. Each test builds
 * PaymentActivity from the intent those calls start on the host activity, then acts as the page
 * script or the billing flow and checks which PurchaseCallback methods fired. The web flow works
 * by fetching the page the WebView last loaded from the server, pulling script arguments out of
 * its HTML, and passing them to the JSPay object registered as "sdk". Purchases finish
 * asynchronously, so tests wait on them with waitFor. Per test, initAndLogIn sets host and user,
 * and heard collects callback names.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.PurchaseResult;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.demo.R;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.web.JSPay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Web payment (GumpSDK.pay) and Google Play in-app purchase (GumpSDK.iap). */
public class PaymentTest extends StandInTestCase {

    /**
     * Callback names in the order they fired. Tests compare this list to an exact list, so an
     * extra or repeated callback fails them.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * One callback shared by every pay and iap call in a test. When a test opens several payment
     * screens, heard holds all of their results in sequence.
     */
    private final PurchaseCallback purchases = new PurchaseCallback() {
        @Override
        public void onPurchaseCompleted(PurchaseResult result) {
            heard.add("completed");
        }

        @Override
        public void onPurchaseError(int code, String message) {
            heard.add("error");
        }

        @Override
        public void onPurchaseCanceled() {
            heard.add("canceled");
        }
    };
    /**
     * The plain activity the SDK is initialised from. Payments are started on it, and their
     * intents are read back from its shadow.
     */
    private Activity host;
    /**
     * The guest user from the fake login. Its uid and session token appear in the request
     * parameters the tests expect.
     */
    private GumpUser user;

    /** A game's start with the demo's settings: init from its activity, then a guest login. */
    @Before
    public void initAndLogIn() {
        // V4 together with landscape selects the /v4/wide/p/ page path, which
        // payPageUrlCarriesUserOrderAndSettings checks.
        GumpSDK.getSettings().setScreenLandscape(true);
        GumpSDK.getSettings().setPaymentVersion(PaymentVersion.V4);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array so the anonymous callback can write the code. The value -1 means the
        // callback has not run yet.
        final int[] init = {-1};
        GumpSDK.init(host, "app1", "key1", new InitializeCallback() {
            @Override
            public void initComplete(int code) {
                init[0] = code;
            }
        });
        Passport.getInstance(host).doFakeLogin(host, new UICallback() {
            @Override
            public void onActionSucced(int action, Object data) {
                user = (GumpUser) data;
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        // Init and login both finish asynchronously. Waiting for both means every test starts with
        // an OK init and a logged-in user.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return init[0] == GumpSDK.CODE.OK && user != null;
            }
        });
    }

    @Test
    public void webPaymentFromGumpSdkPayCompletes() throws Exception {
        PaymentActivity activity = pay();
        WebView web = webOf(activity);
        // Fetching the page from the server also makes the server record its parameters. The
        // returned HTML is what the helpers below search for script calls.
        String index = fetch(shadowOf(web).getLastLoadedUrl());
        // a link to another site loads without the sdk interface; an sms: link without a
        // messaging app is ignored
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pages.example/");
        assertNull(jsPay(web));
        // With checkActivities on, starting an intent that no app resolves throws. The next line
        // therefore fails if handling the sms: link lets that exception escape.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sms:1234");
        // the page's Pay button goes to the stand-in's pay gate, which answers with the paid order
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.getUri() + href(index));
        // After the pay gate, the last loaded URL is its answer page. Passing that page's closeWin
        // arguments to JSPay is what ends the screen with "completed".
        closeWin(web, fetch(shadowOf(web).getLastLoadedUrl()));
        assertEquals(Arrays.asList("completed"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void iapFromGumpSdkIapIsVerifiedAndCompletes() throws Exception {
        // This must run before iap() so the billing flow started next ends paid. Without it, the
        // flow ends unpaid, as in iapUnpaidConsumesLeftoversOrdersAndCancels.
        IabHelper.approveNextPurchase();
        PaymentActivity activity = iap();
        waitFor(finished(activity));
        assertEquals(Arrays.asList("completed"), heard);
        // The purchase JSON posted to /v1/pay/gp.do carries the SDK's order id as
        // developerPayload. The server must have marked that order paid, and the empty store shows
        // the purchase was consumed.
        JSONObject purchase = new JSONObject(server.lastParams("/v1/pay/gp.do").get("purchase"));
        assertTrue(server.isOrderPaid(purchase.getString("developerPayload")));
        assertTrue(ownedPurchases().isEmpty());
    }

    @Test
    public void payPageUrlCarriesUserOrderAndSettings() throws Exception {
        String url = shadowOf(webOf(pay())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getUri() + "/v4/wide/p/index.do?"));
        fetch(url);
        // Map.equals ignores order, so this compares the exact set of names and values. A missing
        // or extra parameter fails the assertion.
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("appId", "app1");
        expected.put("appKey", "key1");
        expected.put("userId", user.getUid());
        expected.put("channelId", "1000");
        expected.put("from", "android");
        expected.put("serverId", "s1");
        expected.put("roleId", "100123");
        expected.put("product", "wa2");
        expected.put("extraInfo", "This is demo!");
        expected.put("sdk_ver", "4.5.3");
        expected.put("operator", "");
        expected.put("amount", "0.1");
        expected.put("isgp", "false");
        expected.put("sessionKey", user.getSessionKey().getToken());
        expected.put("locale", "en_US");
        assertEquals(expected, server.lastParams("/v4/wide/p/index.do"));

        // These settings change between two pay() calls, after init ran with V4. The new /v3/p/
        // path therefore shows the URL is built for each payment from the current settings.
        GumpSDK.getSettings().setScreenLandscape(false);
        GumpSDK.getSettings().setPaymentVersion(PaymentVersion.V3);
        url = shadowOf(webOf(pay())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getUri() + "/v3/p/index.do?"));
    }

    @Test
    public void pageCancelAndBackWithoutHistoryReportCanceled() throws Exception {
        PaymentActivity activity = pay();
        WebView web = webOf(activity);
        closeWin(web, fetch(shadowOf(web).getLastLoadedUrl())); // the page's Cancel button
        assertEquals(Arrays.asList("canceled"), heard);
        assertTrue(activity.isFinishing());

        activity = pay();
        web = webOf(activity);
        String indexUrl = shadowOf(web).getLastLoadedUrl();
        // Following the Pay link moves the page on to the gate, so the WebView has a page to go
        // back from.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.getUri() + href(fetch(indexUrl)));
        // the history a WebView keeps (Robolectric's keeps none by itself)
        shadowOf(web).pushEntryToHistory(indexUrl);
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        // With two history entries, the first back press steps the WebView back one page instead
        // of closing the screen. No callback fires and the activity keeps running.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, heard.size());
        assertFalse(activity.isFinishing());
        // The shadow's goBack moved back through history, so this press finds nothing to go back
        // to. It finishes the screen and adds this screen's cancel after the first screen's
        // cancel.
        activity.onBackPressed();
        assertEquals(Arrays.asList("canceled", "canceled"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linePayReturnUriLoadsOrderResult() throws Exception {
        // The controller is kept so that newIntent can deliver the return URI to this same running
        // activity.
        ActivityController<PaymentActivity> controller =
                Robolectric.buildActivity(PaymentActivity.class, payIntent()).setup();
        WebView web = webOf(controller.get());
        String index = fetch(shadowOf(web).getLastLoadedUrl());
        // Line Pay goes to its own app, not into the web view
        String linePay = "https://web-pay.line.me/web/payment/wait?transactionReserveId=1";
        // Returning true means the WebView does not load the URL. Instead, it leaves as an
        // ACTION_VIEW intent while the page stays on the index.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, linePay));
        Intent toLine = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, toLine.getAction());
        assertEquals(linePay, toLine.getDataString());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/p/index.do"));

        // Line Pay comes back to the running screen (singleTask) with the paid order's id
        String orderId = scriptCall(fetch(server.getUri() + href(index)), "closeWin")[1];
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gump://com.gump.sdk/" + orderId)));
        assertEquals(server.getUri() + "/v4/p/result.do?oid=" + orderId, shadowOf(web).getLastLoadedUrl());
        closeWin(web, fetch(shadowOf(web).getLastLoadedUrl()));
        assertEquals(Arrays.asList("completed"), heard);

        // a screen started by the return URI alone shows the result too (here of an unknown order)
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("gump://com.gump.sdk/GO404"))
                .setClass(host, PaymentActivity.class);
        web = webOf(Robolectric.buildActivity(PaymentActivity.class, back).setup().get());
        assertEquals(server.getUri() + "/v4/p/result.do?oid=GO404", shadowOf(web).getLastLoadedUrl());
        closeWin(web, fetch(shadowOf(web).getLastLoadedUrl()));
        // The result page of the unknown order reports a cancel, which lands after the earlier
        // completion in heard.
        assertEquals(Arrays.asList("completed", "canceled"), heard);
    }

    @Test
    public void payWithGooglePlayFromPageOrdersAndShowsResult() throws Exception {
        final WebView web = webOf(pay());
        String index = fetch(shadowOf(web).getLastLoadedUrl());
        // These are the four arguments the index page's script passes to sdk.payWithGP.
        String[] args = scriptCall(index, "payWithGP");
        IabHelper.approveNextPurchase();
        // The page reports its version before it pays. The order request checked below carries
        // that version as webVer "4".
        jsPay(web).webVer(scriptCall(index, "webVer")[0]);
        jsPay(web).payWithGP(args[0], args[1], args[2], args[3]);
        // The Google Play flow runs asynchronously and ends by loading the result page. The wait
        // is on that load.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl().contains("/p/result.do");
            }
        });
        // The order is generated from the pay bundle and the logged-in user, with payType set to
        // Google.
        Map<String, String> order = server.lastParams("/v1/order/generate.do");
        assertEquals("wa2", order.get("product"));
        assertEquals("This is demo!", order.get("extraInfo"));
        assertEquals("0.1", order.get("amount"));
        assertEquals("100123", order.get("roleId"));
        assertEquals(user.getUid(), order.get("userId"));
        assertEquals("4", order.get("webVer"));
        assertEquals("Google", order.get("payType"));
        String html = fetch(shadowOf(web).getLastLoadedUrl());
        assertTrue(server.isOrderPaid(scriptCall(html, "closeWin")[1]));
        closeWin(web, html);
        assertEquals(Arrays.asList("completed"), heard);
    }

    @Test
    public void iapUnpaidConsumesLeftoversOrdersAndCancels() throws Exception {
        // The leftover purchase must already be in the store before iap() starts, so the consume
        // step has something to act on.
        ownLeftoverPurchase();
        PaymentActivity activity = iap();
        waitFor(finished(activity));
        // No purchase was approved, so the new flow ends unpaid and reports a cancel. Even so, the
        // leftover is gone from the store and an order was still generated.
        assertEquals(Arrays.asList("canceled"), heard);
        assertTrue(ownedPurchases().isEmpty());
        // These values come from the iap bundle, such as serverId "100" and product "180010",
        // rather than from the pay bundle.
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("appId", "app1");
        expected.put("appKey", "key1");
        expected.put("userId", user.getUid());
        expected.put("channelId", "1000");
        expected.put("serverId", "100");
        expected.put("product", "180010");
        expected.put("extraInfo", "This is demo!");
        expected.put("sdk_ver", "4.5.3");
        expected.put("operator", "");
        expected.put("amount", "0.1");
        expected.put("payType", "Google");
        expected.put("subPayGateId", "1003000");
        expected.put("roleId", "100123");
        expected.put("webVer", "4");
        expected.put("from", "android");
        assertEquals(expected, server.lastParams("/v1/order/generate.do"));
    }

    @Test
    public void iapWithoutGooglePlayKeyReportsError() {
        // The key is restored in finally so the change does not outlive this test, even when the
        // wait fails.
        String key = server.getGoogleKey();
        server.setGoogleKey(""); // an app with no Google Play key: billing setup fails
        try {
            waitFor(finished(iap()));
        } finally {
            server.setGoogleKey(key);
        }
        assertEquals(Arrays.asList("error"), heard);
        assertEquals("Payment failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    /** The demo's pay bundle, with the logged-in user's session. */
    private Intent payIntent() {
        Bundle info = new Bundle();
        info.putString("product", "wa2");
        info.putFloat("amount", 0.1f);
        info.putString("extraInfo", "This is demo!");
        info.putString("serverId", "s1");
        info.putString("roleId", "100123");
        info.putString("sessionKey", user.getSessionKey().getToken());
        // GumpSDK.pay starts PaymentActivity on host. getNextStartedActivity consumes that intent,
        // so each screen needs its own call here.
        GumpSDK.pay(host, info, user.getUid(), purchases);
        return shadowOf(host).getNextStartedActivity();
    }

    private PaymentActivity pay() {
        // setup() takes the activity through create, start and resume, so the WebView exists and
        // has begun loading the first page.
        return Robolectric.buildActivity(PaymentActivity.class, payIntent()).setup().get();
    }

    /** The demo's iap bundle. */
    private PaymentActivity iap() {
        Bundle info = new Bundle();
        info.putString("product", "180010");
        info.putFloat("amount", 0.1f);
        info.putString("extraInfo", "This is demo!");
        info.putString("serverId", "100");
        info.putString("roleId", "100123");
        // Unlike payIntent, the bundle has no sessionKey and the call passes no uid.
        GumpSDK.iap(host, info, purchases);
        return Robolectric.buildActivity(PaymentActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
    }

    private static WebView webOf(Activity activity) {
        return (WebView) activity.findViewById(R.id.payment_web);
    }

    private static JSPay jsPay(WebView web) {
        // Returns the interface registered under "sdk", the name the page script calls. Returns
        // null when none is attached, as after leaving for another site.
        return (JSPay) shadowOf(web).getJavascriptInterface("sdk");
    }

    /** Calls sdk.closeWin as the page's script does. */
    private static void closeWin(WebView web, String html) {
        // The three arguments are taken from the page's own closeWin call, in order.
        String[] args = scriptCall(html, "closeWin");
        jsPay(web).closeWin(args[0], args[1], args[2]);
    }

    /** Where the index page's Pay button goes. */
    private static String href(String page) {
        // Finds the first "location.href = '...'" assignment in the script. For example,
        // location.href = '/a?b=1' yields "/a?b=1", which callers prefix with the server URI. The
        // assertion fails with the whole page as its message when no assignment is found.
        Matcher m = Pattern.compile("location\\.href = '([^']*)'").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /**
     * A condition for waitFor that is true once the screen has begun finishing.
     */
    private static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** Leaves a paid, unconsumed purchase in the billing stand-in's store. */
    private void ownLeftoverPurchase() {
        // A separate helper with its own setup buys "old" with payload "GO1" before the SDK's own
        // helper runs.
        final IabHelper helper = new IabHelper(host, "key");
        final List<Purchase> owned = new ArrayList<Purchase>();
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The approval must come before launchPurchaseFlow so that this purchase is paid
                // and stays owned.
                IabHelper.approveNextPurchase();
                try {
                    helper.launchPurchaseFlow(host, "old", 1, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            owned.add(purchase);
                        }
                    }, "GO1");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // The listener cannot throw the checked exception, so it is rethrown as a test
                    // failure.
                    throw new AssertionError(e);
                }
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !owned.isEmpty();
            }
        });
    }

    /** What the billing stand-in's store holds, asked through a helper of the test's own. */
    private List<Purchase> ownedPurchases() {
        final IabHelper helper = new IabHelper(host, "key");
        // A list of lists serves as a holder the callback can fill. It stays empty until the query
        // has answered.
        final List<List<Purchase>> owned = new ArrayList<List<Purchase>>();
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            owned.add(inventory.getAllPurchases());
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    throw new AssertionError(e);
                }
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !owned.isEmpty();
            }
        });
        // Only one query runs, so the first element is its whole answer.
        return owned.get(0);
    }
}
