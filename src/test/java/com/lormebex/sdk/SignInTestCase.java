package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lormebex.sdk.utils.ResUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the sign-in screens as a game does: a game activity calls GumpSDK.init and
 * GumpSDK.start, and the ContainerActivity that start opens is run with the real fragments.
 */
public abstract class SignInTestCase extends StandInTestCase {

    protected Activity game;
    protected ContainerActivity container;

    /** The game's activity, with the SDK initialised as a game does it. */
    protected Activity openGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GumpSDK.init(game, "demo-app", "demo-key", null);
        return game;
    }

    /** The user granted the storage permission earlier, so no request is shown. */
    protected static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** GumpSDK.start from the game (its exchange check included), up to the opened ContainerActivity. */
    protected ContainerActivity start() {
        if (game == null) {
            openGame();
        }
        GumpSDK.start(game);
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(game).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(ContainerActivity.class.getName(), started[0].getComponent().getClassName());
        container = Robolectric.buildActivity(ContainerActivity.class, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    /** Starts the game as a new process would: the SDK's memory is gone, its stored data stays. */
    protected void restartGame() throws Exception {
        resetSdk();
        listener.events.clear();
        listener.user = null;
        game = null;
        openGame();
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V view(String name) {
        return (V) container.findViewById(ResUtil.getId(container, name));
    }

    protected void type(String field, String text) {
        this.<TextView>view(field).setText(text);
    }

    protected void click(String name) {
        view(name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the form's error line. */
    protected String error() {
        return this.<TextView>view("tv_error").getText().toString();
    }

    protected String string(String name) {
        return ResUtil.getString(container, name);
    }

    /** The screen shown in login_root. */
    protected Fragment screen() {
        return container.getSupportFragmentManager().findFragmentById(ResUtil.getId(container, "login_root"));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the looper until the shown text is the expected one (a server answer arrived). */
    protected void waitForText(final Callable<String> shown, final String expected) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return expected.equals(shown.call());
            }
        });
    }

    protected Callable<String> errorLine() {
        return new Callable<String>() {
            @Override
            public String call() {
                return error();
            }
        };
    }

    protected static Callable<String> latestToast() {
        return new Callable<String>() {
            @Override
            public String call() {
                return toast();
            }
        };
    }

    /** Logs in by email on the sign-in screen of a fresh start and waits for the game to hear it. */
    protected void logInByEmail(String email, String password) {
        listener.events.clear();
        start();
        type("username", email);
        type("pwd", password);
        click("gump_login");
        waitFor(listener.heard("success:1"));
    }

    /** The backend's own answer to a session check, as JSON text. */
    protected static String serverSessionCheck(String token, String uid) throws Exception {
        InputStream in = new URL(server.getUri() + "/v5/check/session_key.do?sessionKey=" + token
                + "&userId=" + uid).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
