/*
 * Wraps the Retrofit endpoints for the rest of the SDK. A single instance, built on the first
 * obtain call, sets up OkHttp with logging and 60-second timeouts, and Retrofit with Gson and
 * RxJava adapters against the server URI. Most wrappers start from assembleCommonParam, add their
 * own fields, and return an Observable that does network work on the io scheduler and delivers
 * results on the main thread. getExchange, logout and getPushMessage handle threads differently.
 * Nothing is sent until a caller subscribes.
 */
package com.lormebex.sdk.http;

import android.widget.Toast;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * To manage api call by retrofit.
 *
 */
public class ApiHelper {

    /**
     * Created on the first obtain call and reused afterwards. The server URI is read only at that
     * moment, so the base URL stays fixed for the life of this instance.
     */
    private static ApiHelper apiHelper;
    private Api api;
    /**
     * Seconds. The value applies separately to connect, read and write, so one slow request can
     * take longer than 60 seconds in total.
     */
    private static final long TIMEOUT = 60;

    public static ApiHelper obtain() {
        if (apiHelper == null) {
            apiHelper = new ApiHelper();
        }
        return apiHelper;
    }

    private ApiHelper() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // Each log line goes to Logger.i under the tag "retrofit".
                Logger.i("retrofit", message);
            }
        });
        // request bodies carry passwords and tokens, so only request lines are logged
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS).build();

        // Retrofit's baseUrl call throws if a base URL with a path does not end in "/".
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(Constants.getServerUri())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        this.api = retrofit.create(Api.class);
    }

    /**
     * Builds a new map on each call, so callers can add or overwrite keys without affecting other
     * requests. The map starts with five entries: app id, app key, channel id, device id, and
     * "from" set to "android".
     */
    public Map<String, Object> assembleCommonParam() {
        Map<String, Object> map = new HashMap<>();
        map.put("appId", GumpSDK.appId);
        map.put("appKey", GumpSDK.appKey);
        map.put("channelId", GumpSDK.channelId);
        map.put(Constants.Keys.DEVICE_ID, Utils.getDeviceId());
        map.put("from", "android");
        return map;
    }

    /**
     * Returns the result of Utils.checkNetwork and, when that is false, also shows the net_error
     * string as a short toast.
     */
    private boolean checkNet() {
        boolean r = Utils.checkNetwork();
        if (!r) {
            Toast.makeText(GumpSDK.getApplicationContext(), ResUtil.getString(GumpSDK.getApplicationContext(), "net_error"), Toast.LENGTH_SHORT).show();
        }
        return r;
    }

    public Observable<ResponseBody> init() {
        // The 1 fills the isAndroid field. subscribeOn runs the request on an io thread, and
        // observeOn brings onNext and onError back to the main thread so subscribers can update
        // views.
        return api.init(GumpSDK.appId,
                        GumpSDK.appKey,
                        1).subscribeOn(Schedulers.io())
                          .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> getExchange() {
        // There is no observeOn here, so subscribers receive the result on the io thread and must
        // switch threads themselves before touching views.
        return api.getExchange(GumpSDK.appId)
                .subscribeOn(Schedulers.io());
    }

    public Observable<ResponseBody> checkRisk(String packageName, String versionName, String osVersion) {
        // Sends the common fields plus package name, game version and OS version under the
        // Constants key names.
        Map<String, Object> params = assembleCommonParam();
        params.put(Constants.Keys.PACKAGE_NAME, packageName);
        params.put(Constants.Keys.GAME_VER, versionName);
        params.put(Constants.Keys.OS, osVersion);
        return api.checkRisk(params).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Runs on the calling thread; null when the request fails.
     */
    public Response<ResponseBody> getPushMessage(String ids,String locale,String version) {
        // execute blocks the calling thread, so this must run off the main thread, where Android
        // forbids network access. An HTTP error status still returns a non-null Response, so
        // callers must check isSuccessful as well as null.
        Map<String,Object> params = assembleCommonParam();
        params.put("lang",locale);
        params.put("ids",ids);
        params.put("version",version);
        try {
            return api.getPushMessage(params).execute();
        } catch (IOException e) {
            Logger.w("ApiHelper", "push fetch failed: " + e.getMessage());
            return null;
        }
    }

    public Observable<PassportResponse> login(Map<String, Object> map) {
        // The map is sent as given, with no common fields added, so callers must include them.
        return api.login(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> logout(String userId,String sessionKey) {
        // With no schedulers set, the request runs on whichever thread subscribes, and its results
        // arrive on that same thread.
        return api.logout(userId,sessionKey);
    }

    public Observable<PassportResponse> reg(String email, String pwdEncrypt) {
        // pwdEncrypt is forwarded unchanged; no hashing happens here.
        Map<String, Object> map = assembleCommonParam();
        map.put(Constants.Keys.EMAIL, email);
        map.put(Constants.Keys.PWD_ENCRYPT, pwdEncrypt);
        return api.reg(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PassportResponse> quickLogin() {
        Map<String, Object> map = assembleCommonParam();
        return api.quickLogin(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PassportResponse> veriSession(Map<String, Object> map) {
        // As with login, the caller's map is sent unchanged.
        return api.veriSessionKey(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SimpleResponse> modPwd(String email,String oldPwd, String newPwd) {
        Map<String, Object> map = assembleCommonParam();
        map.put(Constants.Keys.EMAIL, email);
        map.put(Constants.Keys.OLD_PWD, oldPwd);
        map.put(Constants.Keys.NEW_PWD, newPwd);
        return api.modPassword(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SimpleResponse> resetPwd(String email, String newPwd) {
        Map<String, Object> map = assembleCommonParam();
        map.put(Constants.Keys.EMAIL, email);
        map.put(Constants.Keys.NEW_PWD, newPwd);
        return api.resetPwd(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> getGPKey() {
        // Sends only the common fields.
        Map<String, Object> map = assembleCommonParam();
        return api.getGPKey(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PassportResponse> getWechatToken(String code) {
        Map<String, Object> map = assembleCommonParam();
        map.put("code",code);
        return api.getWechatToken(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PassportResponse> checkWechatToken(String token,String openId) {
        Map<String, Object> map = assembleCommonParam();
        map.put("token",token);
        map.put("openId",openId);
        return api.checkWechatToken(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PassportResponse> checkFBToken(String token) {
        Map<String, Object> map = assembleCommonParam();
        map.put("token",token);
        return api.checkFBToken(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PassportResponse> checkGoogleToken(String token) {
        Map<String, Object> map = assembleCommonParam();
        map.put("token",token);
        return api.checkGoogleToken(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> checkLineToken(String accessToken,String refreshToken, String lineUserId) {
        // Returns the raw body, so the caller must parse the reply itself.
        Map<String, Object> map = assembleCommonParam();
        map.put("accessToken",accessToken);
        map.put("refreshToken",refreshToken);
        map.put("lineUserId",lineUserId);
        return api.checkLineToken(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PassportResponse> checkVKLogin(String token, String vkId){
        Map<String, Object> map = assembleCommonParam();
        map.put("vkId",vkId);
        map.put("token",token);
        return api.checkVKToken(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> veriGPPayload(String purchase,String sig) {
        // purchase and sig are forwarded as given for the server to check.
        Map<String, Object> map = assembleCommonParam();
        map.put("purchase",purchase);
        map.put("sig",sig);
        return api.veriGPPayload(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> generateOrder(Map<String,Object> map) {
        // The caller's map goes into the query string unchanged and without percent-encoding. Its
        // values must already be encoded, and no common fields are added.
        return api.generateOrder(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
