package com.telvinix.dragon;

import static m_seven.GameHarness.gameCalls;
import static m_seven.GameHarness.idle;
import static m_seven.GameHarness.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.qihoopay.insdk.matrix.Matrix;

import java.util.Arrays;

import m_seven.JNIProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void startShowsSplashInitsSdkAndBackQuitsBeforeLogin() {
		m_seven_2 game = startGame();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertNotNull(splash.findViewById(com.telvinix.qihu.R.id.image));
		assertTrue(Matrix.initialized);
		assertEquals(game.getWindowManager().getDefaultDisplay().getWidth(), JNIProxy.getScreenWidth());
		idle(3000);
		assertFalse(splash.isShowing());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(com.telvinix.qihu.R.string.game_app_name), shadowOf(quit).getTitle().toString());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Arrays.asList("endDirector()"), gameCalls());
		assertTrue(game.isFinishing());
	}
}
