/*
 * Callback that receives an integer result code when a login flow finishes.
 */
package com.lormebex.sdk.passport;

public interface LoginHandleCallback {

	/**
	 * 事件结束回调
	 */
	public void onFinished(int code);
}
