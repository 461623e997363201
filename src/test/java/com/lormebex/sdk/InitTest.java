/*
 * Tests GumpSDK.init and GumpSDK.checkRisk against the test server. recordCode collects init codes
 * into codes, and answered lets waitFor block until the first code arrives. The first test stores
 * a session key, drops the cached AccessTokenManager and initialises again. It checks that the
 * stored key is reloaded, that PushService is started, and that init fills the ids it fetches. The
 * second test covers a refused init and an unreachable server. The third test makes two risk
 * checks in turn, before and after the server flags the package.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.GumpSessionKey;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Init and the risk check, against the backend stand-in.
 */
public class InitTest extends StandInTestCase {

    /**
     * Init codes in arrival order; each test waits for the first one.
     */
    private final List<Integer> codes = new ArrayList<Integer>();

    private final InitializeCallback recordCode = new InitializeCallback() {
        @Override
        public void initComplete(int code) {
            codes.add(code);
        }
    };

    private final Callable<Boolean> answered = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return !codes.isEmpty();
        }
    };

    @Test
    public void initFetchesParamsLoadsTokensAndStartsPush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a session stored by an earlier run of the app
        GumpSDK.init(app, "app", "key", recordCode);
        waitFor(answered);
        // Expires 60,000 ms from now, so it is still valid when the second init reloads it.
        GumpSessionKey stored = new GumpSessionKey("s1", new Date(System.currentTimeMillis() + 60000));
        AccessToken.setCurrentAccessToken(stored);
        Field instance = AccessTokenManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance forces the next init to read the key back from storage
        // instead of memory.
        instance.set(null, null);
        codes.clear();
        // Reset so that the check after the second init can only pass if init sets VKID again.
        GumpSDK.VKID = 0;

        GumpSDK.init(app, "app", "key", recordCode);
        // The stored key is available as soon as init returns, before the server has answered.
        assertEquals(stored, AccessToken.getCurrentAccessToken(AccessToken.TokenOrigin.GUMP_SESSION));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
        waitFor(answered);
        assertEquals(Integer.valueOf(GumpSDK.CODE.OK), codes.get(0));
        assertEquals("wx0123456789abcdef", GumpSDK.WECHAT_ID);
        assertEquals(5123456, GumpSDK.VKID);
        assertEquals("app", server.lastParams(Constants.MODEL_INIT_PARAM).get("appId"));
    }

    @Test
    public void initRefusedOrServerDownFails() throws Exception {
        // An empty key makes the server refuse, which init reports as ERR_FETCH_INIT_PARAMS.
        GumpSDK.init(RuntimeEnvironment.getApplication(), "app", "", recordCode);
        waitFor(answered);
        assertEquals(Integer.valueOf(GumpSDK.CODE.ERR_FETCH_INIT_PARAMS), codes.get(0));

        // Binding to port 0 gets a free port, and closing the socket leaves a port where nothing
        // is listening.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        System.setProperty(Constants.SERVER_URI_PROPERTY, "http://127.0.0.1:" + closedPort);
        // The cached ApiHelper is cleared so that the new server URI is read.
        Field apiHelper = com.lormebex.sdk.http.ApiHelper.class.getDeclaredField("apiHelper");
        apiHelper.setAccessible(true);
        apiHelper.set(null, null);
        codes.clear();
        GumpSDK.init(RuntimeEnvironment.getApplication(), "app", "key", recordCode);
        waitFor(answered);
        assertEquals(Integer.valueOf(GumpSDK.CODE.ERR_FETCH_INIT_PARAMS), codes.get(0));
    }

    @Test
    public void checkRiskHandsOnTheServersAnswer() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GumpSDK.init(game, "app", "key", recordCode);
        waitFor(answered);
        final List<Boolean> risks = new ArrayList<Boolean>();
        ResultCallback recordRisk = new ResultCallback() {
            @Override
            public void onResult(boolean isRisk) {
                risks.add(isRisk);
            }
        };
        Callable<Boolean> twoAnswers = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return risks.size() == 2;
            }
        };

        GumpSDK.checkRisk(game, recordRisk);
        // The second check is started only after the first answer has come, so risks.get(0)
        // belongs to the unflagged package.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return risks.size() == 1;
            }
        });
        // From now on the server flags this app's package name as risky.
        server.setRiskyPackage(game.getPackageName());
        GumpSDK.checkRisk(game, recordRisk);
        waitFor(twoAnswers);
        assertEquals(Boolean.FALSE, risks.get(0));
        assertEquals(Boolean.TRUE, risks.get(1));
        // The risk request also carries a game_ver parameter.
        assertNotNull(server.lastParams(Constants.MODEL_CHECK_RISK).get("game_ver"));
    }
}
