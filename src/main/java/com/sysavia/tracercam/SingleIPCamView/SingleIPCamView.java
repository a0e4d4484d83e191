/*
 * Shows a full-screen live view of one IP camera, or one DVR channel, at a time, paging between
 * them with a ViewPager of SingleIPCamPageFragment pages indexed by mCurrentPage. onCreate reads
 * the selection from IPCamApplication or from push-notification extras, builds the pager, and
 * stacks four button fragments in one container, showing the bar that fits the mode. Three state
 * flags (PTZ, edit and slideshow) decide which menu onPrepareOptionsMenu inflates and what Back
 * and Up do, and goNormalState clears all three. The pager, menu, bars and page indices are static
 * so the static helpers setTapLandscapeControlBar and changePage can work without an instance.
 * While the activity is resumed, a background thread checks the stream's frame count every ten
 * seconds.
 */
package com.sysavia.tracercam.SingleIPCamView;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.IPCamService;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.LogBrowser.DvrPlaybackSetting;
import com.sysavia.tracercam.LogBrowser.DvrPlaybackView;
import com.sysavia.tracercam.LogBrowser.LogBrowser;
import com.sysavia.tracercam.LogBrowser.LogBrowserDvrSetting;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.HuntNetworkCallback;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.LiveNodeEntry;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleDvrView.DvrSnapshotDialog;
import com.sysavia.tracercam.SingleDvrView.SingleDVRButtonFragment;
import com.sysavia.tracercam.ViewPagerFixed;
import com.sysavia.tracercam.setting.SettingView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

public class SingleIPCamView extends AppCompatActivity implements SingleTabButtonFragment.ButtonListener{
	
    private static final String TAG = "SingleIPCamView";
	private FragmentManager	mFragmentManager;
	/**
	 * Static, like the other view fields below, so the static methods setTapLandscapeControlBar
	 * and changePage can reach them; each onCreate overwrites them with the newest activity's
	 * objects.
	 */
	private static SingleIPCamPagerAdapter mPagerAdapter;
	/**
	 * Cached page at mCurrentPage; almost every method fetches it again from mPagerAdapter before
	 * use, because the current page can change between calls.
	 */
	private static SingleIPCamPageFragment	mFragment;
	private SingleTabButtonFragment 		tabButton;
	private SingleDVRButtonFragment 		dvrButton;
	private SinglePTZButtonFragment 		ptzButton;
	private SingleDigitFragment 		digitFragment;
	private static ViewPagerFixed				mViewPager;
	private static ActionBar					actionBar;
	private static PagerTabStrip 			mPagerStrip;
	protected NodeConnection mConnection;
	private static LinearLayout				mButtonBar;
	private static Menu						mOptionsMenu;
	public IPCamPool			mIPCamPool;
	/**
	 * Camera at mCurrentPage in IPCam mode, kept in step by onCreate, onResume and pageOnChange;
	 * it is not updated in DVR mode.
	 */
	private IPCamController        			mIPCamSelected;
	private DvrController			   			mDvrSelected;
	/**
	 * Index of the selected DVR in mIPCamPool, used with updateDvr and as the edit position in DVR
	 * mode.
	 */
	private int			   						mDvrSelectedSN;
	
	private static AlertDialog.Builder		dialog;
	/**
	 * True while the slideshow runnable is scheduled; startSlideShow sets it and only
	 * goNormalState clears it.
	 */
	private static boolean					mSlideState;
	
	private boolean							mEditState = false;
	private boolean							mPTZState = false;
	
	private Handler							slideHandler = new Handler();
	private LocalHandler                    mLocalHandler = null;
    private ArrayList<LiveNodeEntry>        mNodeEntries	= new ArrayList<LiveNodeEntry>();    
	public boolean							isAudio;
	public boolean							isSDCard;
	private boolean							isAudioPlaying = false;
	private boolean							isChating = false;
	/**
	 * In IPCam mode this is the camera index into mIPCamPool; in DVR mode it is the channel
	 * number. mTotalPage is the camera count or the DVR's video channel count.
	 */
	public static int						mCurrentPage;
	public static int						mTotalPage;
	private String[]						mCameraAllName;
	/**
	 * Milliseconds between slides, read in onCreate from the INTERVAL preference, with
	 * SettingView.duration as the default.
	 */
	private long							duration;// slide show interval
	private static IPCamApplication 		mIPCamApplication;
	public static boolean					isLandscape;
	private AudioDialog				mAudioDialog;
	private boolean mFwIsNew;
	private static Context	mContext;
	private SharedPreferences				settings;
	public static final int MSG_FLING_UP    = 0x8051;
	public static final int MSG_FLING_DOWN = 0x8052;
	public static final int MSG_FLING_LEFT = 0x8053;
	public static final int MSG_FLING_RIGHT = 0x8054;
	public static boolean recPlaybackMsg = false;
	/**
	 * PTZ speed from 0 to 9, equal to its row in the speed dialog. tmp_PTZSpeed holds a pending
	 * choice until OK is pressed, so Cancel leaves PTZSpeed unchanged.
	 */
	private int PTZSpeed = 5;
	private int tmp_PTZSpeed = 5;

    /**
     * Loop flag for the speed-test thread. onPause clears it so the loop ends within one 100 ms
     * sleep; onResume sets it again and starts a fresh thread if the old one has finished.
     */
    private boolean isNetwortStatusThread = true;
    private Runnable mSpeedTest;
    private Thread mSpeedThread;

    /**
     * Set in onCreate to 1 when the selected camera is a video server and to 0 otherwise or in DVR
     * mode; -1 is the intent default when the extra is absent.
     */
    public static int isVideoServer = -1;
    private Calendar mCalendar;
	private Runnable slideShow = new Runnable() {
		public void run() {
			// Moves forward one page and wraps around: with mTotalPage 3, page 2 goes to page 0.
			if (mCurrentPage < mTotalPage -1)
				mViewPager.setCurrentItem(mCurrentPage + 1);
			else
				mViewPager.setCurrentItem(0);
			
			// Reposts itself, so slides keep advancing until onPause or goNormalState removes the
			// callback.
			slideHandler.postDelayed(this, duration);
		}
	};


	DialogInterface.OnClickListener channelSelected = new DialogInterface.OnClickListener() {
		// The chosen list row is used directly as the page index.
		public void onClick(DialogInterface di, int position) {
			if(mIPCamApplication.inIPCamMode()) {
				if (mIPCamSelected.getSite().isVideoServer()) {
					mFragment.setVideoServerVisible();
					mViewPager.setCurrentItem(position);
				} else {
					mViewPager.setCurrentItem(position);
					// Firmware rule repeated throughout the class: an empty MAC means old
					// firmware, a push state other than NOT_SET means new firmware, and NOT_SET
					// also means old firmware. The page fragment shows or hides its
					// firmware-dependent controls to match.
					if (mIPCamSelected.getSite().getMac().equals("")) {
						mViewPager.setCurrentItem(position);
						mIPCamApplication.enterFwIsOld();
						mFragment.setFwIsOldInvisible();
					} else if (!mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
						mViewPager.setCurrentItem(position);
						mIPCamApplication.enterFwIsNew();
						mFragment.setFwIsNewVisible();
					} else {
						mViewPager.setCurrentItem(position);
						mIPCamApplication.enterFwIsOld();
						mFragment.setFwIsOldInvisible();
					}
					// Refreshes the tab bar and the page's controls from the selected camera's SD
					// card, audio, PTZ, alarm and two-way flags.
					tabButton.SetSDCardTabBar(mIPCamSelected.getState().isSDCard());
					tabButton.SetAudioTabBar(mIPCamSelected.getState().isAudio);
					mFragment.setDeviceFunction(mIPCamSelected.getState().isPTZ,
												 mIPCamSelected.getState().isAlarm(),
												 mIPCamSelected.getState().isSDCard(),
												 mIPCamSelected.getState().is2way,
												 mIPCamSelected.getState().isAudio);
				}
			} else {
				// DVR mode only switches the channel page.
				mViewPager.setCurrentItem(position);
			}
			
			di.dismiss();
		}
	};
	

	DialogInterface.OnClickListener streamSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int position) {
			boolean sel_stream = false;
			// Row 1 is high quality and row 0 is medium, so position 1 gives sel_stream true.
			if(position == 1){
                sel_stream = true;
            }
			// Acts only when the choice differs from the stored setting, so picking the current
			// row just dismisses the dialog.
			if(mIPCamApplication.inIPCamMode() && sel_stream != mIPCamSelected.getSite().getHighQuality())
			{
                // Audio and chat are stopped before the stream restarts. The site's quality flag
                // is then written back to the pool and the page's video is started again with it.
                setAudio(false);
                setChat(false);
                mIPCamSelected.getSite().setHighQuality(sel_stream);
                mIPCamPool.updateIPCam(mCurrentPage, mIPCamSelected.getSite());
                mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                mFragment.startVideo();
			}
			else if(mIPCamApplication.inDvrMode() && sel_stream!=mDvrSelected.getSite().getNVRchResoluation(mCurrentPage))
			{
                Log.e("resTest","streamSelected...nvr");
				// In DVR mode quality is stored per channel, keyed by the channel number
				// mCurrentPage, on the DVR's site.
				mDvrSelected.getSite().setNVRchResoluation(mCurrentPage, sel_stream);
				mIPCamPool.updateDvr(mDvrSelectedSN, mDvrSelected.getSite());
				mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				mFragment.startVideo();
			}
			
			di.dismiss();
		}
	};
	
	
	DialogInterface.OnClickListener loadPointSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int position) {
			if(mIPCamApplication.inIPCamMode())
			{
				Intent intent = new Intent(mContext, IPCamService.class);
				intent.putExtra("Command", IPCamService.COMMAND_IPCAM_PTZ_LOAD_POINT);// go to IPCam PTZ preset point
				intent.putExtra("IPCamId", mIPCamSelected.getSite().getId());
				// List rows start at 0 and presets at 1, so row 0 ("Point1") sends preset 1.
				intent.putExtra("IPCamPTZCommand", position + 1);
				startService(intent);
			}
			else if(mIPCamApplication.inDvrMode())
			{
				Intent intent = new Intent(mContext, IPCamService.class);
				intent.putExtra("Command", IPCamService.COMMAND_DVR_PTZ_LOAD_POINT);// go to DVR PTZ preset point
				intent.putExtra("DvrId", mDvrSelected.getSite().getId());
				intent.putExtra("DvrPTZCommand", position + 1);
				// DVR preset commands also carry the channel, which is the current page.
				intent.putExtra("DvrChannel", SingleIPCamView.this.mCurrentPage);
				startService(intent);
			}
			
			di.dismiss();
		}
	};

	DialogInterface.OnClickListener savePointSelected = new DialogInterface.OnClickListener() {
		// Uses the same row-to-preset numbering as loadPointSelected; only the service commands
		// differ.
		public void onClick(DialogInterface di, int position) {
			if(mIPCamApplication.inIPCamMode())
			{
				Intent intent = new Intent(mContext, IPCamService.class);
				intent.putExtra("Command", IPCamService.COMMAND_IPCAM_PTZ_SAVE_POINT);// save IPCam PTZ preset point
				intent.putExtra("IPCamId", mIPCamSelected.getSite().getId());
				intent.putExtra("IPCamPTZCommand", position + 1);
				startService(intent);
			}
			else if(mIPCamApplication.inDvrMode())
			{
				Intent intent = new Intent(mContext, IPCamService.class);
				intent.putExtra("Command", IPCamService.COMMAND_DVR_PTZ_SAVE_POINT);// save DVR PTZ preset point
				intent.putExtra("DvrId", mDvrSelected.getSite().getId());
				intent.putExtra("DvrPTZCommand", position + 1);
				intent.putExtra("DvrChannel", SingleIPCamView.this.mCurrentPage);
				startService(intent);
			}
			
			di.dismiss();
		}
	};
	
	DialogInterface.OnClickListener PTZSpeedSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int position) {
			// Only records the tapped row, which equals the speed because the rows list 0 to 9;
			// the OK button in showPTZSpeedDialog commits it.
			tmp_PTZSpeed = position;
		}
	};
	
	private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mCalendar.set(Calendar.MINUTE, minute);
			mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Converts the calendar's time to whole seconds since the epoch, cast to int, and
			// stores it in IPCamApplication before DvrPlaybackView is opened.
			int brokenTime = (int)(mCalendar.getTimeInMillis()/1000);
			IPCamApplication.getInstance().setDvrPlaybackTime(brokenTime);
			
			Intent intent = new Intent(SingleIPCamView.this, DvrPlaybackView.class);
			startActivity(intent);
		}
	};
	
	ViewPager.OnPageChangeListener pageOnChange = new ViewPager.OnPageChangeListener(){
		public void onPageScrollStateChanged(int arg0) {
			
		}
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		public void onPageSelected(int arg0) {
			// mFragment is fetched while mCurrentPage still points at the old page, so the
			// setAudio and setChat calls below stop audio and chat on the page being left, before
			// the index moves to arg0.
			mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
			setAudio(false);
			setChat(false);
			if(mIPCamApplication.inIPCamMode()) {
				// The new index goes through IPCamApplication and is read back, so mCurrentPage
				// always matches what the application has stored.
				mIPCamApplication.setIPCamSelected(arg0);
				mCurrentPage = mIPCamApplication.getIPCamSelected();
				mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
			}
			else{
				mIPCamApplication.setChannelSelected(arg0);
				mCurrentPage = mIPCamApplication.getChannelSelected();
			}
			mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
			// The newly selected page starts its video, checks its functions again and takes the
			// current orientation.
			mFragment.startVideo();
			mFragment.detect_functions_statement();
			if (isLandscape)
				mFragment.setLandscape();
			else
				mFragment.setPortrait();
			if(mIPCamApplication.inIPCamMode()) {
				// Video servers get their own tab bar and skip the firmware and capability checks.
				if (mIPCamSelected.getSite().isVideoServer()) {
					mFragment.setVideoServerVisible();
					tabButton.SetVideoServerTabBar(true);
				} else {
					tabButton.SetVideoServerTabBar(false);
					if (mIPCamSelected.getSite().getMac().equals("")) {
					mIPCamApplication.enterFwIsOld();
                    mFragment.setFwIsOldInvisible();
					}    
					else if (!mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
						mIPCamApplication.enterFwIsNew();
						mFragment.setFwIsNewVisible();
					} else {
						mIPCamApplication.enterFwIsOld();
                        mFragment.setFwIsOldInvisible();
					}
					tabButton.SetSDCardTabBar(mIPCamSelected.getState().isSDCard());
					tabButton.SetAudioTabBar(mIPCamSelected.getState().isAudio);
					mFragment.setDeviceFunction(mIPCamSelected.getState().isPTZ,
												 mIPCamSelected.getState().isAlarm(),
												 mIPCamSelected.getState().isSDCard(),
												 mIPCamSelected.getState().is2way,
												 mIPCamSelected.getState().isAudio);
				}
			}
		}	
	};

	/**
	 * Order matters here. The selection must be in IPCamApplication before the mode checks. The
	 * adapter and all pages must exist before onConfigurationChanged, which fetches the current
	 * page. That call then applies the orientation and restarts any audio flagged for resume.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e(TAG, "singleIpcam...onCreate");

		settings = getSharedPreferences("SETTING", 0);
        duration= settings.getLong("INTERVAL", SettingView.duration);
        mContext = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIPCamApplication = (IPCamApplication)getApplication();
        mIPCamPool = mIPCamApplication.getIPCamPool();
        isVideoServer = getIntent().getIntExtra("isVideoServer", -1);
        // opened from a push notification
        if (getIntent().getBooleanExtra("FROM_PUSH", false)) {
        	String MAC = getIntent().getStringExtra("PUSH_NODE_MAC");
        	// An unknown MAC shows a toast and ends the activity before any view is built.
        	NodeController pushNode = mIPCamPool.getNodeByMac(MAC);
        	if (pushNode == null) {
        		Toast.makeText(this, R.string.alert_dialog_no_node, Toast.LENGTH_LONG).show();
        		finish();
        		return;
        	}
        	int index = mIPCamPool.getIndexIPCamByMac(MAC);
        	mIPCamApplication.setIPCamSelected(index);
        	mIPCamApplication.enterFwIsNew();
            Parameters.DeviceType deviceType = (Parameters.DeviceType) getIntent().getSerializableExtra("EXTRA_TARGET_DEVICE");
            if (deviceType == Parameters.DeviceType.IPCam || deviceType == Parameters.DeviceType.VideoServer) {
            	mIPCamApplication.setEnterMode(1);// IPCam mode
            } else if (deviceType == Parameters.DeviceType.NVR) {
            	mIPCamApplication.setEnterMode(2);// DVR mode
            	// For an NVR push, the DVR's pool index is looked up by the node's id, and channel
            	// 0 is opened.
            	mIPCamApplication.setDvrSelected(mIPCamPool.getDvrSnById(pushNode.getSite().getId()));
            	mIPCamApplication.setChannelSelected(0);
            }
            // Marks audio as playing so the onConfigurationChanged call at the end of onCreate
            // turns audio on for the pushed device.
            isChating = true;
            isAudioPlaying = true;
        }
        
        // Only schedules a menu rebuild; the menu is prepared later, after the selection fields
        // below are set.
        supportInvalidateOptionsMenu();
        actionBar = this.getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
    	actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        setContentView(R.layout.single_view);
        mPagerStrip = (PagerTabStrip)findViewById(R.id.pager_tab_strip);
        mPagerStrip.setTabIndicatorColorResource(R.color.white);
        mViewPager = (ViewPagerFixed)findViewById(R.id.single_viewpager_fragment);
        mButtonBar = (LinearLayout) findViewById(R.id.tab_button);
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction ft;
		ft = mFragmentManager.beginTransaction();
		// All four button fragments share the tab_button container, and show or hide decides which
		// one is visible.
		tabButton = new SingleTabButtonFragment();
		dvrButton = new SingleDVRButtonFragment();
		ptzButton = new SinglePTZButtonFragment();
		digitFragment = new SingleDigitFragment();
		ft.add(R.id.tab_button, tabButton, "tabButtons");
		ft.add(R.id.tab_button, dvrButton, "dvrButtons");
		ft.add(R.id.tab_button, ptzButton, "ptzButtons");
		ft.add(R.id.tab_button, digitFragment, "digitFragment");
		// IPCam mode shows the tab bar and DVR mode shows the DVR bar; the PTZ bar and the digit
		// bar start hidden either way.
		if(mIPCamApplication.inIPCamMode()){
			ft.hide(dvrButton);
			mCurrentPage = mIPCamApplication.getIPCamSelected();
			mTotalPage = mIPCamPool.getIpcamSize();
			mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
			// Page names are loaded only in IPCam mode; in DVR mode mCameraAllName is left as it
			// is when passed to the adapter.
			mCameraAllName = mIPCamPool.getAllIpcamName();
	        isSDCard = mIPCamSelected.getState().isSDCard();
	        isAudio = mIPCamSelected.getState().isAudio;
	        if (tabButton != null) {
	        	tabButton.SetSDCardTabBar(isSDCard);
	        	tabButton.SetAudioTabBar(isAudio);
	        }
	        isVideoServer = (mIPCamSelected.getSite().isVideoServer()? 1: 0);
		}else{	
			ft.show(dvrButton);
			ft.hide(tabButton);
			mDvrSelectedSN = mIPCamApplication.getDvrSelected();
			mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
			mCurrentPage = mIPCamApplication.getChannelSelected();
			// In DVR mode the page count is the DVR's number of video channels.
			mTotalPage = mDvrSelected.getState().getVideoNumber();
			isVideoServer = 0;
		}
		ft.hide(ptzButton);
		ft.hide(digitFragment);
		ft.commit();
		mPagerAdapter = new SingleIPCamPagerAdapter(getSupportFragmentManager(), mTotalPage, mCameraAllName, mIPCamApplication.inIPCamMode());
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mCurrentPage);
		// create all pages
		for(int i=0;i<mTotalPage;i++){
			mPagerAdapter.setItem(i);
		}
		// Runs the orientation setup once now, for the starting configuration.
		onConfigurationChanged(getResources().getConfiguration());
        // this thread for testing video speed
        mSpeedTest = new Runnable() {
            @Override
            public void run() {
            // Every 10 seconds the parser's frame count is read and reset. Fewer than 100 frames
            // in that window (below about 10 fps), while the open-stream result is 1, shows a
            // toast; a count of -1 skips the check.
            HuntStreamManager StreamManager = HuntStreamManager.getInstance();
            Date start = Calendar.getInstance().getTime();
            long threshold = 10000;//test 10 sec
            int s32FrameCount = 0;
            while(isNetwortStatusThread)
            {

                Date current = Calendar.getInstance().getTime();
                long diff =  current.getTime()-start.getTime();
                if(diff>threshold){


                    s32FrameCount = StreamManager.getStreamParserFrameCount();
                    if(s32FrameCount!=-1&&s32FrameCount<100&&StreamManager.getOpenStreamResult() == 1)
                    {
                        ((Activity) mContext).runOnUiThread(new Runnable() {

                             @Override

                             public void run() {

                                 Toast.makeText(mContext, "Stream is too slow!!!", Toast.LENGTH_SHORT).show();

                            }

                        });
                    }
                    Log.e("testtest","diff="+(diff)+" ;s32FrameCount="+s32FrameCount);
                    // Resetting the count and moving start to now makes each window count only its
                    // own frames.
                    StreamManager.setStreamParserFrameCount(0);
                    start = current;
                }
                try {
                    // Polls every 100 ms so the loop notices the cleared flag soon after onPause.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e("testtest","end..............testConnectSpeed"+isNetwortStatusThread);
            }
        };
        Thread testConnectSpeed = new Thread(mSpeedTest);
        mSpeedThread = testConnectSpeed;
        if(!testConnectSpeed.isAlive()){
            testConnectSpeed.start();
        }
        Log.e("testtest", "000 testConnectSpeed.isAlive()="+testConnectSpeed.isAlive());
    }
    @Override
    protected void onResume() {
        Log.e(TAG, "singleIpcam...onResume");
        super.onResume();
    	
    	if(mIPCamApplication.inIPCamMode()){
    		mCurrentPage = mIPCamApplication.getIPCamSelected();
    		mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
		} else 
			mCurrentPage = mIPCamApplication.getChannelSelected();
        if (mPTZState)
            mFragment.setPTZon();
        if (mEditState) {
            mFragment.setEditBtnVisible();
        }
        if (mSlideState)
            slideHandler.postDelayed(slideShow, duration);
        if (!isNetwortStatusThread) {
            isNetwortStatusThread = true;
            // A new Thread is created because a Thread that has finished cannot be started again.
            if (!mSpeedThread.isAlive()) {
                mSpeedThread = new Thread(mSpeedTest);
                mSpeedThread.start();
            }
        }
        // The page listener is attached only while resumed; onPause detaches it, so page changes
        // while paused do not run pageOnChange.
        mViewPager.setOnPageChangeListener(pageOnChange);
    }
    @Override
    protected void onPause() {
        Log.e(TAG, "singleIpcam...onPause");
        // Stops the slideshow timer, audio, chat and the speed-test loop.
        if(mSlideState)
        	slideHandler.removeCallbacks(slideShow);
		mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
        setAudio(false);
        setChat(false);
        isNetwortStatusThread = false;
        mViewPager.setOnPageChangeListener(null);
        super.onPause();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        LogUtil.i(TAG, "onConfigurationChanged");
        // After a rotation, audio is restored from isAudioPlaying, and chat from the stream
        // manager's chat state.
        if (isAudioPlaying)
        	setAudio(true);
        if (HuntStreamManager.getInstance().isChatOn())
        	setChat(true);
        mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
        // Landscape goes full screen and hides the button bar, tab strip and action bar; PTZ or
        // edit state is left first through goNormalState.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    				            WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mButtonBar.setVisibility(View.GONE);
			mPagerStrip.setVisibility(View.GONE);
			actionBar.hide();
			if (mEditState ||mPTZState)
				goNormalState();
			isLandscape = true;
			supportInvalidateOptionsMenu();
			mFragment.setScreen(isLandscape);
			// Both orientations pass the new flag to the page and to the tab button's audio
			// control.
			mFragment.setDigitZoomOn();
			tabButton.SetAudioLandscapeState(isAudioPlaying, isLandscape);
        } else {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mButtonBar.setVisibility(View.VISIBLE);
			mPagerStrip.setVisibility(View.VISIBLE);
			actionBar.show();
			isLandscape = false;
			supportInvalidateOptionsMenu();
			mFragment.setScreen(isLandscape);
			mFragment.setDigitZoomOn();
			tabButton.SetAudioLandscapeState(isAudioPlaying, isLandscape);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
 	   super.onCreateOptionsMenu(menu);
 	   return true;
    }
    
    /**
     * The menu is cleared and rebuilt on every call. mOptionsMenu is only reassigned in the normal
     * branch, so in PTZ, edit or slide state it still points at the last normal menu. Code
     * elsewhere addresses items by index: 0 is chat, 1 is audio, 2 is PTZ, 3 is always re-shown in
     * landscape, 4 is alarm and 5 is SD card; the slideshow item is found by id. Reordering the menu
     * resources breaks those calls.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {// called after supportInvalidateOptionsMenu
 	   super.onPrepareOptionsMenu(menu);
       menu.clear();
       // PTZ state gets the PTZ menu, edit or slide state leaves the menu empty, and normal state
       // gets the menu for the current mode.
       if(mPTZState)
       new MenuInflater(getApplication()).inflate(R.menu.menu_ptz_ipcam, menu);
       else if(!mEditState && !mSlideState){
	       if(mIPCamApplication.inIPCamMode()){
	           new MenuInflater(getApplication()).inflate(R.menu.menu_single_ipcam, menu);
	            // Video servers skip the tab bar capability refresh.
	            if (!mIPCamSelected.getSite().isVideoServer()) {
		            boolean sdCard = mIPCamSelected.getState().isSDCard();
		            boolean isAudio = mIPCamSelected.getState().isAudio;
		            tabButton.SetDeviceValue(sdCard, isAudio);
	            }
	       }
	       else
	    	   new MenuInflater(getApplication()).inflate(R.menu.button_quad_slide, menu);
		    mOptionsMenu = menu;
       }
	    return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean isVideoServer = false;
		mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
		// A new LocalHandler, bound to the page's activity, is created on each selection. It turns
		// network callback results into toasts.
		mLocalHandler = new LocalHandler(mFragment.getActivity());
		switch (itemId) {
			case android.R.id.home:
		        // Up finishes only from normal state, stopping video first in IPCam mode; from
		        // PTZ, edit or slide state it returns to normal state instead.
		        if(!mEditState && !mPTZState && !mSlideState){
	       	        if(mIPCamApplication.inIPCamMode()) {
	       	    		mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
	       	    		mFragment.stopVideo();
	        	    }
		            setResult(RESULT_CANCELED);
		            finish();
		        }else
		        	goNormalState();
				return true;
			case R.id.menu_slide: 
				if(mIPCamApplication.inIPCamMode()) {
					// A slideshow needs at least two pages, so a single camera or a single DVR
					// channel only shows a warning.
					if(mIPCamPool.getIpcamSize() == 1) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
						dialog.setTitle(R.string.title_warning).setMessage(
								R.string.warning_mesg_AutoPlay_IPCam).setNegativeButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								});
						dialog.show();
					} else
						startSlideShow();
				} 
				else {
					int DVR_size = mDvrSelected.getState().getVideoNumber();
					Log.d(TAG, "DVRSize = "+DVR_size);
					if(DVR_size == 1) {//warn for dvr
						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
						dialog.setTitle(R.string.title_warning).setMessage(
								R.string.warning_mesg_AutoPlay_DVR).setNegativeButton("OK",             
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								});
						dialog.show();
					}
					else
						startSlideShow();
				}
				return true;
			case R.id.menu_edit:
				if (!mEditState) {
					setAudio(false);
					setChat(false);
					Intent intent = new Intent(this, ListNodeEditTabLayout.class);
					if(mIPCamApplication.inIPCamMode()) {
						// A null UID opens the editor in add mode (1); otherwise it opens in
						// settings mode (2).
						if (mIPCamPool.getIPCam(mCurrentPage).getSite().getUid() == null ) {
							intent.putExtra("EditMode", 1);//add
						} else 
							intent.putExtra("EditMode", 2);//setting,normal 
						isVideoServer = mIPCamPool.getIPCam(mCurrentPage).getSite().isVideoServer();
					} else {
						if (mIPCamPool.getDvr(mDvrSelectedSN).getSite().getUid() == null ) 
							intent.putExtra("EditMode", 1);//add
						else 
							intent.putExtra("EditMode", 2);//setting,normal 
					}
					intent.putExtra("IsFromEdit", true);
					// The edit position is a camera index in IPCam mode and the DVR's pool index
					// in DVR mode.
					intent.putExtra("selectEditPosition", mIPCamApplication.inIPCamMode() ? mCurrentPage : mDvrSelectedSN);
					// Video servers get a warning instead of the editor. This local isVideoServer
					// is set only in IPCam mode, so it stays false in DVR mode.
					if (isVideoServer) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
						dialog.setTitle(R.string.title_warning).setMessage(
								R.string.warning_mesg_Edit_Videoserver).setNegativeButton("OK",             
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								});
						dialog.show();
					} else
						startActivity(intent);
				}
				return true;
			case R.id.menu_load:
				showPTZPresetPointDialog(true);
				return true;
			case R.id.menu_save:
				showPTZPresetPointDialog(false);
				return true;
			case R.id.menu_speed:
					showPTZSpeedDialog();
				return true;
			case R.id.single_btn_alarm:
				if(mIPCamApplication.inIPCamMode())
				{
					// The request goes to the camera or, in DVR mode, to the current channel; the
					// callback's value is shown as a string-resource toast through mLocalHandler.
					mIPCamSelected.setAlarmOut(new HuntNetworkCallback(){
						public void onGetResponse(int val) {
							mLocalHandler.showToast(val);
						}
					});
				}
				else
				{
					mDvrSelected.setAlarmOut(mCurrentPage, new HuntNetworkCallback(){
						public void onGetResponse(int val) {
							mLocalHandler.showToast(val);
						}
					}, mContext);
				}
				return true;
			case R.id.single_btn_audio:
				// Toggles audio based on the stream manager's current state and gives menu item 1
				// the matching icon.
				if(HuntStreamManager.getInstance().isAudioOn())
				{
					mOptionsMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.audio_mute));
					setAudio(false);					
				}
				else
				{
					mOptionsMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.audio_out));
					setAudio(true);
				}
				return true;
			case R.id.single_btn_chat:
				// Turning chat off also turns audio off and updates both icons; turning chat on
				// leaves audio as it is.
				if(HuntStreamManager.getInstance().isChatOn())
				{
					mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.chatting_off));
					setChat(false);
					mOptionsMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.audio_mute));
					setAudio(false);
				}
				else
				{
					mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.chatting_on));
					setChat(true);
				}
				return true;
			case R.id.single_btn_record:
				if(mIPCamApplication.inIPCamMode())
				{
					mIPCamSelected.setLiveRecord(new HuntNetworkCallback(){
						public void onGetResponse(int val) {
							mLocalHandler.showToast(val);
						}
					});
				}
				else
				{
					mDvrSelected.setLiveRecord(mCurrentPage, new HuntNetworkCallback(){
						public void onGetResponse(int val) {
							mLocalHandler.showToast(val);
						}
					});
				}
				return true;
			case R.id.single_btn_snapshot:
				if(mIPCamApplication.inIPCamMode())
				{
					// IPCam snapshots use the page's image view; DVR snapshots take its current
					// image along with the channel.
					new SnapshotDialog(mFragment.getActivity(), mIPCamSelected,
						      mFragment.getImageView(),false).show();
				}
				else
				{
					new DvrSnapshotDialog(mFragment.getActivity(), mDvrSelected, mCurrentPage,
							mFragment.getImageView().getImage(),false).show();
				}
				return true;
			// Routed through buttonClickListener with MSG_PTZ, the same path the digit PTZ button
			// uses.
			case R.id.single_ptz_control :
				// MSG_PTZ: digit PTZ button
				((SingleTabButtonFragment.ButtonListener) mFragment.getActivity()).buttonClickListener(MSG_PTZ);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back works like Up, finishing from normal state and otherwise returning to normal state,
		// but it calls no stopVideo. The key is consumed in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if(!mEditState && !mPTZState && !mSlideState){
		          
		            setResult(RESULT_CANCELED);
		            finish();
		        }
		        else
		        	goNormalState();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void startSlideShow() {
		// Needs mOptionsMenu to hold the normal menu, whose slide item is hidden here;
		// goNormalState shows it again.
		mSlideState = true;
		slideHandler.postDelayed(slideShow, duration);
		FragmentTransaction ft;
		ft = mFragmentManager.beginTransaction();
		ft.hide(tabButton);
		ft.commit();
		mOptionsMenu.findItem(R.id.menu_slide).setVisible(false);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.actionbar_stop);
    	ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}
	
	private void goNormalState() {
		// Clears all three state flags and undoes their effects: the slideshow timer, the touch
		// blocker that enterPTZ puts on the pager, and which bars are visible.
		mEditState = false;
		mPTZState = false;
		mSlideState = false;
		slideHandler.removeCallbacks(slideShow);
		mViewPager.setOnTouchListener(null);
		mPagerStrip.setVisibility(View.VISIBLE);
		FragmentTransaction ft;
		ft = mFragmentManager.beginTransaction();
		ft.hide(ptzButton);
		ft.hide(digitFragment);
		if(mIPCamApplication.inIPCamMode()){
			ft.show(tabButton);
			ft.hide(dvrButton);
		}else{
			ft.hide(tabButton);
			ft.show(dvrButton);
		}
		ft.commit();
		mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
		mFragment.setPTZoff();
		mFragment.setEditBtnInvisible();
		// The PTZ button is shown for a PTZ camera in IPCam mode or a PTZ channel in DVR mode.
		if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ
		  ||mIPCamApplication.inDvrMode() && mDvrSelected.getState().isPTZChannel(mCurrentPage))
			mFragment.setPTZBtnVisible();
		else
			mFragment.setPTZBtnInvisible();
		supportInvalidateOptionsMenu();
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.actionbar_back);
    	ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    	// supportInvalidateOptionsMenu only schedules a rebuild, so the menu is prepared directly
    	// here. This makes mOptionsMenu hold the normal menu before the slideshow item is shown on the next
    	// line.
    	onPrepareOptionsMenu(mOptionsMenu);
		mOptionsMenu.findItem(R.id.menu_slide).setVisible(true);
    	// In landscape this flips the visibility of the control bars.
    	setTapLandscapeControlBar();
	}

	@Override
	public void buttonClickListener(int buttonId) {
		// mFragment is fetched first so every case below acts on the current page.
		mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
		switch (buttonId) {
		case MSG_PTZ:// digit PTZ
			// PTZ is refused while the slideshow runs.
			if(!mSlideState)
				enterPTZ();
			else
				Toast.makeText(mContext, "auto play can't use PTZ", Toast.LENGTH_SHORT).show();
			break;
		case MSG_PTZ_ZOOM_IN:
			// Zoom in, zoom out and home send codes 4, 5 and 6 to the page's PTZ service. In IPCam
			// mode only PTZ cameras receive them; in DVR mode every channel does.
			if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
				mFragment.initiatePTZService(4);
			else if(mIPCamApplication.inDvrMode())
				mFragment.initiateDvrPTZService(4);
			break;
		case MSG_PTZ_ZOOM_OUT:
			if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
				mFragment.initiatePTZService(5);
			else if(mIPCamApplication.inDvrMode())
				mFragment.initiateDvrPTZService(5);
			break;
		case MSG_PTZ_HOME:
			if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ)
				mFragment.initiatePTZService(6);
			else if(mIPCamApplication.inDvrMode())
				mFragment.initiateDvrPTZService(6);
			break;
		case MSG_SWITCH_PTZ:// PTZ
			enterPTZ();
			break;
		case MSG_SWITCH_AUDIO:// DVR audio
			// Flips audio from the stream manager's current state.
			setAudio(!HuntStreamManager.getInstance().isAudioOn());
			break;
		case MSG_SDCARD:// IPCam event
			if(mIPCamApplication.inIPCamMode()) {
				mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
		        mFragment.stopVideo();
		    }
			// recPlaybackMsg is cleared, playback detection is requested, and the flag is then
			// polled up to four times at 100 ms (about 400 ms at most) before hasPlayBack is
			// checked.
			recPlaybackMsg = false;
			mIPCamSelected.detectPlayBack();
			for(int i = 0;i<=3; i++)
			{
				if(recPlaybackMsg)
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Empty MAC means unsupported authentication, NOT_SET means unsupported firmware, and
			// anything else goes on to the playback check.
			if(mIPCamSelected.getSite().getMac().equals("")) {
				Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
			}
			else if (!mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
				if(mIPCamSelected.getState().hasPlayBack)
					showIPCamSDCard();
				else
					Toast.makeText(mContext, this.getResources().getString(R.string.sd_card_unable), Toast.LENGTH_SHORT).show();
			}
			else if (mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
				Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
			}
			break;
		case MSG_EVENT_SEARCH:// NVR event
			// NVR event search and time search apply the same MAC and push-state rule to the DVR's
			// site.
			if(mDvrSelected.getSite().getMac().equals("")) { 
				Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
			}
			else if (!mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
				DvrEventSearch();
			}
			else if (mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
				Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
			}
			break; 
		
		case MSG_TIME_SEARCH:// DVR time search
			if(mDvrSelected.getSite().getMac().equals("")) { 
				Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
			}
			else if (!mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
				DvrTimeSearch();
			}
			else if (mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
				Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
			}
			break; 
			
		case MSG_SWITCH_CHANNEL:// select channel
			
			// The picker opens only when there is more than one page. List 1 shows camera names
			// and list 2 shows DVR channels; with a single page the method returns without doing
			// anything.
			if(mIPCamApplication.inIPCamMode() && mIPCamPool.getIpcamSize() > 1)
			{
				if(mIPCamSelected.getState().isVideoServer)
				{				
					showSwitchChannelDialog(1);
				}
				else
					showSwitchChannelDialog(1);
			}
			else if(mIPCamApplication.inDvrMode() && mDvrSelected.getState().getVideoNumber() > 1)
				showSwitchChannelDialog(2);
			else
				return;
			break;
		case MSG_SWITCH_STREAM:// select stream
			if(mIPCamApplication.inIPCamMode()) {
				// Stream choice is gated by the same MAC and push-state rule, applied to the
				// camera or to the DVR.
				if(mIPCamSelected.getSite().getMac().equals("")) {
					Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
				}
				else if (!mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
					showSwitchStreamDialog();
				}
				else if (mIPCamSelected.getSite().getPushState().equals("NOT_SET")) {
					Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				if(mDvrSelected.getSite().getMac().equals("")) {
					Toast.makeText(mContext, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
				}
				else if (!mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
					showSwitchStreamDialog();
				}
				else if (mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
					Toast.makeText(mContext, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}
	private void showSwitchChannelDialog(int i) {
		// Builds a single-choice list preselected at mCurrentPage; case 3 preselects the
		// application's video-server channel instead. Every case uses channelSelected, so the
		// chosen row is applied as the page index.
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		switch(i) {
		case 1:
			dialog.setTitle(R.string.select_ipcam);
			dialog.setSingleChoiceItems(mIPCamPool.getAllIpcamName(), mCurrentPage, channelSelected);
			dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			}).create().show();
			break;
		case 2:
			int size = mDvrSelected.getState().getVideoNumber();
			dialog.setTitle(R.string.select_channel);
			dialog.setSingleChoiceItems(mDvrSelected.getSite().getChannelArray(size), mCurrentPage, channelSelected);
			dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			}).create().show();
			break;
		case 3:   // select Video Server channel
			int size1 = mIPCamSelected.getState().getVideoNumber();
			dialog.setTitle("VideoServer CH Select :");
			dialog.setSingleChoiceItems(mIPCamSelected.getSite().getVideoServerChannelArray(size1), mIPCamApplication.getVideoServerChannelSelected(), channelSelected); 
			dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			}).create().show();
			break; 
			
		}
	}
	private void showSwitchStreamDialog() {
		NodeController node;
		// Preselects row 1 when the current setting is high quality and row 0 otherwise; in DVR
		// mode the setting is read for the current channel.
		if(mIPCamApplication.inIPCamMode()) {
			node = mIPCamSelected;
		} else {
			node = mDvrSelected;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.select_stream);
		if(mIPCamApplication.inIPCamMode())
		{
		 	dialog.setSingleChoiceItems(new CharSequence[]{
					getResources().getString(R.string.select_stream_medium),
					getResources().getString(R.string.select_stream_high)
			},node.getSite().getHighQuality()?1:0, streamSelected);
		}
		else
		{
		 	dialog.setSingleChoiceItems(new CharSequence[]{
					getResources().getString(R.string.select_stream_medium),
					getResources().getString(R.string.select_stream_high)
			},node.getSite().getNVRchResoluation(mCurrentPage)?1:0, streamSelected);
		}
		dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		}).create().show();
	}
	
	private void setAudio(boolean isPlaying) {
		// Applies audio to the current page and the tab button, and records it in isAudioPlaying,
		// which onConfigurationChanged uses to restore audio after a rotation.
		boolean isLandscape = this.isLandscape;
		mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
		mFragment.setAudio(isPlaying);
		tabButton.SetAudioLandscapeState(isPlaying, isLandscape);
		isAudioPlaying = isPlaying;
	}
	
	private void setChat(boolean isChat) {
		// Applies chat to the current page and records it in isChating.
		mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
		mFragment.setChat(isChat);
		isChating = isChat;
	}
	
	private void enterPTZ() {
		mPTZState = true;
		// A touch listener that returns true consumes every touch, so the pager cannot be swiped
		// during PTZ; goNormalState removes it.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });	
		mPagerStrip.setVisibility(View.INVISIBLE);
		FragmentTransaction ft;
		ft = mFragmentManager.beginTransaction();
		if(mIPCamApplication.inIPCamMode())
			ft.hide(tabButton);
		else ft.hide(dvrButton);
		// PTZ cameras and every DVR channel get the PTZ bar; other cameras get SingleDigitFragment
		// instead.
		if(mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ
								|| mIPCamApplication.inDvrMode())
		{
			ft.hide(digitFragment);
			ft.show(ptzButton);
		}
		else
		{
			ft.hide(ptzButton);
			ft.show(digitFragment);
		}
		ft.commit();
		mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
		mFragment.setPTZon();
		// The rebuild picks the PTZ menu because mPTZState is already true.
		supportInvalidateOptionsMenu();
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.actionbar_done);
    	ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}
	
	private void showIPCamSDCard() {
		// Audio and chat are stopped before LogBrowser opens.
		setAudio(false);
		setChat(false);
		Intent intent = new Intent( this, LogBrowser.class );            
		startActivity(intent);
	}

	private void DvrEventSearch() {
		Intent intent = new Intent( this, LogBrowserDvrSetting.class );            
		// Passes the channel selected in the application as the event channel.
		intent.putExtra("logEventChannel",mIPCamApplication.getChannelSelected());
		
		startActivity(intent);
	}
	
	private void showPTZPresetPointDialog(boolean isLoad) {
		// Ten presets, with no row preselected (-1); isLoad picks the load or the save handler.
		CharSequence[] name_sequence = new CharSequence[]{
				"Point1","Point2","Point3","Point4","Point5",
				"Point6","Point7","Point8","Point9","Point10"};
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		
		dialog.setTitle(R.string.select_preset_point);		
		dialog.setSingleChoiceItems(name_sequence, -1, isLoad ? loadPointSelected : savePointSelected);
		dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		}).create().show();
	}
	
	private void showPTZSpeedDialog() {
		CharSequence[] name_sequence = new CharSequence[]{
				"0","1","2","3","4",
				"5","6","7","8","9",};
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		
		dialog.setTitle(R.string.select_ptz_speed);		
		// Preselects the current speed. OK copies tmp_PTZSpeed to PTZSpeed and to the page, and
		// Cancel discards it; for example, with 5 current, tapping 7 and then OK sets 7.
		tmp_PTZSpeed = PTZSpeed;
		dialog.setSingleChoiceItems(name_sequence, PTZSpeed, PTZSpeedSelected);
		dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PTZSpeed = tmp_PTZSpeed;
				mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
				mFragment.setPTZSpeed(PTZSpeed);
				dialog.dismiss();
				return;
			}
		});
		dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		}).create().show();
	}
	
	private void DvrTimeSearch() {
		// Hands the DVR's address, port, account and password to DvrPlaybackSetting as extras,
		// along with the selected channel.
		Intent intent = new Intent( this, DvrPlaybackSetting.class );            
		intent.putExtra("logEventChannel",mIPCamApplication.getChannelSelected());       
		intent.putExtra("IP",mDvrSelected.getSite().getIp());
		intent.putExtra("Port",mDvrSelected.getSite().getPort());
		intent.putExtra("Account",mDvrSelected.getSite().getAccount());
		intent.putExtra("Password",mDvrSelected.getSite().getPassword());
		startActivity(intent);
	}
	
	public class LocalHandler extends IPCamHandler {
		/**
		 * Posts network callback results as toasts through the IPCamHandler it extends.
		 */
		public LocalHandler(Context context) {
			super(context);
		}
		
		public void showToast(final int stringID) {
			post(new Runnable() {
				public void run() {
					// The page is looked up when the toast runs, not when it is posted.
					mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
					Toast.makeText(mFragment.getActivity(), stringID, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	 /**
	  * Acts only in landscape: when the button bar is visible it hides the action bar, button bar
	  * and tab strip, and when the bar is gone it shows them. Any other visibility value is left
	  * alone.
	  */
	 public static void setTapLandscapeControlBar() {
		// toggles the control bars in landscape
		 if(isLandscape)
		 	if(mButtonBar.getVisibility() == View.VISIBLE) {
		   		actionBar.hide();
		    	mButtonBar.setVisibility(View.GONE);
		    	mPagerStrip.setVisibility(View.GONE);
		    } else if(mButtonBar.getVisibility() == View.GONE) {
		    	actionBar.show();
		    	mButtonBar.setVisibility(View.VISIBLE);
		    	mPagerStrip.setVisibility(View.VISIBLE);
		    	if(!mSlideState && mOptionsMenu.findItem(R.id.single_btn_audio) != null) {// DVR menu: no such items
		    		// These index-based updates depend on the menu item order; the icons follow
		    		// the stream manager's audio and chat state.
		    		mOptionsMenu.getItem(0).setVisible(true);
		    		mOptionsMenu.getItem(1).setVisible(true);
		    		mOptionsMenu.getItem(3).setVisible(true);
					if(HuntStreamManager.getInstance().isAudioOn())
						mOptionsMenu.getItem(1).setIcon(R.drawable.audio_out);
					else mOptionsMenu.getItem(1).setIcon(R.drawable.audio_mute);
					
					if(HuntStreamManager.getInstance().isChatOn())
						mOptionsMenu.getItem(0).setIcon(R.drawable.chatting_on);
					else mOptionsMenu.getItem(0).setIcon(R.drawable.chatting_off);
					if(mIPCamApplication.inIPCamMode()) {
						mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
						// Items 2, 4 and 5 are shown only when the page reports PTZ, alarm or SD
						// card support; in DVR mode item 5 is shown without that check.
						if (mFragment.getDeviceisPTZInt(true))
	    					mOptionsMenu.getItem(2).setVisible(true);
			    		if (mFragment.getDeviceisAlarmInt(true))
	    					mOptionsMenu.getItem(4).setVisible(true);
			    		if (mFragment.getDeviceisSDCardInt(true))
	    					mOptionsMenu.getItem(5).setVisible(true);
		    		}	
					else
					{
						mFragment = (SingleIPCamPageFragment)mPagerAdapter.getItem(mCurrentPage);
						if (mFragment.getDeviceisPTZInt(false))
	    					mOptionsMenu.getItem(2).setVisible(true);
			    		if (mFragment.getDeviceisAlarmInt(false))
	    					mOptionsMenu.getItem(4).setVisible(true);
	    					mOptionsMenu.getItem(5).setVisible(true);
			    				    		
					}
						
	    		}
			}
	}
	
	/**
	 * true moves back and false moves forward, both wrapping: with 4 pages, back from 0 goes to 3
	 * and forward from 3 goes to 0. Nothing moves when mCurrentPage is -1 or past the last page.
	 */
	public static void changePage(Boolean action) {
		if(mCurrentPage <= mTotalPage - 1 && mCurrentPage != -1) {
			if(action){//true previous page
				if(mCurrentPage != 0) {
					mViewPager.setCurrentItem(mCurrentPage - 1);
		        } else {
					mViewPager.setCurrentItem(mTotalPage - 1);
		        }
			} else {
				if(mCurrentPage != mTotalPage - 1)
					mViewPager.setCurrentItem(mCurrentPage + 1);
				else
					mViewPager.setCurrentItem(0);
			}
		}
		if(mOptionsMenu.findItem(R.id.single_btn_audio) == null) return;// DVR menu: no audio or chat items
		// After the move, the icons are reset from the stream manager's audio and chat state.
		if(HuntStreamManager.getInstance().isAudioOn())
			mOptionsMenu.getItem(1).setIcon(R.drawable.audio_out);
		else mOptionsMenu.getItem(1).setIcon(R.drawable.audio_mute);
		
		if(HuntStreamManager.getInstance().isChatOn())
			mOptionsMenu.getItem(0).setIcon(R.drawable.chatting_on);
		else mOptionsMenu.getItem(0).setIcon(R.drawable.chatting_off);
	}
	
	private void open_hybrid_secStreaming(final int cur_channel)
	{
		// Reads NVR.cfg from the app-named folder on external storage on a worker thread. A load
		// error is printed and leaves the properties empty.
		Thread stream_open_thread = new Thread(new Runnable() {
			public void run()
			{
				File file = new File(Environment.getExternalStorageDirectory().getPath()+"/"+getResources().getString(R.string.app_name)+"/NVR.cfg");
				
				if(file.exists() == true)
				{
					Properties prop = new Properties();		
					try 
					{
						prop.load(new FileInputStream(file));
					} 
					catch (Exception e) 
					{					
						e.printStackTrace();
					}
					
					String HYBRID_STS = prop.getProperty("HYBRID_STATUS");
					// A missing file or a missing HYBRID_STATUS key ends the thread; a non-numeric
					// value makes Integer.valueOf throw.
					if(HYBRID_STS ==null)
					{
						return ;
					}
					
					int status = Integer.valueOf(HYBRID_STS).intValue();
					int channel_index = cur_channel;
				}		
			}
		});
		
		stream_open_thread.start();
	}
 
}
