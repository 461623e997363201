/*
 * Declares the SDK's server endpoints for Retrofit. Each method names a path and how its arguments
 * travel: form fields for the POST calls and a query string for generateOrder. Most methods return
 * a cold Observable that sends nothing until it is subscribed; getPushMessage returns a Call that
 * its caller must execute. PassportResponse and SimpleResponse are parsed from JSON by the
 * converter that ApiHelper installs, while ResponseBody results stay raw.
 */
package com.lormebex.sdk.http;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * Implement of remote access interface by Retrofit
 *
 */
public interface Api {

    /**
     * Paths start with "/", so Retrofit resolves them against the host of the base URL and drops
     * any path segment the base URL carries. isAndroid is an int form field, and ApiHelper always
     * sends 1 for it.
     */
    @FormUrlEncoded
    @POST("/v2/init/sdk.do")
    Observable<ResponseBody> init(
                                    @Field("appId") String appId,
                                    @Field("appKey") String appKey,
                                    @Field("isAndroid") int isAndroid
                                  );

    @FormUrlEncoded
    @POST("/v1/pay/appExchange.do")
    Observable<ResponseBody> getExchange(
            @Field("appId") String appId
    );

    /**
     * Retrofit rejects a FieldMap or QueryMap that holds a null key or value, so every map passed
     * to these methods must be free of nulls or the request fails.
     */
    @FormUrlEncoded
    @POST("/content_display_switch.do")
    Observable<ResponseBody> checkRisk(
            @FieldMap Map<String, Object> map
    );

    /**
     * With encoded = true, keys and values are sent as given, without percent-encoding, so the
     * caller must encode them first.
     */
    @GET("/v1/order/generate.do")
    Observable<ResponseBody> generateOrder(@QueryMap(encoded = true) Map<String, Object> params);

    /**
     * Returns a Call instead of an Observable; nothing is sent until execute or enqueue is called
     * on it.
     */
    @FormUrlEncoded
    @POST("/v2/message/getMessage.do")
    Call<ResponseBody> getPushMessage(
            @FieldMap Map<String,Object> params
    );
    @FormUrlEncoded
    @POST("/v5/gump/login.do")
    Observable<PassportResponse> login(
            @FieldMap Map<String,Object> params
    );

    @FormUrlEncoded
    @POST("/v5/loginout/session_key.do")
    Observable<ResponseBody> logout(@Field("userId") String userId,@Field("sessionKey") String sessionKey);

    @FormUrlEncoded
    @POST("/v5/gump/reg.do")
    Observable<PassportResponse> reg(
            @FieldMap Map<String,Object> params
    );

    @FormUrlEncoded
    @POST("/v5/quick/reg_login.do")
    Observable<PassportResponse> quickLogin(
            @FieldMap Map<String,Object> params
    );

    @FormUrlEncoded
    @POST("/v5/check/session_key.do")
    Observable<PassportResponse> veriSessionKey(
            @FieldMap Map<String,Object> params
    );

    /**
     * SimpleResponse is the parsed result type for both password calls.
     */
    @FormUrlEncoded
    @POST("/v5/user/mod_passwd.do")
    Observable<SimpleResponse> modPassword(
            @FieldMap Map<String,Object> params
    );

    @FormUrlEncoded
    @POST("/v5/user/reset_passwd.do")
    Observable<SimpleResponse> resetPwd(
            @FieldMap Map<String,Object> params
    );


    @FormUrlEncoded
    @POST("/v1/init_google.do")
    Observable<ResponseBody> getGPKey(
            @FieldMap Map<String,Object> params
    );

    @FormUrlEncoded
    @POST("/v5/get/wechat_accesstoken.do")
    Observable<PassportResponse> getWechatToken(
            @FieldMap Map<String,Object> params
    );

    @FormUrlEncoded
    @POST("/v5/check/wechat_login.do")
    Observable<PassportResponse> checkWechatToken(
            @FieldMap Map<String,Object> params
    );

    @FormUrlEncoded
    @POST("/v5/facebook/checklogin.do")
    Observable<PassportResponse> checkFBToken(
            @FieldMap Map<String,Object> params
    );

    @FormUrlEncoded
    @POST("/v5/google/client_login.do")
    Observable<PassportResponse> checkGoogleToken(
            @FieldMap Map<String,Object> params
    );

    /**
     * Unlike the other token checks, this one returns the raw body instead of a parsed
     * PassportResponse.
     */
    @FormUrlEncoded
    @POST("/v5/check/line_login.do")
    Observable<ResponseBody> checkLineToken(
            @FieldMap Map<String,Object> params
    );

    @FormUrlEncoded
    @POST("/v5/vk/login.do")
    Observable<PassportResponse> checkVKToken(
            @FieldMap Map<String,Object> params
    );


    @FormUrlEncoded
    @POST("/v1/pay/gp.do")
    Observable<ResponseBody> veriGPPayload(
            @FieldMap Map<String,Object> params
    );
}
