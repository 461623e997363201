/*
 * Holds the server hosts, endpoint paths, result codes and request field names that the rest of
 * the program shares. Almost every member is a fixed value. The exception is getServerUri, which
 * works out the base host on each call. It checks a JVM system property first and then the debug
 * flag in GumpSDK's settings. The nested Code, Keys and State classes only group related values
 * and have no behaviour of their own.
 */
package com.lormebex.sdk;

@SuppressWarnings("unused")
public class Constants
{
    /**
     * getServerUri chooses between only these two API hosts; PUSH_SERVER_URI and
     * statisticsServerUrl are never consulted by it.
     */
    public static final String BASE_SERVER_URI = "https://api.vendor.example";
    public static final String BASE_DEV_SERVER_URI = "https://dev.vendor.example";
    public static final String PUSH_SERVER_URI = "http://push.vendor.example";
    /**
     * 初始化SDK
     */
    public static final String MODEL_INIT_PARAM = "/v2/init/sdk.do";
    /**
     * 用户登录
     */
    public static final String MODEL_LOGIN = "/v5/gump/login.do";

    /**
     * These endpoint values are paths without a host, each beginning with a slash; many sit under
     * a version prefix such as /v1, /v2 or /v5, while others like MODEL_PAY have none.
     */
    public static final String MODEL_MOD_PWD = "/v5/user/mod_passwd.do";

    public static final String MODEL_RESET_PWD = "/v5/user/reset_passwd.do";


    /**
     * 注册
     */
    public static final String MODEL_REG = "/v5/gump/reg.do";
    /**
     * 快速登录
     */
    public static final String MODEL_QUICK_LOGIN = "/v5/quick/reg_login.do";
    /**
     * 注销
     */
    public static final String MODEL_LOGOUT = "/v5/loginout/session_key.do";
    /**
     * VK登录
     */
    public static final String MODEL_VK_LOGIN = "/v5/vk/login.do";
    /**
     * 生成订单号
     */
    public static final String MODEL_FETCH_ORDER = "/v1/order/generate.do";
    /**
     * 支付方式
     */
    public static final String MODEL_PAY = "/p/pay.do";
    /**
     * Facebook登录
     */
    public static final String MODEL_FB_LOGIN = "/facebook/loginsdk.do";
    public static final String MODEL_FB_PARAM = "/v1/facebookparam.do";
    public static final String MODEL_WECHAT_TOKEN = "/wechat/update/accesstoken.do";
    // 微信token检测
    public static final String MODEL_WECHAT_CHECK_TOKEN = "/v5/check/wechat_login.do";
    /**
     * 校验用户是否在登录
     */
    public static final String MODEL_VERIFY_SESSIONKEY = "/v5/check/session_key.do";
    /**
     * 基本数据
     */
    public static final String MODEL_BASE_DATA = "/v2/pay/baseData.do";
    /**
     * 兑换SDK券
     */
    public static final String MODEL_EXCHANGE = "/v1/pay/appExchange.do";
    /**
     * Google key
     */
    public static final String MODEL_GP_KEY = "/v1/init_google.do";
    /**
     * 检测支付风控
     */
    public static final String MODEL_CHECK_RISK = "/content_display_switch.do";
    /**
     * 校验支付
     */
    public static final String MODEL_VERIFY_GP = "/v1/pay/gp.do";
    public static final String statisticsServerUrl = "http://stats.vendor.example";
    /**
     * Unlike the endpoint paths, this value has no leading slash and already carries its own query
     * string.
     */
    public static final String statisticsModel = "ping?app=sdk&stream=sce";
    public static final String statisticsActive = "/v1/record_active.do";
    public static final String MODEL_MYCARD_BILLING = "/v1/pay/mycard_billing_info.do";
    public static final String MODEL_QUICK_REG = "/quick/reg.do"; // 快速账号接口。
    public static final String MODEL_GOOGLE_WEB = "/v5/google/init_login.do";
    public static final String MODEL_GOOGLE_TOKEN_LOGIN = "/v5/google/client_login.do";
    // lineweb链接
    public static final String MODEL_LINE_WEB = "/v5/line/init_login.do";
    // line登录
    public static final String MODEL_LINE_TOKEN_LOGIN = "/v5/check/line_login.do";
    // fb登录
    public static final String MODEL_FB_TOKEN_LOGIN = "/v5/facebook/checklogin.do";
    // fb网页链接
    public static final String MODEL_FB_WEB = "/v5/facebook/init_login.do";
    public static final int ACTION_BIND = 0;

    /**
     * Debug builds talk to the dev host and release builds to the production host. The choice is
     * read from the settings on every call, so changing the debug flag takes effect on the next
     * request. The system property SERVER_URI_PROPERTY, when set, points every request at that
     * server instead (the backend stand-in on this machine).
     */
    public static final String SERVER_URI_PROPERTY = "gump.server.uri";

    /**
     * Worked case: with the property set to some host X the result is X whatever the debug flag
     * says; without it, isDebug true gives BASE_DEV_SERVER_URI and false gives BASE_SERVER_URI.
     */
    public static String getServerUri()
    {
        // The property is read again on every call, so setting or clearing it takes effect on the
        // next request without a restart.
        String serverUri = System.getProperty(SERVER_URI_PROPERTY);
        if (serverUri != null)
            return serverUri;
        return GumpSDK.getSettings().isDebug ? BASE_DEV_SERVER_URI : BASE_SERVER_URI;
    }

    @SuppressWarnings("unused")
    public static final class Code
    {
        /**
         * Result codes sit in the 1000xx range: success is 100000 and the three user errors run
         * from 100010 to 100012.
         */
        public static final int CODE_OK = 100000; // sdk下单验证成功
        public static final int CODE_USER_NOT_EXIST = 100012; // 用户未注册
        public static final int CODE_USER_EXIST = 100011; // 用户已注册
        public static final int CODE_INVALID_PWD = 100010; // 用户密码不匹配
    }

    public static final class Keys
    {
        /**
         * Fields without final here can be reassigned at run time, while the final ones such as
         * ORDERID and APPID are compile-time constants copied into the code that uses them.
         */
        public static String CODE = "code";
        public static String PWD = "passwd";
        public static String ROLEID = "roleId";
        public static String SERVERID = "serverId";
        public static String GAME_VER = "game_ver";
        public static String EXTRAINFO = "extraInfo";
        public static String PACKAGE_NAME = "package_name";
        public static String GP_KEY = "gp_key";
        public static String URL = "url";
        public static String URL_QUERY = "url_query";
        public static String PRODUCT = "product";
        public static String PAYMENT = "payment";
        public static String PINNO = "pinNo";
        public static String SERIALNO = "serialNo";

        public static String DEVICE_ID = "deviceId";
        public static String SUB_PAYGATE_ID = "subPayGateId";
        public static String GP_SKU_ID = "gp_skuId";

        public static String OID = "oid";
        public static String OS = "os";
        public static String MSG = "msg";
        public static String PAYINFO = "payInfo";
        public static final String ORDERID = "orderId";
        public static String AMOUNT = "amount";
        public static String PWD_ENCRYPT = "encrypt";

        public static final String CHANNELID = "channelId";
        public static final String APPID = "appId";
        public static final String APPKEY = "appKey";
        public static final String SESSION_KEY = "sessionKey";
        public static final String UID = "userId";
        public static final String FROM = "from";

        public static String EMAIL = "email";
        public static String OLD_PWD = "oldPwd";
        public static String NEW_PWD = "newPwd";
        public static String SERVICE_ID = "serviceId";
    }

    public static final class State
    {
        /**
         * Declared without final or an initializer, so it reads 0 until some code assigns it.
         */
        public static int STATE_FINISHED;
    }
}
