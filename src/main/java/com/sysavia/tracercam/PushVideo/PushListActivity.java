/*
 * Shows push-notification records from the push server as a two-level list: first a list of dates,
 * then the entries for one chosen date. Tapping an entry whose camera node is online opens the
 * push video screen. The mLevel field drives everything: onResume, the back key, the home button
 * and the adapter's getView all branch on it, and the two AsyncTasks switch the adapter's data and
 * item-click listener to match. Both tasks share one progress dialog, the data field and the
 * adapter, and they pick their request codes from the device type in the starting intent. When
 * started with FROM_PUSH, the screen skips the date level and loads the "recent" entries directly.
 */
package com.sysavia.tracercam.PushVideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.PushServer;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.UIComponent.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushListActivity extends AppCompatActivity {

    /**
     * Boolean intent extra; when true, the screen opens straight at the entry level for "recent".
     */
    public static final String FROM_PUSH = "FROM_PUSH";
    /**
     * Intent extra holding a Parameters.DeviceType. IPCam and VideoServer select one pair of
     * request codes; any other value, including a missing extra, selects the other pair.
     */
    public static final String EXTRA_TARGET_DEVICE = "EXTRA_TARGET_DEVICE";
    public static final String PUSH_NODE_MAC = "PUSH_NODE_MAC";
    public static final String PUSH_EVENT_TYPE = "PUSH_EVENT_TYPE";
    public static final String PUSH_MODE_TYPE = "PUSH_MODE_TYPE";

    private ListView mListView;
    private Handler mHandler = new Handler();
    private TextView mLogCaptionTextView;

    /**
     * Current list level. getView renders rows by this value, so it must match the kind of data
     * the adapter holds.
     */
    private LogDisplayMode mLevel;
    /**
     * Date string picked from the date list, or "recent". It is passed to the entry task and is
     * its default caption.
     */
    private String mDateSelected;

    private ProgressDialog mProgressDialog;

    /**
     * Written by doInBackground of both tasks and read in their onPostExecute; holds the last
     * fetched array.
     */
    private JSONArray data;
    private PushListAdapter mAdapter;
    /**
     * Set in onCreate before any task runs and unboxed in each check.
     */
    private Boolean enterFromPush;
    private Boolean inIpcam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP);

        mLogCaptionTextView = (TextView) findViewById(R.id.push_list_caption);
        mListView = (ListView) findViewById(R.id.log_browser_list);
        mAdapter = new PushListAdapter();
        mListView.setAdapter(mAdapter);

        Intent intent = getIntent();
        enterFromPush = intent.getBooleanExtra(FROM_PUSH, false);

        // Default is the date level. A push entry jumps to the entry level with "recent", which
        // the entry task sends without converting it.
        mLevel = LogDisplayMode.Date;
        if (enterFromPush) {
            mLevel = LogDisplayMode.Log;
            mDateSelected = "recent";
        }
    }

    @Override
    protected void onResume() {
        // Reloads the list for the current level on every resume, so returning from the video
        // screen refreshes it. The Display level loads nothing.
        switch (mLevel) {
            case Date:
                new LoadDateListAsync().execute();
                break;
            case Log:
                new LoadLogListAsyncForDate().execute(mDateSelected);
                break;
            case Display:
                break;
            default:
                break;
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The home button at the date level closes the screen; at the entry level it returns to
        // the date list. The event is always reported as handled.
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
                }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key mirrors the home button and is consumed at every level, so at Display it
        // does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (mLevel) {
                case Date:
                    this.finish();
                    break;
                case Log:
                    new LoadDateListAsync().execute();
                    mLevel = LogDisplayMode.Date;
                    break;
                case Display:
                    break;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class LoadDateListAsync extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            // An already showing dialog is reused, so overlapping tasks share one. Cancelling it
            // at the date level closes the activity.
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(PushListActivity.this, "", "Loading", true, true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mProgressDialog = null;
                        PushListActivity.this.finish();
                    }
                });
            }
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            // Reads the device type from the intent on the background thread: IPCam or VideoServer
            // ask for code 2, everything else for code 3.
            Intent intent = getIntent();
            Parameters.DeviceType deviceType = (Parameters.DeviceType) intent.getSerializableExtra(EXTRA_TARGET_DEVICE);
            if (deviceType == Parameters.DeviceType.IPCam || deviceType == Parameters.DeviceType.VideoServer) {
                data = PushServer.getPush(2);
            } else {
                data = PushServer.getPush(3);
            }

            return data;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            // Uses the data field, which doInBackground set to the same array it returned.
            mAdapter.setData(data);

            // Swaps the click listener so that tapping a row now opens that date's entries.
            mListView.setOnItemClickListener(onItemClickBrowseLogItem);

            if (mAdapter.getCount() > 0) {
                mLogCaptionTextView.setVisibility(View.GONE);
            } else {
                mLogCaptionTextView.setText(R.string.msg_no_record);
                mLogCaptionTextView.setVisibility(View.VISIBLE);
            }

            // After a push entry, the action bar shows the home icon instead of the title once the
            // date list appears.
            if (enterFromPush) {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_HOME_AS_UP);
            }

            // Close loading dialog
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            super.onPostExecute(jsonArray);
        }
    }

    private AdapterView.OnItemClickListener onItemClickBrowseLogItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // At the date level each item is a date string. The level flips to Log right away,
            // before the entries arrive.
            mDateSelected = (String) mAdapter.getItem(position);
            new LoadLogListAsyncForDate().execute(mDateSelected);
            mLevel = LogDisplayMode.Log;
        }
    };

    private class LoadLogListAsyncForDate extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            if(mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(PushListActivity.this, "", "Loading", true, true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling falls back to the date level. The date list is reloaded, since
                        // the list may still hold entries or no date list has been shown yet.
                        LoadLogListAsyncForDate.this.cancel(true);
                        mProgressDialog = null;

                        new LoadDateListAsync().execute();

                        mLevel = LogDisplayMode.Date;
                    }
                });
            }
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            // params[0] is mDateSelected. Any value other than "recent" needs at least ten
            // characters for the substrings below: characters 0-3, 5-6 and 8-9 are kept and the
            // two separators are dropped.
            String date = params[0];

            // Convert "yyyy-MM-dd" style dates to "yyyyMMdd"
            if(!date.equals("recent")) {
                date = date.substring(0, 4) + date.substring(5, 7) + date.substring(8, 10);
            }

            Intent intent = getIntent();
            Parameters.DeviceType deviceType = (Parameters.DeviceType) intent.getSerializableExtra(EXTRA_TARGET_DEVICE);
            // Entry requests use codes 5 or 6 with the date, split by device type the same way as
            // the date list.
            if (deviceType == Parameters.DeviceType.IPCam || deviceType == Parameters.DeviceType.VideoServer) {
                data = PushServer.getPush(5, date);
            } else {
                data = PushServer.getPush(6, date);
            }

            return data;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            // Makes the shared dialog non-cancellable once entries have arrived, so its fallback
            // to the date list no longer applies.
            if (mProgressDialog != null){
                mProgressDialog.setCancelable(false);
            }

            mAdapter.setData(data);


            mListView.setOnItemClickListener(onItemClickBrowsePushVideo);

            // The caption defaults to the selected date. After a push entry it is "recent", so the
            // first entry's time is used instead, cut at its last space: "<day> <clock>" becomes
            // "<day>".
            String caption = mDateSelected;
            if (enterFromPush) {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_HOME_AS_UP);
                actionBar.setTitle(R.string.actionbar_back);

                if (mAdapter.getCount() > 0) {
                    JSONObject jsonObject = (JSONObject) mAdapter.getItem(0);
                    try {
                        String time = jsonObject.getString("time");
                        caption = time.substring(0, time.lastIndexOf(' '));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // At the entry level the caption is always visible and shows the no-record message
            // when the list is empty.
            mLogCaptionTextView.setText(mAdapter.getCount() > 0 ? caption : getString(R.string.msg_no_record));
            mLogCaptionTextView.setVisibility(View.VISIBLE);

            // Close loading dialog
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            super.onPostExecute(jsonArray);
        }
    }

    private AdapterView.OnItemClickListener onItemClickBrowsePushVideo = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the video screen only if the entry's MAC maps to a known node that is online;
            // otherwise the tap does nothing. The whole entry object is passed as a JSON string in
            // the "message" extra.
            JSONObject jsonObject = (JSONObject) mAdapter.getItem(position);

            try {
                String mac = jsonObject.getString("mac");
                NodeController nodeController = IPCamApplication.getInstance().getIPCamPool().getNodeByMac(mac);

                if (nodeController != null && nodeController.getState().isOnline()) {
                    Intent intent = new Intent(PushListActivity.this, PushVideoActivity.class);
                    intent.putExtra("message", jsonObject.toString());

                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * List levels; getView renders rows only for Date and Log.
     */
    private enum LogDisplayMode {
        Date, Log, Display
    }

    private class PushListAdapter extends BaseAdapter {
        private JSONArray mData;

        /**
         * Replaces the array reference and redraws the list; null counts as an empty list.
         */
        public void setData(JSONArray jsonArray) {
            mData = jsonArray;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if(mData != null) {
                return mData.length();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            try {
                if(mData != null) {
                    return mData.get(position);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row type follows mLevel, not the data itself, so a level change without matching
            // data gives rows with empty fields.
            if(mLevel == LogDisplayMode.Date) {
                return generateDateItem(position);
            } else if(mLevel == LogDisplayMode.Log) {
                return generateLogItem(position);
            } else {
                LogUtil.e("Undefined Mode: " + mLevel.toString());
            }
            return null;

        }

        private View generateDateItem(int position) {
            // Inflates a new row on every call from the application context; convertView is not
            // reused.
            LayoutInflater inflater = LayoutInflater.from(IPCamApplication.getInstance());
            View v = inflater.inflate(R.layout.log_browser_date_item, null);

            TextView tvContent = (TextView) v.findViewById(R.id.log_content);

            try {
                tvContent.setText(mData.getString(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return v;
        }

        private View generateLogItem(int position) {
            LayoutInflater inflater = LayoutInflater.from(IPCamApplication.getInstance());
            View v = inflater.inflate(R.layout.push_item, null);

            TextView tvTime = (TextView) v.findViewById(R.id.log_time);
            TextView tvNodeVender = (TextView) v.findViewById(R.id.log_node);
            TextView tvCh = (TextView)v.findViewById(R.id.log_ch);
            TextView tvStatus = (TextView) v.findViewById(R.id.log_offline);

            try {
                JSONObject jsonObject = mData.getJSONObject(position);

                String time = jsonObject.getString("time");
                String mac = jsonObject.getString("mac");
                // ch is zero-based and arrives as a string: "0" shows as "CH 1". A missing or
                // non-numeric value counts as no channel.
                int ch = jsonObject.optInt("ch", -1);
                String chStr = "CH " + (ch + 1);

                // The row shows the part of the time after its last space: "<day> <clock>" shows
                // "<clock>", the complement of the caption.
                tvTime.setText(time.substring(time.lastIndexOf(' ') + 1, time.length()));

                // A known node replaces the MAC with its site name and shows the offline marker
                // when the node is not online. An unknown node leaves the raw MAC and hides the
                // marker.
                NodeController nodeController = IPCamApplication.getInstance().getIPCamPool().getNodeByMac(mac);

                if (nodeController != null) {
                    if (!nodeController.getState().isOnline()) {
                        tvStatus.setVisibility(View.VISIBLE);
                    }

                    mac = nodeController.getSite().getName();
                }

                tvNodeVender.setText(mac);

                // For a known node the site's name for the zero-based channel replaces the default
                // "CH n" text. A negative channel hides the label with INVISIBLE, which keeps the
                // row layout unchanged.
                if (ch >= 0) {
                    tvCh.setVisibility(View.VISIBLE);

                    if (nodeController != null) {
                        chStr = nodeController.getSite().getChannelName(ch);
                    }

                    tvCh.setText(chStr);
                } else {
                    tvCh.setVisibility(View.INVISIBLE);
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
            return v;
        }
    }
}
