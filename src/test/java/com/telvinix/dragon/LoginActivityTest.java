/*
 * Checks the separate LoginActivity started over a running game. At creation it shows a splash,
 * records one start for the channel through ChannelStatistics with debug logging on, and offers a
 * settings menu. It asks the SDK to log in only after the 3 s splash, unless the user is already
 * logged in. Back raises a quit dialog whose positive button finishes both the login screen and
 * the game.
 */
package com.telvinix.dragon;

import static m_seven.GameHarness.gameCalls;
import static m_seven.GameHarness.idle;
import static m_seven.GameHarness.lastFunctionCode;
import static m_seven.GameHarness.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.qihoopay.insdk.matrix.Matrix;
import com.telvinix.qihu.R;

import m_seven.JNIProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * The activity is built with an explicit intent from the game's context and set up through
	 * resume.
	 */
	private static LoginActivity startLogin(m_seven_2 game) {
		return Robolectric.buildActivity(LoginActivity.class, new Intent(game, LoginActivity.class)).setup().get();
	}

	@Test
	public void loginScreenCountsStartLogsInAfterSplashAndBackQuitsBoth() {
		m_seven_2 game = startGame();
		// The game's own start may already have set lastIntent, so it is cleared here, and the
		// check below then proves the login screen sent nothing before its splash ended.
		Matrix.lastIntent = null;
		LoginActivity login = startLogin(game);
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// ChannelStatistics stores the count under the channel string, here "360", so a first
		// start leaves 1 and logs "channel 360, starts 1".
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(login).getInt("360", 0));
		assertEquals("channel 360, starts 1", ShadowLog.getLogsForTag("ChannelStatistics").get(0).msg);
		assertEquals(1, ((ViewGroup) login.findViewById(android.R.id.content)).getChildCount());
		Menu menu = new PopupMenu(login, login.getWindow().getDecorView()).getMenu();
		assertTrue(login.onCreateOptionsMenu(menu));
		assertEquals(login.getString(R.string.action_settings), menu.findItem(R.id.action_settings).getTitle());
		assertNull(Matrix.lastIntent);

		// When the 3000 ms splash ends, login goes to the SDK with function code 1, and the game
		// receives sendSdkToken with a codeN value and 20007.
		idle(3000);
		assertFalse(splash.isShowing());
		assertEquals(1, lastFunctionCode());
		assertTrue(gameCalls().get(0).matches("sendSdkToken\\(code\\d+, 20007\\)"));

		// Down and up are both sent; the dialog is titled app_name, and nothing finishes until its
		// positive button is clicked.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.app_name), shadowOf(quit).getTitle().toString());
		assertFalse(login.isFinishing());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(login.isFinishing());
		assertTrue(game.isFinishing());
	}

	@Test
	public void loginScreenOnlyToastsWhenAlreadyLoggedIn() {
		m_seven_2 game = startGame();
		// With login already set, the end of the splash only shows a toast and makes no SDK
		// request.
		JNIProxy.setLogin(true);
		startLogin(game);
		idle(3000);
		assertNull(Matrix.lastIntent);
		assertEquals("yidenglu", ShadowToast.getTextOfLatestToast());
	}
}
