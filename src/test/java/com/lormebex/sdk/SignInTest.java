/*
 * Tests the sign-in flow that GumpSDK.start opens, against the backend test server. Each test
 * first grants or withholds the storage permission, then calls start, fills fields by view id name
 * and clicks buttons. It then checks the current fragment, the error line or toast, and the events
 * the listener recorded. Form checks done on the device show their message right after the click,
 * so they are asserted at once. Outcomes that need a server answer arrive later and are awaited
 * with waitFor or waitForText.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormebex.sdk.fragment.passport.ModPasswordFragment;
import com.lormebex.sdk.fragment.passport.SignInFragment;
import com.lormebex.sdk.fragment.passport.SignUpFragment;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.GumpSessionKey;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sign-in screen that GumpSDK.start opens, guest login, sign up, and change and
 * reset password, each run from GumpSDK.start against the backend stand-in.
 */
public class SignInTest extends SignInTestCase {

    // ---- the permission slip ----

    @Test
    public void freshInstallAsksForThePermissionAndAGrantOpensSignIn() {
        start();
        // On a fresh install, start asks for the permission before it shows any screen.
        ShadowActivity.PermissionsRequest asked = shadowOf(container).getLastRequestedPermission();
        assertNotNull("the user is asked", asked);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        assertNull("nothing shown before the answer", screen());
        assertTrue(listener.events.isEmpty());

        grantStorage();
        // The grant is delivered to the activity by hand, as the system would deliver it after its
        // dialog.
        container.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The sign-in screen appears only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof SignInFragment);
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void refusingThePermissionReportsOnPermissionDenied() {
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(container).getLastRequestedPermission();
        container.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial reports permissionDenied to the game and shows no screen.
        assertEquals(Arrays.asList("permissionDenied"), listener.events);
        assertNull(screen());
    }

    @Test
    public void aGrantedPermissionIsNotAskedAgain() {
        grantStorage();
        start();
        // With the permission already held, no request is made and the screen opens straight away.
        assertNull(shadowOf(container).getLastRequestedPermission());
        assertTrue(screen() instanceof SignInFragment);
    }

    // ---- email login ----

    @Test
    public void emailLoginGivesTheGameAUserAndRemembersTheName() throws Exception {
        server.registerUser("ann@example.com", "secret1");
        grantStorage();
        logInByEmail("ann@example.com", "secret1");

        // An email login gives account type 1. The guest login below gives 4.
        assertEquals(1, listener.user.getAccountType());
        assertFalse(listener.user.getUid().isEmpty());
        assertEquals(listener.user.getUid(), GumpSDK.uid);
        GumpSessionKey key = listener.user.getSessionKey();
        assertFalse(key.isExpired());
        // The session key handed to the game is the same one stored as the current GUMP_SESSION
        // token.
        assertEquals(key, AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GUMP_SESSION));
        // The server's own session check must accept this token for this uid.
        assertTrue(serverSessionCheck(key.getToken(), listener.user.getUid()).contains("100000"));
        assertTrue(container.isFinishing());
        // Only the one name is remembered, and the auto-login type matches the account type.
        assertEquals(Arrays.asList("ann@example.com"), GumpPreference.getPreference(container).getUserHistory());
        assertEquals(1, GumpPreference.getPreference(container).getAutoLoginType());
    }

    @Test
    public void eachFormCheckAndServerRefusalShowsItsMessage() {
        server.registerUser("bob@example.com", "secret1");
        grantStorage();
        start();
        // These cases fail on the device, so each message is checked right after the click without
        // waiting. For example, "abc" fails the name check while "abcd" passes it but is not an
        // email address. Passwords of 5 and 21 characters fail the length check.
        String[][] cases = {
                // user name, password, message
                {"", "secret1", "illegal_uname_tip"},
                {"abc", "secret1", "illegal_uname_tip"},
                {"abcd", "secret1", "invalid_email"},
                {"bob@", "secret1", "invalid_email"},
                {"bob@example.com", "", "illegal_pwd_tip"},
                {"bob@example.com", "12345", "illegal_pwd_tip"},
                {"bob@example.com", "123456789012345678901", "illegal_pwd_tip"},
        };
        for (String[] c : cases) {
            type("username", c[0]);
            type("pwd", c[1]);
            click("gump_login");
            // The expected text is looked up by resource name through string(). The name and
            // password pair labels any failure.
            assertEquals(c[0] + "/" + c[1], string(c[2]), error());
        }
        // 6 and 20 characters pass the form and reach the server, which refuses them
        type("pwd", "123456");
        click("gump_login");
        // Server refusals arrive asynchronously, so these checks wait for the error line to
        // change.
        waitForText(errorLine(), string("illegal_pwd_invalid"));
        type("pwd", "12345678901234567890");
        click("gump_login");
        waitForText(errorLine(), string("illegal_pwd_invalid"));

        type("username", "nobody@example.com");
        type("pwd", "secret1");
        click("gump_login");
        waitForText(errorLine(), string("illegal_user_not_exist"));

        // typing clears the message
        type("pwd", "secret");
        // Editing a field clears the message that was shown.
        assertEquals("", error());
        assertTrue(listener.events.isEmpty());
        assertFalse(container.isFinishing());
    }

    @Test
    public void theHistoryDropDownOffersEarlierNames() throws Exception {
        server.registerUser("cat@example.com", "secret1");
        server.registerUser("dan@example.com", "secret1");
        grantStorage();
        logInByEmail("cat@example.com", "secret1");
        // Each login is followed by a logout, so both names enter the history. The second login is
        // the later of the two.
        GumpSDK.logout(game);
        waitFor(listener.heard("logout"));
        logInByEmail("dan@example.com", "secret1");
        GumpSDK.logout(game);
        waitFor(listener.heard("logout"));

        restartGame();
        start();
        // After a restart, the most recent name is filled in. The drop-down lists both names, the
        // earlier one first.
        assertEquals("the last name is filled in", "dan@example.com", this.<TextView>view("username").getText().toString());
        click("drop_down");
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        ListView list = (ListView) window.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("cat@example.com", list.getAdapter().getItem(0));
        assertEquals("dan@example.com", list.getAdapter().getItem(1));

        // Choosing an entry puts its name in the field and closes the popup.
        list.performItemClick(null, 0, 0);
        assertEquals("cat@example.com", this.<TextView>view("username").getText().toString());
        assertFalse(window.isShowing());
    }

    @Test
    public void thirdPartyButtonsFollowTheSettings() {
        // The three flags fill buttons login1 to login3 in the order Facebook, Google, LINE. Each
        // button's tag must match the number expected for its platform, and the two remaining
        // slots stay hidden.
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_FB
                | SDKSettings.THIRD_SUPPORT_GOOGLE | SDKSettings.THIRD_SUPPORT_LINE);
        grantStorage();
        start();
        assertEquals(View.VISIBLE, view("other_plat").getVisibility());
        String[] texts = {"Facebook", "Google", "LINE"};
        int[] tags = {1, 8, 16};
        for (int i = 0; i < 3; i++) {
            View button = view("login" + (i + 1));
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(tags[i], button.getTag());
            assertEquals(texts[i], this.<TextView>view("text_login" + (i + 1)).getText().toString());
        }
        assertEquals(View.GONE, view("login4").getVisibility());
        assertEquals(View.GONE, view("login5").getVisibility());
    }

    @Test
    public void withoutThirdPartiesTheirRowIsHidden() {
        grantStorage();
        start();
        assertEquals(View.GONE, view("other_plat").getVisibility());
        for (int i = 1; i <= 5; i++) {
            assertEquals(View.GONE, view("login" + i).getVisibility());
        }
    }

    @Test
    public void backOnTheSignInScreenReportsOnLoginCanceled() {
        grantStorage();
        start();
        // the volume keys are not a cancel
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            container.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertTrue(listener.events.isEmpty());
        assertFalse(container.isFinishing());
        pressBack();
        assertEquals(Arrays.asList("canceled"), listener.events);
        assertTrue(container.isFinishing());
    }

    @Test
    public void backOnAnInnerScreenReturnsToSignIn() {
        grantStorage();
        start();
        click("gump_reg");
        assertTrue(screen() instanceof SignUpFragment);
        pressBack();
        assertTrue(screen() instanceof SignInFragment);
        assertTrue(listener.events.isEmpty());
        assertFalse(container.isFinishing());
    }

    private void pressBack() {
        // A full press is sent, down then up. The main looper is then idled so the resulting
        // fragment change or finish is visible to the next assertion.
        container.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        container.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- guest login ----

    @Test
    public void playLogsInAsGuest() {
        grantStorage();
        start();
        click("play");
        waitFor(listener.heard("success:4"));
        assertEquals(4, listener.user.getAccountType());
        assertFalse(listener.user.getUid().isEmpty());
        assertFalse(listener.user.getSessionKey().isExpired());
        assertTrue(container.isFinishing());
        assertEquals(4, GumpPreference.getPreference(container).getAutoLoginType());
    }

    @Test
    public void aGuestLoginThatEndsAfterTheScreenIsGoneStillReachesTheGame() {
        grantStorage();
        start();
        // The fragment is removed right after the click, before the guest login answers. The
        // result must still reach the game, and no toast may appear for a screen that is gone.
        view("play").performClick();
        container.getSupportFragmentManager().beginTransaction().remove(screen()).commitNow();
        waitFor(listener.heard("success:4"));
        assertNull(toast());
    }

    // ---- sign up ----

    @Test
    public void signUpRegistersAndLogsIn() throws Exception {
        grantStorage();
        start();
        click("gump_reg");
        assertTrue(screen() instanceof SignUpFragment);
        type("username", "eve@example.com");
        type("pwd", "secret1");
        type("confirm_pwd", "secret1");
        click("signup");
        // A sign-up logs the new user in as an email account and adds the name to the history.
        waitFor(listener.heard("success:1"));
        assertFalse(listener.user.getUid().isEmpty());
        assertTrue(serverSessionCheck(listener.user.getSessionKey().getToken(), listener.user.getUid()).contains("100000"));
        assertTrue(container.isFinishing());
        assertTrue(GumpPreference.getPreference(container).getUserHistory().contains("eve@example.com"));
    }

    @Test
    public void signUpChecksTheFormAndRefusesAnExistingUser() {
        server.registerUser("fay@example.com", "secret1");
        grantStorage();
        start();
        click("gump_reg");
        // Sign-up adds a confirmation field. Leaving it empty gives the password message, while a
        // mismatch gives its own message.
        String[][] cases = {
                // user name, password, confirmation, message
                {"abc", "secret1", "secret1", "illegal_uname_tip"},
                {"abcd", "secret1", "secret1", "invalid_email"},
                {"fay@example.com", "12345", "12345", "illegal_pwd_tip"},
                {"fay@example.com", "secret1", "", "illegal_pwd_tip"},
                {"fay@example.com", "secret1", "secret2", "illegal_confirm_pwd"},
        };
        for (String[] c : cases) {
            type("username", c[0]);
            type("pwd", c[1]);
            type("confirm_pwd", c[2]);
            click("signup");
            assertEquals(Arrays.toString(c), string(c[3]), error());
        }
        type("confirm_pwd", "secret1");
        click("signup");
        // Only a form that passes every check reaches the server, and the server refuses a name
        // that is already registered.
        waitForText(errorLine(), string("illegal_user_exist"));
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void aDeviceEmailAccountPrefillsTheSignUpName() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("gil@example.com", "com.google"));
        // Only the Google account is an email address, so it alone is offered. With a single
        // candidate, the name is filled in and no chooser opens.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("not an email", "com.other"));
        grantStorage();
        start();
        click("gump_reg");
        assertEquals("gil@example.com", this.<TextView>view("username").getText().toString());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no choice offered", latest == null || !latest.isShowing());
    }

    @Test
    public void severalDeviceEmailAccountsAreOfferedToChooseFrom() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(new Account("hal@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("ivy@example.com", "com.google"));
        grantStorage();
        start();
        click("gump_reg");
        // Two candidates open a chooser. Picking item 1 fills in the second address.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(choice.isShowing());
        assertEquals(2, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(1);
        assertEquals("ivy@example.com", this.<TextView>view("username").getText().toString());
    }

    // ---- change and reset password ----

    @Test
    public void changePasswordThenLoginWithTheNewOne() {
        server.registerUser("jan@example.com", "secret1");
        grantStorage();
        start();
        // The same screen serves change (submit) and reset (reset). Its messages come as toasts
        // rather than the error line.
        click("mod_pwd");
        assertTrue(screen() instanceof ModPasswordFragment);
        type("username", "jan@example.com");
        type("old_pwd", "secret1");
        type("new_pwd", "secret2");
        click("submit");
        // A successful change shows its toast and returns to the sign-in screen.
        waitForText(latestToast(), string("mod_pwd_success"));
        assertTrue("back on the sign-in screen", screen() instanceof SignInFragment);

        type("username", "jan@example.com");
        // After the change the old password is refused and only the new one logs in.
        type("pwd", "secret1");
        click("gump_login");
        waitForText(errorLine(), string("illegal_pwd_invalid"));
        type("pwd", "secret2");
        click("gump_login");
        waitFor(listener.heard("success:1"));
    }

    @Test
    public void changePasswordShowsEachCheckAndRefusal() {
        server.registerUser("kim@example.com", "secret1");
        grantStorage();
        start();
        click("mod_pwd");
        String[][] cases = {
                // user, old password, new password, message
                {"kim", "secret1", "secret2", "illegal_uname_tip"},
                {"kimkim", "secret1", "secret2", "invalid_email"},
                {"kim@example.com", "12345", "secret2", "illegal_pwd_tip"},
                {"kim@example.com", "secret1", "123456789012345678901", "illegal_pwd_tip"},
        };
        for (String[] c : cases) {
            type("username", c[0]);
            type("old_pwd", c[1]);
            type("new_pwd", c[2]);
            click("submit");
            // Each invalid form is caught on the device, so its toast is read right after the
            // click.
            assertEquals(Arrays.toString(c), string(c[3]), toast());
        }
        type("new_pwd", "secret2");
        // A wrong old password is refused by the server, and so is an unknown user. The screen
        // stays open after each refusal.
        type("old_pwd", "wrong-1");
        click("submit");
        waitForText(latestToast(), string("illegal_pwd_invalid"));
        type("username", "nobody@example.com");
        click("submit");
        waitForText(latestToast(), string("illegal_user_not_exist"));
        assertTrue(screen() instanceof ModPasswordFragment);
    }

    @Test
    public void resetPasswordSendsTheMail() {
        server.registerUser("lee@example.com", "secret1");
        grantStorage();
        start();
        click("mod_pwd");
        type("username", "lee@example.com");
        type("new_pwd", "secret3");
        click("reset");
        // Sending the reset mail shows its toast and returns to the sign-in screen.
        waitForText(latestToast(), string("mail_sent_success"));
        assertTrue(screen() instanceof SignInFragment);
        // the new password counts only once the mail is confirmed
        type("username", "lee@example.com");
        type("pwd", "secret1");
        click("gump_login");
        waitFor(listener.heard("success:1"));
    }

    @Test
    public void resetPasswordShowsEachCheckAndRefusal() {
        grantStorage();
        start();
        click("mod_pwd");
        // An empty new password has its own message, separate from the length check on a
        // 5-character password.
        String[][] cases = {
                // user, new password, message
                {"", "secret3", "illegal_uname_tip"},
                {"mona", "secret3", "invalid_email"},
                {"mona@example.com", "", "illegal_reset_pwd_tip"},
                {"mona@example.com", "12345", "illegal_pwd_tip"},
        };
        for (String[] c : cases) {
            type("username", c[0]);
            type("new_pwd", c[1]);
            click("reset");
            assertEquals(Arrays.toString(c), string(c[2]), toast());
        }
        type("new_pwd", "secret3");
        click("reset");
        waitForText(latestToast(), string("illegal_user_not_exist"));
        assertTrue(screen() instanceof ModPasswordFragment);
    }

    @Test
    public void backOnChangePasswordReturnsToSignIn() {
        grantStorage();
        start();
        click("mod_pwd");
        // The screen's own back button also returns to sign-in.
        click("btn_back");
        assertTrue(screen() instanceof SignInFragment);
    }
}
