/*
 * Demo screen that configures the Gump SDK, signs a user in and out, and starts two kinds of
 * purchase. onCreate wires the buttons, applies settings, registers the login listener and only
 * then calls GumpSDK.init, whose callback enables the login button. The login button's tag carries
 * the login state: the listener sets it to 1 on success and 0 on logout, and the click handler
 * reads it to choose between GumpSDK.start and GumpSDK.logout. gumpUser, set by the listener,
 * supplies the session key for the pay request, and purchase results come back through this
 * Activity's PurchaseCallback methods, which only log.
 */
package com.lormebex.sdk.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentVersion;
import com.lormebex.sdk.SDKSettings;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.PurchaseResult;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.passport.fb.FBAccessToken;

public class MainActivity extends Activity implements PurchaseCallback {

    private static final String TAG = "MainActivity";
    // 当做游戏商给的 appId
    private String appId = "YOUR_APP_ID";
    // 当做游戏商给的 appkey
    private String appKey = "YOUR_APP_KEY";

    private TextView userInfo;
    private TextView tvVersion;
    private Button btnLoginOrLogout;

    /**
     * Assigned only in onLoginSuccess; onLogout leaves it unchanged, so the pay button still reads
     * the previous user's session key.
     */
    private GumpUser gumpUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvVersion = findViewById(R.id.version);
        userInfo = findViewById(R.id.user_info);
        btnLoginOrLogout = findViewById(R.id.login_or_logout);
        btnLoginOrLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag (no login yet) or 0 (after onLogout) starts login, while 1 from
                // onLoginSuccess logs out; the null test comes first because the cast unboxes an
                // Integer.
                if (btnLoginOrLogout.getTag() == null ||
                        (int) btnLoginOrLogout.getTag() == 0) {
                    GumpSDK.start(MainActivity.this);
                } else {
                    GumpSDK.logout(MainActivity.this);

                }
            }
        });

        // 以下为OTC充值例子。
        findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the iap request below, this one also carries the logged-in user's session
                // key, and amount is stored as a float.
                Bundle payInfo = new Bundle();
                /**
                 * 该参数为游戏商内的商品的id
                 */
                payInfo.putString("product", "wa2");
                payInfo.putFloat("amount", 0.1f);
                payInfo.putString("extraInfo", "This is demo!");
                payInfo.putString("serverId", "s1");
                payInfo.putString("roleId", "100123");
                // gumpUser is set only in onLoginSuccess; before a login no session key is sent.
                payInfo.putString("sessionKey", gumpUser == null ? null : gumpUser.getSessionKey().getToken());
                GumpSDK.pay(MainActivity.this, payInfo, MainActivity.this);
            }
        });

        // 以下为支持SDK使用线上计费的的例子
        findViewById(R.id.iap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same fields as the pay request except sessionKey, with a different server id;
                // results go to the same PurchaseCallback methods.
                Bundle iapInfo = new Bundle();
                /**
                 * 该参数为游戏商内的商品的id，比如下面的180010就是在Gump后台配置的商品id
                 */
                iapInfo.putString("product", "180010");
                iapInfo.putFloat("amount", 0.1f);
                iapInfo.putString("extraInfo", "This is demo!");
                iapInfo.putString("serverId", "100");
                iapInfo.putString("roleId", "100123");
                GumpSDK.iap(MainActivity.this, iapInfo, MainActivity.this);
            }
        });

        // 设置debug模式，如为true，有些信息将可能直接出现时dialog中，建议发布时关闭debug模式
        GumpSDK.getSettings().setDebug(false);

        // 设置是否开启SDK内详细日志，发布时请设置为false
        SDKSettings.enableDebugLogging(true);

        // 开启第三方登录支持
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_FB);
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_GOOGLE);
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_LINE);

        // 设置屏幕方向是否为横屏模式，建议横屏使用
        GumpSDK.getSettings().setScreenLandscape(true);

        // 设置使用的支付版本
        GumpSDK.getSettings().setPaymentVersion(PaymentVersion.V4);

        // 必须实现用户状态的监听器，当用户登录，登出，切换账号时将会被调用
        // 登录结果
        GumpSDK.setUserStateListener(new LoginStateListener() {

            @Override
            public void onLoginSuccess(GumpUser user) {
                // Stored first so the pay button can read this user's session key.
                gumpUser = user;
                String type = null;
                // ACCOUNT_TYPE_VK and ACCOUNT_TYPE_WECHAT are the values the VK and WeChat bridges
                // assign. Unlisted types leave type null, which is printed as "null".
                switch (user.getAccountType()) {
                    // The switch only chooses a display label for the account type.
                    case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
                        type = "快速登录";
                        break;
                    case GumpPreference.ACCOUNT_TYPE_REG:
                        type = "gump注册用户";
                        break;
                    case GumpPreference.ACCOUNT_TYPE_FB:
                        type = "Facebook登录";
                        // Assumes a current Facebook token exists whenever ACCOUNT_TYPE_FB is reported.
                        Log.d(TAG, "FBAccessToken:" + FBAccessToken.getCurrentAccessToken().getToken());
                        break;
                    case GumpPreference.ACCOUNT_TYPE_LINE:
                        type = "Line登录";
                        break;
                    case GumpPreference.ACCOUNT_TYPE_WECHAT:
                        type = "微信登录";
                        break;
                    case GumpPreference.ACCOUNT_TYPE_VK:
                        type = "vk登录";
                        break;
                    case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                        type = "google 登录";
                        break;
                    default:
                }

                // Shows uid, numeric account type, label and session token; getSessionKey() is
                // called without a null check, so each reported user needs a session key, which
                // the VK and WeChat bridges provide.
                userInfo.setText(" Userid:" + user.getUid() + "\n" +
                        " accountType:(" + user.getAccountType() + ") " + type + "\n sessionKey:" +
                        user.getSessionKey().getToken());
                btnLoginOrLogout.setText("Logout");
                // Tag 1 makes the next click log out.
                btnLoginOrLogout.setTag(1);
            }

            @Override
            public void onPermissionDenied() {

            }

            @Override
            public void onLoginFailed(int code, String message) {
                // The failure message replaces the user info text and is also toasted together
                // with its code.
                userInfo.setText(message);
                Toast.makeText(MainActivity.this, "Login failed:code=" + code
                        + ",message=" + message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoginCanceled() {
                Toast.makeText(MainActivity.this, "operate be canceled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLogout() {
                btnLoginOrLogout.setText("Login");
                // Tag 0 makes the next click start login again; the user info text is replaced,
                // but gumpUser keeps its value.
                btnLoginOrLogout.setTag(0);
                userInfo.setText("User is logout");
            }
        });
        // 初始化，参数1为上下文, 参数2为从Gump官网申请下来的appid, 参数3为从Gump官网申请下来并对应appid的appkey, 参数4为区分不同渠道号的标记, 参数5为回调函数。
        GumpSDK.init(getApplicationContext(), appId, appKey, "1000", new InitializeCallback() {
            @Override
            public void initComplete(int code) {
                // Only CODE.OK enables the button. Any other init result leaves it in its layout
                // state, so login cannot start.
                if (code == GumpSDK.CODE.OK) {
                    btnLoginOrLogout.setEnabled(true);
                }
            }
        });
        // Shown at once, without waiting for initComplete.
        tvVersion.setText("SDK Version:" + GumpSDK.getVersion());
    }

    private void checkRisk() {
        // 开发者可以选择在适当的地方调用一次调用，其是不利用定时服务进行观察
        GumpSDK.checkRisk(this, new ResultCallback() {
            @Override
            public void onResult(boolean isRisk) {
                Log.i(TAG, isRisk ? "There is some risks" : "Nothing is risk");
            }
        });
    }

    @Override
    public void onPurchaseCompleted(PurchaseResult result) {
        // Outcomes of both pay and iap arrive in these three methods, which only log; the result,
        // code and message are not used.
        Log.i(TAG, "purchase completed");
    }

    @Override
    public void onPurchaseError(int code, String message) {
        Log.i(TAG, "purchase error");
    }

    @Override
    public void onPurchaseCanceled() {
        Log.i(TAG, "purchase canceled");
    }
}
