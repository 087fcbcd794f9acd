/*
 * Stand-in for the 360 SDK's entry point (sign-in, billing, forum, anti-addiction), which has no
 * service here. It shows no screen: it keeps the intent and callback of its last call, so that a
 * test can answer with its own data, and answers at once by the intent's "function_code".
 * Pay always answers unpaid; only a test's own call to the kept callback answers otherwise.
 */
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {

	public static boolean initialized = false;
	public static Intent lastIntent = null;
	public static IDispatcherCallback lastCallback = null;
	private static int codes = 0;

	public static void init(Activity activity, boolean isLandScape, IDispatcherCallback callback) {
		initialized = true;
	}

	public static void destroy(Context context) {
		initialized = false;
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		execute(context, intent, callback);
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		lastIntent = intent;
		lastCallback = callback;
		if (callback == null) {
			return;
		}
		switch (intent.getIntExtra("function_code", -1)) {
		case 1:
		case 14:
			callback.onFinished("{\"errno\":0,\"data\":{\"code\":\"code" + (++codes) + "\"}}");
			break;
		case 2:
			callback.onFinished("{\"error_code\":1,\"error_msg\":\"unpaid\"}");
			break;
		case 11:
			callback.onFinished("{\"error_code\":0,\"content\":{\"ret\":[{\"status\":1}]}}");
			break;
		case 8:
		case 9:
		case 10:
		case 20:
			callback.onFinished("{\"error_code\":0}");
			break;
		default:
			break;
		}
	}
}
