/*
 * Static entry point of the SDK. init stores the app id, key and channel in static fields, starts
 * PushService, loads saved access tokens and asks the backend for init parameters, then reports a
 * CODE value to the caller. Later calls read that static state. start either shows an exchange
 * window built from a fetched cover image and download link, or opens ContainerActivity with the
 * saved auto-login type. logout clears the last passport and notifies USER_STATE_LISTENER, and pay
 * or iap open PaymentActivity after storing the purchase callback in PURCHASE_LISTENER. init is
 * expected to run first, since the payment URL built in PaymentActivity reads the appId, appKey
 * and channelId set here.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.gump.lib.client.image.ImageFetcher;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.NullAccessToken;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.passport.fb.FBLoginHandler;
import com.lormebex.sdk.passport.google.GoogleLoginHandler;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GumpSDK {
    /**
     * Filled from the "vkId" field of a successful init response; it stays 0 until then, or when
     * that field is absent.
     */
    public static int VKID = 0;
    public static final String VERSION = "4.5.3";
    public static final int VERSIONCODE = 50;
    /**
     * Set only by the pay overload that takes a uid, and kept afterwards for later pay calls;
     * PaymentActivity sends it as userId.
     */
    public static String uid;
    public static String appId;
    public static String appKey;
    /**
     * Used when init has not set another channel; the short init overload passes the same value
     * explicitly.
     */
    public static String channelId = "1000";
    /**
     * Filled from "wechatId" of a successful init response, and an empty string when that field is
     * missing.
     */
    public static String WECHAT_ID;
    private static final String TAG = "GumpSDK";

    /**
     * Application context captured in init so it outlives the activity or context passed in; it is
     * null before init.
     */
    private static Context applicationContext;

    /**
     * One settings instance shared by every caller; PaymentActivity reads the orientation and
     * payment version from it.
     */
    private static final SDKSettings currentConfig = new SDKSettings();
    public static LoginStateListener USER_STATE_LISTENER;
    /**
     * Replaced by each pay or iap call, so PaymentActivity notifies only the callback of the most
     * recent purchase.
     */
    public static PurchaseCallback PURCHASE_LISTENER;

    /**
     * Shorthand for init with channel "1000".
     */
    public static void init(Context context, String appId, String appKey, InitializeCallback callback) {
        init(context, appId, appKey, "1000", callback);
    }

    /**
     * Initialization is asynchronous. The callback gets CODE.OK only when the response parses and
     * its code equals CODE_OK. It gets CODE.ERR_FETCH_INIT_PARAMS on a network error, an
     * unparsable body, or any other code.
     */
    public static void init(Context context, final String appId, String appKey, String channelId, final InitializeCallback callback) {
        Logger.i(TAG, "GumpSDK " + VERSION + " initializing...");
        Logger.i(TAG, "appId=" + appId);
        GumpSDK.appId = appId;
        GumpSDK.appKey = appKey;
        GumpSDK.channelId = channelId;

        applicationContext = context.getApplicationContext();
        GumpPreference.getPreference(context).setAppId(appId);
        context.startService(new Intent(context, PushService.class));
        // Saved tokens are loaded synchronously here, before the init request is sent.
        AccessTokenManager.getInstance().loadAllCurrentAccessToken();

        ApiHelper.obtain().init().subscribe(new rx.Subscriber<ResponseBody>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
                }

            }

            @Override
            public void onNext(ResponseBody responseBody) {
                JSONObject json = null;
                try {
                    json = new JSONObject(responseBody.string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Both parse failures are only logged, which leaves json null and leads to this
                // error path.
                if (json == null) {
                    if (callback != null) {
                        callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
                    }
                    return;
                }
                int response_code = json.optInt(Constants.Keys.CODE);
                if (response_code == Constants.Code.CODE_OK) {

                    JSONObject jsonData = json
                            .optJSONObject("data");
                    GumpSDK.WECHAT_ID = jsonData.optString("wechatId");
                    GumpSDK.VKID = jsonData.optInt("vkId");
                    if (callback != null) {
                        callback.initComplete(CODE.OK);
                    }
                } else {
                    if (callback != null) {
                        callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
                    }
                }
            }
        });
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static SDKSettings getSettings() {
        return currentConfig;
    }

    public static void setUserStateListener(LoginStateListener listener) {
        USER_STATE_LISTENER = listener;
    }

    /**
     * Passes the login type to ContainerActivity in the "action_type" extra; callers take it from
     * the saved auto-login preference, which logout sets to -1.
     */
    private static void login(Activity activity, int loginType) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("action_type", loginType);
        activity.startActivity(intent);
    }

    /**
     * Shows the exchange window if enabled, otherwise starts the login.
     *
     * @param activity
     */
    public static void start(Activity activity) {
        // The exchange branch can still end in login, because startExchangeWin falls back to login
        // on an error or when data is missing.
        if (GumpPreference.getPreference(activity).isShowExchange()) {
            startExchangeWin(activity);
        } else {
            int loginType = GumpPreference.getPreference(activity).getAutoLoginType();
            login(activity, loginType);
        }

    }

    /**
     * Fetches the exchange app info and shows its window; falls back to the login.
     *
     * @param act
     */
    private static void startExchangeWin(final Activity act) {
        // Shown on the calling thread and cancelled in both onNext and onError.
        final ProgressDialog dialog = ProgressDialog.show(act, "", ResUtil.getString(act, "loading"));
        // observeOn(io) runs the parsing and the image download in map off the main thread; the
        // second observeOn brings the result back to the main thread for dialog and activity work.
        ApiHelper.obtain().getExchange().observeOn(Schedulers.io()).map(new Func1<ResponseBody, String[]>() {
            @Override
            public String[] call(ResponseBody responseBody) {
                JSONObject json = null;
                try {
                    json = new JSONObject(responseBody.string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A non-OK code, bad JSON, or an empty cover or download URL yields null, which
                // onNext treats as "no exchange, go to login".
                if (json != null && json.optInt("code") == Constants.Code.CODE_OK) {
                    String downfile = json.optJSONObject("data")
                            .optJSONObject("app")
                            .optString("downloadUrl");
                    String cover = json.optJSONObject("data")
                            .optJSONObject("app")
                            .optString("picUrl");
                    if (!TextUtils.isEmpty(cover) && !TextUtils.isEmpty(downfile)) {
                        // The cover is fetched to a file and its path is passed on as a string
                        // extra.
                        File bmpPath = ImageFetcher.downloadBitmap(act, cover);
                        // Index 0 is the image path and index 1 the download URL; onNext reads
                        // them in that order.
                        return new String[]{bmpPath.getAbsolutePath(), downfile};
                    }
                }
                return null;
            }

        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String[]>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                dialog.cancel();
                login(act, GumpPreference.getPreference(act).getAutoLoginType());
            }

            @Override
            public void onNext(String[] coverAndUrl) {
                dialog.cancel();
                if (coverAndUrl != null) {
                    // ExchangeWindow receives the calling activity through this static field
                    // rather than through the Intent.
                    ExchangeWindow.receiveAct = act;
                    Intent intent = new Intent(act, ExchangeWindow.class);
                    intent.putExtra("bitmap", coverAndUrl[0]);
                    intent.putExtra("downUrl", coverAndUrl[1]);
                    act.startActivity(intent);
                } else {
                    int loginType = GumpPreference.getPreference(act).getAutoLoginType();
                    login(act, loginType);
                }
            }
        });

    }

    /**
     * Logs out of the last used passport and notifies the user state listener.
     */
    public static void logout(Activity activity) {
        // -1 clears the auto-login type, so the next start that opens login passes -1 to
        // ContainerActivity.
        GumpPreference.getPreference(activity).setAutoLoginType(-1);
        // Provider-specific sign-out runs first, chosen by the last passport type; any other type
        // goes straight to Passport.logout.
        if (GumpPreference.getPreference(activity).getLastPassportType() == GumpPreference.ACCOUNT_TYPE_FB_WEB) {
            FBLoginHandler.logout(activity);
        } else if (GumpPreference.getPreference(activity).getLastPassportType() == GumpPreference.ACCOUNT_TYPE_GOOGLE) {
            GoogleLoginHandler.logout(activity);
        } else if (GumpPreference.getPreference(activity).getLastPassportType() == GumpPreference.ACCOUNT_TYPE_WECHAT){//WECHAT ACCESSTOKEN
            // WeChat has no handler call here; its current token is replaced with a null token of
            // WECHAT origin.
            WechatAccessToken.setCurrentAccessToken(new NullAccessToken(AccessToken.TokenOrigin.WECHAT_TOKEN));
        }
        // USER_STATE_LISTENER hears only a successful ACTION_LOGOUT. onError is empty, so a failed
        // logout gets no call.
        Passport.getInstance(activity).logout(new UICallback() {
            @Override
            public void onActionSucced(int action, Object result) {
                if (action == UICallback.ACTION_LOGOUT) {
                    if (null != USER_STATE_LISTENER) {
                        USER_STATE_LISTENER.onLogout();
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });

    }

    /**
     * Stores the user's uid and starts the web payment.
     *
     * @param activity
     * @param bundle
     * @param listener
     */
    public static void pay(Activity activity, Bundle bundle, String uid, PurchaseCallback listener) {
        GumpSDK.uid = uid;
        pay(activity, bundle, listener);
    }

    /**
     * @param activity
     * @param bundle
     * @param listener
     */
    public static void pay(Activity activity, Bundle bundle, PurchaseCallback listener) {
        // inflateView true makes PaymentActivity build and load the web payment page.
        PURCHASE_LISTENER = listener;
        Intent paymentIntent = new Intent(activity, PaymentActivity.class);
        paymentIntent.putExtra("inflateView", true);
        paymentIntent.putExtra(Constants.Keys.PAYINFO, bundle);
        activity.startActivity(paymentIntent);
    }

    /**
     * Same as pay but with inflateView false, so PaymentActivity sets no layout and goes directly
     * to the in-app billing setup in preparingIab.
     */
    public static void iap(Activity activity, Bundle bundle, PurchaseCallback listener) {
        PURCHASE_LISTENER = listener;
        final Intent paymentIntent = new Intent(activity, PaymentActivity.class);
        paymentIntent.putExtra("inflateView", false);
        paymentIntent.putExtra(Constants.Keys.PAYINFO, bundle);
        activity.startActivity(paymentIntent);
    }

    /**
     * Sends the package name, the app version name and a "release/model" string such as "13/Pixel
     * 7". The callback receives the boolean "data" field, or false when it is absent. Network
     * errors, parse failures and a missing package are only logged, so the callback is not called
     * in those cases.
     */
    public static void checkRisk(Context context, final ResultCallback callback) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            String version = info.versionName;
            ApiHelper.obtain().checkRisk(context.getPackageName(), version, Build.VERSION.RELEASE + "/" + Build.MODEL).subscribe(new rx.Subscriber<ResponseBody>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(ResponseBody responseBody) {
                    if (responseBody != null) {
                        JSONObject result = null;
                        try {
                            result = new JSONObject(responseBody.string());
                            Logger.d(TAG, "/content_display_switch.do==>" + result.toString());
                            boolean isBad = result.optBoolean("data", false);
                            if (callback != null) {
                                callback.onResult(isBad);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Result codes for InitializeCallback; of these, init produces only OK and
     * ERR_FETCH_INIT_PARAMS.
     */
    public static final class CODE {
        public static final int OK = 0;
        public static final int ERR_LOGIN_FAILED = 100;
        public static final int ERR_LOGIN_CANCELED = 110;
        public static final int ERR_FETCH_INIT_PARAMS = 130;
    }
}
