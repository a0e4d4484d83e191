/*
 * Browses a camera's recorded playback in three levels: dates, then the recordings of one date,
 * then a display of the chosen recording. Lists and single images load through AsyncTasks against
 * the selected IPCamController, while schedule recordings play frame by frame in a
 * PlayLogImageThread that posts each frame to the UI through mHandler. mLevel records the current
 * level, and both the back key and the home button step up one level, reloading the list for that
 * level. The static isRun and isPause flags and the mPlayThread field decide which playback thread
 * keeps running. Touch messages from the schedule view pause, resume or step frames.
 */
package com.sysavia.tracercam.LogBrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.LiveView.NodePlayBack_ScheduleView;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.PushVideo.PushVideoActivity;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.UIComponent.ProgressDialog;
import com.sysavia.tracercam.setting.SettingView;

import java.util.ArrayList;

public class LogBrowser extends AppCompatActivity {

    /**
     * Shown by the start, back and forward player methods and dismissed and nulled by the frame
     * runnables; a null value means none is showing, so those methods never stack a second dialog.
     */
    private ProgressDialog mProgressDialog = null;

    private Context mContext;

    // data
    private IPCamController mIPCam;
    /**
     * Serial of the camera that was selected in the application when the activity was created; it
     * is used to look up mIPCam.
     */
    private Integer mIPCamSn;
    /**
     * Both lists are indexed from the end by the click listeners, so list position 0 maps to the
     * last element.
     */
    private ArrayList<String> mDateList;
    private ArrayList<String> mLogList;
    /**
     * The first eight characters are read as year (0-4), month (4-6) and day (6-8), so a value
     * shorter than eight characters makes LoadLogListAsyncForDate throw.
     */
    private String mDateSelected;
    private String mLogSelected;
    private SharedPreferences settings;
    /**
     * Interval passed to getPlayBackImage for each frame in automatic play, read from the
     * "INTERVAL_SCHEDULE" preference with SettingView.duration_schedule as the default.
     */
    private long duration;

    /**
     * True after a single back or forward step; the play thread then loads one frame and ends
     * instead of looping.
     */
    private boolean isManualStatus = false;

    // UI
    private TextView mLogCaptionTextView;
    private ListView mLogListView;
    private LinearLayout mLogInfoArea;
    private NodePlayBack_ScheduleView mLogImageView;
    private SeekBar mLogImageSeekBar;

    private enum LogDisplayMode {
        Date, Log, Display
    }

    /**
     * Drives what back, home and onResume do; it starts at Date.
     */
    private LogDisplayMode mLevel;

    // thread
    private Handler mHandler = new Handler();

    //Motion JPEG
    private static volatile boolean isRun;
    /**
     * Toggled by pauseMotionJpegPlayer; left and right touch messages step frames only while it is
     * true. It is static, so its value is shared by every instance of this activity.
     */
    private static boolean isPause;
    /**
     * Points at the most recently constructed play thread; an older thread leaves its loop once
     * this no longer refers to it, so starting a new thread replaces the old one.
     */
    private volatile PlayLogImageThread mPlayThread;
    /**
     * Set only when an automatic run ends; the start, back and forward methods reopen this path.
     */
    private String playAgainPath;
    private int playAgainTime;
    /**
     * Either "JPG" or "SCHEDULE", set when a recording is opened; TouchHandler reacts only in
     * "SCHEDULE".
     */
    private String playbackMod;

    /**
     * Split from mDateSelected when a date's recordings load and reused in the play thread's
     * caption.
     */
    private String year, month, date;

    private IPCamHandler touchHandler;
    /**
     * Codes dispatched by TouchHandler: a click toggles pause, LEFT steps forward and RIGHT steps
     * back.
     */
    public static final int MSG_SCHEDULE_CLICK = 0x08001;
    public static final int MSG_SCHEDULE_LEFT = 0x08002;
    public static final int MSG_SCHEDULE_RIGHT = 0x08003;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_browser);

        // init setting
        settings = getSharedPreferences("SETTING", 0);
        // The interval is read once here, so a change to the setting takes effect only when the
        // activity is recreated.
        duration = settings.getLong("INTERVAL_SCHEDULE",
                SettingView.duration_schedule);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);

        // data
        mIPCamSn = IPCamApplication.getInstance().getIPCamSelected();
        // Every later call for lists and images goes through this controller.
        mIPCam = IPCamApplication.getInstance().getIPCamPool()
                .getIPCam(mIPCamSn);

        // UI
        mLogCaptionTextView = (TextView) findViewById(R.id.log_browser_caption);
        mLogListView = (ListView) findViewById(R.id.log_dialog_list);
        mLogInfoArea = (LinearLayout) findViewById(R.id.log_browser_info);
        mLogImageView = (NodePlayBack_ScheduleView) findViewById(R.id.log_browser_image);
        mLogImageSeekBar = (SeekBar) findViewById(R.id.log_browser_seek);

        // Adapter
        mLogAdapter = new LogAdapter();
        mLogListView.setAdapter(mLogAdapter);

        // Starting at Date makes onResume load the date list.
        mLevel = LogDisplayMode.Date;

        // Handing the handler to the schedule view routes its gestures to
        // TouchHandler.handleMessage.
        touchHandler = new TouchHandler(this);
        mLogImageView.setTouchhandler(touchHandler);
    }

    @Override
    protected void onResume() {
        // Reloads the list for the current level each time the activity returns; at Display
        // nothing reloads, so the shown image stays.
        switch (mLevel) {
            case Date:
                new LoadDateListAsync().execute();
                break;
            case Log:
                new LoadLogListAsyncForDate().execute(mDateSelected);
                break;
            default:
                break;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing isRun ends a running automatic loop after its current frame.
        isRun = false;
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The home button walks up one level exactly as onKeyDown does for the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                switch (mLevel) {
                    case Date:
                        finish();
                        break;
                    case Log:
                        new LoadDateListAsync().execute();
                        mLevel = LogDisplayMode.Date;
                        break;
                    case Display:
                        // Detaching the click and seek listeners before returning to the list
                        // keeps a stray touch from starting another image load.
                        mLogImageView.setOnClickListener(null);
                        mLogImageSeekBar.setVisibility(View.GONE);
                        mLogImageSeekBar.setEnabled(false);
                        mLogImageSeekBar.setOnSeekBarChangeListener(null);

                        new LoadLogListAsyncForDate().execute(mDateSelected);
                        mLevel = LogDisplayMode.Log;
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Loads the date list on a worker thread; onPreExecute switches the screen back to list mode
     * first.
     */
    private class LoadDateListAsync extends
            AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected void onPreExecute() {

            mLogListView.setVisibility(View.VISIBLE);
            mLogInfoArea.setVisibility(View.INVISIBLE);

            // The adapter is put in date mode before the data arrives.
            mLogAdapter.setDateMode();
            mLogAdapter.notifyDataSetChanged();

            mLogCaptionTextView.setText(mIPCam.getSite().getName());
            // The caption is hidden at date level.
            mLogCaptionTextView.setVisibility(View.GONE);

            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... arg0) {
            // Called with null, the result is used as the date list, and it is kept in mDateList
            // for the click listener to index.
            mDateList = mIPCam.getPlayBack(null);
            return mDateList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // A null result means no data; the dialog's OK button sends a back key, and since
            // mLevel is Date by then, the activity finishes.
            if (result != null) {
                mLogAdapter.setList(mDateList);
                mLogAdapter.notifyDataSetChanged();
                // Replaces any recording listener that was set at Log level.
                mLogListView.setOnItemClickListener(onItemClickBrowseLogItem);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        LogBrowser.this);

                builder.setTitle(R.string.title_warning);
                builder.setMessage(R.string.warning_mesg_SDCARD_NO_DATA);

                builder.setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogBrowser.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
            super.onPostExecute(result);
        }
    }

    private AdapterView.OnItemClickListener onItemClickBrowseLogItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int pos, long id) {

            // The index counts from the end: with three dates, position 0 picks index 2.
            mDateSelected = mDateList.get(mDateList.size() - 1 - pos);
            new LoadLogListAsyncForDate().execute(mDateSelected);
            mLevel = LogDisplayMode.Log;
        }
    };

    private class LoadLogListAsyncForDate extends
            AsyncTask<String, Void, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            // Stops any playing thread when the view returns to the recording list.
            isRun = false;

            mLogListView.setVisibility(View.VISIBLE);
            mLogInfoArea.setVisibility(View.INVISIBLE);

            mLogAdapter.setListMode();
            mLogAdapter.notifyDataSetChanged();

            // For example, "20240105" gives 2024, 01 and 05, shown as 2024-01-05.
            year = mDateSelected.substring(0, 4);
            month = mDateSelected.substring(4, 6);
            date = mDateSelected.substring(6, 8);

            mLogCaptionTextView
                    .setText(year + '-' + month + '-' + date);
            mLogCaptionTextView.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(String... arg0) {
            // The selected date string is passed as the command, and the result is the recording
            // list for that date.
            String command = arg0[0];
            mLogList = mIPCam.getPlayBack(command);
            return mLogList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // The adapter receives the result as is, with no null check here.
            mLogAdapter.setList(mLogList);
            mLogAdapter.notifyDataSetChanged();
            mLogListView.setOnItemClickListener(onItemClickShowLogImage);
            super.onPostExecute(result);
        }
    }

    private LogAdapter mLogAdapter;

    private AdapterView.OnItemClickListener onItemClickShowLogImage = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int pos, long id) {

            // File
            mLogSelected = mLogList.get(mLogList.size() - 1 - pos);
            LogUtil.v(mLogSelected);
            // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
            // string is used.
            String filetype = mLogSelected.substring(
                    mLogSelected.lastIndexOf('.') + 1, mLogSelected.length());
            // A suffix longer than three characters is not read as an extension; characters 2 to 8
            // of its last path segment are used instead, so "12oclock" yields "oclock".
            if (filetype.length() > 3) {
                String name = filetype.substring(
                        filetype.lastIndexOf("/") + 1, filetype.length());
                if (name != null && name.length() >= 8) {
                    filetype = name.substring(2, 8);
                }
            }

            LogUtil.v(filetype);

            // A still image is opened as one picture, with no play thread.
            if (filetype.equalsIgnoreCase("jpg")) {
                playbackMod = "JPG";
                new LoadLogImageAsync().execute(mLogSelected);
                mLevel = LogDisplayMode.Display;
            } else if (filetype.equalsIgnoreCase("avi")
                    || filetype.equalsIgnoreCase("mp4")) {

                // For video, the camera supplies a URI, and the first six characters of the file
                // name are read as hhmmss, so "143005.avi" gives 14:30:05. mLevel stays at Log,
                // because the video plays in another activity.
                String avi = mIPCam.getAvi(mLogSelected);
                LogUtil.e(avi);
                String time = mLogSelected.substring(mLogSelected.lastIndexOf("/") + 1, mLogSelected.length());
                String hour = time.substring(0, 2);
                String minute = time.substring(2, 4);
                String second = time.substring(4, 6);

                Intent intent = new Intent(LogBrowser.this, PushVideoActivity.class);
                intent.putExtra("uri", avi);
                intent.putExtra("nodeName", mIPCam.getSite().getName());
                intent.putExtra("videoTime", mDateSelected + " " + hour + ":" + minute + ":" + second);
                startActivity(intent);
            } else if (filetype.equalsIgnoreCase("oclock")) {
                playbackMod = "SCHEDULE";
                isManualStatus = false;
                isPause = false;

                // File
                String filename = mLogSelected.substring(
                        mLogSelected.lastIndexOf('/') + 1, mLogSelected.length());
                LogUtil.v("Motion JPEG " + filename);
                new PlayLogImageThread(filename).start();
                mLevel = LogDisplayMode.Display;
            } else {
                playbackMod = "SCHEDULE";
                isManualStatus = false;
                isPause = false;

                // File
                String filename = mLogSelected.substring(
                        mLogSelected.lastIndexOf('/') + 1, mLogSelected.length());
                LogUtil.v("Motion JPEG " + filename);
                new PlayLogImageThread(filename).start();
                mLevel = LogDisplayMode.Display;
            }
        }
    };

    /**
     * The constructors change views, so they must run on the UI thread; run() only fetches on its
     * own thread and posts view updates to mHandler.
     */
    private class PlayLogImageThread extends Thread {

        private String mPath;
        private int imageSn;
        private ArrayList<String> logImageList;
        private Bitmap logImage;

        public PlayLogImageThread(String path) {
            // Setting isRun and claiming mPlayThread makes any older thread's loop condition fail.
            isRun = true;
            mPlayThread = this;

            // File
            mPath = path;
            imageSn = 0;

            mLogCaptionTextView.setText(year + "-" + month + "-" + date
                    + " Schedule Snapshot : " + path);
            mLogCaptionTextView.setVisibility(View.VISIBLE);
            mLogListView.setVisibility(View.INVISIBLE);
            mLogInfoArea.setVisibility(View.VISIBLE);

            // The seek bar stays hidden and disabled during play.
            mLogImageSeekBar.setVisibility(View.GONE);
            mLogImageSeekBar.setEnabled(false);
        }

        /**
         * Resumes at a given frame index, which run() clamps in manual mode and checks in the
         * loop.
         */
        public PlayLogImageThread(String path, int imageSn) {
            isRun = true;
            mPlayThread = this;

            // File
            mPath = path;
            this.imageSn = imageSn;

            mLogCaptionTextView.setText(year + "-" + month + "-" + date
                    + " Schedule Snapshot : " + path);
            mLogCaptionTextView.setVisibility(View.VISIBLE);
            mLogListView.setVisibility(View.INVISIBLE);
            mLogInfoArea.setVisibility(View.VISIBLE);

            mLogImageSeekBar.setVisibility(View.GONE);
            mLogImageSeekBar.setEnabled(false);
        }

        @Override
        public void run() {

            // Fetches the frame list for this date and file; on null it dismisses the loading
            // dialog and ends.
            logImageList = mIPCam.getPlayBackMotionImage(mDateSelected, mPath);
            if (logImageList == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    }
                });
                return;
            }
            // Manual mode fetches only the frame at imageSn, kept within the list, with no
            // interval, then ends without looping.
            if (isManualStatus) {
                // With ten frames, a request for 10 becomes 9 and a request for -1 becomes 0.
                imageSn = Math.max(0, Math.min(imageSn, logImageList.size() - 1));
                logImage = mIPCam.getPlayBackImage(logImageList.get(imageSn), -1L);
                LogUtil.v(logImageList.get(imageSn));

                // setupSeekBar is posted before the frame, so the bar's maximum is set before its
                // progress.
                mHandler.post(setupSeekBar);
                mHandler.post(postLogImage);
            } else {
                // The loop stops on pause or onPause (isRun false), on a newer thread taking over,
                // or at the end of the list. Any wait between frames comes from getPlayBackImage
                // with duration, since the loop itself has no delay.
                while (isRun && mPlayThread == this && imageSn < logImageList.size() && imageSn >= 0) {
                    logImage = mIPCam.getPlayBackImage(
                            logImageList.get(imageSn), duration);
                    LogUtil.v(logImageList.get(imageSn));

                    mHandler.post(setupSeekBar);
                    mHandler.post(postLogImage);
                    imageSn++;
                }
                // Records where the automatic run stopped, so a later start reopens this file.
                playAgainPath = mPath;
                playAgainTime = imageSn;
            }
            super.run();
        }

        /**
         * Runs on the UI thread; the first frame that arrives closes the loading dialog.
         */
        private Runnable postLogImage = new Runnable() {
            @Override
            public void run() {
                // Set View
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                mLogImageView.setImage(logImage);
                mLogImageSeekBar.setProgress(imageSn);
            }
        };

        private Runnable setupSeekBar = new Runnable() {
            @Override
            public void run() {
                // The maximum is size minus one, so every bar position is a valid list index.
                mLogImageSeekBar.setMax(logImageList.size() - 1);
            }
        };

        /**
         * Enables the seek bar. Releasing it loads that frame as a single image, and tapping the
         * image then restarts automatic play from the bar position.
         */
        private Runnable enableClicks = new Runnable() {
            @Override
            public void run() {
                mLogImageSeekBar.setEnabled(true);
                mLogImageSeekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                mLogImageView.setOnClickListener(null);
                                // The listener is cleared during the load and set again
                                // afterwards, so a tap starts play from the newly chosen frame.
                                new LoadLogImageAsync()
                                        .execute(logImageList.get(seekBar
                                                .getProgress()));
                                mLogImageView.setOnClickListener(restartMotionJpegPlayer);

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                            }
                        });
            }
        };

        private View.OnClickListener restartMotionJpegPlayer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restart begins at the seek bar's current position.
                new PlayLogImageThread(mPath, mLogImageSeekBar.getProgress()).start();
            }
        };
    }

    /**
     * The first call sets isPause and clears isRun, so the loop ends after its current frame; a
     * second call resumes play.
     */
    public void pauseMotionJpegPlayer() {
        if (!isPause) {
            isPause = true;
            isRun = false;
        } else {
            startMotionJpegPlayer();
        }
    }

    /**
     * Resumes automatic play in the last played file from the seek bar position.
     */
    public void startMotionJpegPlayer() {
        isPause = false;
        isManualStatus = false;
        if (mProgressDialog == null)
            mProgressDialog = ProgressDialog.show(this, "", "Loading");
        new PlayLogImageThread(playAgainPath, mLogImageSeekBar.getProgress()).start();
    }

    /**
     * Loads the single frame before the bar position; run() clamps an index of -1 to 0.
     */
    public void backMotionJpegPlayer() {
        isManualStatus = true;
        if (mProgressDialog == null)
            mProgressDialog = ProgressDialog.show(this, "", "Loading");
        new PlayLogImageThread(playAgainPath, mLogImageSeekBar.getProgress() - 1).start();
    }

    /**
     * Loads the single frame after the bar position; run() clamps an index past the end to the
     * last frame.
     */
    public void forwardMotionJpegPlayer() {
        isManualStatus = true;
        if (mProgressDialog == null)
            mProgressDialog = ProgressDialog.show(this, "", "Loading");
        new PlayLogImageThread(playAgainPath, mLogImageSeekBar.getProgress() + 1).start();
    }

    /**
     * Loads one picture with an interval of -1L and shows it in the image view.
     */
    private class LoadLogImageAsync extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            // Set View
            mLogListView.setVisibility(View.INVISIBLE);
            mLogInfoArea.setVisibility(View.VISIBLE);
            mLogCaptionTextView.setText(mIPCam.getSite().getName() + " / "
                    + mDateSelected + " / " + mLogSelected);
            // The caption text is set and then hidden.
            mLogCaptionTextView.setVisibility(View.GONE);

            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... arg0) {
            String path = arg0[0];
            return mIPCam.getPlayBackImage(path, -1L);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            mLogImageView.setImage(result);
            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key walks up one level: Date finishes the activity, Log returns to dates, and
        // Display returns to the recording list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (mLevel) {
                case Date:
                    finish();
                    break;
                case Log:
                    new LoadDateListAsync().execute();
                    mLevel = LogDisplayMode.Date;
                    break;
                case Display:
                    mLogImageView.setOnClickListener(null);
                    mLogImageSeekBar.setVisibility(View.GONE);
                    mLogImageSeekBar.setEnabled(false);
                    mLogImageSeekBar.setOnSeekBarChangeListener(null);

                    new LoadLogListAsyncForDate().execute(mDateSelected);
                    mLevel = LogDisplayMode.Log;
                    break;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives the schedule view's gesture messages; it is built with this activity as its
     * context.
     */
    private class TouchHandler extends IPCamHandler {

        public TouchHandler(Context context) {
            super(context);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCHEDULE_CLICK:
                    // A click toggles pause only in schedule mode, while LEFT and RIGHT step
                    // frames only while paused.
                    if (playbackMod.equals("SCHEDULE"))
                        pauseMotionJpegPlayer();

                    break;
                case MSG_SCHEDULE_LEFT:
                    if (playbackMod.equals("SCHEDULE") && isPause)
                        forwardMotionJpegPlayer();
                    break;
                case MSG_SCHEDULE_RIGHT:
                    if (playbackMod.equals("SCHEDULE") && isPause)
                        backMotionJpegPlayer();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }
}
