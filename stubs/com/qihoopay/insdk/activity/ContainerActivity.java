/*
 * Stand-in for the 360 SDK's screen host, which is not served here: a blank activity. The SDK
 * stand-in (Matrix) shows no screen.
 */
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
