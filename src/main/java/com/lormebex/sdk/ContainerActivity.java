/*
 * Hosts the sign-in flow in one activity. It fixes the screen orientation from the SDK settings
 * and makes sure the permissions are granted before it builds any UI. It then either shows the
 * sign-in screen or resumes the last login type passed in the intent. For a resumed type it first
 * checks that provider's stored token. A missing or expired token opens that provider's dialog (or
 * starts WeChat login directly); otherwise a retained LogingDialogFragment carries the login on.
 * Results reach the host through GumpSDK.USER_STATE_LISTENER, which is null-checked before each
 * use.
 */
package com.lormebex.sdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.fragment.passport.FacebookDialogFragment;
import com.lormebex.sdk.fragment.passport.GoogleDialogFragment;
import com.lormebex.sdk.fragment.passport.LineDialogFragment;
import com.lormebex.sdk.fragment.passport.LogingDialogFragment;
import com.lormebex.sdk.fragment.passport.SignInFragment;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.PermissionUtil;
import com.lormebex.sdk.utils.ResUtil;

public class ContainerActivity extends AppCompatActivity
{

    /**
     * Public names other code can use for intent extras; startProcess itself reads only the
     * action_type extra.
     */
    public static final String INTENT_DATA_KEY_UID = "userId";
    public static final String INTENT_DATA_KEY_SESSIONKEY = "sessionKey";
    public static final String INTENT_DATA_KEY_ACCOUNTTYPE = "accountType";
    private static final String TAG = "PassportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Orientation is applied before any content is set, so the layout is first inflated in the
        // chosen orientation.
        setRequestedOrientation(GumpSDK.getSettings().isScreenLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 请求应用所需的权限
        if (PermissionUtil.hasPermission(getApplicationContext()))
        {
            startProcess();

        } else
        {
            // The user is asked; onRequestPermissionsResult starts the login UI on a grant and
            // reports onPermissionDenied otherwise.
            PermissionUtil.requestPermissions(this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil decides whether the grant is enough; only a positive answer builds the
        // UI, so a denial leaves the activity with no content view.
        if (PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults))
        {
            startProcess();
        } else
        {
            if (GumpSDK.USER_STATE_LISTENER != null)
                GumpSDK.USER_STATE_LISTENER.onPermissionDenied();
        }
    }

    /**
     * Results of requests started from this activity (VK's login) go to Passport first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!Passport.getInstance(this).onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void startProcess()
    {

        // A value of -1 means no previous login type was passed in, which leads to the plain
        // sign-in screen.
        int type = getIntent().getIntExtra("action_type", -1);
        // The layout is inflated here rather than in onCreate, so nothing is shown until
        // permissions are in place.
        setContentView(ResUtil.getLayoutId(this, "activity_login_container"));

        Logger.d(TAG, "Last login Type=" + type);

        if (type != -1)
        {
            showLogingView(type);
        } else
        {
            showLoginChoice();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning false without calling super means the activity applies no default handling to
        // the delete key.
        if (keyCode == KeyEvent.KEYCODE_DEL)
            return false;
        // Back with fragments on the stack steps back inside the flow. Back with an empty stack
        // reports onLoginCanceled; it and every other key then fall through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (GumpSDK.USER_STATE_LISTENER != null)
                GumpSDK.USER_STATE_LISTENER.onLoginCanceled();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showLoginChoice()
    {
        // Looking the fragment up by tag first keeps a fragment that the manager restored from
        // being added a second time.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SignInFragment");
        if (fragment == null)
        {
            fragment = new SignInFragment();
            getSupportFragmentManager().beginTransaction().replace(ResUtil.getId(this, "login_root"), fragment, "SignInFragment").commit();

        }
    }
    /**
     * Worked case: type 8 (Google) with no stored Google token opens GoogleDialogFragment and
     * returns; with a valid token the switch breaks and LogingDialogFragment is shown with
     * actionType 8.
     */
    private void showLogingView(int type) {
        switch (type) {
            // Quick-register, VK and Facebook break at once and go straight to the loging dialog,
            // as does any unlisted type, since the switch has no default.
            case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
                break;
            case GumpPreference.ACCOUNT_TYPE_REG:
                AccessToken token = AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GUMP_SESSION);
                // For a password account a missing or expired session goes back to the full
                // sign-in screen rather than to a provider dialog.
                if (token == null || token.isExpired()) {
                    Fragment fragment = new SignInFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(ResUtil.getId(this, "login_root"), fragment, "SignInFragment").commit();
                    return;
                }
                break;
            case GumpPreference.ACCOUNT_TYPE_GOOGLE: {
                AccessToken ggToken = AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GOOGLE_TOKEN);
                if (ggToken == null || ggToken.isExpired()) {
                    GoogleDialogFragment googleDialogFragment = new GoogleDialogFragment();
                    googleDialogFragment.show(getSupportFragmentManager(), "google_login");
                    return;
                }
            }
            break;
            case GumpPreference.ACCOUNT_TYPE_FB_WEB: {
                AccessToken fbToken = AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.FB_TOKEN);
                if (fbToken == null || fbToken.isExpired()) {
                    FacebookDialogFragment facebook = new FacebookDialogFragment();
                    facebook.show(getSupportFragmentManager(), "fb_token_refresh");
                    return;
                }
            }
            break;
            case GumpPreference.ACCOUNT_TYPE_LINE: {
                LineAccessToken lineToken = LineAccessToken.getCurrentAccessToken();
                // Line is judged by the expiry of its refresh token, through isRFTokenExpired, not
                // by isExpired as the other providers are.
                if (lineToken == null || lineToken.isRFTokenExpired()) {
                    LineDialogFragment lineDialogFragment = new LineDialogFragment();
                    lineDialogFragment.show(getSupportFragmentManager(), "line_login");
                    return;
                }
            }
            break;
            case GumpPreference.ACCOUNT_TYPE_WECHAT:
                if (AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.WECHAT_TOKEN) == null
                        || AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.WECHAT_TOKEN).isExpired()) {
                    // WeChat login runs through Passport with no fragment shown; on success the
                    // callback's data is cast to GumpUser before it is handed to the listener.
                    Passport.getInstance(this).loginWechat(new UICallback() {
                        @Override
                        public void onError(int error, String msg) {
                            Logger.i(TAG, msg);
                            // A failure is only logged and shown as a toast; the state listener is
                            // not told.
                            Toast.makeText(getApplicationContext(), ResUtil.getString(getApplicationContext(), "login_fail"), Toast.LENGTH_SHORT)
                                    .show();

                        }

                        @Override
                        public void onActionSucced(int action, Object data) {
                            if (GumpSDK.USER_STATE_LISTENER != null) {
                                GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) data);
                            }
                        }
                    });
                    return;
                }
                break;
            case GumpPreference.ACCOUNT_TYPE_VK:
                break;
            case GumpPreference.ACCOUNT_TYPE_FB:
                break;
        }
        // The tag lookup reuses a dialog that is still held by the fragment manager instead of
        // stacking a new one over it.
        LogingDialogFragment logingDialogFragment = (LogingDialogFragment) getSupportFragmentManager().findFragmentByTag("loging");
        if (logingDialogFragment == null) {
            logingDialogFragment = new LogingDialogFragment();
            // Retaining the instance keeps the in-progress login fragment alive when the activity
            // is recreated, for example on rotation.
            logingDialogFragment.setRetainInstance(true);
            Bundle bundle = new Bundle();
            // The login type reaches the dialog through its arguments under the key actionType.
            bundle.putInt("actionType", type);
            logingDialogFragment.setArguments(bundle);
            logingDialogFragment.show(getSupportFragmentManager(), "loging");
        } else
            getSupportFragmentManager().beginTransaction().show(logingDialogFragment).commit();
    }

}
