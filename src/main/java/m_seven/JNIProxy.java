/*
 * Static bridge that the native game layer calls to reach Android services and the Matrix SDK:
 * screen size, device ID, web views, login, payment, quit, user center, forum and anti-addiction
 * checks. init must run first, because it stores the Activity, the Display and the Context that
 * later calls read. Web-view calls do not touch views; they post numbered messages to m_seven_2's
 * handler. Login hands an authorization code back to native code through SocketUtil.sendSdkToken.
 * saveUserInfo then stores the token, member ID and name that payment and the anti-addiction query
 * read, and the anti-addiction branch ends in SocketUtil.callCheckVersion.
 */
package m_seven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.telvinix.dragon.m_seven_2;
import com.telvinix.qihu.R;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import org.cocos2dx.lib.JNIProxy2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JNIProxy extends JNIProxy2{

	private static final String TAG ="JNIProxy";
	/**
	 * Set by init. Almost every method dereferences it, so calling them before init throws a
	 * NullPointerException.
	 */
	public static Activity s_activity = null;
	
	/**
	 * Set in initMatrix. The login, switch-account, anti-addiction and real-name intents and SDK
	 * calls use it. Reached through init, it is the same Activity as s_activity.
	 */
	static Context context;
	/**
	 * Captured once in init. getScreenWidth and getScreenHeight read it and fail if init has not
	 * run.
	 */
	static Display display;
	static private UpdateManager updateMgr = null;
	/*
	 * 玩家登录标志位
	 */
	private static boolean login = false;
	/*
	 * 玩家使用第三方登录，存在
	 */
	private static boolean hasWeibo = false;
	
	/*
	 * 玩家信息
	 */
	static String memberID = "";
	/**
	 * Filled by saveUserInfo and cleared by the quit callback. userName is not cleared there.
	 */
	static String access_token = "";
	private static String userName = "";
	/*
	 * 游戏内表格式菜单的数量
	 */
	private static int tableViewNum = 4;
	
	/**
	 * Only LoginOut sets it, and nothing here resets it. After the first logout, every login opens
	 * the switch-account screen (function code 14) instead of the plain login screen (1).
	 */
	private static boolean hasLogout = false;
	
	public static String getMemberId(){
		return memberID;
	}
	public static boolean isLogin(){
		return login;
	}
	public static void setLogin(boolean b){
		login = b;
	}
	public static Activity getContext(){
		return s_activity;
	}

	/**
	 * Order matters: s_activity and display are stored before initMatrix, and initMatrix also sets
	 * context for the SDK calls.
	 */
	public static void init(Activity activity){  
		s_activity = activity;
		
		display = activity.getWindowManager().getDefaultDisplay(); 
		
		initMatrix(s_activity);
		dbm = new DBManager(s_activity);
	}
	
	/**
	 * Always returns true at once. The actual check is asynchronous: UpdateManager posts message 3
	 * to m_seven_2's handler.
	 */
	public static boolean checkVersion(){
		updateMgr = new UpdateManager(s_activity);
		updateMgr.checkUpdateVersion();
		
		return true;
	}
	
	public static boolean hasWeibo(){
		return hasWeibo;
	}
	
	public static void initMatrix(Context cxt){
		context = cxt;
		Log.d("matrix init", "start init");
		// The init callback ignores its result, so nothing here waits for initialisation to
		// finish.
		Matrix.init((Activity)cxt, false, new IDispatcherCallback() {
			
			@Override
			public void onFinished(String data) {
			}
		});
	}
	
	public static void destoryMatrix(Context cxt){
		Matrix.destroy(cxt);
	}
	
	public static int getScreenWidth(){
		return display.getWidth();
	}
	
	public static int getScreenHeight(){
		return display.getHeight();
	}
	
	/**
	 * On devices with no telephony (PHONE_TYPE_NONE) it returns ANDROID_ID; otherwise it returns
	 * the telephony device ID.
	 */
	public static String getDeviceID(){
		TelephonyManager tm = (TelephonyManager)s_activity.getSystemService(Activity.TELEPHONY_SERVICE);
		String s = "";
		if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
			//return android id if has no telephonyDevice
			s = Settings.Secure.getString(s_activity.getApplication().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			
		}else{
			s = tm.getDeviceId();	//get telephonyDeviceId
		}
		return s;
	}
	
	/**
	 * Expects five ",,"-separated fields: url, x, y, width, height. For example
	 * "page,,10,,20,,300,,400" sends message 0 with x=10, y=20, w=300, h=400. Fewer fields throw
	 * ArrayIndexOutOfBoundsException, and non-numeric fields throw NumberFormatException.
	 */
	public static void showWebView(String url){
		Message msg = new Message();
		Bundle data = new Bundle();
		String[] resultStr = url.split(",,");
		data.putString("url", resultStr[0]);
		data.putInt("x", Integer.parseInt(resultStr[1]));
		data.putInt("y", Integer.parseInt(resultStr[2]));
		data.putInt("w", Integer.parseInt(resultStr[3]));
		data.putInt("h", Integer.parseInt(resultStr[4]));
		msg.setData(data);
		msg.what = 0;
		
		m_seven_2.m_handler.sendMessage(msg);
		
	}
	
	/**
	 * Message 1 closes the view. The url "0" is only a filler value in the bundle.
	 */
	public static void closeWebView(){
		
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("url", "0");
		msg.setData(data);
		msg.what = 1;
		
		m_seven_2.m_handler.sendMessage(msg);
	}
	
	/**
	 * Message 2 carries the url unchanged, with no position or size.
	 */
	public static void CallWebPage(String url){
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("url", url);
		msg.setData(data);
		msg.what = 2;
		
		m_seven_2.m_handler.sendMessage(msg);
		
	}
	
	/*
	 * 360登陆
	 */
	public static void login(){
		
		Intent intent = null;
		if(!hasLogout){
			intent = getLoginIntent(false, true);
		}else {
			intent = getSwitchAccount(false, true);
		}
		// The SDK returns JSON. parseAuthorizationCode pulls out the code, which can be null, and
		// it is sent to native code with method id "20007". A null data string sends nothing.
		Matrix.invokeActivity(context, intent, new IDispatcherCallback() {
			
			@Override
			public void onFinished(String data) {
				
				if(data != null){
					SocketUtil.sendSdkToken(
							parseAuthorizationCode(data),
							"20007");
				}
			}
		});
		
	}

	private static Intent getLoginIntent(boolean isLandScape,
			boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		
		//是否横屏显示账号登录界面
		bundle.putBoolean("screen_orientation", isLandScape);
		//是否背景透明
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		//登录需要返回认证码代码
		bundle.putString("response_type", "code");
		
		Intent intent = new Intent(context, ContainerActivity.class);
		//指定本次调用SDK的功能为登录。
		intent.putExtra("function_code", 1);
		intent.putExtras(bundle);
		return intent;
	}
	
	/**
	 * Returns null for empty input, a non-zero or missing errno (optInt defaults to -1), a missing
	 * data object or malformed JSON. For {"errno":0,"data":{"code":"abc"}} it returns "abc"; if
	 * data has no code, optString returns "".
	 */
	private static String parseAuthorizationCode(String data){
		String authorizationCode = null;

		if (!TextUtils.isEmpty(data)) {
			JSONObject mObj;
			try {
				mObj = new JSONObject(data);
				int errorNo = mObj.optInt("errno", -1);
				if (errorNo == 0) {
					JSONObject json = mObj.optJSONObject("data");
					if (json != null) {
						//code: 用于向360开放平台服务器请求access token的认证码。
						authorizationCode = json.optString("code");
						Log.d("author code", "received");
						/**
						 * 重要步骤：开发者应该将以上获取到的code发送到开发者的应用服务器
						 * 然后由开发者服务器通过code换取access token值。
						 * **/
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "parseAuthorizationCode, has code="+(authorizationCode != null));
		return authorizationCode;
	}
	
	public static String GetThirdPartyPlatformUserUin(boolean hasPrefix){
		
		// Built on every call, even when hasPrefix is false, and the object is discarded. For
		// memberID "123" the method returns "360version_123".
		new ChannelStatistics(false, s_activity);
		if(hasPrefix){
			return "360version_" + memberID;
		}else {
			return "";
		}
	}
	
	/**
	 * Expects "token,,memberId,,name". For "t1,,42,,n" it stores access_token "t1", memberID "42"
	 * and userName "n". It marks the user logged in, then starts the anti-addiction query with the
	 * new values. Extra fields are ignored; fewer than three throw.
	 */
	public static void saveUserInfo(String info){
		
		String[] userInfo =  info.split(",,");
		access_token = userInfo[0];
		memberID = userInfo[1];
		userName = userInfo[2];
		
		setLogin(true);
		Log.d("360 jni save userinfo", "start call checkVersion");
		doAntiAddictionQuery(memberID, access_token);
	}
	
	/**
	 * Prefixes the currency string resource and keeps two decimals: 6.0 becomes prefix + "6.00".
	 * The default locale decides the decimal separator.
	 */
	public static String formatPrice(float price){
		return String.format(
				"%s%.02f", s_activity.getResources().getString(R.string.PurchaseRMB), price); 
				
	}
	
	public static String getVersion(){
		
		return s_activity.getResources().getString(R.string.ChannelStr);
	}
	
	
	/*
	 * 使用Qihoo提供的支付接口进行支付
	 */
	public static void purchaseInThirdPlatform(String itemInfo){
		
		Intent intent = getPayIntent(false,itemInfo);
		// Error codes -1, 0 and 1 all show error_msg as a long toast; any other code shows
		// nothing. A missing key throws a JSONException that is only printed.
		Matrix.invokeActivity(s_activity, intent, new IDispatcherCallback() {
			
			@Override
			public void onFinished(String data) {
				try {
					JSONObject jsRst = new JSONObject(data);
					
					int errCode = jsRst.getInt("error_code");
					String msg = jsRst.getString("error_msg");
					
					switch (errCode) {
					case -1:
						Toast.makeText(s_activity,msg, Toast.LENGTH_LONG).show();
						break;
					case 0:
						Toast.makeText(s_activity, msg, Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(s_activity, msg, Toast.LENGTH_LONG).show();
						break;

					default:
						break;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * itemInfo must be "ext,,productId,,name,,serverId,,price". The price is converted to cents
	 * and rounded, so 0.29 gives 28.999… × 100, which rounds to "29", and 6.5 gives "650".
	 */
	private static Intent getPayIntent(boolean isLandScape, String itemInfo){
		
		String[] shopItems = itemInfo.split(",,");
		float money = Float.valueOf(shopItems[4]);
		String extInfo = shopItems[0];
		String productId = shopItems[1];
		String productName = shopItems[2];
		String serverId = shopItems[3];
		
		Bundle bundle = new Bundle();
		
		//是否横屏显示界面
		bundle.putBoolean("screen_orientation", isLandScape);
		//token
		bundle.putString("access_token", access_token);
		//360账号的唯一ID，可以在login接口中处理返回值时取得。
		bundle.putString("qihoo_user_id", memberID);
		//支付金额，以分为单位。
		bundle.putString("amount", String.valueOf(Math.round(money * 100)));
		//支付比例，显示的比例是1:Rate。
		bundle.putString("rate", "10");
		//道具的名称，以String类型传入。
		bundle.putString("product_name", productName);
		//道具的ID，以String类型传入。
		bundle.putString("product_id", productId);
		//应用名称，以String类型传入,会在收银台显示。
		bundle.putString("app_name", "刀塔女神");
		//传入应用的玩家name，以String类型传入。
		bundle.putString("app_user_name", userName);
		//传入应用的玩家id，以String类型传入。
		bundle.putString("app_user_id", memberID);
		//透传参数，支付完成后该值会被带回。
		bundle.putString("app_ext_1", serverId);
		//透传参数2，支付完成后该值会被带回。
		bundle.putString("app_order_id", extInfo);
		
		
		//通知notify的地址，必须为真实有效地址。
		bundle.putString("notify_uri", "http://203.0.113.10/360AndroidNotify.aspx");
		
		Intent intent = new Intent(s_activity, ContainerActivity.class);
		//指定本次调用SDK的功能为充值。
		intent.putExtra("function_code", 2);
		intent.putExtras(bundle);

		return intent;
	}
	
	/**
	 * Only flips the flags. Token and member ID stay set until the quit callback or the next
	 * saveUserInfo.
	 */
	public static void LoginOut(){
		setLogin(false);
		hasLogout = true;
	}
	
	/**
	 * Same bundle as getLoginIntent except for function code 14, the switch-account screen.
	 */
	private static Intent getSwitchAccount(boolean isLandScape,
			boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("response_type", "code");
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtra("function_code", 14);
		intent.putExtras(bundle);
		return intent;
	}
	/*
	 * 退出游戏，调用退出API
	 */
	public static void quitGame(){
		Intent intent = getQuitIntent(false);

		// Any result counts as quitting: credentials are cleared and login is set false. After 200
		// ms the native director is ended and the activity finished, unless it is already
		// finishing.
		Matrix.invokeActivity(s_activity, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				Log.d("JNIProxy", "mQuitCallback, data is " + data);
				JNIProxy.access_token = "";
				JNIProxy.memberID = "";
				JNIProxy.setLogin(false);
				// Handler() binds to the looper of the thread that runs this callback.
				Handler mHandler = new Handler();
				Runnable myRun = new Runnable() {
					
					@Override
					public void run() {
						if(s_activity.isFinishing())
						{
							Log.d("quit 360", "activity has finish");
						}else {
							Log.d("quit 360", "finish activity");

							GameUtil.endDirector();
							s_activity.finish();
						}
					}
				};
				mHandler.postDelayed(myRun, 200);
			}
		});
	}
	
	/**
	 * function_code goes in the bundle here, but putExtras copies it into the intent extras, the
	 * same place putExtra would put it.
	 */
	private static Intent getQuitIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();

		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 9);

		Intent intent = new Intent(s_activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	
	/**
	 * Function code 20. The null callback means the result is never read.
	 */
	public static void enterUserCenter(){
		Intent intent = getSettingIntent(false);
		Matrix.invokeActivity(s_activity, intent, null);
	}
	
	public static void openTieba(){
		Intent intent = getBBSIntent(false);
		Matrix.invokeActivity(s_activity, intent, null);
	}
	
	/**
	 * Function code 8. tableCellTouched opens it for cell 2.
	 */
	private static Intent getBBSIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 8);
		Intent intent = new Intent(s_activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	
	private static Intent getSettingIntent(boolean isLandScape) {

		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code",20);
		Intent intent = new Intent(s_activity,ContainerActivity.class);
		intent.putExtras(bundle);
		
		return intent;
	}
	
	/**
	 * Table cell indices start at 2: idx 2 reads array[0] and idx 3 reads array[1]. An idx below 2
	 * or above the array length plus one throws.
	 */
	public static String tableCellStringAtIdx(int idx){
		String[] array = s_activity.getResources().getStringArray(R.array.gameGuideMenuString);
		
		return array[idx-2];
	}
	
	/**
	 * Uses the same idx-2 offset as tableCellStringAtIdx, so pictures line up with titles.
	 */
	public static String tableCellPicAtIdx(int idx){
		String[] array = s_activity.getResources().getStringArray(R.array.gameGuideMenuPic);
		
		return array[idx-2];
	}
	/*
	 * 游戏内菜单点击处理
	 */
	public static void tableCellTouched(int position){
		
		// Only positions 2 and 3 act. Position 3 ends the game session natively and then calls
		// LoginOut, so the next login shows the switch-account screen.
		switch(position){
		//论坛入口
		case 2:
			
			JNIProxy.openTieba();
			break;
		//登出，切换账号
		case 3:
			GameUtil.gameLogout();
			LoginOut();
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Base count is 4, or 5 when hasWeibo is true.
	 */
	public static int numberOfCellsInTableView(){
		int rst = tableViewNum;
		if(hasWeibo){
			//do if has weibo key
			rst++;
		}
		return rst;
	}
	
	//----------------------反沉迷相关----------------------//
	//proxy for anti addict
	public static void doAntiAddictionQuery(final String qihooUserId,
			String accessToken) {
		// 检测是否已实名注册
			Intent intent = getAntiAddictionIntent(qihooUserId,
					accessToken);

			// Uses Matrix.execute rather than invokeActivity, with function code 11 and the
			// credentials passed in.
			Matrix.execute(context, intent, new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					/*
					* data字段格式如下：
					* data： {
					*    "error_code":0,
					*    "error_msg":"...",
					*    "content":{
					*            "ret":[{"status":1}]
					*    }
					* }
					* 当error_code为0时，表示调用成功，处理content对应的逻辑。
					*/
					if (data != null) {
						try {
							JSONObject resultJson = new JSONObject(data);
							int errorCode = resultJson.getInt("error_code");
							if (errorCode == 0) {
								JSONArray retData = resultJson
										.getJSONObject("content")
										.getJSONArray("ret");

								Log.d(TAG, "ret data = " + retData);
								// Only the first element of ret is read; an empty array throws a
								// JSONException that is only printed.
								int status = retData
										.getJSONObject(0).getInt("status");
								Log.d(TAG, "status = " + status);
								// Status 0 opens real-name registration, whose callback then runs
								// the version check. Statuses 1 and 2 run the version check
								// directly. Any other status stops the flow here.
								switch (status) {
								case 0:
									// 未实名注册，可以进行实名注册的操作
									doSdkRealNameRegister(
											false, true,qihooUserId);
									
									break;
								case 1:
									// 实名注册，该用户已经注册了。
									SocketUtil.callCheckVersion();
									
									break;
								case 2:
									// 已实名注册，未成年，请根据实名注册信息判断用户是否为未成年用户。
									SocketUtil.callCheckVersion();

									break;
								default:
									break;
								}

							} else {
								// A non-zero error_code shows error_msg, and the version check is
								// not called.
								Toast.makeText(context,
										resultJson.getString("error_msg"),
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		
	}
	
	/**
	 * The callback calls callCheckVersion whatever data holds, so the flow continues even if
	 * registration is cancelled.
	 */
	public static void doSdkRealNameRegister(boolean isLandScape,
			boolean isBgTransparent, String qihooUserId) {
		Intent intent = getRealNameRegisterIntent(isLandScape,
				isBgTransparent, qihooUserId);
		Matrix.invokeActivity(context, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				
				SocketUtil.callCheckVersion();
			}
		});
	}

	/**
	 * Unlike the UI intents, this one sets no screen orientation. It carries only the credentials
	 * and function code 11.
	 */
	private static Intent getAntiAddictionIntent(String qihooUserId,
			String accessToken) {
		Bundle bundle = new Bundle();
		bundle.putString("access_token", accessToken);
		bundle.putString("qihoo_user_id", qihooUserId);
		bundle.putInt("function_code", 11);
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Function code 10, carrying the member ID collected by the anti-addiction query.
	 */
	private static Intent getRealNameRegisterIntent(boolean isLandScape,
			boolean isBgTransparent, String qihooUserId) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("qihoo_user_id", qihooUserId);
		bundle.putInt("function_code",
				10);
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
}
