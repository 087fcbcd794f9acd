/*
 * Downloads an app update as a started service: the start intent supplies a descriptor URL, a
 * target file name and a directory, and a worker thread fetches the JSON descriptor and then
 * streams the APK named by its "apkUrl" field. The worker writes progress into shared fields and
 * posts message codes to a Handler, which redraws a custom progress notification on the main
 * thread and, when the download ends, opens the package installer. isUpdating keeps repeated
 * starts from launching a second worker while one is running. Every failure that posts CONN_BREAK
 * turns the notification into a dismissible notice whose tap opens m_seven_2 with "updateFailed"
 * set.
 */
package m_seven;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.telvinix.dragon.m_seven_2;
import com.telvinix.qihu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {

	private Thread downloadThread = null;
	private NotificationManager ntfMgr = null;
	private Notification nfc = null;
	/**
	 * Set once the end of the stream is reached; it is the only way the read loop in downloadAPK
	 * ends normally.
	 */
	private boolean interceptflag = false;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int CONN_BREAK = 3;
	/**
	 * Written by the worker thread and read by the Handler; lastProgress holds the last percentage
	 * posted, so an update message goes out only when the whole percentage changes.
	 */
	private int progress = 0;
	private int lastProgress = 0;
	private String apkUrl = "";
	private String apkName = "";
	private String downloadPath = "";
	private boolean isUpdating;

	/**
	 * Created while the service is being constructed, so it handles the worker's messages on the
	 * main thread, where notification updates are made.
	 */
	private Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

			case DOWN_UPDATE:

				if (nfc != null) {
					nfc.contentView.setTextViewText(R.id.nfc_txt_tlt,
							String.valueOf(progress) + "%");
					nfc.contentView.setProgressBar(R.id.nfc_pgb, 100, progress,
							false);
					ntfMgr.notify(R.string.app_name, nfc);
				}
				break;

			case DOWN_OVER:
				nfc.contentView.setTextViewText(R.id.nfc_txt_tlt,
						String.valueOf(progress) + "%");
				nfc.contentView.setProgressBar(R.id.nfc_pgb, 100, progress,
						false);
				ntfMgr.notify(R.string.app_name, nfc);

				// installApk only acts if the file at apkName exists, and it then stops the
				// service.
				installApk();

				break;

			case CONN_BREAK:
				Intent intentupdatefailed = new Intent(UpdateService.this,
						 m_seven_2.class);
				intentupdatefailed.putExtra("updateFailed", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						UpdateService.this, 0, intentupdatefailed, 0);
				nfc.setLatestEventInfo(UpdateService.this, "下载失败",
						"由于网络不佳,下载已终止,请重新下载!", pendingIntent);
				// Replaces the ongoing flag, so the user can now clear the failure notice.
				nfc.flags = Notification.FLAG_AUTO_CANCEL;
				ntfMgr.notify(R.string.app_name, nfc);
				// A later start may download again.
				isUpdating = false;

				break;

			}

		};

	};

	@Override
	public IBinder onBind(Intent intent) {
		
		// Only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();

		this.ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		isUpdating = false;
		Log.d("service create", "isUpdating = false");

	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		// Every notify call uses the id R.string.app_name, so this removes whichever notification
		// is showing.
		ntfMgr.cancel(R.string.app_name);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart brings no intent: the service then stops as without its strings.
		if (intent == null) intent = new Intent();
		this.apkUrl = intent.getStringExtra("apkUrl");
		this.apkName = intent.getStringExtra("apkName");
		this.downloadPath = intent.getStringExtra("downloadPath");

		// Runs on every start, so a start during a running download replaces the shown
		// notification with a new one built from the current progress.
		createNotification();

		if (apkUrl != null && apkName != null && downloadPath != null) {

			if (isUpdating == false) {
				downloadThread = new Thread(downloadRunnable);
				downloadThread.start();
				isUpdating = true;
				Log.d("service start", "isupdating = true");
			}

		} else {

			Log.d("get intent string", "no string");
			this.stopSelf();

		}

		return super.onStartCommand(intent, flags, startId);

	}

	// Fetches the update descriptor JSON and downloads the APK it points to
	private Runnable downloadRunnable = new Runnable() {
		
		public void run() {
			
			try {
				// Here apkUrl is the descriptor address from the intent; the APK address comes
				// from the descriptor.
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				
				Log.d("code ", String.valueOf(conn.getResponseCode()));
				
				// Any status other than 200 falls through to the failure notice.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					is.close();
					conn.disconnect();
					String json = new String(bos.toByteArray());
					
					JSONObject jobj = new JSONObject(json);
					
					// Throws JSONException if the key is missing, which also leads to the failure
					// notice.
					String downloadUrl = jobj.getString("apkUrl");
					
					downloadAPK(downloadUrl);
					
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The descriptor could not be had: the same failure notice as a broken download.
			mHandler.sendEmptyMessage(CONN_BREAK);
		}
	};

	private void downloadAPK(String apkUrl) {
		try {
			URL url = new URL(apkUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();

			// This is -1 when the server sends no length.
			int length = conn.getContentLength();

			InputStream is = conn.getInputStream();

			File file = new File(downloadPath);

			if (!file.exists()) {

				file.mkdir();

			}

			// The APK is written to the path given as apkName; installApk reads the same path.
			File apk = new File(apkName);

			FileOutputStream fos = new FileOutputStream(apk);
			
			int count = 0;
			
			byte[] buf = new byte[32 * 1024];

			do {

				int readbyte = is.read(buf);

				count += readbyte;

				// Without a content length the progress stays 0 until the download ends.
				this.progress = length > 0 ? (int) (((float) count / length) * 100) : 0;

				if (this.progress != this.lastProgress) {

					this.lastProgress = this.progress;

					mHandler.sendEmptyMessage(DOWN_UPDATE);

				}

				// A read of -1 marks the end of the stream: progress is forced to 100 and
				// DOWN_OVER starts the install on the main thread.
				if (readbyte <= 0) {

					this.progress = 100;

					mHandler.sendEmptyMessage(DOWN_OVER);

					this.interceptflag = true;

				} else {

					fos.write(buf, 0, readbyte);

					// The 100 ms pause after each chunk of up to 32 KiB caps the rate near 320 KiB
					// per second.
					Thread.sleep(100);

				}

			} while (!this.interceptflag);

			fos.close();

			is.close();
			
			conn.disconnect();

		} catch (MalformedURLException e) {
			// A malformed APK address is only logged; no failure notice is shown.
			Log.d("mal", "1");
			e.printStackTrace();
		} catch (IOException e) {
			mHandler.sendEmptyMessage(CONN_BREAK);	
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private void installApk() {

		File apk = new File(this.apkName);

		if (apk.exists()) {

			Intent intent = new Intent(Intent.ACTION_VIEW);

			// Needed because the activity is started from a service context, not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.setDataAndType(Uri.fromFile(apk),
					"application/vnd.android.package-archive");

			startActivity(intent);
			this.stopSelf();
		}
	}

	private void createNotification() {

		this.nfc = new Notification();

		// Ongoing, so the user cannot clear the notice while the download runs.
		this.nfc.flags = Notification.FLAG_ONGOING_EVENT;

		this.nfc.icon = R.drawable.icon;

		RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.notification_layout);

		rv.setImageViewResource(R.id.nfc_img, R.drawable.icon);

		rv.setTextViewText(R.id.nfc_txt_tlt, String.valueOf(progress) + "%");

		rv.setProgressBar(R.id.nfc_pgb, 100, progress, false);

		this.nfc.contentView = rv;

		Intent intent = new Intent();

		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

		this.nfc.contentIntent = pi;

		this.ntfMgr.notify(R.string.app_name, nfc);

	}

}
