/*
 * Shows a DVR's camera channels as pages of a ViewPager, with each page holding 4, 9 or 16
 * channels according to the DVR's split mode, and offers a timed slideshow across pages. In
 * onCreate the selected DVR is fetched from the application's pool, the page size and page count
 * are worked out from the split mode and channel count, and the adapter is set up; onPageSelected,
 * onResume and refreshViewPager then keep the current page, the selected channel and the playing
 * fragment in step. The bottom buttons open a split-mode chooser, the time and event search
 * screens, or a relay dialog. The relay dialog polls each relay on background threads and posts
 * the results back to the UI thread. The static VIEW_PER_PAGE and viewType are shared by all
 * instances and are rewritten whenever the split mode changes.
 */
package com.sysavia.tracercam.QuadDvrView;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.LogBrowser.DvrPlaybackSetting;
import com.sysavia.tracercam.LogBrowser.LogBrowserDvrSetting;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.QuadIPCamView.QuadIPCamPageFragment;
import com.sysavia.tracercam.QuadIPCamView.QuadIPCamPagerAdapter;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.ViewPagerFixed;
import com.sysavia.tracercam.setting.SettingView;

public class QuadDvrView extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "QuadDvrView";
    public final static int ID_QUAD_VIEW = 0x1201;
    public final static int ID_BUTTON_LIST = 0x1101;
    public final static int ID_BUTTON_MATRIX = 0x1103;
    /**
     * Channels per page, and the divisor for every page calculation here. onCreate never leaves it
     * at 0, and refreshViewPager reloads it from the controller after the user picks a mode.
     */
    public static int VIEW_PER_PAGE;
    private ViewPagerFixed mViewPager;
    private IPCamApplication mIPCamApplication;
    private IPCamPool mIPCamPool;
    private DvrController mDvr;
    private int mTotalPage;
    private int mCurrentPage;
    private QuadIPCamPageFragment mFragment;
    private QuadIPCamPagerAdapter mPagerAdapter;
    private boolean isLandscape = false;
    private int dvrSelected;
    private boolean mSlideState = false;
    /**
     * Created when the activity is built, so the slideshow runnable is posted to that thread's
     * looper. onPause removes pending posts and onResume adds them back.
     */
    private Handler slideHandler = new Handler();
    private Runnable slideShow;
    private SharedPreferences settings;
    /**
     * Slideshow interval in milliseconds, read from the "INTERVAL" preference with
     * SettingView.duration as the default.
     */
    private long duration;
    private static allViewType viewType = allViewType.QUAD;
    private LinearLayout mTabButton;
    private LinearLayout mButtonView;
    private LinearLayout mButtonTimeSearch;
    private LinearLayout mButtonEventSearch;
    private LinearLayout mButtonRelay;
    LinearLayout mRelaylayout;
    /**
     * The relay arrays share one index, 0 to 2, so RelayButton[i], RelayName[i], ImageButtonId[i]
     * and TextViewId[i] all refer to relay i+1.
     */
    ImageView[] RelayButton = new ImageView[3];
    TextView[] RelayName = new TextView[3];
    int[] ImageButtonId = {R.id.image_relay1, R.id.image_relay2, R.id.image_relay3};
    int[] TextViewId = {R.id.text_relay1, R.id.text_relay2, R.id.text_relay3};
    /**
     * Entries 0 to 2 are shown when a relay is off (its flag is false), and entry index+3 is shown
     * when it is on.
     */
    int[] ImageButtonPic = {R.drawable.relay1, R.drawable.relay2, R.drawable.relay3, R.drawable.relay1_p, R.drawable.relay2_p, R.drawable.relay3_p};
    /**
     * One flag per relay, true while the "on" image is shown. It is recreated every time the relay
     * dialog opens.
     */
    boolean[] stateflag;
    protected NodeConnection mConnection;
    /** The default handler found when the class is loaded, before any instance replaces it. */
    private static final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * This replaces the process-wide default handler each time an instance is built; uncaught
     * exceptions are printed and logged here, then passed to the previous default handler.
     */
    public QuadDvrView() {
        // Catch and log any uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Every handler installed here passes on to the handler captured when the class
            // loaded, not to whichever handler was installed just before, so creating more
            // instances never makes the chain longer.
            public void uncaughtException(Thread thread, Throwable ex) {
                // Print full exception backtrace
                ex.printStackTrace();
                Log.e(TAG, "The APP was crash.");
                // previousHandler is null when the process had no default handler at class load.
                // In that case the exception is only printed and logged.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        });

        slideShow = new Runnable() {
            public void run() {
                // Moves forward one page and wraps around. With mTotalPage 3, the pages run 0, 1,
                // 2, 0. onPageSelected then updates mCurrentPage, so the next tick moves on from
                // the new page.
                if (mCurrentPage < mTotalPage - 1) {
                    mViewPager.setCurrentItem(mCurrentPage + 1);
                } else {
                    mViewPager.setCurrentItem(0);
                }

                // Posts itself again so the slideshow keeps going until removeCallbacks is called
                // from onPause, home or back.
                slideHandler.postDelayed(this, duration);
            }
        };

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is MODE_PRIVATE.
        settings = getSharedPreferences("SETTING", 0);
        duration = settings.getLong("INTERVAL", SettingView.duration);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        // Keeps the display from sleeping while live video is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.quad_dvr_view);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        pagerTabStrip.setTabIndicatorColorResource(R.color.white);
        mViewPager = (ViewPagerFixed) findViewById(R.id.quad_viewpager_fragment);
        mButtonView = (LinearLayout) findViewById(R.id.btn_view);
        mButtonRelay = (LinearLayout) findViewById(R.id.btn_relay);
        mButtonTimeSearch = (LinearLayout) findViewById(R.id.btn_time_search);
        mButtonEventSearch = (LinearLayout) findViewById(R.id.btn_event_search);
        mTabButton = (LinearLayout) findViewById(R.id.quad_tab_button);
        mButtonView.setOnClickListener(this);
        mButtonRelay.setOnClickListener(this);
        mButtonTimeSearch.setOnClickListener(this);
        mButtonEventSearch.setOnClickListener(this);
        mIPCamApplication = IPCamApplication.getInstance();
        mIPCamPool = mIPCamApplication.getIPCamPool();
        dvrSelected = mIPCamApplication.getDvrSelected();
        mDvr = mIPCamPool.getDvr(dvrSelected);
        mConnection = new NodeConnection();
        // Show the relay button only if the device reports relay support
        new Thread(new Runnable() {
            public void run() {
                try {
                    mDvr.getDvrCameraName();
                    // Only the exact reply "YES" shows the relay button. Any other reply, or an
                    // exception (including a null reply, which throws on equals), leaves the
                    // button as the layout sets it.
                    if (mConnection.getTextFromURL(mDvr.getSite().getRelaySupportApi()).equals("YES")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The view is changed on the UI thread because this check runs on
                                // a worker thread.
                                mButtonRelay.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // A split mode of 0 is treated as DEFAULT_SPLIT_MODE. Any value other than 0, 4, 9 or 16 is
        // kept as the page size, and viewType keeps its previous value.
        VIEW_PER_PAGE = mDvr.getSite().getSplitMode();
        switch (VIEW_PER_PAGE) {
            case 0:
                VIEW_PER_PAGE = IPCamApplication.DEFAULT_SPLIT_MODE;
                viewType = allViewType.QUAD;
                break;
            case 4:
                viewType = allViewType.QUAD;
                break;
            case 9:
                viewType = allViewType.NINE;
                break;
            case 16:
                viewType = allViewType.SIXTEEN;
                break;
        }

        // The page is the selected channel divided by the page size, using integer division.
        // Example: channel 10 with 4 per page gives page 2.
        mCurrentPage = mIPCamApplication.getChannelSelected() / VIEW_PER_PAGE;        //current page
        // The division is done in float so that a partial last page counts. Example: 10 channels
        // with 4 per page gives 2.5, which rounds up to 3 pages.
        mTotalPage = (int) Math.ceil((float) mDvr.getState().getVideoNumber() / VIEW_PER_PAGE);        //total page

        mPagerAdapter = new QuadIPCamPagerAdapter(getSupportFragmentManager(), mTotalPage);        //set the viewpager adapter
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mCurrentPage);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {

            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageSelected(int position) {
                // The fragment is looked up through the adapter at mCurrentPage, so mCurrentPage
                // has to be updated before the fragment that is used.
                mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                mIPCamApplication.setChannelSelected(position * (VIEW_PER_PAGE));
                mCurrentPage = mIPCamApplication.getChannelSelected() /
                        (VIEW_PER_PAGE);                                    //update the current page
                mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                // The new page switches its channel set and starts video, then gets the layout for
                // the current orientation, which onConfigurationChanged keeps in isLandscape.
                mFragment.SwitchCahnnel();
                mFragment.startVideo();                                        //start new video
                if (isLandscape) {
                    mFragment.setLandscape();
                } else {
                    mFragment.setPortrait();
                }
            }
        });
        // Writes the normalized page size to the controller, because the slideshow menu and
        // refreshViewPager read the mode back through getDvrSplitMode.
        mDvr.setDvrSplitMode(VIEW_PER_PAGE);
        switch (VIEW_PER_PAGE) {
            case 4:
                viewType = allViewType.QUAD;
                break;
            case 9:
                viewType = allViewType.NINE;
                break;
            case 16:
                viewType = allViewType.SIXTEEN;
                break;
        }
        // Called directly so the first layout gets the orientation rules. It has to come after the
        // adapter and mCurrentPage are set, because it fetches the current page's fragment.
        onConfigurationChanged(getResources().getConfiguration());
    }

    protected void onResume() {
        super.onResume();
        dvrSelected = IPCamApplication.getInstance().getDvrSelected();
        mDvr = mIPCamPool.getDvr(dvrSelected);
        // If the DVR has gone offline while the activity was in the background, the screen closes
        // instead of restoring pages.
        if (!mDvr.getState().isOnline()) {
            finish();
        } else {
            // Recomputed from the selected channel, because other screens may have changed it
            // while this one was paused.
            mCurrentPage = mIPCamApplication.getChannelSelected() /
                    VIEW_PER_PAGE;                        //restore the last shown page
            mViewPager.setCurrentItem(mCurrentPage);
            // mFragment is refreshed so that home and back stop the video on the page actually
            // shown.
            mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
            if (mSlideState) {
                // Restarts the slideshow that onPause stopped. The first page turn comes after a
                // full interval.
                slideHandler.postDelayed(slideShow, duration);
            }
        }
    }

    @SuppressWarnings("deprecation")
    protected void onPause() {

        if (mSlideState) {
            // Removing the pending runnable stops the self-posting chain, so no page turns happen
            // while the activity is paused.
            slideHandler.removeCallbacks(slideShow);
        }

        super.onPause();
    }

    public void onConfigurationChanged(Configuration config) {
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
        mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        // In landscape the window goes fullscreen and the bottom button row is hidden. Portrait
        // reverses both. The current page's fragment is told the orientation each time.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            mFragment.setScreen(isLandscape);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ab.show();
            mTabButton.setVisibility(View.GONE);
        } else {
            isLandscape = false;
            mFragment.setScreen(isLandscape);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ab.show();
            mTabButton.setVisibility(View.VISIBLE);
        }
        super.onConfigurationChanged(config);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The inflater is built from the application context, not from the activity's themed
        // inflater.
        MenuInflater inflater = new MenuInflater(getApplication());
        inflater.inflate(R.menu.button_quad_slide, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is cleared and refilled only when no slideshow is running, so the slide item is
        // gone while one plays. supportInvalidateOptionsMenu calls trigger this rebuild.
        menu.clear();
        if (!mSlideState) {
            MenuInflater inflater = new MenuInflater(getApplication());
            inflater.inflate(R.menu.button_quad_slide, menu);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // During a slideshow, home stops it and restores the back title. Otherwise it
                // stops the current page's video and closes with result 0.
                if (mSlideState) {
                    mSlideState = false;
                    slideHandler.removeCallbacks(slideShow);
                    supportInvalidateOptionsMenu();
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setTitle(R.string.actionbar_back);
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                } else {
                    mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                    mFragment.stopVideo();
                    setResult(0);
                    finish();
                }
                return true;
            case R.id.menu_slide:
                int videoNumber = mDvr.getState().getVideoNumber();
                int nowMode = mDvr.getDvrSplitMode();
                // A slideshow starts only when there are more channels than one page holds,
                // meaning at least two pages. Example: split 4 with 6 channels starts it; split 4
                // with 4 channels shows a warning.
                if (nowMode == 4) {
                    if (videoNumber > 4) {
                        startSlideShow();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.title_warning);
                        builder.setMessage(R.string.warning_mesg_AutoPlay_DVR_4_split);
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        builder.show();
                    }
                } else if (nowMode == 9) {
                    if (videoNumber > 9) {
                        startSlideShow();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.title_warning);
                        builder.setMessage(R.string.warning_mesg_AutoPlay_DVR_9_split);
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        builder.show();
                    }
                } else if (nowMode == 16) {
                    if (videoNumber > 16) {
                        startSlideShow();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.title_warning);
                        builder.setMessage(R.string.warning_mesg_AutoPlay_DVR_16_split);
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        builder.show();
                    }
                } else {
                    // For a split mode other than 4, 9 or 16, the event is passed to the
                    // superclass and its result is returned.
                    return super.onOptionsItemSelected(item);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back follows the same rules as the home item: first press stops a slideshow,
                // otherwise it stops video and finishes.
                if (mSlideState) {
                    mSlideState = false;
                    slideHandler.removeCallbacks(slideShow);
                    supportInvalidateOptionsMenu();
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setTitle(R.string.actionbar_back);
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                } else {
                    mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                    mFragment.stopVideo();
                    setResult(0);
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first page turn is scheduled one interval from now. The menu is rebuilt empty, and the
     * title changes to the stop text so home reads as the way to stop.
     */
    private void startSlideShow() {
        mSlideState = true;
        slideHandler.postDelayed(slideShow, duration);
        supportInvalidateOptionsMenu();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_stop);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * The order of the constants has to match R.array.dvrviewtype, because ordinal() picks the
     * checked row and values()[which] maps the chosen row back.
     */
    private enum allViewType {
        QUAD, NINE, SIXTEEN
    }

    @Override
    public void onClick(View v) {

        // Read once before the switch because both search branches pass the channel names to the
        // next screen.
        String[] channelArray = mDvr.getSite().getChannelArray();
        switch (v.getId()) {
            case R.id.btn_view: {

                AlertDialog.Builder builder = new AlertDialog.Builder(QuadDvrView.this);
                builder.setSingleChoiceItems(R.array.dvrviewtype, viewType.ordinal(), viewTypeSelected);
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.create().show();
            }
            break;
            case R.id.btn_time_search:
                // Both search screens open only when the push state is not "NOT_SET". Otherwise an
                // empty MAC gives the authorization toast and any other MAC gives the firmware
                // toast.
                if (!mDvr.getSite().getPushState().equals("NOT_SET")) {
                    Intent intent = new Intent();
                    intent.setClass(QuadDvrView.this, DvrPlaybackSetting.class);
                    // -1 is passed as the event channel, with the channel names and login details
                    // of the site.
                    intent.putExtra("logEventChannel", -1);
                    intent.putExtra("getChannelNames", channelArray);
                    intent.putExtra("IP", mDvr.getSite().getIp());
                    intent.putExtra("Port", mDvr.getSite().getPort());
                    intent.putExtra("Account", mDvr.getSite().getAccount());
                    intent.putExtra("Password", mDvr.getSite().getPassword());
                    startActivity(intent);
                } else if (mDvr.getSite().getMac().equals("")) {
                    Toast.makeText(this, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
                } else if (mDvr.getSite().getPushState().equals("NOT_SET")) {
                    Toast.makeText(this, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_event_search:
                if (!mDvr.getSite().getPushState().equals("NOT_SET")) {
                    Intent intent = new Intent();
                    intent.setClass(this, LogBrowserDvrSetting.class);
                    intent.putExtra("logEventChannel", -1);
                    intent.putExtra("getChannelNames", channelArray);
                    startActivity(intent);
                } else if (mDvr.getSite().getMac().equals("")) {
                    Toast.makeText(this, R.string.warning_mesg_AUTH_unsupported, Toast.LENGTH_SHORT).show();
                } else if (mDvr.getSite().getPushState().equals("NOT_SET")) {
                    Toast.makeText(this, R.string.warning_mesg_FW_unsupported, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_relay:
                Display display = this.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.relay);
                WindowManager.LayoutParams param = new WindowManager.LayoutParams();
                param.copyFrom(dialog.getWindow().getAttributes());
                // The dialog spans the full screen width, is one eighth of the height, sits at the
                // bottom left and does not dim the video. Example: a 1080x1920 screen gives a
                // 1080x240 panel.
                param.width = size.x;
                param.height = size.y / 8;
                param.gravity = Gravity.LEFT | Gravity.BOTTOM;
                param.dimAmount = 0.0f;
                dialog.getWindow().setAttributes(param);
                dialog.show();
                // Every relay starts as "on" and every button starts disabled until its polling
                // thread reports the first state.
                stateflag = new boolean[]{true, true, true};
                for (int i = 0; i < 3; i++) {
                    RelayButton[i] = (ImageView) dialog.findViewById(ImageButtonId[i]);
                    RelayName[i] = (TextView) dialog.findViewById(TextViewId[i]);
                    RelayButton[i].setEnabled(false);
                    // QT devices show only the first relay. The hidden relays still get a listener
                    // and a polling thread.
                    if (mDvr.getState().getDeviceType() == Parameters.DeviceType.QT && (i == 1 || i == 2)) {
                        RelayButton[i].setVisibility(View.GONE);
                        RelayName[i].setVisibility(View.GONE);
                    }

                    final int index = i;
                    View.OnClickListener RelayImgOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button must be enabled to act. Because onClick runs on the UI
                            // thread, runOnUiThread runs the toggle at once, so the image flips
                            // and the button is enabled again before the command thread starts.
                            if (v.equals(RelayButton[index]) && RelayButton[index].isEnabled()) {
                                RelayButton[index].setEnabled(false);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (stateflag[index]) {
                                            RelayButton[index].setImageResource(ImageButtonPic[index]);
                                            stateflag[index] = false;
                                            RelayButton[index].setEnabled(true);
                                        } else {
                                            RelayButton[index].setImageResource(ImageButtonPic[index + 3]);
                                            stateflag[index] = true;
                                            RelayButton[index].setEnabled(true);
                                        }
                                    }
                                });
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            NodeConnection mSendRelayPSsKcommand = new NodeConnection();
                                            // Relay numbers are 1-based, so index 0 addresses
                                            // relay 1. The request runs off the UI thread, and a
                                            // failure is only printed.
                                            mSendRelayPSsKcommand.getTextFromURL(mDvr.getSite().setRelayStateApi(index + 1, 1));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    };
                    RelayButton[i].setOnClickListener(RelayImgOnClickListener);


                    // Poll relay state and name once a second while the dialog is shown
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // One thread per relay, three in all. Each loops until the dialog
                                // is dismissed, checking once per second, so one more round can
                                // run after dismissal.
                                while (dialog.isShowing()) {

                                    NodeConnection relayState = new NodeConnection();

                                    // Only the exact reply "OFF" counts as off. Any other reply
                                    // shows the on image. Either result sets the flag and enables
                                    // the button.
                                    if (relayState.getTextFromURL(mDvr.getSite().getRelayStateApi(index + 1)).equals("OFF")) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                RelayButton[index].setImageResource(ImageButtonPic[index]);
                                                stateflag[index] = false;
                                                RelayButton[index].setEnabled(true);
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            public void run() {

                                                RelayButton[index].setImageResource(ImageButtonPic[index + 3]);
                                                stateflag[index] = true;
                                                RelayButton[index].setEnabled(true);
                                            }
                                        });
                                    }

                                    NodeConnection mRName = new NodeConnection();

                                    // Failing to read the name sets the label to "Relay". A null
                                    // name keeps the current text. An exception from the state
                                    // request, by contrast, ends the whole loop through the outer
                                    // catch.
                                    try {
                                        final String relayname = mRName.getTextFromURL(mDvr.getSite().getRelayNameApi(index + 1));
                                        if (relayname != null) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {

                                                    RelayName[index].setText(relayname);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {

                                                RelayName[index].setText("Relay");
                                            }
                                        });
                                    }
                                    Thread.sleep(1000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }
                break;
        }
    }

    /**
     * Sets the controller's split mode from the chosen row (0 to 4, 1 to 9, 2 to 16), copies it
     * into the site, saves it through the pool, then rebuilds the pages.
     */
    DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            viewType = allViewType.values()[which];
            switch (viewType) {
                case QUAD:
                    mDvr.setDvrSplitMode(4);
                    viewType = allViewType.QUAD;
                    break;
                case NINE:
                    mDvr.setDvrSplitMode(9);
                    viewType = allViewType.NINE;
                    break;
                case SIXTEEN:
                    mDvr.setDvrSplitMode(16);
                    viewType = allViewType.SIXTEEN;
                    break;
                default:
                    break;
            }
            // The mode is read back from the controller so that the stored site value matches what
            // refreshViewPager will use.
            mDvr.getSite().setSplitMode(mDvr.getDvrSplitMode());
            mIPCamPool.updateDvr(dvrSelected, mDvr.getSite());
            dialog.dismiss();
            refreshViewPager();
        }
    };

    /**
     * Rebuilds paging after the split mode changes. Example: 16 channels with channel 10 selected,
     * switching from 4 to 9, gives ceil(16/9) = 2 pages and current page 10/9 = 1. That page's
     * fragment then switches channels and starts video.
     */
    public void refreshViewPager() {

        VIEW_PER_PAGE = mDvr.getDvrSplitMode();
        mTotalPage = (int) Math.ceil((float) mDvr.getState().getVideoNumber() / VIEW_PER_PAGE);        //ceil -> 1.02 -> 2.0
        mPagerAdapter.refreshFragment(mTotalPage);
        mCurrentPage = mIPCamApplication.getChannelSelected() / VIEW_PER_PAGE;
        mViewPager.setCurrentItem(mCurrentPage);
        LogUtil.e("mTotalPage: " + mTotalPage + ",mCurrentPage=" + mCurrentPage);
        mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.SwitchCahnnel();
        mFragment.startVideo();
    }
}
