/*
 * Stand-in for the 360 SDK's callback type, which is not served here: the SDK hands each call's
 * result to it as a JSON string.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

	void onFinished(String data);
}
