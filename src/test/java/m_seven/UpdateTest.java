/*
 * Covers the update path. checkVersion shows a notice with a confirm step in the game.
 * UpdateService fetches a JSON descriptor naming apkUrl, downloads the apk under a progress
 * notification and starts the package installer. On failure it posts an auto-cancel notification
 * that reopens the game. A local HttpServer on a free loopback port serves the descriptor and apk.
 * The service's results arrive asynchronously, so the helpers poll with sleeps and idle.
 */
package m_seven;

import static m_seven.GameHarness.idle;
import static m_seven.GameHarness.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.telvinix.dragon.m_seven_2;
import com.telvinix.qihu.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	/**
	 * Kept between calls so that a second startService sends a new intent to the same service
	 * instead of creating another one.
	 */
	private ServiceController<UpdateService> service;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Clicks the button, runs the posted work, and returns whichever dialog is now the latest,
	 * which may be a new one.
	 */
	private static AlertDialog click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void checkVersionNoticeUpdateStartsTheServiceAndFinishes() {
		m_seven_2 game = startGame();
		JNIProxy.checkVersion();
		idle(0);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.updateDlgTitle), shadowOf(notice).getTitle().toString());
		// Update starts UpdateService with apkUrl, downloadPath and an apkName made of the apkName
		// string, digits and ".apk", and then finishes the game.
		click(DialogInterface.BUTTON_POSITIVE);
		Intent update = shadowOf(game).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals(game.getString(R.string.apkUrl), update.getStringExtra("apkUrl"));
		assertEquals(game.getString(R.string.downloadPath), update.getStringExtra("downloadPath"));
		assertTrue(update.getStringExtra("apkName").matches(game.getString(R.string.apkName) + "\\d+\\.apk"));
		assertTrue(game.isFinishing());
	}

	@Test
	public void laterAsksToConfirmWhoseCancelReopensTheNoticeAndOkFinishes() {
		m_seven_2 game = startGame();
		JNIProxy.checkVersion();
		idle(0);
		// Later opens the confirm dialog, and its cancel opens the notice again; a second Later
		// followed by OK finishes the game.
		AlertDialog confirm = click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(game.getString(R.string.confirmMsg), shadowOf(confirm).getMessage().toString());
		AlertDialog notice = click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(game.getString(R.string.updateDlgTitle), shadowOf(notice).getTitle().toString());
		assertFalse(game.isFinishing());
		click(DialogInterface.BUTTON_NEGATIVE);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	/** Serves the update descriptor at /version.json and the apk at /game.apk (404 when null). */
	private String serve(byte[] apk) throws Exception {
		// Port 0 lets the system choose a free port, which is then read back to build the base
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		byte[] descriptor = ("{\"apkUrl\": \"" + base + "/game.apk\"}").getBytes(StandardCharsets.UTF_8);
		server.createContext("/version.json", exchange -> {
			exchange.sendResponseHeaders(200, descriptor.length);
			exchange.getResponseBody().write(descriptor);
			exchange.close();
		});
		server.createContext("/game.apk", exchange -> {
			// With no apk the server answers 404, and length -1 means no body is sent.
			exchange.sendResponseHeaders(apk == null ? 404 : 200, apk == null ? -1 : apk.length);
			if (apk != null) {
				exchange.getResponseBody().write(apk);
			}
			exchange.close();
		});
		server.start();
		return base + "/version.json";
	}

	/** Starts the service, or starts the running one again, as startService does. */
	private File startService(String apkUrl) {
		// apkName is the full file path and downloadPath is its folder, both inside the temporary
		// folder.
		File apk = new File(folder.getRoot(), "dragon/dragon_360_1.apk");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateService.class)
				.putExtra("apkUrl", apkUrl)
				.putExtra("apkName", apk.getPath())
				.putExtra("downloadPath", apk.getParent());
		service = service == null ? Robolectric.buildService(UpdateService.class, intent).create()
				: service.withIntent(intent);
		service.startCommand(0, 1);
		return apk;
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with no tag and the id R.string.app_name.
		return shadowOf(manager).getNotification(null, R.string.app_name);
	}

	private static boolean failureNoticeShown() throws InterruptedException {
		// Only the failure notification has FLAG_AUTO_CANCEL; this loop polls up to 100 times at
		// 50 ms, about 5 s.
		for (int i = 0; i < 100 && (notification().flags & Notification.FLAG_AUTO_CANCEL) == 0; i++) {
			Thread.sleep(50);
			idle(0);
		}
		return (notification().flags & Notification.FLAG_AUTO_CANCEL) != 0;
	}

	private static void assertInstallerStarted(File apk, byte[] body) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent install = null;
		// Polls the same way for the installer activity, then checks the ACTION_VIEW intent, the
		// file URI, the apk MIME type and the saved bytes.
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(50);
			idle(0);
			install = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void serviceDownloadsTheApkWithProgressAndStartsTheInstaller() throws Exception {
		byte[] body = new byte[50000];
		Arrays.fill(body, (byte) 7);
		File apk = startService(serve(body));
		// While the download runs, the notification uses notification_layout.
		assertEquals(R.layout.notification_layout, notification().contentView.getLayoutId());
		assertInstallerStarted(apk, body);
	}

	@Test
	public void failedDescriptorFetchPostsTheFailureNoticeAndAStartAgainDownloads() throws Exception {
		byte[] body = new byte[1000];
		String descriptor = serve(body);
		// The server has no /missing.json, so the descriptor fetch fails; the next start, with the
		// right URL on the same service, downloads the apk.
		startService(descriptor.replace("version.json", "missing.json"));
		assertTrue(failureNoticeShown());
		assertInstallerStarted(startService(descriptor), body);
	}

	@Test
	public void serviceRestartedWithoutAnIntentStopsItself() {
		UpdateService restarted = Robolectric.buildService(UpdateService.class).create().get();
		// A restart with a null intent and START_FLAG_RETRY makes the service stop itself.
		restarted.onStartCommand(null, Service.START_FLAG_RETRY, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void brokenDownloadPostsAFailureNoticeThatReopensTheGame() throws Exception {
		startService(serve(null));
		assertTrue(failureNoticeShown());
		// The failure notification's content intent opens m_seven_2 with updateFailed set to true.
		Intent reopen = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(m_seven_2.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("updateFailed", false));
	}
}
