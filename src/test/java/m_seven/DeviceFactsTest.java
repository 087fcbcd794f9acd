/*
 * After a game start, reads device and app facts through the bridges: device id, screen height,
 * network type, resource ids, version string, price text and the level log.
 */
package m_seven;

import static m_seven.GameHarness.startGame;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telvinix.dragon.m_seven_2;
import com.telvinix.qihu.R;

import org.cocos2dx.lib.JNIProxy2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

	@Test
	public void deviceAndAppFacts() {
		m_seven_2 game = startGame();
		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		// With no phone radio, getDeviceID falls back to the ANDROID_ID setting.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("a1b2c3", JNIProxy.getDeviceID());
		// Once READ_PHONE_STATE is granted and the phone is GSM, the telephony device id is used
		// instead.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(phone).setDeviceId("860000000000001");
		assertEquals("860000000000001", JNIProxy.getDeviceID());

		assertEquals(game.getWindowManager().getDefaultDisplay().getHeight(), JNIProxy.getScreenHeight());
		ConnectivityManager net = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// checkNetStatus gives the active network's type, or -1 when no network is active.
		assertEquals(net.getActiveNetworkInfo().getType(), JNIProxy2.checkNetStatus());
		shadowOf(net).setActiveNetworkInfo(null);
		assertEquals(-1, JNIProxy2.checkNetStatus());

		assertEquals(R.drawable.icon, JNIProxy2.getResId("icon", "drawable"));
		assertEquals("360", JNIProxy.getVersion());
		// formatPrice puts PurchaseRMB in front and writes two decimals, so 12.5 becomes "12.50".
		assertEquals(game.getString(R.string.PurchaseRMB) + "12.50", JNIProxy.formatPrice(12.5f));
		// levelUp writes the level as a debug entry under the tag "level".
		JNIProxy2.levelUp(7);
		assertEquals("7", ShadowLog.getLogsForTag("level").get(0).msg);
		assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("level").get(0).type);
	}
}
