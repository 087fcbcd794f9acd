/*
 * Hosts the Cocos2d-x game activity, loading the native library when the class is initialised and
 * showing the same three-second logo splash. onCreate installs a static Handler through which
 * later messages show or hide an embedded WebView scaled from a 640x960 design, open a URL in
 * another app, show the update notice dialog, or show and remove an edit box. The WebView is
 * created once and reused: initCreateView places it, showNotice loads it, closeWebView blanks and
 * hides it. Back asks for quit confirmation only while JNIProxy reports no login.
 */
package com.telvinix.dragon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.telvinix.qihu.R;

import java.io.UnsupportedEncodingException;

import m_seven.GameUtil;
import m_seven.JNIProxy;
import m_seven.UpdateManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.JNIProxy2;

public class m_seven_2 extends Cocos2dxActivity {
	private   WebView mWebView;
	protected Dialog mSplashDialog;
	/**
	 * Static and assigned in onCreate, so messages can be sent only after an instance exists, and
	 * each new instance replaces it; being created on the UI thread, every case below runs there.
	 */
	public static Handler m_handler ;
	
	static {
		// Runs once when the class is first initialised, before onCreate of any instance.
		System.loadLibrary("game");
	}

	protected void removeSplashScreen() {
	    if (mSplashDialog != null) {
	        mSplashDialog.dismiss();
	        mSplashDialog = null;
	    }
	}
	
	protected void showSplashScreen() {
		// Same splash as LoginActivity, but removing it only dismisses the dialog; no login step
		// follows.
		mSplashDialog = new Dialog(this, R.style.SplashScreen);
	    mSplashDialog.setCancelable(false);
	    mSplashDialog.setContentView(R.layout.dialog_logo);
	    ImageView imgView = (ImageView) mSplashDialog.findViewById(R.id.image);
        imgView.setImageResource(R.drawable.logo_1);
	    
	    mSplashDialog.show();
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable(){
	    	public void run()
	    	{
	    		removeSplashScreen();			
	    	}
	    }, 3*1000);

	}
	public 	void showNotice(String url) throws UnsupportedEncodingException{
			 mWebView.loadUrl(url);
	}         
		
	private void loadurl(final WebView view,final String url){   
		view.loadUrl(url);   
	}   
	
	/**
	 * Scales by the smaller of height/960 and width/640, centres the box horizontally and adds
	 * half the unused height to y. Example: a 1080x1920 screen gives scalex 1.6875 and scaley 2.0,
	 * so scale 1.6875; w=600 and h=400 become 1012x675, offsetY is (1920-1620)/2=150, x_pos is
	 * (1080-1012)/2=34, and y=100 becomes 100*2*1.6875+150, truncated to 487.
	 */
	private void initCreateView(int x, int y, int w , int h)
	{
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		float scaley =(float) (display.getHeight()*1.0/ 960);
		float scalex =(float) (display.getWidth()*1.0/ 640);
		float scale = scaley;
		float offsetY = 0;
		if(scale > scalex) scale = scalex;
		int width = (int)(w*scale);
		int height = (int) (h*scale) ;
		if (scalex < scaley) {
			offsetY = (float) ((display.getHeight() - 960*scale)*0.5);
		}
		int x_pos =  (int) ((display.getWidth() - width)*0.5);
		int y_pos = (int) (y*2*scale + offsetY);
		// A new full-screen AbsoluteLayout is added on each call, but the WebView goes only into
		// the first; later calls resize and show it when hidden, and leave it unchanged when it is
		// already shown.
		AbsoluteLayout mContent = new  AbsoluteLayout(this);   
		AbsoluteLayout.LayoutParams FILL1 = new AbsoluteLayout.LayoutParams(display.getWidth(), display.getHeight(), 0 , 0);
		addContentView(mContent, FILL1);
		AbsoluteLayout.LayoutParams FILL = new AbsoluteLayout.LayoutParams(width, height, x_pos, y_pos);   
		if(mWebView == null)
		{
			initWebView();     
			mContent.addView(mWebView, FILL);  
		}
		else if(!mWebView.isShown())
		{
			mWebView.setVisibility(View.VISIBLE);
			mWebView.setLayoutParams(FILL);
		}
		
	}
	private void initWebView()
	{
		
		mWebView = new WebView(this);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setBackgroundColor(255);    //设置webView为“透明”
		mWebView.getSettings().setJavaScriptEnabled(true); // enable javascript   
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);   
		mWebView.requestFocus();   

		mWebView.setWebViewClient(new WebViewClient()); 
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		showSplashScreen();
		JNIProxy.init(this);
		super.onCreate(savedInstanceState);
		m_handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Reads the keys url, x, y, w and h from the bundle; one specific notice address
				// is swapped for another before loading.
				case 0x000:
					Bundle data = msg.getData();
					try {
						String  url =  data.getString("url");	
						if(url.equals("http://www.game-studio.example/notice/Android.html"))
							url = "http://www.game-studio.example/notice/360Android.html";
	
						showWebView(url,data.getInt("x"),data.getInt("y"),data.getInt("w"),data.getInt("h") );
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}	
					break;
				case 0x001:
					closeWebView();	
					break;
				case 0x002:
					CallWebPage(msg.getData().getString("url"));
					break;
				case 0x003:
					UpdateManager.showNoticeDialog();
					break;
				case JNIProxy2.SHOWEDITBOX:
					JNIProxy2.showEditBoxInActivity(msg.getData().getDouble("dx"),
							    msg.getData().getDouble("dy"),
							    msg.getData().getString("bg_res"),
							    msg.getData().getInt("textColor"),
							    msg.getData().getInt("lines"));
					break;
				case JNIProxy2.REMOVEEDITBOX:
					JNIProxy2.removeEditBoxInActivity();
					break;
				default: 
					break;
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
  		super.onResume();	
	}

	/**
	 * Unlike the LoginActivity version, this dialog cannot be cancelled, so only its buttons close
	 * it.
	 */
	AlertDialog.Builder queryDialogBuilder(String title, String content, String negativeButtonText) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(content)
				.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setCancelable(false);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: {
				// When logged in, JNIProxy.quitGame is called with no dialog; in either case the
				// event still reaches the superclass below.
				if(!JNIProxy.isLogin()){
					queryDialogBuilder(getString(R.string.game_app_name).toString(), getString(R.string.query_quit).toString(), getString(R.string.cancel).toString())
	                        .setIcon(R.drawable.icon)
	                        .setPositiveButton(getString(R.string.ok).toString(), new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                                quitGame(); 
	                            }
	                        }).show();					
				}else{
					JNIProxy.quitGame();
				}
			}
			break;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Stops the native director, then finishes this activity.
	 */
	void quitGame() {
		GameUtil.endDirector();
		finish();
	}
	
	/**
	 * Layout runs first so the WebView exists before showNotice calls loadUrl on it; mWebView is
	 * null until the first initCreateView.
	 */
	public void showWebView(String url, int x, int y, int w, int h) throws UnsupportedEncodingException {	
		initCreateView(x,y,w,h);
		showNotice(url);
		
	}
	
	/**
	 * Hands the URL to another app through an ACTION_VIEW intent, leaving the embedded WebView
	 * untouched.
	 */
	public void CallWebPage(String url){
	    Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
	}
	
	/**
	 * Loading about:blank stops the current page before hiding. The WebView is kept so
	 * initCreateView can show it again.
	 */
	public void closeWebView() {
		if(mWebView != null ){
			mWebView.invalidate(); 
			mWebView.loadUrl("about:blank"); 
			mWebView.setVisibility(View.GONE); 
		}
		
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Pairs with the initMatrix call in LoginActivity.onCreate and runs after super.onDestroy.
		JNIProxy.destoryMatrix(this);
	}


}
