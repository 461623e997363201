/*
 * Contract for passport results: onActionSucced receives a positive ACTION_* flag and a data
 * object, and onError receives a negative CODE_* value and a message.
 */
package com.lormebex.sdk.passport;

public interface UICallback {
    //通用错误码
    public static final int CODE_ERR=-1;
    //密码错误
    public static final int CODE_INVILAD_PWD=-2;
    //用户不存在
    public static final int CODE_USER_NOT_EXIST=-3;
    //网络异常
    public static final int CODE_NETWORK_ERROR=-4;
    //用户操作退出
    public static final int CODE_USER_CANCEL=-5;
    //第三方token信息失效
    public static final int CODE_PLAT_TOKEN_EXPIRED=-6;

    //成功动作
    public static final int ACTION_MODPWD=1;
    public static final int ACTION_RESET_PWD=2;
    //动作登出
    public static final int ACTION_LOGOUT=3;
    public static final int ACTION_LOGIN=4;

    /**
     * Passport passes a GumpUser with ACTION_LOGIN and null with the other actions.
     */
    public void onActionSucced(int actionFlag,Object data);

    public void onError(int code,String msg);
}
