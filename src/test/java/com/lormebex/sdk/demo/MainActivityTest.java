/*
 * Robolectric tests of the demo's main activity, run on a fixed 640x360dp xhdpi screen with native
 * graphics so the window can be drawn to a bitmap. The first test checks the version label and
 * waits until the SDK's init enables the login button. It then prints what the screen shows and
 * saves it as a PNG. The second test checks that the pay button starts the payment activity with
 * no login before it.
 */
package com.lormebex.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.StandInTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The demo app and the README's start command: launches the demo against the backend stand-in, prints
 * what the screen shows and writes a screenshot to target/demo-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class MainActivityTest extends StandInTestCase {

    @Test
    public void showsVersionAndEnablesLoginAfterInit() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Button login = (Button) activity.findViewById(R.id.login_or_logout);
        TextView version = (TextView) activity.findViewById(R.id.version);
        assertEquals("SDK Version:4.5.3", version.getText().toString());

        // The button is polled through waitFor rather than asserted straight after setup, because
        // it only becomes enabled once init has finished.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isEnabled();
            }
        });
        assertTrue(login.isEnabled());
        System.out.println("Demo screen: \"" + version.getText() + "\", button \"" + login.getText()
                + "\" enabled=" + login.isEnabled() + " (server " + server.getUri() + ")");

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size from the configured qualifiers; at xhdpi's scale
        // of 2, a 640dp width is 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws FileNotFoundException.
        File screenshot = new File("target/demo-screen.png");
        FileOutputStream out = new FileOutputStream(screenshot);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    @Test
    public void payBeforeALoginOpensThePayPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.pay).performClick();
        // The click only records the intent in the shadow and nothing is launched, so only the
        // target component's class name is checked.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
    }
}
