/*
 * Shows live video from one channel of a recorder, with channel switching, pan/tilt/zoom (PTZ)
 * control and a date/time picker that opens playback. onCreate builds a LocalHandler and the
 * layout through onConfigurationChanged. onResume then calls goDvr with the serial number and
 * channel held by the application object; goDvr stores them back, resets PTZ mode, rebinds buttons
 * and starts the NodeLiveView, and onPause stops it. Swipes on the video frame arrive as
 * MSG_FLING_* messages in LocalHandler, which either send a PTZ command through IPCamService or
 * step the channel. Each MSG_PTZ_COMMAND_SENT for the shown recorder adds an icon that a delayed
 * RemovePtzCommand removes three seconds later, and refreshPtzCommand mirrors the list onto four
 * indicator views.
 */
package com.sysavia.tracercam.SingleDvrView;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.IPCamService;
import com.sysavia.tracercam.LiveView.NodeLiveView;
import com.sysavia.tracercam.LogBrowser.DvrPlaybackView;
import com.sysavia.tracercam.LogBrowser.LogBrowserDvr;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.UIComponent.ProgressDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class SingleDvrView extends Activity {
    private static final String TAG = "SingleIPCamView";

    /*
     * gesture messages
     */
    public static final int MSG_FLING_UP = 0x8051;
    public static final int MSG_FLING_DOWN = 0x8052;
    public static final int MSG_FLING_LEFT = 0x8053;
    public static final int MSG_FLING_RIGHT = 0x8054;

    /**
     * Set by onConfigurationChanged. In landscape only the video view is looked up, so methods
     * that touch labels, panels or buttons check this flag first.
     */
    private boolean isLandScape;

    // button and widget
    private NodeLiveView mDvrImage = null;
    private TextView mDvrText = null;
    private TextView mPageInfoText = null;
    private LinearLayout mPtzCommand = null;
    /**
     * Four indicator slots, bound only in portrait; refreshPtzCommand shows at most the first four
     * entries of mPtzViewArray in them.
     */
    private ImageView[] mPtzIndicator = new ImageView[4];

    private LinearLayout mButtonSwitchChannel;
    private LinearLayout mButtonSwitchPtz;
    private LinearLayout mButtonSwitchAudio;
    private LinearLayout mButtonTimeSearch;
    private LinearLayout mButtonEventSearch;
    private LinearLayout mPtzButtons;
    private ImageButton mButtonPtzZoomIn;
    private ImageButton mButtonPtzZoomOut;
    private ImageButton mButtonPtzHome;

    // handler & listener
    private IPCamHandler mSingleDvrHandler = null;
    private SingleDvrGestureDetector mSingleDvrTouchManager = null;

    /**
     * Taken from the application in onCreate and used to turn a recorder serial number into its
     * DvrController.
     */
    private IPCamPool mIPCamPool;

    // Message Handler Local
    private class LocalHandler extends IPCamHandler {
        private ProgressDialog mProgressDialog;

        public LocalHandler(Context context) {
            super(context);
        }

        /**
         * Handles the PTZ confirmation plus the four fling codes posted by
         * SingleDvrGestureDetector. In PTZ mode, up, down, left and right send commands 0 to 3;
         * otherwise only left and right act, stepping the channel.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                /*
                 * Notify PTZ command
                 */
                case IPCamHandler.MSG_PTZ_COMMAND_SENT: {
                    // arg1 carries a recorder id. The icon is queued only when the pool maps that
                    // id to the serial number currently on screen, so confirmations for other
                    // recorders are ignored.
                    int dvrId = msg.arg1;
                    if (mIPCamPool.getDvrSnById(dvrId) == mDvrSelectedSN) {
                        // arg2 indexes mPtzImageIdArray, whose order follows the command numbers
                        // this class sends (0 up, 1 down, 2 left, 3 right, 4 zoom in, 5 zoom out,
                        // 6 home).
                        int ptzIconId = mPtzImageIdArray[msg.arg2];

                        // add and remove
                        mPtzViewArray.add(ptzIconId);

                        RemovePtzCommand rppc = new RemovePtzCommand();
                        // Each queued icon schedules exactly one removal 3000 ms later. Because
                        // removals take index 0, icons leave in arrival order, e.g. two commands a
                        // second apart disappear at 3 s and 4 s.
                        postDelayed(rppc, 3000);

                        refreshPtzCommand();
                    }
                }
                    break;
                case MSG_FLING_UP:
                    if (isPtzEnabled) {
                        initiatePTZService(0);
                    }
                    break;
                case MSG_FLING_DOWN:
                    if (isPtzEnabled) {
                        initiatePTZService(1);
                    }
                    break;
                case MSG_FLING_LEFT: {
                    if (isPtzEnabled) {
                        initiatePTZService(2);
                    } else {
                        // Advances to the next channel unless already on the last one. With 4
                        // video channels, index 3 equals 4 - 1, so the swipe is ignored. The
                        // current stream is stopped before goDvr starts the new one.
                        if (mDvrChannelSelected < mDvrSelected.getState().getVideoNumber() - 1) {
                            stopDvrDisplay();
                            goDvr(mDvrSelectedSN, mDvrChannelSelected + 1);
                        }
                    }
                }
                    break;
                case MSG_FLING_RIGHT:
                    if (isPtzEnabled) {
                        initiatePTZService(3);
                    } else {
                        // Steps back one channel; on index 0 the swipe does nothing.
                        if (mDvrChannelSelected > 0) {
                            stopDvrDisplay();
                            goDvr(mDvrSelectedSN, mDvrChannelSelected - 1);
                        }
                    }
                    break;
                default:
            }
            // Every message, handled here or not, is still passed on to the base IPCamHandler.
            super.handleMessage(msg);
        }
    }

    // application variable
    private DvrController mDvrSelected;
    private int mDvrSelectedSN;
    private int mDvrChannelSelected;
    private IPCamApplication mIPCamApplication;

    private Context mContext;
    private boolean isPtzEnabled = false;

    /**
     * On create method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before any content view is set, and the
        // onConfigurationChanged call below is what sets it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mIPCamApplication = (IPCamApplication) getApplication();
        mContext = this;
        // Created before the layout because onConfigurationChanged hands this handler to the
        // gesture detector.
        mSingleDvrHandler = new LocalHandler(mContext);
        mIPCamPool = mIPCamApplication.getIPCamPool();

        // Calls the configuration callback directly to inflate the layout for the current
        // orientation. The chosen recorder and channel are applied later, by goDvr in onResume.
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * On resume method
     */
    @Override
    protected void onResume() {
        // With a negative channel in the application object nothing is displayed and the handler
        // is not registered, so no messages reach this activity.
        if (mIPCamApplication.getChannelSelected() >= 0) {
            goDvr(mIPCamApplication.getDvrSelected(), mIPCamApplication.getChannelSelected());
            mSingleDvrHandler.register();
        }
        super.onResume();
    }

    /**
     * On pause
     */
    @Override
    protected void onPause() {
        // Stopping the stream and deregistering the handler keeps frames and messages from
        // arriving while the activity is not visible.
        stopDvrDisplay();
        mSingleDvrHandler.deregister();
        super.onPause();
    }

    /**
     * On Configuration Changed
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // The landscape layout binds only the video view: no touch listener, labels or buttons.
        // Swipes, PTZ and channel switching therefore work only in portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // layout
            setContentView(R.layout.single_view_landscape);
            isLandScape = true;

            // get widget
            mDvrImage = (NodeLiveView) findViewById(R.id.ipcam_single_image);
        } else {
            // layout
            setContentView(R.layout.single_dvr_view);
            isLandScape = false;

            // get widget
            mDvrImage = (NodeLiveView) findViewById(R.id.ipcam_single_image);

            mDvrText = (TextView) findViewById(R.id.ipcam_single_label);
            mPageInfoText = (TextView) findViewById(R.id.ipcam_single_page);
            mPtzCommand = (LinearLayout) findViewById(R.id.ipcam_ptz_command);

            mButtonSwitchChannel = (LinearLayout) findViewById(R.id.btn_channel);
            mButtonSwitchPtz = (LinearLayout) findViewById(R.id.btn_ptz);
            mButtonSwitchAudio = (LinearLayout) findViewById(R.id.btn_audio);

            mPtzButtons = (LinearLayout) findViewById(R.id.ipcam_ptz_area);
            mButtonPtzZoomIn = (ImageButton) findViewById(R.id.ipcam_ptz_zoom_in);
            mButtonPtzZoomOut = (ImageButton) findViewById(R.id.ipcam_ptz_zoom_out);
            mButtonPtzHome = (ImageButton) findViewById(R.id.ipcam_ptz_home);

            mPtzIndicator[0] = (ImageView) findViewById(R.id.ipcam_ptz_command0);
            mPtzIndicator[1] = (ImageView) findViewById(R.id.ipcam_ptz_command1);
            mPtzIndicator[2] = (ImageView) findViewById(R.id.ipcam_ptz_command2);
            mPtzIndicator[3] = (ImageView) findViewById(R.id.ipcam_ptz_command3);

            // gesture handler
            mSingleDvrTouchManager = new SingleDvrGestureDetector(mSingleDvrHandler);

            FrameLayout linearlayout = (FrameLayout) findViewById(R.id.ipcam_single_linearlayout);
            linearlayout.setOnTouchListener(mSingleDvrTouchManager);

            // set dvr
            mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);

            // screen label
            activateButtons();

            setDvrName();
            setPageInfo();

        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Activate button
     */
    private void activateButtons() {
        // Binds listeners to match the current state. The channel button is live only when the
        // recorder reports more than one video channel, and zoom and home only in PTZ mode. In
        // landscape the buttons were never looked up, so nothing is bound.
        if (!isLandScape) {
            // If channelNumber = 1, don't set click listener
            if (mDvrSelected.getState().getVideoNumber() > 1) {
                mButtonSwitchChannel.setOnClickListener(ShowSwitchChannelDialog);
            }
            else {
                mButtonSwitchChannel.setOnClickListener(null);
            }

            // set ptz button
            if (isPtzEnabled) {
                mButtonSwitchPtz.setOnClickListener(ExitPtz);
                mButtonPtzZoomIn.setOnClickListener(PtzZoomIn);
                mButtonPtzZoomOut.setOnClickListener(PtzZoomOut);
                mButtonPtzHome.setOnClickListener(PtzHome);
            } else {
                mButtonSwitchPtz.setOnClickListener(EnterPtz);
                mButtonPtzZoomIn.setOnClickListener(null);
                mButtonPtzZoomOut.setOnClickListener(null);
                mButtonPtzHome.setOnClickListener(null);
            }
        }
    }

    /**
     * Deactivate button
     */
    private void deactivateButtons() {
        // Clears every button listener. Click handlers call this first and activateButtons last,
        // so the bindings are rebuilt from state that the handler may have just changed (e.g.
        // isPtzEnabled).
        mButtonSwitchChannel.setOnClickListener(null);
        mButtonSwitchPtz.setOnClickListener(null);
        mButtonPtzZoomIn.setOnClickListener(null);
        mButtonPtzZoomOut.setOnClickListener(null);
        mButtonPtzHome.setOnClickListener(null);
    }

    /**
     * On back pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Button Click
     */
    private View.OnClickListener ShowSwitchChannelDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.select_channel);

            // The list preselects the current channel index, and the choice is handled by
            // channelSelected. show() does not block, so activateButtons below runs while the
            // dialog is still open.
            builder.setSingleChoiceItems(mDvrSelected.getAllChannelName(), mDvrChannelSelected,
                    channelSelected);
            AlertDialog alert = builder.create();
            alert.show();

            activateButtons();
        }
    };
    /**
     * Shows the PTZ area and command strip and hides the page counter. It then sets the flag so
     * that activateButtons binds ExitPtz and the zoom and home buttons, and swipes are turned into
     * PTZ commands.
     */
    private View.OnClickListener EnterPtz = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();

            mPtzButtons.setVisibility(View.VISIBLE);
            mPageInfoText.setVisibility(View.INVISIBLE);
            mPtzCommand.setVisibility(View.VISIBLE);

            isPtzEnabled = true;
            activateButtons();
        }
    };
    /**
     * Reverses EnterPtz: the panels are hidden again and swipes return to channel stepping.
     */
    private View.OnClickListener ExitPtz = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();

            mPtzButtons.setVisibility(View.INVISIBLE);
            mPageInfoText.setVisibility(View.VISIBLE);
            mPtzCommand.setVisibility(View.INVISIBLE);

            isPtzEnabled = false;
            activateButtons();
        }
    };
    private View.OnClickListener TakeSnapshot = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();

            DvrSnapshotDialog DvrSnapshotDialog = new DvrSnapshotDialog(mContext, mDvrSelected, mDvrChannelSelected,
                    null, isLandScape);
            DvrSnapshotDialog.show();

            activateButtons();
        }
    };
    private View.OnClickListener ShowDvrInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();

            Intent intent = new Intent(SingleDvrView.this, LogBrowserDvr.class);
            startActivity(intent);

            activateButtons();
        }
    };

    private Calendar mCalendar;
    /**
     * Starts a date-then-time pick from the current moment. mCalendar is shared with onDateSet and
     * onTimeSet, which add the chosen date and then the time to it.
     */
    private View.OnClickListener searchDvr = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();

            mCalendar = Calendar.getInstance();

            DatePickerDialog dpd = new DatePickerDialog(SingleDvrView.this, onDateSet,
                    mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH));
            dpd.show();

            activateButtons();
        }
    };

    private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            TimePickerDialog dpd = new TimePickerDialog(SingleDvrView.this, onTimeSet,
                    mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);
            dpd.show();
        }
    };

    private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            // The zone is changed after the fields are set, so getTimeInMillis reads the picked
            // wall-clock values as UTC. Picking 14:30 yields the epoch seconds of 14:30 UTC.
            // Seconds and milliseconds keep the values from when the date dialog opened.
            mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            int timeInGmt = (int) (mCalendar.getTimeInMillis() / 1000);
            // The playback start is handed over in whole epoch seconds through the application
            // singleton rather than as an intent extra.
            IPCamApplication.getInstance().setDvrPlaybackTime(timeInGmt);
            Intent intent = new Intent(SingleDvrView.this, DvrPlaybackView.class);
            startActivity(intent);
        }
    };

    /**
     * item is the zero-based position in the list from getAllChannelName and is used directly as
     * the channel index.
     */
    DialogInterface.OnClickListener channelSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            stopDvrDisplay();

            // switch to the chosen channel
            goDvr(mDvrSelectedSN, item);

            dialog.dismiss();
        }
    };

    /**
     * PTZ Listener
     */
    private View.OnClickListener PtzZoomIn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();

            initiatePTZService(4);

            activateButtons();
        }
    };

    private View.OnClickListener PtzZoomOut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();

            initiatePTZService(5);

            activateButtons();
        }
    };

    private View.OnClickListener PtzHome = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();

            initiatePTZService(6);

            activateButtons();
        }
    };

    /**
     * PTZ command indicators
     */
    private ArrayList<Integer> mPtzViewArray = new ArrayList<Integer>();
    /**
     * Icon order must match the PTZ command numbers, because LocalHandler picks an icon by
     * msg.arg2.
     */
    private int[] mPtzImageIdArray = new int[]{
            R.drawable.single_ptz_up,
            R.drawable.single_ptz_down,
            R.drawable.single_ptz_left,
            R.drawable.single_ptz_right,
            R.drawable.single_ptz_zoom_in,
            R.drawable.single_ptz_zoom_out,
            R.drawable.single_ptz_home,
    };

    /**
     * Removes the oldest queued icon and redraws; one instance is posted per confirmation
     * received.
     */
    private class RemovePtzCommand implements Runnable {
        @Override
        public void run() {
            mPtzViewArray.remove(0);
            refreshPtzCommand();
        }
    }

    /**
     * Passes the per-channel resolution from the site along with the controller and channel before
     * starting the view, then refreshes both labels.
     */
    private void startDvrDisplay() {
        mDvrImage.setDvr(mDvrSelected, mDvrChannelSelected,
                mDvrSelected.getSite().getNVRchResoluation(mDvrChannelSelected));
        mDvrImage.start();

        // screen label
        setDvrName();
        setPageInfo();
    }

    private void stopDvrDisplay() {
        mDvrImage.stop();
    }

    /**
     * Camera Name
     */
    private void setDvrName() {
        if (!isLandScape) {
            // show on screen
            mDvrText.setText(mDvrSelected.getSite().getName() + " Channel " +
                    Integer.toString(mDvrChannelSelected + 1));
        }
    }

    private void setPageInfo() {
        if (!isLandScape) {
            // show on screen
            Integer channel = mDvrChannelSelected + 1;
            Integer videoNumber = mDvrSelected.getState().getVideoNumber();
            String pageInfo = channel.toString() + "/" + videoNumber.toString();
            mPageInfoText.setText(pageInfo);
        }
    }

    /**
     * Draws queued icons into the slots in queue order. The loop bound stops at four slots even if
     * more are queued.
     */
    private void refreshPtzCommand() {
        if (mPtzViewArray.size() > 4) {
            // skip for history
        } else if (mPtzViewArray.size() <= 4) {
            // skip for now
        }

        // refresh, at most one command per indicator
        for (int i = 0; i < mPtzViewArray.size() && i < mPtzIndicator.length; i++) {
            mPtzIndicator[i].setVisibility(View.VISIBLE);
            mPtzIndicator[i].setImageResource(mPtzViewArray.get(i));
        }
        // Hides the slots past the queue length. With two icons, slots 2 and 3 are hidden; with
        // four or more, this loop does not run.
        for (int i = mPtzViewArray.size(); i < 4; i++) {
            mPtzIndicator[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hands the command to IPCamService as intent extras: the site id, the command number (0 to 6,
     * as in mPtzImageIdArray) and the current channel. The on-screen icon appears only when the
     * confirmation message comes back.
     */
    private void initiatePTZService(int ptzCommand) {
        Intent intent = new Intent(mContext, IPCamService.class);
        intent.putExtra("Command", IPCamService.COMMAND_DVR_PTZ);
        intent.putExtra("DvrId", mDvrSelected.getSite().getId());
        intent.putExtra("DvrPTZCommand", ptzCommand);
        intent.putExtra("DvrChannel", mDvrChannelSelected);

        mContext.startService(intent);
    }

    /**
     * Stores the selection both here and in the application object, so onResume restores the same
     * recorder and channel after a pause.
     */
    private void goDvr(int dvrSelectedSN, int dvrChannelSelected) {
        mDvrSelectedSN = dvrSelectedSN;
        mDvrChannelSelected = dvrChannelSelected;

        mIPCamApplication.setDvrSelected(mDvrSelectedSN);
        mIPCamApplication.setChannelSelected(mDvrChannelSelected);

        // Looked up again on every switch so that labels, the channel count and PTZ commands refer
        // to the newly chosen recorder.
        mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);

        // reset
        isPtzEnabled = false;
        // Every switch leaves PTZ mode. In portrait the PTZ panels are hidden again, and the flag
        // is cleared before activateButtons so that the non-PTZ listeners are bound.
        if (!isLandScape) {
            mPtzButtons.setVisibility(View.INVISIBLE);
            mPageInfoText.setVisibility(View.VISIBLE);
            mPtzCommand.setVisibility(View.INVISIBLE);
        }

        // start event
        activateButtons();
        startDvrDisplay();
    }
}
