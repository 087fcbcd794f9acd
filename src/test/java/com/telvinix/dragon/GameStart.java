package com.telvinix.dragon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.qihoopay.insdk.matrix.Matrix;

import m_seven.GameHarness;
import m_seven.JNIProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (the README's start command, not part of the tests): launches the manifest's
 * launcher activity as the host would, lets the 3 s splash pass and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telvinix.qihu");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
		Dialog splash = ShadowDialog.getLatestDialog();
		System.out.println("activity " + game.getClass().getName() + " resumed: " + game.isResumed());
		System.out.println("splash shown: " + (splash != null && splash.isShowing()));
		GameHarness.idle(3000);
		System.out.println("splash gone after 3 s: " + !splash.isShowing());
		System.out.println("SDK initialised: " + Matrix.initialized);
		System.out.println("screen: " + JNIProxy.getScreenWidth() + "x" + JNIProxy.getScreenHeight());
	}
}
