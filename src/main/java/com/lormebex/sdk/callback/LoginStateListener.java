package com.lormebex.sdk.callback;

import com.lormebex.sdk.bean.GumpUser;

/**
 * 用户登录状态监听器
 *
 */
public interface LoginStateListener {
    /**
     * Failure codes passed to onLoginFailed, all negative. The bridges' UICallback codes such as
     * -4 and -6 are a separate set.
     */
    public static final int CODE_ERROR = -1;
    public static final int CODE_SESSION_EXPIRED = -2;
    public static final int CODE_PLAT_TOKEN_EXPIRED = -3;

    /**
     *
     * 用户登录成功回调
     *
     * @param user
     */
    void onLoginSuccess(GumpUser user);

    /**
     * 用户登录失败回调，如果登录途中出现异常，onLoginFailed会被回调
     *
     * <li>当code= {@link #CODE_PLAT_TOKEN_EXPIRED}时表示登录异常，开发者最好进行重新登录。 <br>
     * <li>当code= {@link #CODE_SESSION_EXPIRED}时表示session过期，开发者最好进行重新登录。 <br>
     * <li>当code= {@link #CODE_ERROR}时表示登录发生错误，开发者最好进行重新登录。
     *
     */
    void onLoginFailed(int code, String message);

    /**
     * 用户取消登录回调，当用户主动取消登录时，onLoginCanceled将被回调
     *
     */
    void onLoginCanceled();

    /**
     * 用户登出回调，当该方法会提示, 用户被登出
     *
     */
    void onLogout();

    /**
     * 权限拒绝, 登录过程中, 选择权限过程, 拒绝授权.
     */
    void onPermissionDenied();
}
