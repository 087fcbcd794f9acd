package m_seven;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.qihoopay.insdk.matrix.Matrix;
import com.telvinix.dragon.m_seven_2;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.JNIProxy2;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as the host does and reads what the game library was asked to do. */
public final class GameHarness {

	/** JNIProxy keeps its state in statics, which outlive a test: each start begins logged out. */
	public static m_seven_2 startGame() {
		return launchGame().get();
	}

	public static ActivityController<m_seven_2> launchGame() {
		try {
			Field hasLogout = JNIProxy.class.getDeclaredField("hasLogout");
			hasLogout.setAccessible(true);
			hasLogout.set(null, false);
			Field layout = JNIProxy2.class.getDeclaredField("lLayout");
			layout.setAccessible(true);
			layout.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		JNIProxy.setLogin(false);
		JNIProxy.memberID = "";
		JNIProxy.access_token = "";
		Matrix.lastIntent = null;
		return Robolectric.buildActivity(m_seven_2.class).setup();
	}

	/** The calls the native game library logged, oldest first. */
	public static List<String> gameCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			calls.add(item.msg);
		}
		return calls;
	}

	public static int lastFunctionCode() {
		return Matrix.lastIntent.getIntExtra("function_code", -1);
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
