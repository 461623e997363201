/*
 * Tests that host SDK fragments in a bare FragmentActivity whose only view is a FrameLayout with
 * the container id, the way a game would embed them. A @Before method builds that activity again
 * for every test and keeps its controller, instance and support FragmentManager in fields the
 * tests share. The web-screen tests go through two helpers. checkWeb asserts the loaded URL and
 * the progress bar's visibility; leaveAndReturn asserts that the "sdk" JavaScript interface is
 * dropped for an off-site link and restored on the way back. Other tests cover the warning
 * dialog's callbacks, the sign-in and sign-up container, a restore through recreate, and Payment's
 * resource lookups and Parcel round trip.
 */
package com.lormebex.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.StandInTestCase;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.demo.R;
import com.lormebex.sdk.fragment.base.BasePayFragment;
import com.lormebex.sdk.fragment.passport.SignContainerFragment;
import com.lormebex.sdk.fragment.passport.SignInFragment;
import com.lormebex.sdk.fragment.passport.SignUpFragment;
import com.lormebex.sdk.fragment.passport.WarningFragment;
import com.lormebex.sdk.web.JSPassport;
import com.lormebex.sdk.web.JSPay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The screens and beans a game can use directly, hosted by a game's own activity. */
public class ScreensTest extends StandInTestCase {
    /**
     * The controller is kept so a test can recreate the activity; game and fm still point at the
     * first instance after host.recreate().
     */
    private ActivityController<GameActivity> host;
    private FragmentActivity game;
    private FragmentManager fm;

    /** A game's pay screen that opens a page the way the SDK's pay screens do. */
    public static class GamePayFragment extends BasePayFragment {
        /**
         * This package-private bridge lets the test call the inherited gotoWeb. The later
         * assertions require gotoWeb to put the pay WebFragment in the container and to add that
         * change to the back stack.
         */
        void open(String url) {
            gotoWeb("web", "title", url);
        }
    }

    /** A game's activity with a "container" view for the SDK's screens. */
    public static class GameActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // SDK screens are added to R.id.container, so this id must match the one the fragments
            // and gotoWeb target.
            container.setId(R.id.container);
            setContentView(container);
        }
    }

    @Before
    public void host() {
        // setup() takes the activity through create, start and resume, so fragments committed
        // later join an activity that is already resumed.
        host = Robolectric.buildActivity(GameActivity.class).setup();
        game = host.get();
        fm = game.getSupportFragmentManager();
    }

    @Test
    public void warningButtonsReachListener() {
        final List<String> heard = new ArrayList<>();
        WarningFragment warning = new WarningFragment();
        warning.setDialogListener(new WarningFragment.DialogListener() {
            @Override
            public void onGoing() {
                heard.add("going");
            }

            @Override
            public void onBranch() {
                heard.add("branch");
            }
        });
        warning.show(fm, "warning");
        // show() commits asynchronously; running the pending transactions creates the dialog
        // before getLatestDialog looks for it.
        fm.executePendingTransactions();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.skip).performClick();
        dialog.findViewById(R.id.reg).performClick();
        // The list keeps the order of the calls, so this also proves that skip maps to onGoing and
        // reg to onBranch, not the other way round.
        assertEquals("[going, branch]", heard.toString());
    }

    @Test
    public void passportWebLoadsPageWithSdkInterface() {
        String url = server.getUri() + "/v5/facebook/init_login.do?appId=app1";
        Fragment web = new com.lormebex.sdk.fragment.passport.WebFragment();
        Bundle args = new Bundle();
        // The fragment reads the page to load from its arguments under Constants.Keys.URL, and
        // checkWeb then expects exactly this URL to be loaded.
        args.putString(Constants.Keys.URL, url);
        web.setArguments(args);
        // commitNow runs synchronously, so the fragment's view and WebView exist before checkWeb
        // looks them up.
        fm.beginTransaction().add(R.id.container, web).commitNow();
        ShadowWebView shadow = checkWeb(web, url);
        assertTrue(shadow.getJavascriptInterface("sdk") instanceof JSPassport);
        WebView webView = leaveAndReturn(web, url);
        // This is checked again because leaveAndReturn removes the interface for the off-site
        // page, so it proves the interface is added back rather than left over.
        assertTrue(shadow.getJavascriptInterface("sdk") instanceof JSPassport);

        // back goes back in the page's history
        shadow.setCanGoBack(true);
        // With canGoBack true, the client consumes the back key's down event and calls goBack
        // exactly once.
        assertTrue(shadow.getWebViewClient().shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void payWebOpenedByGotoWebAndBackReturns() {
        GamePayFragment pay = new GamePayFragment();
        fm.beginTransaction().add(R.id.container, pay).commitNow();
        String url = server.getUri() + "/p/index.do?oid=1";
        pay.open(url);
        // gotoWeb's transaction is still pending; running it makes the web fragment the
        // container's current fragment.
        fm.executePendingTransactions();
        Fragment web = fm.findFragmentById(R.id.container);
        assertTrue(web instanceof com.lormebex.sdk.fragment.pay.WebFragment);
        ShadowWebView shadow = checkWeb(web, url);
        Object jsPay = shadow.getJavascriptInterface("sdk");
        assertTrue(jsPay instanceof JSPay);
        WebView webView = leaveAndReturn(web, url);
        // assertSame, not instanceof: returning to the pay URL must restore the very same JSPay
        // object.
        assertSame(jsPay, shadow.getJavascriptInterface("sdk"));

        // an sms: link on a device without a messaging app is ignored
        shadowOf(game.getApplication()).checkActivities(true);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "sms:1234"));
        assertEquals(url, shadow.getLastLoadedUrl());

        // Popping returns true only if gotoWeb added its transaction to the back stack; the pay
        // fragment is then back in the container.
        assertTrue(fm.popBackStackImmediate());
        assertSame(pay, fm.findFragmentById(R.id.container));
    }

    @Test
    public void signContainerHostsSignInAndSignUp() {
        GumpSDK.init(game, "demo-app", "demo-key", null);
        SignContainerFragment sign = new SignContainerFragment();
        fm.beginTransaction().add(R.id.container, sign).commitNow();
        FragmentManager inner = sign.getChildFragmentManager();
        // The child screen is held by the container's own child FragmentManager in the login_root
        // view, so fm cannot find it.
        Fragment child = inner.findFragmentById(R.id.login_root);
        assertTrue(child instanceof SignInFragment);
        // The sign-in view's parent is the container's own root view, which is therefore the
        // login_root view itself.
        assertSame(sign.getView(), child.getView().getParent());
        assertTrue(child.getView().findViewById(R.id.pwd) != null);

        // Sign up takes the sign-in screen's place, and its back button brings sign-in back
        child.getView().findViewById(R.id.gump_reg).performClick();
        inner.executePendingTransactions();
        Fragment signUp = inner.findFragmentById(R.id.login_root);
        assertTrue(signUp instanceof SignUpFragment);
        // A single child shows that sign-up replaced sign-in rather than being stacked on top of
        // it.
        assertEquals(1, ((ViewGroup) sign.getView()).getChildCount());
        signUp.getView().findViewById(R.id.btn_back).performClick();
        // The back button's transaction stays pending until it is run; after that, sign-in is
        // again the fragment in login_root.
        inner.executePendingTransactions();
        assertTrue(inner.findFragmentById(R.id.login_root) instanceof SignInFragment);
    }

    @Test
    public void signContainerHandsOnResultsAfterARestore() {
        GumpSDK.init(game, "demo-app", "demo-key", null);
        fm.beginTransaction().add(R.id.container, new SignContainerFragment(), SignContainerFragment.FRAGMENT_TAG).commitNow();
        // recreate() destroys the activity and builds a new one from saved state, so the container
        // has to be looked up again by its tag in the new manager.
        host.recreate();
        Fragment sign = host.get().getSupportFragmentManager().findFragmentByTag(SignContainerFragment.FRAGMENT_TAG);
        // There is no assertion: the test passes as long as delivering a cancelled result with
        // null data to the restored fragment does not throw.
        sign.onActivityResult(1, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void paymentTitlesAndEntrancesAreResources() throws Exception {
        // Every public field whose name starts with PAY_ID_ is read as a static int, so any new
        // payment constant is checked without changing this test.
        for (Field field : Payment.class.getFields()) {
            if (field.getName().startsWith("PAY_ID_")) {
                Payment payment = new Payment();
                payment.id = field.getInt(null);
                payment.getTitle(game); // throws when a title's string is missing
                int entrance = payment.getEntranceButton(game);
                // 0 means the payment has no entrance button. Any other value must be an id whose
                // entry name starts with item_, for example item_gp for Google Play.
                assertTrue(field.getName(), entrance == 0
                        || game.getResources().getResourceEntryName(entrance).startsWith("item_"));
            }
        }
        assertEquals("Easy2Pay", payment(Payment.PAY_ID_EASY2PAY_MY).getTitle(game));
        assertEquals(R.id.item_ep_my, payment(Payment.PAY_ID_EASY2PAY_MY).getEntranceButton(game));
        assertEquals("Google Play", payment(Payment.PAY_ID_GP).getTitle(game));
        assertEquals(R.id.item_gp, payment(Payment.PAY_ID_GP).getEntranceButton(game));
        // These pin the empty-result cases: an empty title for BLUE_SMS, and no entrance button
        // (0) for the MOLPOINT wallet.
        assertEquals("", payment(Payment.PAY_ID_BLUE_SMS).getTitle(game));
        assertEquals(0, payment(Payment.PAY_ID_MOLPOINT_WALLET).getEntranceButton(game));
    }

    @Test
    public void paymentParcelRoundTrip() {
        Payment payment = payment(Payment.PAY_ID_MYCARD_CARD);
        payment.currency = "TWD";
        payment.epMerchant = "m";
        payment.epSecret = "s";
        payment.gpKey = "k";
        payment.paypalId = "p";
        // One level of nesting: the alternative payment goes through the parcel too, and its unset
        // fields must come back null.
        payment.alternativePayment = payment(Payment.PAY_ID_GP);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(payment, 0);
        // Rewinds to the start, otherwise readParcelable would begin reading after the data that
        // was just written.
        parcel.setDataPosition(0);
        Payment back = parcel.readParcelable(Payment.class.getClassLoader());
        parcel.recycle();
        assertEquals(Payment.PAY_ID_MYCARD_CARD, back.id);
        assertEquals("TWD m s k p", back.currency + " " + back.epMerchant + " " + back.epSecret
                + " " + back.gpKey + " " + back.paypalId);
        assertEquals(Payment.PAY_ID_GP, back.alternativePayment.id);
        assertNull(back.alternativePayment.currency);
        // A secondary alternative that was never set must come back null, not as an empty Payment.
        assertNull(back.secondaryAlternativePayment);
    }

    /**
     * Only id is set, which is all that getTitle and getEntranceButton are given in these tests.
     */
    private static Payment payment(int id) {
        Payment payment = new Payment();
        payment.id = id;
        return payment;
    }

    /**
     * A link from the page at url to another site loads without the "sdk" interface, and a link
     * back to url loads with it again.
     */
    private static WebView leaveAndReturn(Fragment web, String url) {
        // Both SDK web screens use the mycard_web id for their WebView, so one helper serves the
        // passport and pay fragments.
        WebView webView = (WebView) web.getView().findViewById(R.id.mycard_web);
        ShadowWebView shadow = shadowOf(webView);
        // Calling the client directly simulates the page following a link; the last loaded URL
        // shows that the client then loaded it itself.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://pages.example/");
        assertEquals("https://pages.example/", shadow.getLastLoadedUrl());
        assertNull(shadow.getJavascriptInterface("sdk"));
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url);
        assertEquals(url, shadow.getLastLoadedUrl());
        return webView;
    }

    /** The web screen loads url, and its bar shows while a page loads. */
    private static ShadowWebView checkWeb(Fragment web, String url) {
        WebView webView = (WebView) web.getView().findViewById(R.id.mycard_web);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(url, shadow.getLastLoadedUrl());
        View loading = web.getView().findViewById(R.id.loading_prog);
        // The client's callbacks are called by hand, with null as the favicon, to drive the bar's
        // show-and-hide cycle.
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadow.getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, loading.getVisibility());
        return shadow;
    }
}
