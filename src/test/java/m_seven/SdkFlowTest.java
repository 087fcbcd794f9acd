/*
 * Checks the bridge's SDK flows: login, menu logout and account switch, saved user with the
 * anti-addiction check, purchase, in-game menu and user center. Each SDK request is read back from
 * Matrix.lastIntent and its callback from Matrix.lastCallback. answer feeds a JSON reply into that
 * callback and returns only the game-library calls the reply caused.
 */
package m_seven;

import static m_seven.GameHarness.gameCalls;
import static m_seven.GameHarness.lastFunctionCode;
import static m_seven.GameHarness.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.telvinix.dragon.m_seven_2;
import com.telvinix.qihu.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkFlowTest {

	/** Answers the SDK's last call with the test's own data, and gives what the game was asked. */
	private static Object answer(String data) {
		// The log is cleared first so that the returned list holds only the calls made by this
		// reply.
		ShadowLog.clear();
		Matrix.lastCallback.onFinished(data);
		return gameCalls();
	}

	@Test
	public void loginHandsTheSdkCodeToTheGame() {
		startGame();
		JNIProxy.login();
		assertEquals(1, lastFunctionCode());
		assertTrue(gameCalls().get(0).matches("sendSdkToken\\(code\\d+, 20007\\)"));

		// errno 0 with data.code passes the code on. A nonzero errno, a missing data field or
		// broken JSON passes null, and a null reply sends nothing.
		assertEquals(Arrays.asList("sendSdkToken(abc, 20007)"), answer("{\"errno\":0,\"data\":{\"code\":\"abc\"}}"));
		assertEquals(Arrays.asList("sendSdkToken(null, 20007)"), answer("{\"errno\":1,\"data\":{\"code\":\"abc\"}}"));
		assertEquals(Arrays.asList("sendSdkToken(null, 20007)"), answer("{\"errno\":0}"));
		assertEquals(Arrays.asList("sendSdkToken(null, 20007)"), answer("{\"errno\":"));
		assertEquals(Collections.emptyList(), answer(null));
	}

	@Test
	public void menuLogoutMakesTheNextLoginAnAccountSwitch() {
		startGame();
		JNIProxy.saveUserInfo("tok,,42,,bob");
		ShadowLog.clear();
		// Cell 3 logs out: the game gets gameLogout(), login is cleared, and the next login uses
		// function code 14 instead of 1.
		JNIProxy.tableCellTouched(3);
		assertEquals(Arrays.asList("gameLogout()"), gameCalls());
		assertFalse(JNIProxy.isLogin());
		JNIProxy.login();
		assertEquals(14, lastFunctionCode());
		assertTrue(gameCalls().get(1).startsWith("sendSdkToken(code"));
	}

	@Test
	public void savedUserIsLoggedInAndAntiAddictionLeadsToVersionCheck() {
		m_seven_2 game = startGame();
		// Saving "tok,,42,,bob" sets the token and member id, marks the user as logged in, and
		// sends an SDK request with function code 11 carrying both; by then the game has been
		// asked callCheckVersion().
		JNIProxy.saveUserInfo("tok,,42,,bob");
		assertTrue(JNIProxy.isLogin());
		assertEquals("42", JNIProxy.getMemberId());
		assertEquals("360version_42", JNIProxy.GetThirdPartyPlatformUserUin(true));
		assertEquals(11, lastFunctionCode());
		assertEquals("42", Matrix.lastIntent.getStringExtra("qihoo_user_id"));
		assertEquals("tok", Matrix.lastIntent.getStringExtra("access_token"));
		assertEquals(Arrays.asList("callCheckVersion()"), gameCalls());

		IDispatcherCallback antiAddiction = Matrix.lastCallback;
		// Status 2 or 0 leads to callCheckVersion(), while status 3 or an empty ret list leads to
		// nothing; status 0 also sends a request with function code 10.
		String status = "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":%d}]}}";
		assertEquals(Arrays.asList("callCheckVersion()"), answer(String.format(status, 2)));
		assertEquals(Collections.emptyList(), answer(String.format(status, 3)));
		assertEquals(Collections.emptyList(), answer("{\"error_code\":0,\"content\":{\"ret\":[]}}"));
		assertEquals(Arrays.asList("callCheckVersion()"), answer(String.format(status, 0)));
		assertEquals(10, lastFunctionCode());

		// The status-0 reply made a new SDK request, so the anti-addiction callback is put back
		// before the error reply.
		Matrix.lastCallback = antiAddiction;
		// A nonzero error_code shows error_msg as a toast and calls nothing in the game.
		assertEquals(Collections.emptyList(), answer("{\"error_code\":4,\"error_msg\":\"busy\"}"));
		assertEquals("busy", ShadowToast.getTextOfLatestToast());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(game).getInt("360", 0));
	}

	@Test
	public void purchaseAsksThePriceInFenAndToastsTheAnswer() {
		startGame();
		JNIProxy.saveUserInfo("tok,,42,,bob");
		// Fields are order id, product id, name, extra and price in yuan, so 12.5 is sent as
		// "1250" fen, and an "unpaid" toast is shown at once.
		JNIProxy.purchaseInThirdPlatform("order7,,p1,,Gems,,s3,,12.5");
		assertEquals(2, lastFunctionCode());
		Bundle pay = Matrix.lastIntent.getExtras();
		assertEquals("1250", pay.getString("amount"));
		assertEquals(Arrays.asList("42", "tok", "p1", "Gems", "s3", "order7"),
				Arrays.asList(pay.getString("qihoo_user_id"), pay.getString("access_token"),
						pay.getString("product_id"), pay.getString("product_name"),
						pay.getString("app_ext_1"), pay.getString("app_order_id")));
		assertEquals("unpaid", ShadowToast.getTextOfLatestToast());

		// error_code -1 and 0 show error_msg as a toast, while 2 and 1 show none, which is checked
		// by the unchanged toast count.
		for (int code : new int[] { -1, 0 }) {
			answer("{\"error_code\":" + code + ",\"error_msg\":\"msg" + code + "\"}");
			assertEquals("msg" + code, ShadowToast.getTextOfLatestToast());
		}
		int shown = ShadowToast.shownToastCount();
		answer("{\"error_code\":2,\"error_msg\":\"silent\"}");
		answer("{\"error_code\":1}");
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void inGameMenuListsCellsOpensForumAndIgnoresOthers() {
		m_seven_2 game = startGame();
		// There are four cells, and cell 2 gives names[0] while cell 3 gives pics[1], so both
		// cases fit an offset of two into the arrays.
		assertEquals(4, JNIProxy.numberOfCellsInTableView());
		String[] names = game.getResources().getStringArray(R.array.gameGuideMenuString);
		String[] pics = game.getResources().getStringArray(R.array.gameGuideMenuPic);
		assertEquals(names[0], JNIProxy.tableCellStringAtIdx(2));
		assertEquals(pics[1], JNIProxy.tableCellPicAtIdx(3));

		// Cell 2 opens the forum with function code 8, and cell 4 sends no new request and no game
		// call.
		JNIProxy.tableCellTouched(2);
		assertEquals(8, lastFunctionCode());
		Intent forum = Matrix.lastIntent;
		JNIProxy.tableCellTouched(4);
		assertEquals(forum, Matrix.lastIntent);
		assertEquals(Collections.emptyList(), gameCalls());
	}

	@Test
	public void userCenterOpensTheSdkSettings() {
		startGame();
		// Opens the user center with function code 20, aimed at ContainerActivity.
		JNIProxy.enterUserCenter();
		assertEquals(20, lastFunctionCode());
		assertEquals(ContainerActivity.class.getName(), Matrix.lastIntent.getComponent().getClassName());
	}
}
