/*
 * Shows the pool's cameras as a paged grid of live video tiles, using a ViewPager whose pages each
 * hold IPCAM_PER_PAGE cameras, taken from the application's split mode (4, 9 or 16). The
 * application's selected camera index and mCurrentPage are kept in step by the rule page =
 * selected / IPCAM_PER_PAGE. Turning a page stops the old page's video, selects the first camera
 * of the new page and starts the new page's video. Three modes share the flags mEditState and
 * mSlideState: normal, edit and a Handler-driven slide show; goNormalState leaves either one. When
 * started with isVideoServer == 1, the pager covers the selected device's video channels instead
 * of the whole pool, the bottom buttons are hidden and no slide show is offered.
 */
package com.sysavia.tracercam.QuadIPCamView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.ListIPCamView.ListIPCamView;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.PushVideo.PushListActivity;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.ViewPagerFixed;
import com.sysavia.tracercam.setting.SettingView;

public class QuadIPCamView extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "QuadIPCamView";
    /**
     * Cameras per page, reloaded from the application's split mode in onCreate and
     * refreshViewPager; it is a divisor in every page calculation, so it must be positive.
     */
    protected static int IPCAM_PER_PAGE;

    public static final String VIEWTYPE = "VIEWTYPE";
    /**
     * Static, so the last chosen layout outlives this activity instance; its ordinal preselects
     * the entry in the view-type dialog.
     */
    private static allViewType viewType = allViewType.QUAD;

    public static final int ID_QUAD_VIEW = 4609;
    public static final int ID_BUTTON_LIST = 4353;
    public static final int ID_BUTTON_MATRIX = 4355;
    public static final int ID_NODE_EDIT = 0x1301;

    /**
     * The "isVideoServer" intent extra, -1 when absent; only the value 1 switches on video-server
     * mode.
     */
    public static int DeviceIsVideoServer;

    private enum allViewType {
        LIST,
        QUAD,
        NINE,
        SIXTEEN
    }

    private ViewPagerFixed mViewPager;
    private QuadIPCamPagerAdapter mPagerAdapter;

    private QuadIPCamPageFragment mFragment;

    private LinearLayout mSortIPCamButton;
    private LinearLayout mAddIPCamButton;
    private LinearLayout mSearchIPCamButton;
    private LinearLayout mListIPCamButton;
    private LinearLayout mEventButton;

    private LinearLayout mButtonBar;

    /**
     * Number of pages, ceil(count / IPCAM_PER_PAGE); for example, 10 cameras at 4 per page give
     * ceil(2.5) = 3 pages.
     */
    private int mTotalPage;
    private int mCurrentPage;
    /**
     * Slide-show delay in milliseconds, as passed to Handler.postDelayed.
     */
    private long duration;

    private SharedPreferences settings;

    private boolean mEditState = false;
    private boolean mSlideState = false;
    /**
     * Set only outside video-server mode; onPrepareOptionsMenu offers the slide entry only while
     * this is true.
     */
    private boolean mCanSlideState = false;
    private boolean isLandscape = false;

    private Context mContext;
    private IPCamApplication mIPCamApplication;
    private IPCamPool mIPCamPool;

    private Handler slideHandler = new Handler();
    /**
     * Channel to select on resume in video-server mode, from the "videoServerStartPosition" extra;
     * -1 leaves the selection unchanged.
     */
    private int m_startVideoServerIpcam = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        settings = getSharedPreferences("SETTING", MODE_PRIVATE);
        // Falls back to SettingView.duration when no interval has been saved.
        duration = settings.getLong("INTERVAL", SettingView.duration);

        // Keeps the display awake while video is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // custom actionbar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.FILL_PARENT);
        layout.gravity = Gravity.CENTER;
        v.setLayoutParams(layout);
        TextView tv = (TextView) v.findViewById(R.id.actionbar_title);
        tv.setText(R.string.title_activity_ipcam);
        actionBar.setCustomView(v);
        // Read before the layout so the mode branch below can hide buttons and fix the page count.
        DeviceIsVideoServer = getIntent().getIntExtra("isVideoServer", -1);

        setContentView(R.layout.quad_view);

        PagerTabStrip mPagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        mPagerTabStrip.setTabIndicatorColorResource(R.color.white);

        mViewPager = (ViewPagerFixed) findViewById(R.id.quad_viewpager_fragment);

        mSortIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_sort_ipcam_button);
        mAddIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_add_ipcam_button);
        mSearchIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_search_ipcam_button);
        mListIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_go_list_view_button);
        mEventButton = (LinearLayout) findViewById(R.id.quad_ipcam_event_log);

        mButtonBar = (LinearLayout) findViewById(R.id.quad_tab_button);

        mIPCamApplication = IPCamApplication.getInstance();
        mIPCamPool = mIPCamApplication.getIPCamPool();

        IPCAM_PER_PAGE = mIPCamApplication.getIpcamSplitMode();
        mContext = this;

        // Video-server mode starts with a single page; refreshViewPager in onResume recomputes the
        // count from the device's video number.
        if (DeviceIsVideoServer == 1) {
            mTotalPage = 1;
            mCurrentPage = 0;
            mSearchIPCamButton.setVisibility(View.INVISIBLE);
            mSortIPCamButton.setVisibility(View.INVISIBLE);
            mAddIPCamButton.setVisibility(View.INVISIBLE);
            mListIPCamButton.setVisibility(View.INVISIBLE);
            mEventButton.setVisibility(View.INVISIBLE);
        } else {
            // The float cast keeps the fraction, because int division would truncate before ceil;
            // 10 / 4 gives 2 pages instead of 3.
            mTotalPage = (int) Math.ceil((float)mIPCamPool.getIpcamSize() / IPCAM_PER_PAGE);
            // For example, selected camera 5 with 4 per page opens on page 1.
            mCurrentPage = mIPCamApplication.getIPCamSelected() / IPCAM_PER_PAGE;
            mCanSlideState = true;
        }

        mPagerAdapter = new QuadIPCamPagerAdapter(getSupportFragmentManager(), mTotalPage);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mCurrentPage);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // mCurrentPage still holds the previous page here, so this stops the video of the
                // page being left.
                mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                mFragment.stopVideo();

                // Selecting the first camera of the new page and deriving the page from it keeps
                // the two values consistent; with position 2 and 4 per page, camera 8 is selected
                // and the page is 2.
                mIPCamApplication.setIPCamSelected(position * IPCAM_PER_PAGE);
                mCurrentPage = mIPCamApplication.getIPCamSelected() / IPCAM_PER_PAGE;
                mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
                mFragment.SwitchCahnnel();
                mFragment.startVideo();

                // Edit mode is carried across page turns; otherwise the new page receives the
                // current orientation layout.
                if (mEditState) {
                    mFragment.setEditBtnVisible();
                } else {
                    if (isLandscape) {
                        mFragment.setLandscape();
                    } else {
                        mFragment.setPortrait();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mSortIPCamButton.setOnClickListener(this);
        mAddIPCamButton.setOnClickListener(this);
        mSearchIPCamButton.setOnClickListener(this);
        mListIPCamButton.setOnClickListener(this);
        mEventButton.setOnClickListener(this);

        Configuration config = getResources().getConfiguration();
        // Applies the starting orientation at once; mPagerAdapter must already exist, because
        // onConfigurationChanged fetches the current page from it.
        this.onConfigurationChanged(config);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on each resume from the intent this activity holds.
        DeviceIsVideoServer = getIntent().getIntExtra("isVideoServer", -1);
        if (DeviceIsVideoServer == 1) {
            m_startVideoServerIpcam = getIntent().getIntExtra("videoServerStartPosition", -1);
            if (m_startVideoServerIpcam != -1)
                mIPCamApplication.setIPCamSelected(m_startVideoServerIpcam);
            // Video-server mode always uses the four-way grid and opens on the first page.
            viewType = allViewType.QUAD;
            mIPCamApplication.setIpcamSplitMode(4);
            mCurrentPage = 0;
            refreshViewPager();
        } else {
            // The selection may have changed in another screen, so the page is re-derived from it.
            mCurrentPage = mIPCamApplication.getIPCamSelected() / IPCAM_PER_PAGE;
            // Rebuilds the pager only when the camera count now needs a different number of pages,
            // for example after a camera was added.
            if (mTotalPage != (int) Math.ceil((float)mIPCamPool.getIpcamSize() / IPCAM_PER_PAGE))
                refreshViewPager();
        }

        mViewPager.setCurrentItem(mCurrentPage);

        // Restarts the slide show that onPause cancelled.
        if (mSlideState) {
            slideHandler.postDelayed(slideShow, duration);
        }

        mIPCamApplication.setListView();
    }

    @Override
    protected void onPause() {
        if (mSlideState) {
            slideHandler.removeCallbacks(slideShow);
        }

        // Stops the current page's video while the activity is not in the foreground.
        mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.stopVideo();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
        // mCurrentPage must be valid for the adapter here; this runs both from onCreate and on
        // real rotations.
        mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Edit mode is dropped on rotation to landscape, which also restores the tiles' click
            // listeners.
            if (mEditState)
                goNormalState();
            isLandscape = true;
            mFragment.setScreen(isLandscape);

            // Landscape hides the status bar and the bottom buttons so the grid gets the whole
            // screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            actionBar.show();
            mButtonBar.setVisibility(View.GONE);
        } else {

            isLandscape = false;
            mFragment.setScreen(isLandscape);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            actionBar.show();
            // INVISIBLE rather than GONE keeps the bar's space in the layout during a slide show.
            if (mSlideState)
                mButtonBar.setVisibility(View.INVISIBLE);
            else
                mButtonBar.setVisibility(View.VISIBLE);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quad_ipcam_add_ipcam_button:

                // To AddIPCam
                mIPCamApplication.setIPCamSelected(-1);
                mIPCamApplication.setDvrSelected(-1);
                Intent intent1 = new Intent(mContext, ListNodeEditTabLayout.class);
                intent1.putExtra("EditMode", 0);
                startActivity(intent1);

                break;

            case R.id.quad_ipcam_search_ipcam_button:
                // To Search
                Intent intent2 = new Intent(this, HuntAutoDiscovery.class);
                // The true value of IPCAM_OR_DVR is passed to the discovery screen.
                intent2.putExtra("IPCAM_OR_DVR", true);
                startActivity(intent2);
                break;

            case R.id.quad_ipcam_go_list_view_button:

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The array entries must follow the allViewType order (LIST, QUAD, NINE, SIXTEEN),
                // because the chosen index is mapped back through values().
                builder.setSingleChoiceItems(R.array.viewtype, viewType.ordinal(), viewTypeSelected);
                builder.setNegativeButton(R.string.dialog_cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();

                break;
            case R.id.quad_ipcam_event_log:
                Intent intent3 = new Intent(this, PushListActivity.class);
                // The push list is opened for IPCam or NVR devices, depending on the application's
                // current mode.
                if (mIPCamApplication.inIPCamMode()) {
                    intent3.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.IPCam);
                } else {
                    intent3.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.NVR);
                }
                intent3.putExtra("FROM_PUSH", false);
                startActivity(intent3);
                break;
        }
    }

    // Button
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = new MenuInflater(getApplication());
        inflater.inflate(R.menu.button_quad_slide, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is rebuilt on each supportInvalidateOptionsMenu call; the slide entry appears
        // only in normal mode, when sliding is allowed and no slide show is running.
        menu.clear();

        // Slide
        if (!mEditState && mCanSlideState && !mSlideState) {
            MenuInflater inflater = new MenuInflater(getApplication());
            inflater.inflate(R.menu.button_quad_slide, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Slide
            case R.id.menu_slide:
                startSlideShow();
                return true;

            // Edit
            case R.id.menu_edit:
                if (!mEditState) {
                    goEditState();
                }
                return true;

            // Done aciton bar button
            case android.R.id.home:
                // The Up button first leaves edit or slide mode and closes the activity only from
                // normal mode.
                if (mEditState || mSlideState) {
                    goNormalState();
                } else {
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back follows the same rule as the Up button and always consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mEditState || mSlideState) {
                goNormalState();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Maps the dialog index onto the enum by ordinal.
            viewType = QuadIPCamView.allViewType.values()[which];

            switch (viewType) {
                case LIST:
                    //User Slect Item for List View

                    Intent intent = new Intent(QuadIPCamView.this, ListIPCamView.class);
                    startActivity(intent);
                    break;

                case QUAD:
                    // The flag tells refreshViewPager to re-derive the page from the selected
                    // camera, since page boundaries move with the split size.
                    isChangeSplit = true;
                    mIPCamApplication.setIpcamSplitMode(4);
                    viewType = allViewType.QUAD;
                    break;

                case NINE:
                    isChangeSplit = true;
                    mIPCamApplication.setIpcamSplitMode(9);
                    viewType = allViewType.NINE;
                    break;
                case SIXTEEN:
                    isChangeSplit = true;
                    mIPCamApplication.setIpcamSplitMode(16);
                    viewType = allViewType.SIXTEEN;
                    break;
            }
            dialog.dismiss();
            // Runs for every choice; for LIST, isChangeSplit stays false, so only the page count
            // is recomputed.
            refreshViewPager();
        }
    };

    private boolean isChangeSplit = false;

    private Runnable slideShow = new Runnable() {
        @Override
        public void run() {

            // Advances one page and wraps to page 0 after the last one; with 3 pages the order is
            // 0, 1, 2, 0. The page change goes through onPageSelected, which updates mCurrentPage
            // and the selection.
            if (mCurrentPage < mTotalPage - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            } else {
                mViewPager.setCurrentItem(0);
            }

            // Reposts itself, so it repeats until removeCallbacks in onPause or goNormalState.
            slideHandler.postDelayed(this, duration);
        }

    };

    private void startSlideShow() {

        mSlideState = true;
        // The first page turn comes after one full interval.
        slideHandler.postDelayed(slideShow, duration);
        mButtonBar.setVisibility(View.INVISIBLE);
        // Triggers onPrepareOptionsMenu, which now leaves the menu empty while sliding.
        supportInvalidateOptionsMenu();

        // actionbar - title mode
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.actionbar_stop);
    }

    private void goEditState() {

        mEditState = true;
        mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setEditBtnVisible();
        mButtonBar.setVisibility(View.INVISIBLE);
        supportInvalidateOptionsMenu();

        // actionbar - title mode
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.actionbar_done);
    }

    private void goNormalState() {

        mEditState = false;
        mSlideState = false;
        // Cancels any pending page turn so that leaving slide mode stops it at once.
        slideHandler.removeCallbacks(slideShow);

        mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
        // setPortrait gives the tiles back the click listeners that edit mode removed.
        mFragment.setPortrait();
        // In landscape the bottom bar stays hidden and the landscape layout is applied again on
        // top of the portrait one.
        if (isLandscape) {
            mFragment.setLandscape();
        } else {
            mButtonBar.setVisibility(View.VISIBLE);
        }
        supportInvalidateOptionsMenu();

        // actionbar - custom mode
        final ActionBar actionBar = getSupportActionBar();
        // Restores the same centred custom title view that onCreate installs.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.FILL_PARENT);
        layout.gravity = Gravity.CENTER;
        v.setLayoutParams(layout);
        TextView tv = (TextView) v.findViewById(R.id.actionbar_title);
        tv.setText(R.string.title_activity_ipcam);
        actionBar.setCustomView(v);
    }

    public void refreshViewPager() {
        IPCAM_PER_PAGE = mIPCamApplication.getIpcamSplitMode();
        Integer videoCount = 0;

        if (DeviceIsVideoServer == 1) {
            // In video-server mode the pages cover the selected device's video channels, not the
            // number of cameras in the pool.
            videoCount = mIPCamApplication.getIPCamPool().getIPCam(mIPCamApplication.getIPCamSelected()).getState().getVideoNumber();
        } else {
            videoCount = mIPCamPool.getIpcamSize();
        }
        // For example, with 10 cameras, switching from 4 to 9 per page changes the count from 3
        // pages to 2.
        mTotalPage = (int) Math.ceil((float)videoCount / IPCAM_PER_PAGE);

        Log.e("QuadIPCamView", "........mTotalPage.....mTotalPage: " + mTotalPage + ",isChangeSplit=" + isChangeSplit);
        // The adapter is resized to the new page count before any page is selected.
        mPagerAdapter.refreshFragment(mTotalPage);
        if(isChangeSplit) {
            // The page holding the selected camera under the new split; for example, camera 10
            // with 9 per page lands on page 1. That page's video is then restarted so the tiles
            // follow the new grid.
            mCurrentPage = mIPCamApplication.getIPCamSelected() / IPCAM_PER_PAGE;
            mViewPager.setCurrentItem(mCurrentPage);
            mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
            mFragment.stopVideo();
            mFragment.startVideo();
            isChangeSplit = false;
        }
    }
}
