package com.lormebex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.lormebex.backend.BackendServer;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.pay.GooglePayHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against the backend stand-in on loopback, with the SDK's process-wide singletons
 * cleared, as in a freshly started app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {

    /**
     * Static and shared by every test of a class, so state the server keeps between requests can
     * carry over from one test to the next.
     */
    protected static BackendServer server;

    /** Records what the game's listener hears. */
    protected final Listener listener = new Listener();

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Subclasses also call this by hand to simulate a process restart, as
     * SignInTestCase.restartGame does, so it must stay callable repeatedly within one test.
     */
    @Before
    public void resetSdk() throws Exception {
        System.setProperty(Constants.SERVER_URI_PROPERTY, server.getUri());
        setStatic(GumpPreference.class, "preference", null);
        setStatic(GumpPreference.class, "userHistory", null);
        setStatic(ApiHelper.class, "apiHelper", null);
        setStatic(Passport.class, "passport", null);
        setStatic(AccessTokenManager.class, "instance", null);
        setStatic(GumpSDK.class, "USER_STATE_LISTENER", null);
        setStatic(GumpSDK.class, "PURCHASE_LISTENER", null);
        setStatic(GumpSDK.class, "uid", null);
        setStatic(GumpSDK.class, "WECHAT_ID", null);
        setStatic(GumpSDK.class, "VKID", 0);
        setStatic(WXCallbackActivity.class, "callback", null);
        setStatic(ExchangeWindow.class, "receiveAct", null);
        setStatic(GooglePayHelper.class, "mHelper", null);
        setStatic(GooglePayHelper.class, "mBroadcastReceiver", null);
        IabHelper.reset();
        // The settings object returned by GumpSDK.getSettings is kept, and only its instance
        // fields are overwritten with a new object's defaults. Any reference the SDK already holds
        // therefore sees the reset. Static fields are skipped, because only per-instance state is
        // copied.
        SDKSettings fresh = new SDKSettings();
        for (Field field : SDKSettings.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(GumpSDK.getSettings(), field.get(fresh));
            }
        }
        // Registered after the clearing above, which has just set USER_STATE_LISTENER to null.
        GumpSDK.setUserStateListener(listener);
        // an exception that reaches the main thread's top ends the app on a device: here, the test
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            // Wrapping the error keeps the original exception as the cause, so the failing test
            // reports it.
            throw new AssertionError("crash on the main thread", e);
        });
    }

    /**
     * Passes null as the target because the field is static; setAccessible lets private fields be
     * written, and a renamed field fails with NoSuchFieldException.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the io threads answer and runs the main looper until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is 15 seconds, so with the 20 ms sleep a condition that never holds is
        // tried at most about 750 times. Each round idles the looper before checking, so posted
        // callbacks run first. An exception from the condition becomes an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** The page at url, as a WebView would load it. */
    public static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The "\\A" delimiter makes the whole body one token; an empty body has no token,
            // hence the hasNext check returning "".
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }

    /** The arguments of the page script's first call of sdk.&lt;function&gt;('..','..',...). */
    public static String[] scriptCall(String html, String function) {
        // Matches only calls whose arguments are all single-quoted strings with optional commas.
        // For example, "sdk.closeWin('a','b_c')" gives group 1 "'a','b_c'", and the loop below
        // yields ["a", "b_c"].
        Matcher call = Pattern.compile("sdk\\." + function + "\\(((?:'[^']*',?)*)\\)").matcher(html);
        if (!call.find()) {
            throw new AssertionError("no sdk." + function + " call in " + html);
        }
        List<String> args = new ArrayList<String>();
        Matcher arg = Pattern.compile("'([^']*)'").matcher(call.group(1));
        while (arg.find()) {
            args.add(arg.group(1));
        }
        return args.toArray(new String[0]);
    }

    /**
     * Events are kept in arrival order and never removed here, so tests clear them before waiting
     * for a new one.
     */
    public static class Listener implements LoginStateListener {
        public final List<String> events = new ArrayList<String>();
        public GumpUser user;

        @Override
        public void onLoginSuccess(GumpUser user) {
            this.user = user;
            // The account type becomes part of the event, which is why the tests wait for strings
            // such as "success:6" for VK and "success:9" for WeChat.
            events.add("success:" + user.getAccountType());
        }

        @Override
        public void onLoginFailed(int code, String message) {
            events.add("failed:" + code);
        }

        @Override
        public void onLoginCanceled() {
            events.add("canceled");
        }

        @Override
        public void onLogout() {
            events.add("logout");
        }

        @Override
        public void onPermissionDenied() {
            events.add("permissionDenied");
        }

        public Callable<Boolean> heard(final String event) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Uses contains, so a matching event heard earlier already satisfies the wait.
                    return events.contains(event);
                }
            };
        }
    }
}
