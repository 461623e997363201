package com.lormebex.sdk.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.StandInTestCase;
import com.lormebex.sdk.demo.MainActivity;
import com.lormebex.sdk.demo.R;
import com.lormebex.sdk.fragment.passport.SignInFragment;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.web.JSPassport;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Facebook, Google and Line web login, their auto-login and their logout. */
public class WebLoginTest extends StandInTestCase {

    private static final long HOUR = 3600000;
    private static final AccessToken.TokenOrigin SESSION = AccessToken.TokenOrigin.GUMP_SESSION;

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void webLoginThroughEachButtonThenLogout() throws Exception {
        MainActivity main = startDemo(listener);
        CookieManager.getInstance().setCookie("https://facebook.com", "c_user=1");
        for (int[] buttonAndType : new int[][]{{1, 5}, {8, 8}, {16, 10}}) {
            ContainerActivity login = openLogin(main);
            loginButton(login, buttonAndType[0]).performClick();
            String[] closeWin = signInOnPage(webDialog(login));
            waitFor(listener.heard("success:" + buttonAndType[1]));
            assertEquals(closeWin[0], listener.user.getUid());
            assertEquals(listener.user.getSessionKey(), AccessToken.getCurrentAccessToken(SESSION));
            assertTrue(login.isFinishing());
            GumpSDK.logout(main);
            waitFor(listener.heard("logout"));
            listener.events.clear();
            assertNull(AccessToken.getCurrentAccessToken(SESSION));
        }
        assertNull(FBAccessToken.getCurrentAccessToken());
        assertNull(AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GOOGLE_TOKEN));
        String cookies = CookieManager.getInstance().getCookie("https://facebook.com");
        assertFalse(cookies, cookies != null && cookies.contains("c_user=1"));
    }

    @Test
    public void cancelAndPageErrorsReturnToSignIn() throws Exception {
        MainActivity main = startDemo(listener);
        ContainerActivity login = openLogin(main);
        // the page's Cancel goes to a URL carrying the error, which the filter catches
        loginButton(login, 1).performClick();
        WebView web = webView(webDialog(login));
        String url = shadowOf(web).getLastLoadedUrl() + "?error=access_denied&error_code=4201";
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertNull(webDialog(login));
        // a page that fails to load, and back on the dialog, end the same way
        loginButton(login, 8).performClick();
        web = webView(webDialog(login));
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        assertNull(webDialog(login));
        loginButton(login, 16).performClick();
        webDialog(login).cancel();
        assertNull(webDialog(login));
        assertTrue(signInShown(login));
        assertTrue(listener.events.isEmpty());

        // auto-login of Line without a token shows the dialog alone; back brings up the sign-in screen
        GumpPreference.getPreference(main).setAutoLoginType(10);
        login = openLogin(main);
        assertFalse(signInShown(login));
        webDialog(login).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signInShown(login));
    }

    @Test
    public void errorFilterRules() throws Exception {
        ContainerActivity login = openLogin(startDemo(listener));
        loginButton(login, 1).performClick();
        WebDialog.ErrorFilter filter = (WebDialog.ErrorFilter) field(webDialog(login), "errorFilter");
        String page = server.getUri() + "/v5/facebook/init_login.do";
        String[][] urlAndError = {
                {"https://other.example/?error=server_error", null},
                {page + "?allow=1&deviceId=d", null},
                {page + "?error_code=x&a=b=c&lone", null},
                {page + "?error=access_denied", "100 Canceled by user."},
                {page + "?error_type=OAuthAccessDeniedException", "100 Canceled by user."},
                {page + "?error_code=4201", "100 Canceled by user."},
                {page + "?error=server_error#error=access_denied", "100 Canceled by user."},
                {page + "?error=e&error_msg=first&error_message=second&error_description=third", "110 first"},
                {page + "?error_message=Bad%20token&error_description=third", "110 Bad token"},
                {page + "?error_description=third", "110 third"},
                {page + "?error_code=190", "110 null"},
        };
        for (String[] c : urlAndError) {
            PassportException e = (PassportException) filter.onErrorFilter(c[0]);
            assertEquals(c[0], c[1], e == null ? null : e.getType() + " " + e.getMessage());
        }
    }

    @Test
    public void storedTokensLoginAfterRestart() throws Exception {
        startDemo(listener);
        FBAccessToken.setCurrentAccessToken(new FBAccessToken("fbtoken1", new Date(System.currentTimeMillis() + HOUR)));
        GoogleAccessToken.setCurrentAccessToken(new GoogleAccessToken("ggtoken1", null));
        // the Line access token has expired, its refresh token (ten days longer) has not
        LineAccessToken.setCurrentAccessToken(new LineAccessToken("U77", "old", "refresh1", new Date(System.currentTimeMillis() - HOUR)));
        // a new process: GumpSDK.init loads the cached tokens
        Field instance = AccessTokenManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity main = startDemo(listener);

        String[][] typeEventPathToken = {
                {"7", "success:5", "/v5/facebook/checklogin.do", "fbtoken1"},
                {"8", "success:8", "/v5/google/client_login.do", "ggtoken1"},
                {"10", "success:10", "/v5/check/line_login.do", "refresh1"}};
        for (String[] t : typeEventPathToken) {
            GumpSessionKey.setCurrentAccessToken(new NullAccessToken(SESSION));
            GumpPreference.getPreference(main).setAutoLoginType(Integer.parseInt(t[0]));
            openLogin(main);
            waitFor(listener.heard(t[1]));
            Map<String, String> sent = server.lastParams(t[2]);
            assertEquals(t[3], sent.containsKey("token") ? sent.get("token") : sent.get("refreshToken"));
        }
        assertEquals("", server.lastParams("/v5/check/line_login.do").get("accessToken"));
        assertEquals("U77", server.lastParams("/v5/check/line_login.do").get("lineUserId"));
        LineAccessToken renewed = LineAccessToken.getCurrentAccessToken();
        assertFalse(renewed.isExpired());
        assertEquals("U77", renewed.getUserId());

        // with a live session the Line button checks the session instead of the token
        listener.events.clear();
        GumpPreference.getPreference(main).setAutoLoginType(-1);
        ContainerActivity login = openLogin(main);
        loginButton(login, 16).performClick();
        waitFor(listener.heard("success:10"));
        assertEquals(listener.user.getUid(), server.lastParams("/v5/check/session_key.do").get("userId"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void expiredAndRefusedTokens() throws Exception {
        MainActivity main = startDemo(listener);
        // an expired Facebook token opens the web login
        FBAccessToken.setCurrentAccessToken(new FBAccessToken("fbtoken1", new Date(System.currentTimeMillis() - 1)));
        final ContainerActivity login = openLogin(main);
        loginButton(login, 1).performClick();
        webDialog(login).cancel();

        // a token the server issued to a Facebook account is refused as a Google token: it is
        // dropped and the web login opens
        String[] issued = scriptCall(fetch(server.getUri() + "/v5/facebook/init_login.do?allow=1&deviceId=d1"), "closeWin");
        GoogleAccessToken.setCurrentAccessToken(new GoogleAccessToken(issued[1].split("_")[0], null));
        loginButton(login, 8).performClick();
        waitFor(() -> webDialog(login) != null);
        assertNull(AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GOOGLE_TOKEN));

        // auto-login with a Line token of another user fails to the game
        String[] line = scriptCall(fetch(server.getUri() + "/v5/line/init_login.do?allow=1&deviceId=d2"), "closeWin");
        LineAccessToken token = LineAccessToken.createAccessTokenFromString(line[1]);
        LineAccessToken.setCurrentAccessToken(new LineAccessToken("other", token.getToken(), token.getRefreshToken(), token.getExpires()));
        GumpPreference.getPreference(main).setAutoLoginType(10);
        ContainerActivity auto = openLogin(main);
        waitFor(listener.heard("failed:-1"));
        assertEquals(ResUtil.getString(main, "login_fail"), ShadowToast.getTextOfLatestToast());
        assertTrue(auto.isFinishing());
        assertNull(LineAccessToken.getCurrentAccessToken());

        // a Line token whose refresh token has run out too opens the web login
        LineAccessToken.setCurrentAccessToken(new LineAccessToken("U1", "t", "r", new Date(System.currentTimeMillis() - 11 * 24 * HOUR)));
        assertNotNull(webDialog(openLogin(main)));
    }

    // ---- helpers, shared with the VK and WeChat tests ----

    /** Launches the demo and waits for its init; the test's listener replaces the demo's. */
    public static MainActivity startDemo(Listener listener) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GumpSDK.setUserStateListener(listener);
        waitFor(() -> main.findViewById(R.id.login_or_logout).isEnabled());
        return main;
    }

    /** GumpSDK.start, as the demo's Login button calls it; returns the login screen it opens. */
    public static ContainerActivity openLogin(final Activity host) {
        return openLoginScreen(host).get();
    }

    /** As openLogin, with the screen's controller, to end it as the system does. */
    public static ActivityController<ContainerActivity> openLoginScreen(final Activity host) {
        GumpSDK.start(host);
        final Intent[] started = new Intent[1];
        // Robolectric's list of started activities may still hold a VK login intent: pass over it
        waitFor(() -> {
            started[0] = shadowOf(host).getNextStartedActivity();
            return started[0] != null && started[0].getComponent().getClassName().equals(ContainerActivity.class.getName());
        });
        ActivityController<ContainerActivity> login = Robolectric.buildActivity(ContainerActivity.class, started[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** The visible third-party button of a platform (1 FB, 2 VK, 4 WeChat, 8 Google, 16 Line). */
    public static View loginButton(Activity login, int platform) {
        for (int i = 1; i <= 5; i++) {
            View button = login.findViewById(ResUtil.getId(login, "login" + i));
            if (button.getVisibility() == View.VISIBLE && Integer.valueOf(platform).equals(button.getTag())) {
                return button;
            }
        }
        return null;
    }

    public static boolean signInShown(ContainerActivity login) {
        return login.getSupportFragmentManager().findFragmentById(ResUtil.getId(login, "login_root")) instanceof SignInFragment;
    }

    /** The web dialog of the Facebook, Google or Line dialog fragment on the screen, if any. */
    private static WebDialog webDialog(ContainerActivity login) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof WebDialog) {
                return (WebDialog) ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    private static WebView webView(WebDialog dialog) throws Exception {
        return (WebView) field(dialog, "webView");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Allows on the web login page as a user would; returns the page's sdk.closeWin arguments. */
    private static String[] signInOnPage(WebDialog dialog) throws Exception {
        WebView web = webView(dialog);
        String url = shadowOf(web).getLastLoadedUrl();
        JSPassport sdk = (JSPassport) shadowOf(web).getJavascriptInterface("sdk");
        assertTrue(fetch(url).contains("function allow()"));
        // what the page's allow() loads next
        String allowed = url + "?allow=1&appId=" + sdk.getAppId() + "&channelId=" + sdk.getChannelId()
                + "&deviceId=" + sdk.getDeviceId();
        // a page of another site on the way gets no sdk interface
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://provider.example/oauth");
        assertNull(shadowOf(web).getJavascriptInterface("sdk"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allowed);
        assertSame(sdk, shadowOf(web).getJavascriptInterface("sdk"));
        shadowOf(web).getWebViewClient().onPageStarted(web, allowed, null);
        assertTrue(dialog.isShowing());
        String[] args = scriptCall(fetch(allowed), "closeWin");
        sdk.closeWin(args[0], args[1], args[2]);
        return args;
    }
}
