/*
 * Covers the promoted app window that GumpSDK.start opens before sign-in. setUp initialises the
 * SDK and waits for CODE.OK. Each test then sets the test server's promoted app and calls start.
 * openWindow takes the next started activity and builds it as an ExchangeWindow.
 * assertSignInStarted checks that the container follows with action_type -1. The window is shown
 * at most once every 24 hours, tracked by the show-exchange time in GumpPreference. A missing
 * promotion or an unreachable server skips the window.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lormebex.sdk.demo.R;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The promoted app's window that GumpSDK.start shows once a day before the sign-in screen. */
public class ExchangeWindowTest extends StandInTestCase {
    private static final String DOWNLOAD = "https://store.example/app?id=42";
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private Activity game;

    @Before
    public void initSdk() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, because the lambda may only capture effectively final locals; -1
        // marks "no answer yet".
        final int[] code = {-1};
        GumpSDK.init(game, "app1", "key1", c -> code[0] = c);
        waitFor(() -> code[0] == GumpSDK.CODE.OK);
    }

    @Test
    public void startShowsCoverAndTapOpensDownloadThenSignIn() {
        server.setPromotedApp(DOWNLOAD);
        GumpSDK.start(game);
        ActivityController<ExchangeWindow> window = openWindow();
        // The promotion request names the app id given to init.
        assertEquals("app1", server.lastParams("/v1/pay/appExchange.do").get("appId"));

        ImageView cover = (ImageView) window.get().findViewById(R.id.web);
        Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        assertEquals(320, bitmap.getWidth()); // the stand-in's cover, as downloaded
        assertEquals(180, bitmap.getHeight());

        cover.performClick();
        Intent view = shadowOf(window.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The device id is appended with "&" because the download URL already has a query.
        assertEquals(DOWNLOAD + "&deviceId=" + Utils.getDeviceId(), view.getDataString());
        assertTrue(window.get().isFinishing());

        // Sign-in is checked only after the window is destroyed, the point at which the container
        // has been started.
        window.destroy();
        assertSignInStarted();
    }

    @Test
    public void closeGoesToSignInAndWindowWaitsADay() {
        server.setPromotedApp(DOWNLOAD);
        GumpSDK.start(game);
        ActivityController<ExchangeWindow> window = openWindow();
        window.get().findViewById(R.id.close).performClick();
        assertTrue(window.get().isFinishing());
        window.destroy();
        assertSignInStarted();

        // shown 23 hours ago: straight to sign-in, without asking the server
        GumpPreference.getPreference(game).setShowExchangeTime(System.currentTimeMillis() - 23 * HOUR);
        GumpSDK.start(game);
        // No openWindow here: at 23 hours the container is started directly.
        assertSignInStarted();

        // At 25 hours the window appears again, so the waiting gap lies between 23 and 25 hours.
        GumpPreference.getPreference(game).setShowExchangeTime(System.currentTimeMillis() - 25 * HOUR);
        GumpSDK.start(game);
        openWindow();
    }

    @Test
    public void noPromotedAppOrNoAnswerGoesStraightToSignIn() throws Exception {
        server.setPromotedApp(null);
        GumpSDK.start(game);
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertSignInStarted();
        // Whatever dialog start showed while asking the server must be closed by the time sign-in
        // starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        System.setProperty(Constants.SERVER_URI_PROPERTY, "http://127.0.0.1:1");
        // The cached ApiHelper is cleared so that the next request reads the unreachable server
        // URI.
        setStatic(ApiHelper.class, "apiHelper", null);
        GumpSDK.start(game);
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertSignInStarted();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private ActivityController<ExchangeWindow> openWindow() {
        // Waits because the server's answer, and the activity start after it, arrive
        // asynchronously.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ExchangeWindow.class.getName(), intent.getComponent().getClassName());
        // The last dialog shown is no longer showing once the window has opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return Robolectric.buildActivity(ExchangeWindow.class, intent).setup();
    }

    private void assertSignInStarted() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        // The default of 0 makes a missing extra fail, so -1 must really be present; nothing else
        // may be queued after the container.
        assertEquals(-1, intent.getIntExtra("action_type", 0));
        assertTrue(shadowOf(game).peekNextStartedActivity() == null);
    }
}
