package com.lormebex.sdk.bridge;

import static com.lormebex.sdk.passport.WebLoginTest.loginButton;
import static com.lormebex.sdk.passport.WebLoginTest.openLogin;
import static com.lormebex.sdk.passport.WebLoginTest.openLoginScreen;
import static com.lormebex.sdk.passport.WebLoginTest.signInShown;
import static com.lormebex.sdk.passport.WebLoginTest.startDemo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.SDKSettings;
import com.lormebex.sdk.StandInTestCase;
import com.lormebex.sdk.WXCallbackActivity;
import com.lormebex.sdk.demo.MainActivity;
import com.lormebex.sdk.demo.wxapi.WXEntryActivity;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.NullAccessToken;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;
import com.lormebex.sdk.utils.ResUtil;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKServiceActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** VK and WeChat login, their auto-login and their logout, with the real VK and WeChat SDKs. */
public class VkWechatLoginTest extends StandInTestCase {

    /**
     * Host and port keys alternate, which is why setUp steps through the array by 2.
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    /**
     * Tests set a NullAccessToken of this origin to stand for "no live session", which sends the
     * next openLogin down the auto-login path.
     */
    private static final AccessToken.TokenOrigin SESSION = AccessToken.TokenOrigin.GUMP_SESSION;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so no permission request interrupts the sign-in screens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the VK SDK reports each login to its API host: send that to a closed port on loopback
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The socket is bound only to learn a free port number and is then closed, so nothing in
        // this process listens on it.
        closed.close();
        for (int i = 0; i < PROXY.length; i += 2) {
            System.setProperty(PROXY[i], "127.0.0.1");
            System.setProperty(PROXY[i + 1], String.valueOf(closed.getLocalPort()));
        }
        // Also done in tearDown, because the static token would otherwise survive into the next
        // test in the same JVM.
        clearVkToken();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared rather than restored, since setUp sets every key unconditionally.
        for (String key : PROXY) {
            System.clearProperty(key);
        }
        clearVkToken();
    }

    @Test
    public void vkLoginFromButtonThenAutoLogin() throws Exception {
        MainActivity main = startDemo(listener);
        // Requested before openLogin so the VK button exists; index 2 is the button these tests
        // press for VK.
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_VK);
        ContainerActivity login = openLogin(main);

        // closing VK's sign-in page comes back to the button as an error
        loginButton(login, 2).performClick();
        // VK starts its own activity for a result; building that intent into a real
        // VKServiceActivity runs the VK SDK's sign-in dialog.
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        VKServiceActivity vk = Robolectric.buildActivity(VKServiceActivity.class, started.intent).setup().get();
        // Cancelling the dialog makes VKServiceActivity set its result. receiveResult hands the
        // result code and intent back to the sign-in screen as onActivityResult would.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(login).receiveResult(started.intent, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        assertEquals(ResUtil.getString(login, "login_fail"), ShadowToast.getTextOfLatestToast());
        assertTrue(signInShown(login));

        // VK's OAuth server sends its page to the redirect URL with the token
        loginButton(login, 2).performClick();
        started = shadowOf(login).getNextStartedActivityForResult();
        vk = Robolectric.buildActivity(VKServiceActivity.class, started.intent).setup().get();
        // The page is found by the VK SDK's own resource id. The loaded URL must carry
        // GumpSDK.VKID as client_id.
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(com.vk.sdk.R.id.copyUrl);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("client_id=" + GumpSDK.VKID));
        // Calling onPageStarted with the redirect URL is how the VK client reads the fragment.
        // Here that gives access_token vktoken1, expires_in 86400 seconds (one day) and user_id
        // 777.
        shadowOf(page).getWebViewClient().onPageStarted(page,
                "https://oauth.vk.com/blank.html#access_token=vktoken1&expires_in=86400&user_id=777", null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(login).receiveResult(started.intent, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        // The backend must have received exactly the token and user id from that fragment, and the
        // sign-in screen must close.
        waitFor(listener.heard("success:6"));
        assertEquals("vktoken1", server.lastParams("/v5/vk/login.do").get("token"));
        assertEquals("777", server.lastParams("/v5/vk/login.do").get("vkId"));
        assertTrue(login.isFinishing());

        // next start, without a live session: auto-login with the VK token VK stored
        String uid = listener.user.getUid();
        listener.events.clear();
        GumpSessionKey.setCurrentAccessToken(new NullAccessToken(SESSION));
        // With VK's static token gone, the stored VK token has to come from VK's preferences, as
        // in a new process.
        clearVkToken();
        openLogin(main);
        waitFor(listener.heard("success:6"));
        assertEquals(uid, listener.user.getUid());
    }

    @Test
    public void wechatLoginThroughWXEntryActivity() throws Exception {
        MainActivity main = startDemo(listener);
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_WECHAT);
        // without the WeChat app there is no button, and WeChat support is dropped
        assertNull(loginButton(openLogin(main), 4));
        assertFalse(GumpSDK.getSettings().isWechatEnable());

        // with it, the button hands the request to WeChat and closes the sign-in screen
        wechatButtonPressed(main);

        // ERR_OK with a code drives the full exchange. The code must reach wechat_accesstoken.do,
        // and the stored session key must equal the user's.
        WXEntryActivity entry = wechatAnswers(BaseResp.ErrCode.ERR_OK, "code1");
        waitFor(listener.heard("success:9"));
        assertTrue(entry.isFinishing());
        assertEquals("code1", server.lastParams("/v5/get/wechat_accesstoken.do").get("code"));
        assertEquals(listener.user.getSessionKey(), AccessToken.getCurrentAccessToken(SESSION));
        // Kept to compare against the token and openId that the auto-login check sends.
        WechatAccessToken token = WechatAccessToken.getCurrentAccessToken();

        // next start, without a live session: auto-login checks the stored token
        listener.events.clear();
        GumpSessionKey.setCurrentAccessToken(new NullAccessToken(SESSION));
        openLogin(main);
        waitFor(listener.heard("success:9"));
        assertEquals(token.getToken(), server.lastParams("/v5/check/wechat_login.do").get("token"));
        assertEquals(token.getOpenId(), server.lastParams("/v5/check/wechat_login.do").get("openId"));

        // Logout must also drop the stored WeChat token, or the next start would auto-login again.
        GumpSDK.logout(main);
        waitFor(listener.heard("logout"));
        assertNull(WechatAccessToken.getCurrentAccessToken());
    }

    @Test
    public void wechatCancelErrorsAndRefusal() throws Exception {
        MainActivity main = startDemo(listener);
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_WECHAT);
        final List<Integer> codes = new ArrayList<Integer>();
        // Assigned directly so every WeChat answer reports here. Action codes and error codes go
        // into one list, in the order the answers arrive.
        WXCallbackActivity.callback = new UICallback() {
            public void onActionSucced(int action, Object data) {
                codes.add(action);
            }

            public void onError(int code, String msg) {
                codes.add(code);
            }
        };
        // Cancel and refusal finish the entry activity at once; the next two cases involve a
        // server round trip, hence the waits.
        assertTrue(wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        assertTrue(wechatAnswers(BaseResp.ErrCode.ERR_AUTH_DENIED, null).isFinishing());
        final WXEntryActivity entry = wechatAnswers(BaseResp.ErrCode.ERR_OK, ""); // a code the server refuses
        // Checking for exactly three codes makes sure each answer reported once before the offline
        // case starts.
        waitFor(() -> codes.size() == 3 && entry.isFinishing());
        // Port 1 on loopback stands for an unreachable server. apiHelper is cleared together with
        // the property change so the stored helper is not reused.
        System.setProperty(Constants.SERVER_URI_PROPERTY, "http://127.0.0.1:1");
        setStatic(ApiHelper.class, "apiHelper", null);
        final WXEntryActivity offline = wechatAnswers(BaseResp.ErrCode.ERR_OK, "code2"); // the server is unreachable
        waitFor(() -> codes.size() == 4 && offline.isFinishing());
        // In answer order: cancel gives -5, and refusal, the refused code and the unreachable
        // server each give -1.
        assertEquals("[-5, -1, -1, -1]", codes.toString());
        System.setProperty(Constants.SERVER_URI_PROPERTY, server.getUri());
        setStatic(ApiHelper.class, "apiHelper", null);

        // auto-login with a stored token the server refuses (it issued it to a Facebook account)
        String[] issued = scriptCall(fetch(server.getUri() + "/v5/facebook/init_login.do?allow=1&deviceId=d1"), "closeWin");
        WechatAccessToken refused = new WechatAccessToken(issued[1].split("_")[0], null);
        refused.setOpenId("o1");
        WechatAccessToken.setCurrentAccessToken(refused);
        // Type 9 matches the WeChat account type seen in "success:9", so opening the login screen
        // tries WeChat auto-login with the token set above.
        GumpPreference.getPreference(main).setAutoLoginType(9);
        ContainerActivity auto = openLogin(main);
        waitFor(listener.heard("failed:-1"));
        assertTrue(auto.isFinishing());
    }

    @Test
    public void wechatCancelFromButtonShowsLoginFailAndCloses() throws Exception {
        MainActivity main = startDemo(listener);
        // the sign-in screen is gone before WeChat answers
        wechatButtonPressed(main).pause().stop().destroy();
        assertTrue(wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        assertEquals(ResUtil.getString(main, "login_fail"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A start with the WeChat app present (a package named and signed as the WeChat SDK checks),
     * up to the sign-in screen's WeChat button handing the request to WeChat.
     */
    private ActivityController<ContainerActivity> wechatButtonPressed(MainActivity main) throws Exception {
        // The expected signature is read from the WeChat SDK's own class, so the fake package
        // passes its signature check without a copied value.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // Requested again here because an earlier openLogin without the app installed drops WeChat
        // support.
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_WECHAT);
        ActivityController<ContainerActivity> login = openLoginScreen(main);
        loginButton(login.get(), 4).performClick();
        // The button must launch an activity in the WeChat package and then close the sign-in
        // screen.
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(login.get().isFinishing());
        return login;
    }

    /** Sends an auth result to the app as the WeChat app does, and runs the activity it starts. */
    private WXEntryActivity wechatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Marks the bundle as a message, as the WeChat SDK expects on the receiving side.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=" + GumpSDK.WECHAT_ID;
        args.bundle = bundle;
        // The wrapped context reports the WeChat package name, so the app sees the message as
        // coming from WeChat. The content carries GumpSDK.WECHAT_ID as appid.
        assertTrue(MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args));
        // The send starts WXEntryActivity. Building it and idling the looper runs its handling of
        // the response.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    /** VK keeps its current token in a static; a new process reads it from VK's preferences. */
    private static void clearVkToken() throws Exception {
        // Private static field of the VK SDK, so it is reached by reflection and set to null.
        Field current = VKAccessToken.class.getDeclaredField("sCurrentToken");
        current.setAccessible(true);
        current.set(null, null);
    }
}
