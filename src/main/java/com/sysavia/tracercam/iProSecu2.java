/*
 * Splash screen: it shows the main layout with no title bar, and after five seconds a Timer task
 * opens the main menu and finishes this activity. onDestroy cancels the timer, so leaving the
 * splash early stops the pending switch.
 */
package com.sysavia.tracercam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class iProSecu2 extends Activity {
	
	public static final String TAB_Hunt = "hunt";
	public static final String TAB_PHOTO = "Photo";
	public static final String TAB_SITE = "Site";
	public static final String TAB_SETTING = "Setting";
	public static final String TAB_NAME = "tab";
	
	private Context mContext;
	private Timer mTimer;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        
        setContentView(R.layout.main);
        mContext = this;
        
        /* delay to switch to main page */
        mTimer = new Timer();
        // Delay in milliseconds: 5000 means the switch happens five seconds after creation.
        mTimer.schedule(new SwitchToMainPage(), 5000L);
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the Timer's background thread, not the UI thread; it only starts an activity and
     * calls finish.
     */
    class SwitchToMainPage extends TimerTask {
        @Override
        public void run() {

            Intent intent = new Intent(mContext, iProSecuMainMenu.class);
			mContext.startActivity(intent);
			
			finish();
        }
    }
}
