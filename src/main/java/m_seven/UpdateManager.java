/*
 * Shows the update prompt and starts the APK download service. checkUpdateVersion only posts
 * message 3 to m_seven_2's handler, and showNoticeDialog shows the prompt. Its cancel button opens
 * showConfirmDialog, whose cancel button brings the prompt back, so the user leaves only by
 * updating or by quitting. Both dialogs are non-cancelable and are built on JNIProxy.s_activity.
 */
package m_seven;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.telvinix.dragon.m_seven_2;
import com.telvinix.qihu.R;

import java.util.Iterator;
import java.util.List;

public class UpdateManager{

	/**
	 * Set by the constructor and read only by the update button to get the ActivityManager, so an
	 * UpdateManager must exist before that button is pressed.
	 */
	private static Context context = null;
	/**
	 * Holds whichever dialog was created last, either the prompt or the confirmation.
	 */
	private static Dialog noticeDlg = null;

	public UpdateManager(Context context){
		UpdateManager.context = context;
	}


	public void checkUpdateVersion(){
		m_seven_2.m_handler.sendEmptyMessage(3);
	}


	//提醒更新
	public static void showNoticeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(JNIProxy.s_activity);
		builder.setTitle(R.string.updateDlgTitle);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(R.string.updateMsg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.updateDlgBtnOK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//确认更新
				dialog.dismiss();
				Intent intent = new Intent(JNIProxy.s_activity, UpdateService.class);							
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Looks through at most 100 running services for UpdateService. If it is running
				// and the activity's intent carries updateFailed=true, it is stopped and the flag
				// removed before a new download starts.
				List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
				for (Iterator<ActivityManager.RunningServiceInfo> iterator = serviceList.iterator(); iterator.hasNext();) {
					ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
					if(serviceInfo.service.getClassName().equals("m_seven.UpdateService")){
						Intent itnt = JNIProxy.s_activity.getIntent();
						if(itnt.getBooleanExtra("updateFailed", false)){
							JNIProxy.s_activity.stopService(intent);
							itnt.removeExtra("updateFailed");
							Log.d("call from service", "update failed, remove service");
						}
						break;
					}
				}

				intent.putExtra("apkUrl", JNIProxy.s_activity.getText(R.string.apkUrl));
				// Appends the current time in milliseconds to the name, so each download gets a
				// distinct file.
				intent.putExtra("apkName", JNIProxy.s_activity.getText(R.string.apkName) + String.valueOf(System.currentTimeMillis()) + ".apk");
				intent.putExtra("downloadPath", JNIProxy.s_activity.getText(R.string.downloadPath));


				JNIProxy.s_activity.startService(intent);
				// The activity finishes right after the service starts, so the download runs
				// without the game.
				JNIProxy.s_activity.finish();
			}

		});
		builder.setNegativeButton(R.string.updateDlgBtnCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//稍后更新

				dialog.dismiss();
				showConfirmDialog();
			}
		});
		noticeDlg = builder.create();
		noticeDlg.show();
	}


	//确定是否继续游戏
	private static void showConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(JNIProxy.s_activity);
		builder.setMessage(R.string.confirmMsg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.confirmBtnOK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// By now noticeDlg points to this confirmation dialog, because showConfirmDialog
				// replaced the reference.
				noticeDlg.dismiss();
				JNIProxy.s_activity.finish();
			}
		});
		// Continuing dismisses the confirmation through the button's default behaviour and reopens
		// the update prompt, which starts the loop again.
		builder.setNegativeButton(R.string.confirmBtnCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//继续玩游戏

				showNoticeDialog();
			}
		});
		noticeDlg = builder.create();
		noticeDlg.show();
	}

}
