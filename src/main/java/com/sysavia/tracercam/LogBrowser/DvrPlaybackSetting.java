/*
 * Lets the user pick a DVR channel, a start day and time, and a playback span. It then checks with
 * the device that recordings cover that span before opening DvrPlaybackView. Tapping the start
 * time runs CheckPlaybackDay, which fetches the days that have recordings into the shared
 * mRecordDays and then opens a date picker and then a time picker; the chosen moment becomes
 * startTime and the start-time text. Tapping play runs PlaybackCheckTask, which reads the device
 * type, downloads a recording map for the chosen day and channel, and tests it with isDataExist.
 * On success the zone-shifted start time and the channel go into IPCamApplication and playback
 * starts.
 */
package com.sysavia.tracercam.LogBrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.fourmod.datetimepicker.data.DatePickerDialog;
import com.example.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.example.sleepbot.datetimepicker.time.TimePickerDialog;
import com.obnonor.HuntAutoDiscovery.DiscoveredNode;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.UIComponent.ProgressDialog;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class DvrPlaybackSetting extends AppCompatActivity implements View.OnClickListener {
    private DvrController mDvr;
    private LinearLayout mChannelLayout;
    private Spinner mSearchChannel, mSearchTime;
    private ArrayAdapter mChannelAdapter,mTimeAdapter;
    private ImageButton mPlayback;
    private int searchCH;
    private IPCamApplication mIPCamApplication = null;
    private Hashtable<String, String> mGetCameraType = null;
    private String mIp, mPort, mAccount, mPassword;
    private NodeConnection mConnection;
    /**
     * Written by CheckPlaybackDay when it finishes and read whenever the date picker is built. It
     * is null before the first fetch, when the device reports no days, or when the fetch throws
     * before assigning.
     */
    private static String[] mRecordDays = null;
    /**
     * Produces the "yyyy-MM-dd HH:mm" text that PlaybackCheckTask and isDataExist later split on
     * the space and the colon, so changing the pattern breaks their parsing.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    private Calendar mCalendar;
    private TextView mStartTime;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private String[] mChannelArray;
    /**
     * Start of the search in epoch seconds, set in onCreate to now minus one day and in onTimeSet
     * from the pickers.
     */
    private int startTime;
    /**
     * Position in the playback-span spinner. It is passed on as an index rather than as a length.
     */
    private int PlayBackTime;

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_playback_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        mIPCamApplication = IPCamApplication.getInstance();
        int selectedIndex = mIPCamApplication.getDvrSelected();
        mDvr = mIPCamApplication.getIPCamPool().getDvr(selectedIndex);
        mConnection = new NodeConnection();
        mIp = getIntent().getStringExtra("IP");
        mPort = getIntent().getStringExtra("Port");
        mAccount = getIntent().getStringExtra("Account");
        mPassword = getIntent().getStringExtra("Password");
        searchCH = getIntent().getIntExtra("logEventChannel", -1);
        this.getResources().getStringArray(R.array.log_type);
        mChannelArray = getIntent().getStringArrayExtra("getChannelNames");
        mChannelLayout = (LinearLayout) findViewById(R.id.dvr_playback_search_channel_layout);
        mStartTime = (TextView) findViewById(R.id.dvr_playback_search_starttime);
        mSearchChannel = (Spinner) findViewById(R.id.dvr_playback_search_channel);
        mSearchTime = (Spinner) findViewById(R.id.dvr_playback_time);
        mPlayback = (ImageButton) findViewById(R.id.dvr_playback_play);

        mStartTime.setOnClickListener(this);
        mPlayback.setOnClickListener(this);

        // -1 means the intent carried no channel: the channel row is then shown and starts at the
        // first channel. Otherwise the row is hidden and the given channel is searched.
        if (searchCH == -1) {
            mChannelLayout.setVisibility(View.VISIBLE);
            searchCH = 0;
        } else {
            mChannelLayout.setVisibility(View.GONE);
        }
        // Channel names from the intent take precedence; without them the fixed channels resource
        // fills the spinner.
        if (mChannelArray != null) {
            mChannelAdapter = new ArrayAdapter<CharSequence>(this, R.layout.interval_spinner_item, mChannelArray);
        } else {
            mChannelAdapter = ArrayAdapter.createFromResource(this, R.array.channels, R.layout.interval_spinner_item);
        }

        mSearchChannel.setAdapter(mChannelAdapter);
        mSearchChannel.setSelection(0);
        mSearchChannel.setOnItemSelectedListener(OnChannelSelected);

        mTimeAdapter = ArrayAdapter.createFromResource(this,R.array.PlayBackTime,R.layout.interval_spinner_item);
        mSearchTime.setAdapter(mTimeAdapter);
        mSearchTime.setSelection(0);
        mSearchTime.setOnItemSelectedListener(OnPlaybackTimeSelected);

        mCalendar = Calendar.getInstance();
        // The default start is exactly 24 hours before now, in seconds; for example, 1,000,000 s
        // now gives 913,600 s.
        startTime = (int) (mCalendar.getTimeInMillis() / 1000)-3600*24;
        mStartTime.setText(DATE_FORMAT.format(startTime * 1000L));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Sets the application's ready-start-video flag before leaving, the same as the
                // back key does in onKeyDown.
                mIPCamApplication.setReadyStartVideo(true);
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    private Spinner.OnItemSelectedListener OnChannelSelected = new Spinner.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is used directly as the channel number sent in the record-time
            // request.
            searchCH = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private Spinner.OnItemSelectedListener OnPlaybackTimeSelected = new Spinner.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the position, not the span's value; isDataExist reads the span from the
            // selected item's text instead.
            PlayBackTime= position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Copies the stream byte by byte into mData from index 0 until end of stream. An exception
     * stops the copy and is logged, and the rest of mData keeps the zeros the caller put there.
     */
    void getRecordStream(InputStream stream, byte[] mData) {
        int i = 0;

        try {
            int intChar;
            while ((intChar = stream.read()) != -1) {
                mData[i] = (byte) intChar;
                i++;
            }

        } catch (Exception e) {
            Log.e("159", "Exception..................");
            e.printStackTrace();
        }
    }

    // Every minute of the requested span within the chosen day, starting at the chosen hour and minute, must be marked as recorded
    boolean isDataExist(byte[] mData, String date, String time) {
        boolean isDataOK = true;
        int DST_SIZE_OF_HEADER = 28;
        int linespot;
        int minute;
        int totalChar;

        try {
            // For start text ending "13:45", linespot is 13 and minute is 45. totalChar is the
            // first space-separated token of the span item, so an item beginning "30" gives 30
            // minutes.
            linespot = Integer.parseInt(date.split(" ")[1].split(":")[0]);
            minute = Integer.parseInt(date.split(" ")[1].split(":")[1]);
            totalChar = Integer.parseInt(time.split(" ")[0]);
        } catch (Exception e) {
            Log.e("175", "Exception..................");
            e.printStackTrace();
            // Start or span text that cannot be parsed counts as no recording.
            return false;
        }

        try {
            // The loop stops at minute 1440, so the check never runs past the chosen day.
            for (int index = 0; index < totalChar && linespot * 60 + minute + index < 24 * 60; index++) {
                // The byte at linespot + 4, indexed by hour, and the byte at 28 plus the minute of
                // the day plus index must both be non-zero. For 13:45 those are byte 17 and, at
                // first, byte 28 + 825 = 853.
                if (mData[linespot + 4] == 0 || mData[linespot * 60 + minute + DST_SIZE_OF_HEADER + index] == 0) {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("175", "Exception..................");
            e.printStackTrace();
        }
        return isDataOK;
    }

    /**
     * Runs the recording check off the main thread behind a horizontal progress dialog, then
     * either starts playback or shows a "No Recording Data" alert.
     */
    private class PlaybackCheckTask extends AsyncTask<Void, Integer, Boolean> {

        private ProgressDialog mDialog;
        private Context mContext;

        public PlaybackCheckTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Loading...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            publishProgress(0);
            // 1500 bytes holds the 28-byte header plus 1440 minute bytes, 1468 in all; any bytes
            // the device does not send stay zero and read as unrecorded.
            byte[] mData = new byte[1500];

            for (int init = 0; init < mData.length; init++) {
                mData[init] = 0;
            }

            Boolean mSuccess = false;

            try {
                // Node info supplies CameraType. A missing or non-numeric value makes parseInt
                // throw, and the catch below treats that as failure.
                mGetCameraType = mConnection.openXmlUrl(NodeSite.getNodeInfoApi(mIp, mPort));
                String doorVaneType = mGetCameraType.get("CameraType");
                DiscoveredNode nSelectedItem = new DiscoveredNode(mIp, "", mPort, "");

                // Only DVR types query the record map; any other type leaves mSuccess false, so
                // the user sees the no-data alert.
                if (nSelectedItem.isDvr(Integer.parseInt(doorVaneType))) {

                    // The date half of the start text, with its hyphens removed, gives the
                    // yyyyMMdd day sent to the device.
                    String nStartDay = mStartTime.getText().toString().split(" ")[0];
                    nStartDay = nStartDay.replace("-", "");

                    String mRecordTime = NodeSite.getNVRRecordTimeApi(mIp, mPort, mAccount, mPassword, nStartDay, searchCH);
                    InputStream mRecordStream = mConnection.getInputStreamFromUrl(mRecordTime);
                    try {
                        getRecordStream(mRecordStream, mData);
                    } finally {
                        if (mRecordStream != null) {
                            mRecordStream.close();
                        }
                    }
                    mSuccess = isDataExist(mData, mStartTime.getText().toString(), mSearchTime.getSelectedItem().toString());

                }
            } catch (Exception e) {
                e.printStackTrace();
                mSuccess = false;
            }

            publishProgress(100);
            return mSuccess;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean b) {
            mDialog.dismiss();
            if (b) {

                Calendar cal = Calendar.getInstance();
                // The zone offset at the start instant, daylight saving included. For example, UTC+8
                // gives 28800000 ms, which is 28800 s added to startTime.
                int offset = cal.getTimeZone().getOffset(startTime * 1000L);
                long mUTCStartTime = 0;
                mUTCStartTime = mUTCStartTime + offset;
                mUTCStartTime = mUTCStartTime / 1000;
                IPCamApplication.getInstance().setDvrPlaybackTime(startTime + (int) mUTCStartTime);
                IPCamApplication.getInstance().setChannelSelected(searchCH);
                Intent intent = new Intent(DvrPlaybackSetting.this, DvrPlaybackView.class);
                // The span goes as its spinner position; HuntHandler's retry passes these same
                // extras back to DvrPlaybackView.
                intent.putExtra("PlayBackType", 0);
                intent.putExtra("setPlaybackTime", PlayBackTime);
                startActivity(intent);

            } else if (!b) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Error");
                builder.setMessage("No Recording Data");
                builder.setCancelable(false);
                // The button only closes the alert, leaving the user on this screen to change the
                // search.
                builder.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {


                    }
                });
                builder.show();

            }


        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dvr_playback_search_starttime:
                // Fetches the record days first; the date picker opens only when that task
                // finishes.
                CheckPlaybackDay checkDay = new CheckPlaybackDay(this, mDvr, mConnection, mIp, mPort, mAccount, mPassword);
                checkDay.execute();
                break;

            case R.id.dvr_playback_play:
                PlaybackCheckTask task = new PlaybackCheckTask(this);
                task.execute();
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mIPCamApplication.setReadyStartVideo(true);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Static and holding the activity only through a WeakReference, so the pending task does not
     * keep the activity strongly reachable.
     */
    private static class CheckPlaybackDay extends AsyncTask<Void, Void, Boolean> {

        WeakReference<DvrPlaybackSetting> activityReference;
        DvrController nDVR;
        NodeConnection nConnection;
        String nIP;
        String nPort;
        String nAccount;
        String nPassword;
        ProgressDialog PD;
        String[] RecordDays = null;

        private CheckPlaybackDay(DvrPlaybackSetting context, DvrController dvr, NodeConnection connection, String ip, String port, String account, String password) {
            activityReference = new WeakReference<DvrPlaybackSetting>(context);
            nConnection = connection;
            nDVR = dvr;
            nIP = ip;
            nPort = port;
            nAccount = account;
            nPassword = password;

        }

        @Override
        protected void onPreExecute() {
            PD = ProgressDialog.show(activityReference.get(), "", activityReference.get().getResources().getString(R.string.loading));
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean mIsLog = false;
            Hashtable<String, String> mTable;
            try {
                // Non-QT devices return one comma-separated "recordday" value. An empty value
                // leaves RecordDays null.
                if (nDVR.getState().getDeviceType() != Parameters.DeviceType.QT) {
                    mTable = nConnection.openXmlUrl(NodeSite.getRecordDayAPI(nIP, nPort, nAccount, nPassword, false));
                    String recordDay = mTable.get("recordday");
                    if (!recordDay.isEmpty()) {
                        RecordDays = recordDay.split(",");
                    }

                } else {
                    // QT devices return one Date tag per day; the loop reads the keys Date, Date1,
                    // Date2 and so on, one for each table entry.
                    String[] tagNames = new String[]{"Date"};
                    mTable = nConnection.getTagValueFromXML(NodeSite.getRecordDayAPI(nIP, nPort, nAccount, nPassword, true), tagNames);
                    RecordDays = new String[mTable.size()];
                    for (int i = 0; i < mTable.size(); i++) {
                        if (i == 0) {
                            RecordDays[i] = mTable.get(tagNames[0]);
                        } else {
                            RecordDays[i] = mTable.get(tagNames[0] + i);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIsLog;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            PD.dismiss();
            // Publishes whatever was collected, null included, to the shared field before
            // NewCalendar reads it.
            mRecordDays = RecordDays;
            activityReference.get().NewCalendar();
        }
    }

    /**
     * Opens the date picker on today's date with the fetched record days; choosing a date leads on
     * to the time picker in onDateSet.
     */
    private void NewCalendar() {


        mCalendar = Calendar.getInstance();
        datePickerDialog = DatePickerDialog.newInstance(onDateSet,
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH),
                mRecordDays);
        datePickerDialog.setYearRange(1985, 2028);
        datePickerDialog.show(getFragmentManager(), "datepicker");

    }

    private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The time picker opens at the hour and minute already in mCalendar, which is the
            // current time when NewCalendar opened the date picker.
            timePickerDialog = TimePickerDialog.newInstance(onTimeSet, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);
            timePickerDialog.show(getFragmentManager(), "time picker");
        }
    };

    private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            // Seconds are zeroed so that startTime lands on a whole minute, matching the
            // minute-level text and the minute-level record map.
            mCalendar.set(Calendar.SECOND, 0);
            startTime = (int) (mCalendar.getTimeInMillis() / 1000);
            mStartTime.setText(DATE_FORMAT.format(mCalendar.getTimeInMillis()));
            datePickerDialog.dismiss();
            timePickerDialog.dismiss();
            // Nulling both dialogs tells onConfigurationChanged that no picker is open.
            datePickerDialog = null;
            timePickerDialog = null;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an open date picker is rebuilt, using mCalendar's date. An open time picker is
        // closed and not shown again, so the user picks the date again.
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            if (timePickerDialog != null) {
                timePickerDialog.dismiss();
            }
            datePickerDialog = DatePickerDialog.newInstance(onDateSet,
                    mCalendar.get(Calendar.YEAR),
                    mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH),
                    mRecordDays);
            datePickerDialog.setYearRange(1985, 2028);
            datePickerDialog.show(getFragmentManager(), "datepicker");
        }

    }
}
