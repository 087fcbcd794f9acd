/*
 * Shows a logo splash dialog for three seconds, then, once it is removed, starts a login through
 * JNIProxy unless one is already recorded, and otherwise shows a toast. onCreate also builds a
 * ChannelStatistics object, sets the login layout, records the first instance in a static field
 * and calls JNIProxy.initMatrix. The back key opens a quit confirmation whose OK button finishes
 * JNIProxy.s_activity, when set, and then this activity.
 */
package com.telvinix.dragon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvinix.qihu.BuildConfig;
import com.telvinix.qihu.R;

import m_seven.ChannelStatistics;
import m_seven.JNIProxy;

public class LoginActivity extends Activity {

	/**
	 * Set only by the first instance created; later instances leave it pointing at the first, and
	 * nothing here clears it.
	 */
	public static Activity instance = null;
	protected Dialog mSplashDialog;
	private ProgressDialog pgsDlg;	
	
	protected void showSplashScreen() {
		// Non-cancelable, so the back key cannot dismiss the splash; only removeSplashScreen does.
		mSplashDialog = new Dialog(this, R.style.SplashScreen);
	    mSplashDialog.setCancelable(false);
	    mSplashDialog.setContentView(R.layout.dialog_logo);
	    ImageView imgView = (ImageView) mSplashDialog.findViewById(R.id.image);
        imgView.setImageResource(R.drawable.logo_1);
	    
	    mSplashDialog.show();
	    Handler handler = new Handler();
	    // The Handler is made on the UI thread during onCreate, so removeSplashScreen runs there
	    // after the 3000 ms delay.
	    handler.postDelayed(new Runnable(){
	    	public void run()
	    	{
	    		removeSplashScreen();		
	    	}
	    }, 3*1000);

	}
	
	protected void removeSplashScreen() {
	    // The null check and the reset below make the login step run at most once for each splash
	    // shown.
	    if (mSplashDialog != null) {
	        mSplashDialog.dismiss();
	        mSplashDialog = null;
	        if(!JNIProxy.isLogin()){
	        	JNIProxy.login();	        	
	        }else{
	        	Toast.makeText(this, "yidenglu" , Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		showSplashScreen();
		super.onCreate(savedInstanceState);
		new  ChannelStatistics(BuildConfig.DEBUG, this);
		setContentView(R.layout.activity_login);
		
		if (instance == null){
			instance = this;
		}
		
		JNIProxy.initMatrix(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	AlertDialog.Builder queryDialogBuilder(String title, String content, String negativeButtonText) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
    }

	/**
	 * On key-down of back this shows a quit confirmation. The back key is taken here, so that the
	 * dialog alone decides; other keys are passed to the superclass.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: {
				queryDialogBuilder(getString(R.string.app_name).toString(), getString(R.string.query_quit).toString(), getString(R.string.cancel).toString())
                        .setIcon(R.drawable.icon)
                        .setPositiveButton(getString(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                quitGame();
                            }
                        }).show();

			}
			break;
			}
		}

		// Back returns true on both key-down and key-up, so the superclass never handles it; every
		// other key is passed on.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}

	void quitGame() {
		// s_activity is finished first when it is set, so confirming quit here also closes that
		// activity.
		if(JNIProxy.s_activity != null)
			JNIProxy.s_activity.finish();
		finish();
	}

	@Override
  	protected void onResume() {
  		super.onResume();	
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
}
