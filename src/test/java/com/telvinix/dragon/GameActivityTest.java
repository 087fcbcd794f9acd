/*
 * Drives the game activity m_seven_2 through its start, quit, web page, browser and edit box paths
 * and checks each one by what JNIProxy and JNIProxy2 return, by the dialogs and views on screen,
 * by the SDK requests read back through Matrix and by the calls logged for the game library. Every
 * test starts through GameHarness, which resets the bridges' static login and layout state first.
 * Each test then advances the main looper with idle, so posted work and delayed steps run in a
 * known order.
 */
package com.telvinix.dragon;

import static m_seven.GameHarness.gameCalls;
import static m_seven.GameHarness.idle;
import static m_seven.GameHarness.lastFunctionCode;
import static m_seven.GameHarness.launchGame;
import static m_seven.GameHarness.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.qihoopay.insdk.matrix.Matrix;
import com.telvinix.qihu.R;

import java.util.Arrays;
import java.util.Collections;

import m_seven.JNIProxy;

import org.cocos2dx.lib.JNIProxy2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Only a key-down event is built, and in the tests below that alone raises the quit dialog or
	 * the SDK quit.
	 */
	private static KeyEvent back() {
		return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	}

	@Test
	public void startShowsSplashInitsSdkAndBackQuitsBeforeLogin() {
		// launchGame keeps the controller so the test can destroy the activity at the end and see
		// the SDK released.
		ActivityController<m_seven_2> controller = launchGame();
		m_seven_2 game = controller.get();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertNotNull(splash.findViewById(R.id.image));
		assertTrue(Matrix.initialized);
		assertEquals(game.getWindowManager().getDefaultDisplay().getWidth(), JNIProxy.getScreenWidth());
		// The splash stays up until 3000 ms of looper time have passed.
		idle(3000);
		assertFalse(splash.isShowing());

		// Nobody is logged in here, so back opens the game's own quit dialog and sends nothing to
		// the SDK.
		game.dispatchKeyEvent(back());
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.game_app_name), shadowOf(quit).getTitle().toString());
		assertEquals(game.getString(R.string.query_quit), shadowOf(quit).getMessage().toString());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle(0) runs the work the positive button posted, and after it the game library must
		// have had exactly one call, endDirector().
		idle(0);
		assertEquals(Arrays.asList("endDirector()"), gameCalls());
		assertTrue(game.isFinishing());
		controller.destroy();
		// Destroying the activity must leave Matrix.initialized false again.
		assertFalse(Matrix.initialized);
	}

	@Test
	public void backWhenLoggedInQuitsThroughSdkAndEndsTheGameOnce() {
		m_seven_2 game = startGame();
		// The argument holds the token, member id and name, split on ",,", and marks the user as
		// logged in.
		JNIProxy.saveUserInfo("tok,,42,,bob");
		// Once logged in, back goes to the SDK with function code 9 and clears the login and
		// member id at once, but endDirector() is not sent yet.
		game.dispatchKeyEvent(back());
		assertEquals(9, lastFunctionCode());
		assertFalse(JNIProxy.isLogin());
		assertEquals("", JNIProxy.getMemberId());
		assertFalse(gameCalls().contains("endDirector()"));
		// Finishing is delayed: the activity is finishing only after 200 ms of looper time.
		idle(200);
		assertTrue(game.isFinishing());
		JNIProxy.quitGame();
		idle(200);
		// After the delayed finish and an explicit quitGame, endDirector() must appear exactly
		// once.
		assertEquals(1, Collections.frequency(gameCalls(), "endDirector()"));
	}

	/**
	 * Depth-first search that returns the first WebView in child order, or null when the tree
	 * holds none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void assertBounds(WebView web, int x, int y, int w, int h) {
		// The WebView is placed in an AbsoluteLayout, and x, y, width and height are compared as
		// one list so that a failure shows all four.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) web.getLayoutParams();
		assertEquals(Arrays.asList(x, y, w, h), Arrays.asList(lp.x, lp.y, lp.width, lp.height));
	}

	/**
	 * A 1080 by 1920 dp screen at mdpi, so dp and pixels match in the expected bounds.
	 */
	@Test
	@Config(qualifiers = "w1080dp-h1920dp-mdpi")
	public void noticePageScaledFromDesignSpaceClosedAndReused() {
		m_seven_2 game = startGame();
		// The argument is url,,x,,y,,width,,height in a 640 by 960 design space, and the notice
		// page loads with "360" put before its file name, while the event page below loads
		// unchanged.
		JNIProxy.showWebView("http://www.game-studio.example/notice/Android.html,,0,,100,,500,,300");
		idle(0);
		WebView web = findWebView(game.getWindow().getDecorView());
		assertEquals("http://www.game-studio.example/notice/360Android.html", shadowOf(web).getLastLoadedUrl());
		// scale min(1080/640, 1920/960) = 1.6875, centred, y doubled, offset (1920 - 1620) / 2
		assertBounds(web, 118, 487, 843, 506);

		// Closing loads about:blank and hides the view but keeps it, so the next showWebView can
		// reuse the same instance.
		JNIProxy.closeWebView();
		idle(0);
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());

		JNIProxy.showWebView("http://www.game-studio.example/event.html,,0,,0,,640,,960");
		idle(0);
		assertSame(web, findWebView(game.getWindow().getDecorView()));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("http://www.game-studio.example/event.html", shadowOf(web).getLastLoadedUrl());
		// The full 640 by 960 design rectangle maps to 1080 by 1620 (960 × 1.6875) at y 150,
		// filling the screen width.
		assertBounds(web, 0, 150, 1080, 1620);

		// With fewer than five ",,"-separated fields the call throws at once, before any looper
		// work.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> JNIProxy.showWebView("page,,1,,2"));
	}

	@Test
	public void callWebPageOpensTheGivenUrlInABrowser() {
		m_seven_2 game = startGame();
		// The URL is handed to an ACTION_VIEW intent, so any browser can open it.
		JNIProxy.CallWebPage("http://www.game-studio.example/forum");
		idle(0);
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.game-studio.example/forum"), browser.getData());
	}

	@Test
	public void editBoxShowsLimitedTextAndGoes() {
		m_seven_2 game = startGame();
		// The first argument sets the box width as a fraction of the screen width, cast to int,
		// and the last caps the text length.
		JNIProxy2.showEditBox(0.5, 0.1, "icon", Color.BLACK, 64);
		idle(0);
		EditText box = (EditText) game.getWindow().getDecorView().findViewWithTag("editText");
		assertEquals((int) (game.getWindowManager().getDefaultDisplay().getWidth() * 0.5),
				box.getLayoutParams().width);
		// Setting 80 characters leaves 64, so the length cap holds even for text set in code.
		box.setText("x".repeat(80));
		assertEquals("x".repeat(64), JNIProxy2.getEditBoxText());

		// Removal runs on the looper, after which no view tagged editText is left.
		JNIProxy2.removeEditBox();
		idle(0);
		assertNull(game.getWindow().getDecorView().findViewWithTag("editText"));
	}
}
