/*
 * Drives GumpSDK.start and GumpSDK.logout end to end against the test server and checks what the
 * login listener hears, then calls Passport directly to see how refusals reach a UICallback, and
 * builds GumpSessionKey values to check the expiry rules. Each flow test logs in once, restarts
 * the game and starts again, so the second start can only use what the first run left stored.
 * Listener events are strings such as "success:1" and "failed:-1". Answers arrive asynchronously,
 * so every check first waits for the event it expects.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.lormebex.sdk.fragment.passport.ModPasswordFragment;
import com.lormebex.sdk.fragment.passport.SignInFragment;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.passport.UICallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Auto-login of the last account type, for email sessions and guests, and logout,
 * run from GumpSDK.start and GumpSDK.logout against the backend stand-in; then the rules they rest
 * on: the server's refusal codes as Passport reports them, and session expiry.
 */
public class AutoLoginTest extends SignInTestCase {

    // ---- auto-login on the next start ----

    @Test
    public void nextStartChecksTheEmailSession() throws Exception {
        server.registerUser("ola@example.com", "secret1");
        grantStorage();
        logInByEmail("ola@example.com", "secret1");
        // Kept so the next run can be compared against them.
        String uid = listener.user.getUid();
        String token = listener.user.getSessionKey().getToken();

        restartGame();
        start();
        // The second start must report success with no typing at all, and with the same uid and
        // token, so the stored session was kept rather than replaced by a new login.
        waitFor(listener.heard("success:1"));
        assertEquals(uid, listener.user.getUid());
        assertEquals(token, listener.user.getSessionKey().getToken());
        // The session check request carried this user's id, so the check really went to the
        // server.
        assertEquals(uid, server.lastParams("/v5/check/session_key.do").get("userId"));
        // The container finishes itself once the auto-login has been reported.
        assertTrue(container.isFinishing());
    }

    @Test
    public void nextStartLogsTheGuestInAgain() throws Exception {
        grantStorage();
        start();
        click("play");
        waitFor(listener.heard("success:4"));
        String uid = listener.user.getUid();

        restartGame();
        start();
        // The restarted container gets action_type 4, the same number that the guest's success
        // event carries, instead of the -1 that the plain sign-in path uses.
        assertEquals(4, container.getIntent().getIntExtra("action_type", -1));
        waitFor(listener.heard("success:4"));
        // The same uid shows that the guest account is reused, not created again.
        assertEquals(uid, listener.user.getUid());
        assertTrue(container.isFinishing());
    }

    @Test
    public void aSessionTheServerRefusesEndsInOnLoginFailed() throws Exception {
        server.registerUser("pam@example.com", "secret1");
        grantStorage();
        logInByEmail("pam@example.com", "secret1");
        // The device still holds this token, but the server no longer accepts it.
        server.endSession(listener.user.getSessionKey().getToken());

        restartGame();
        start();
        waitFor(listener.heard("failed:-1"));
        // Exactly one event is heard: no success comes before the failure. The user also sees the
        // login_fail string as a toast.
        assertEquals(Arrays.asList("failed:-1"), listener.events);
        assertEquals(string("login_fail"), toast());
        assertTrue(container.isFinishing());
    }

    @Test
    public void anUnreachableServerEndsInOnLoginFailed() throws Exception {
        server.registerUser("quin@example.com", "secret1");
        grantStorage();
        logInByEmail("quin@example.com", "secret1");

        resetSdk();
        // Earlier events are cleared so that the wait below can only match this run's failure.
        listener.events.clear();
        System.setProperty(Constants.SERVER_URI_PROPERTY, "http://127.0.0.1:1");
        openGame();
        // the exchange window was shown earlier today, so start goes straight to the login
        GumpPreference.getPreference(game).setShowExchangeTime(System.currentTimeMillis());
        start();
        waitFor(listener.heard("failed:-1"));
        assertTrue(container.isFinishing());
    }

    @Test
    public void aSessionExpiredOnTheDeviceShowsSignInWithTheNameFilledIn() throws Exception {
        server.registerUser("rex@example.com", "secret1");
        grantStorage();
        logInByEmail("rex@example.com", "secret1");
        String token = listener.user.getSessionKey().getToken();
        // an hour and more later: the stored session has run out
        AccessToken.setCurrentAccessToken(new GumpSessionKey(token, new Date(System.currentTimeMillis() - 1000)));

        restartGame();
        start();
        // An expired key goes straight to SignInFragment, with no "loging" fragment added and with
        // the last email filled in.
        assertTrue(screen() instanceof SignInFragment);
        assertNull(container.getSupportFragmentManager().findFragmentByTag("loging"));
        assertEquals("rex@example.com", this.<TextView>view("username").getText().toString());
        // The filled-in name carries over to the password change screen as well; back returns to
        // sign-in.
        click("mod_pwd");
        assertTrue(screen() instanceof ModPasswordFragment);
        assertEquals("rex@example.com", this.<TextView>view("username").getText().toString());
        click("btn_back");

        type("pwd", "secret1");
        click("gump_login");
        waitFor(listener.heard("success:1"));
        // A fresh password login must hand out a new token, not revive the expired one.
        assertFalse(listener.user.getSessionKey().getToken().equals(token));
    }

    // ---- logout ----

    @Test
    public void logoutEndsTheSessionOnTheServerAndCallsOnLogout() throws Exception {
        server.registerUser("sue@example.com", "secret1");
        grantStorage();
        logInByEmail("sue@example.com", "secret1");
        String uid = listener.user.getUid();
        String token = listener.user.getSessionKey().getToken();
        assertTrue(serverSessionCheck(token, uid).contains("100000"));

        GumpSDK.logout(game);
        waitFor(listener.heard("logout"));
        // After logout the same token and uid get a different answer from the server, and the
        // device keeps no GUMP_SESSION key.
        assertTrue(serverSessionCheck(token, uid).contains("100013"));
        assertNull(AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GUMP_SESSION));

        // the next start asks again, with the last name filled in
        restartGame();
        start();
        assertTrue(screen() instanceof SignInFragment);
        assertEquals("sue@example.com", this.<TextView>view("username").getText().toString());
        // No listener events come on this start: without a session, the flow waits at sign-in
        // rather than reporting a failure.
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void logoutWithoutASessionStillCallsOnLogout() {
        openGame();
        GumpSDK.logout(game);
        waitFor(listener.heard("logout"));
        // With no session, no logout request is sent to the server, yet onLogout is still heard.
        assertNull(server.lastParams("/v5/loginout/session_key.do"));
    }

    // ---- the server's refusal codes, as Passport reports them ----

    @Test
    public void loginRefusalsMapToTheirCodes() {
        server.registerUser("tom@example.com", "secret1");
        openGame();
        Passport passport = Passport.getInstance(game);
        Result r = new Result();
        passport.doLogin(game, "tom@example.com", "wrong-1", r);
        assertEquals("error:" + UICallback.CODE_INVILAD_PWD, r.await());
        // Each call gets a fresh Result, because await returns only the first answer; reusing one
        // would hand back the earlier answer.
        passport.doLogin(game, "nobody@example.com", "secret1", r = new Result());
        assertEquals("error:" + UICallback.CODE_USER_NOT_EXIST, r.await());
        passport.doLogin(game, "", "secret1", r = new Result());
        // An empty name has no code of its own, so it falls to the catch-all CODE_ERR.
        assertEquals("any other refusal", "error:" + UICallback.CODE_ERR, r.await());
        passport.doLogin(game, "tom@example.com", "secret1", r = new Result());
        // The correct password still logs in after the failed attempts.
        assertEquals("done:" + UICallback.ACTION_LOGIN, r.await());
    }

    @Test
    public void passwordRefusalsMapToTheirCodes() {
        server.registerUser("uma@example.com", "secret1");
        openGame();
        Passport passport = Passport.getInstance(game);
        Result r = new Result();
        passport.modPassword(game, "uma@example.com", "wrong-1", "secret2", r);
        assertEquals("error:" + UICallback.CODE_INVILAD_PWD, r.await());
        passport.modPassword(game, "nobody@example.com", "secret1", "secret2", r = new Result());
        assertEquals("error:" + UICallback.CODE_USER_NOT_EXIST, r.await());
        // An empty new password is refused with the catch-all CODE_ERR.
        passport.modPassword(game, "uma@example.com", "secret1", "", r = new Result());
        assertEquals("error:" + UICallback.CODE_ERR, r.await());
        passport.resetPwd(game, "nobody@example.com", "secret2", r = new Result());
        assertEquals("error:" + UICallback.CODE_USER_NOT_EXIST, r.await());
        passport.resetPwd(game, "uma@example.com", "", r = new Result());
        assertEquals("error:" + UICallback.CODE_ERR, r.await());
        passport.resetPwd(game, "uma@example.com", "secret2", r = new Result());
        assertEquals("done:" + UICallback.ACTION_RESET_PWD, r.await());
        passport.modPassword(game, "uma@example.com", "secret1", "secret2", r = new Result());
        assertEquals("done:" + UICallback.ACTION_MODPWD, r.await());
    }

    // ---- session expiry ----

    @Test
    public void aSessionKeyCarriesItsLifetimeInSeconds() throws Exception {
        long now = System.currentTimeMillis();
        // Worked case: "abc@3600" gives token "abc" and an expiry of now + 3600 × 1000 = now +
        // 3,600,000 ms, checked within 5000 ms.
        GumpSessionKey hour = GumpSessionKey.createFromString("abc@3600");
        assertEquals("abc", hour.getToken());
        assertEquals(now + 3600000, hour.getExpires().getTime(), 5000);
        assertFalse(hour.isExpired());
        // A lifetime of 0 means no expiry (Long.MAX_VALUE), while a negative lifetime is already
        // expired when created.
        assertEquals(Long.MAX_VALUE, GumpSessionKey.createFromString("abc@0").getExpires().getTime());
        assertTrue(GumpSessionKey.createFromString("abc@-1").isExpired());
        // Each of these lacks a token, the '@', or the seconds, and must throw PassportException.
        for (String bad : new String[]{"", "abc", "@"}) {
            try {
                GumpSessionKey.createFromString(bad);
                fail(bad);
            } catch (PassportException expected) {
                // no token or no lifetime
            }
        }
        // stored without an expiry it counts as expired
        assertTrue(GumpSessionKey.createFromJSONObject(new JSONObject("{\"token\":\"abc\"}")).isExpired());
        // A key written by toJSONObject and read back by createFromJSONObject equals the original.
        GumpSessionKey back = GumpSessionKey.createFromJSONObject(hour.toJSONObject());
        assertEquals(hour, back);
    }

    @Test
    public void aCheckedSessionGetsTheServersRemainingLifetime() throws Exception {
        server.registerUser("val@example.com", "secret1");
        grantStorage();
        logInByEmail("val@example.com", "secret1");
        // stored with a shorter life than the server still grants
        GumpSessionKey shortened = new GumpSessionKey(listener.user.getSessionKey().getToken(),
                new Date(System.currentTimeMillis() + 60000));
        // Stored with 60 s left, while the server still grants about an hour.
        AccessToken.setCurrentAccessToken(shortened);

        restartGame();
        start();
        waitFor(listener.heard("success:1"));
        GumpSessionKey renewed = AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GUMP_SESSION);
        assertEquals(shortened.getToken(), renewed.getToken());
        // The expiry must now be past now + 3,500,000 ms (about 58 minutes), so the checked key
        // took the server's remaining lifetime and kept its token.
        assertTrue(renewed.getExpires().getTime() > System.currentTimeMillis() + 3500000);
    }

    /** A UICallback that records its first answer. */
    static class Result implements UICallback {
        /**
         * Every answer is recorded; await reads only the first.
         */
        final List<String> answers = new ArrayList<String>();

        @Override
        public void onActionSucced(int action, Object data) {
            answers.add("done:" + action);
        }

        @Override
        public void onError(int code, String msg) {
            answers.add("error:" + code);
        }

        /**
         * Blocks through waitFor until any answer has arrived, then returns the first one.
         */
        String await() {
            waitFor(new java.util.concurrent.Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !answers.isEmpty();
                }
            });
            return answers.get(0);
        }
    }
}
