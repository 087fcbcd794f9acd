/*
 * Static helpers that the game layer calls for asset directory listing, the active network type,
 * server and user name storage, key-value storage through DBManager, and an on-screen text box.
 * The static state is shared: dirPath is rebuilt on each traversal, and dbm must be assigned
 * before any SQLite method runs. showEditBox and removeEditBox only post SHOWEDITBOX or
 * REMOVEEDITBOX messages to m_seven_2.m_handler, while the InActivity variants build and clear the
 * views themselves and so must run on the UI thread. getEditBoxText finds the box again through
 * the "EditBoxLayout" and "editText" tags set when it was built.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.telvinix.dragon.m_seven_2;

import java.io.IOException;
import java.util.ArrayList;

import m_seven.DBManager;
import m_seven.JNIProxy;

public class JNIProxy2 {
	
	private static ArrayList<String> dirPath = null;
	private static String SERVERNAME = "";
	private static String USERNAME = "";
	protected static DBManager dbm = null;
	protected static LinearLayout lLayout = null;
	public final static int SHOWEDITBOX = 101;
	public final static int REMOVEEDITBOX = 102;
	protected static boolean hasWeibo = false;

	public static boolean hasWeibo() {
		return hasWeibo;
	}

	public static LinearLayout getlayout() {
		
		return lLayout;
		
	}



	public static String[] traverseAssets() {
		
		dirPath = new ArrayList<String>();
		getAllDirName("");
		return dirPath.toArray(new String[] {});
		
	}

	/**
	 * Walks the asset tree depth-first and skips entries named images, sounds or webkit, or
	 * containing "drawable". A directory is added once, on its first kept child, so a directory
	 * whose children are all skipped is never listed, and the root "" never is. Names without a
	 * dot are taken as directories and walked; for example, assets ui/a.png adds "ui".
	 */
	private static void getAllDirName(String path) {
		
		try {
			boolean haslogged = false;
			String[] paths = JNIProxy.getContext().getAssets().list(path);
			for (int i = 0; i < paths.length; i++) {
				if (!paths[i].equals("images") && !paths[i].equals("sounds")
						&& !paths[i].equals("webkit")
						&& !paths[i].contains("drawable")) {
					if (haslogged == false && !path.equals("")) {

						Log.d("dir name", path);
						dirPath.add(path);
						haslogged = true;

					}
					if (!paths[i].contains(".")) {
						if (!path.equals("")) {
							getAllDirName(path + "/" + paths[i]);
						} else {
							getAllDirName(paths[i]);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int checkNetStatus() {
		
		return getNetStatus();
		
	}

	/**
	 * This and is3GEnabled only log availability and return nothing.
	 */
	private static void isWifiEnabled() {
		
		ConnectivityManager cm = (ConnectivityManager) JNIProxy.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni != null && ni.isAvailable()) {
			
			Log.d("get wifi status", "true");
			
		} else {
			
			Log.d("get wifi status", "false");
			
		}
		
	}
	
	private static void is3GEnabled() {
		
		ConnectivityManager cm = (ConnectivityManager) JNIProxy.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null && ni.isAvailable()) {
			
			Log.d("get 3g status", "true");
			
		} else {
			
			Log.d("get 3g status", "false");

		}
		
	}

	/**
	 * Returns the ConnectivityManager type constant of the active network, such as TYPE_WIFI or
	 * TYPE_MOBILE, or -1 if no network is active and available.
	 */
	private static int getNetStatus() {
		
		int type = -1;
		ConnectivityManager cm = (ConnectivityManager) JNIProxy.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable()) {
			
			Log.d("activity net work: ", ni.getTypeName());
			type = ni.getType();
			
		}
		return type;
		
	}

	public static void setServerName(String serverName) {
		
		SERVERNAME = serverName;
		
	}

	public static String getServerName() {
		
		return SERVERNAME;
		
	}

	public static void setUserName(String userName) {
		
		USERNAME = userName;
		
	}

	public static String getUserName() {
		
		return USERNAME;
		
	}

	public static int getResId(String id, String type) {
		
		// getIdentifier returns 0 when no resource of that name and type exists.
		return JNIProxy.getContext()
				.getResources()
				.getIdentifier(id, type,
						JNIProxy.getContext().getPackageName());
		
	}

	public static void createRole() {
		
	}

	public static void levelUp(int level) {
		
		Log.d("level", String.valueOf(level));

	}

	public static void enterUserCenter() {
		
	}

	public static void logout() {
		
	}

	public static boolean saveDatasToSqlite(final String[] dataKeys,
			final String[] dataValues) {
		
		// The insert runs on its own thread, so true is returned before it completes and says
		// nothing about whether it succeeded.
		new Thread(new Runnable() {
			
			public void run() {
				
				dbm.insertData(dataKeys, dataValues);
				
			}
			
		}).start();
		return true;
		
	}

	public static boolean saveDataToSqlite(String dataKey, String dataValue) {
		
		// Unlike the array form, this runs on the calling thread.
		dbm.insertData(dataKey, dataValue);
		return true;
		
	}

	public static String readDataFromSqlite(String dataKey) {
		
		return dbm.readData(dataKey);
		
	}
	
	public static boolean isDBExist() {
		
		return dbm.isDBExist();
		
	}

	public static void destory() {
		
		dbm.closeDB();

	}

	public static String getBgPngName() {
		
		return "select_the_server_back.jpg";
		
	}

	public static boolean checkVersion() {
		
		return false;
		
	}
	
	public static void showEditBox(double dx, double dy, String bg_res, int textColor, int lines) {
		
		Message msg = new Message();
		Bundle bd = new Bundle();
		bd.putDouble("dx", dx);
		bd.putDouble("dy", dy);
		bd.putString("bg_res", bg_res);
		bd.putInt("textColor", textColor);
		bd.putInt("lines", lines);
		msg.setData(bd);
		msg.what = SHOWEDITBOX;
		m_seven_2.m_handler.sendMessage(msg);
		
	}
	
	public static String getEditBoxText() {
		
		LinearLayout llayout = (LinearLayout) JNIProxy
				.getContext()
				.getWindow()
				.getDecorView()
				.findViewWithTag("EditBoxLayout");
		EditText et = (EditText) llayout.findViewWithTag("editText");
		return et.getText().toString();
		
	}
	
	public static void removeEditBox() {
		
		m_seven_2.m_handler.sendEmptyMessage(REMOVEEDITBOX);
		
	}
	
	public static void showEditBoxInActivity(double dx, double dy, String bg_res, int textColor, int lines) {
		
		Display display = JNIProxy.getContext().getWindow().getWindowManager()
				.getDefaultDisplay();
		
		// The layout is built once and kept; each call adds one more EditText to it.
		if(lLayout == null) {
			
			lLayout = new LinearLayout(JNIProxy.getContext());
			lLayout.setTag("EditBoxLayout");
			lLayout.setOrientation(LinearLayout.VERTICAL);
			lLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			
		}
		
		EditText edText = new EditText(JNIProxy.getContext());
		edText.setTag("editText");
		edText.setGravity(Gravity.LEFT | Gravity.TOP);
		edText.setBackgroundResource(getResId(bg_res, "drawable"));
		edText.setTextColor(textColor);
		// The LengthFilter caps the number of characters at the value of lines.
		edText.setFilters(new InputFilter[] { new LengthFilter(lines) });
		edText.setTextSize(13);
		LayoutParams lp = new LayoutParams(
				(int) (display.getWidth() * dx),
				(int) (display.getHeight() * dy));
		int h = 0;
		// Top margin is display height minus a fraction of the height minus half the box height.
		// With height 800 and dy 0.2: 64 lines gives 800 - 444 - 80 = 276; any other value gives
		// 800 - 614 - 80 = 106.
		if (lines == 64) {
			h = (int) (0.555 * display.getHeight());
		} else {
			h = (int) (0.768 * display.getHeight());
			edText.setPadding(1, 1, 1, 1);
		}
		h += (int) (display.getHeight() * dy) / 2;
		h = display.getHeight() - h;
		lp.setMargins(0, h, 0, 0);
		lLayout.addView(edText, lp);
		
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Attaches the layout only on first use; after that it stays attached.
		if (lLayout.getParent() == null) {
			JNIProxy.getContext().addContentView(lLayout, lp1);
		}
		
	}
	
	public static void removeEditBoxInActivity() {
		
		// Clears the boxes but leaves the empty layout attached for the next
		// showEditBoxInActivity.
		lLayout.removeAllViews();
		
	}

}
