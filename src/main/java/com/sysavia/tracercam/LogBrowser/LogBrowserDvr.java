/*
 * Shows a DVR's event log filtered by the time window, event type and channel passed in the
 * launching intent, and turns a tapped event into a playback jump. onCreate reads and shifts the
 * time bounds, then starts a background thread that fetches events from the DVR controller,
 * filters them into mSelectList and has the handler post a runnable that rebuilds the list
 * adapter. The refresh button starts a new loader only when none is alive, and onDestroy stops the
 * current one. A date dialog followed by a time dialog offers a playback start picked directly
 * rather than from the list.
 */
package com.sysavia.tracercam.LogBrowser;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.lib.thread.StopableThread;
import com.obnonor.widget.FloatingSectionListView;
import com.obnonor.widget.SectionListView;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogBrowserDvr extends AppCompatActivity {
	/**
	 * Intent extra keys written by the search screen; times are epoch seconds, type 0 means all
	 * types and channel -1 means all channels.
	 */
	public static final String LOG_START_TIME = "logStartTime";
	public static final String LOG_END_TIME = "logEndTime";
	public static final String LOG_EVENT_TYPE = "logEventType";
	public static final String LOG_EVENT_CH = "logEventChannel";
	/**
	 * Formats the wall-clock stamps recorded at each load stage in the four time strings below.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	static {
		SDF.setTimeZone(TimeZone.getDefault());
	}

	private String mSendRequestTime;
	private String mFinishReceiveTime;
	private String mFinishFilterTime;
	private String mFinishPrintTime;

	private Context mContext;
	private LogBrowserDvrHandler mHandler;
	private StopableThread mBackgroundThread;

	private FloatingSectionListView mLogListView;
	private ImageButton mRefreshImageButton, mTimeSearchImageButton;
	private DvrLogAdapter mAdapter;

	private DvrController mDvr;

	/**
	 * mEventList holds every event the DVR returned; mSelectList holds the filtered subset the
	 * adapter shows and is replaced as a whole on each filter pass.
	 */
	private ArrayList<DvrEventLog> mEventList;
	private ArrayList<DvrEventLog> mSelectList;

	private Calendar mCalendar;

	/**
	 * startTime and endTime are epoch seconds shifted to the local clock; searchType is 0 for all
	 * or a type ordinal plus one; searchCH is -1 for all or a one-based channel minus one.
	 */
	private int startTime, endTime, searchType, searchCH;

	private Integer mDvrSn;
	private Integer mDvrChannel;
	private Integer mPlaybackTime;
	private Integer mCurrentHardDisk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_browser_dvr);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.actionbar_back);
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		mContext = this;
		mCalendar = Calendar.getInstance();

		// end time defaults to now
		int nowTime = (int) (mCalendar.getTimeInMillis() / 1000L);
		// With no start extra the bound is 0, so every event up to the end bound passes the time
		// test.
		startTime = getIntent().getIntExtra(LOG_START_TIME, 0);
		endTime = getIntent().getIntExtra(LOG_END_TIME,
				nowTime);
		searchType = getIntent().getIntExtra(LOG_EVENT_TYPE, 0);
		searchCH = getIntent().getIntExtra(LOG_EVENT_CH, -1);

		TimeZone tz = TimeZone.getDefault();
		// Shifts each bound by the zone's offset at that instant, so the bounds line up with the
		// log's local clock seconds. At UTC+8 with no DST, 1000000 becomes 1028800.
		startTime += (tz.getOffset(startTime * 1000L) / 1000);
		endTime += (tz.getOffset(endTime * 1000L) / 1000);

		mSelectList = new ArrayList<DvrEventLog>();

		mLogListView = (FloatingSectionListView) findViewById(R.id.log_dialog_list);
		mLogListView
				.setOnItemClickListener(new SectionListView.OnSectionItemClickListener() {

					@Override
					public void onChildItemClick(AdapterView<?> parent,
							View view, int groupPosition, int childPosition,
							long id) {
						// Motion, alarm, digital-input and PIR events hand their time and length
						// to the application and open playback; other types are handled below or
						// ignored.
						DvrEventLog log = mAdapter.getChildItem(groupPosition,
								childPosition);
						
						if (log.getType() == DvrEventLog.DvrEventType.MOTION
								|| log.getType() == DvrEventLog.DvrEventType.ALARM
								|| log.getType() == DvrEventLog.DvrEventType.DIGITAL_INPUT
								|| log.getType() == DvrEventLog.DvrEventType.PIRDETECTION) {
							
							// jump to playback view
							IPCamApplication.getInstance().setDvrPlaybackTime(
									log.getTimeInSeconds());
							IPCamApplication.getInstance()
									.setDvrPlaybackEndTime(
											log.getEventTimeLength());
							// Log channels are one-based while the selection is zero-based, so
							// channel 3 selects index 2; channel 0 leaves the current selection
							// unchanged.
							if(log.getChannel() != 0) {
								IPCamApplication.getInstance().setChannelSelected(
										log.getChannel()-1);
							}
							Intent intent = new Intent(LogBrowserDvr.this,
									DvrPlaybackView.class);
							intent.putExtra("PlayBackType", 1);
							startActivity(intent);
						}

						// alert no image to show
						if (log.getType() == DvrEventLog.DvrEventType.POWER_UP
								|| log.getType() == DvrEventLog.DvrEventType.POWER_DOWN
								|| log.getType() == DvrEventLog.DvrEventType.VIDEO_LOSS
								|| log.getType() == DvrEventLog.DvrEventType.START_REC
								|| log.getType() == DvrEventLog.DvrEventType.STOP_REC) {

							// Power, video-loss and recording start/stop events have no footage to
							// open, so only a warning is shown; any type in neither set does
							// nothing on tap.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mContext);
							builder.setTitle(R.string.title_warning);
							builder.setMessage(R.string.warning_Event_No_Image);
							builder.setNegativeButton(R.string.dialog_ok, null);
							builder.create().show();
						}
					}

					@Override
					public void onSectionItemClick(AdapterView<?> parent,
							View view, int sectionIndex, long id) {
					}
				});

		// The DVR and channel come from the application's current selection, which must be set
		// before this screen opens.
		mDvrSn = IPCamApplication.getInstance().getDvrSelected();
		mDvr = IPCamApplication.getInstance().getIPCamPool()
				.getDvr(mDvrSn);

		mDvrChannel = IPCamApplication.getInstance().getChannelSelected();

		mHandler = new LogBrowserDvrHandler(this);
		// Events are always requested for hard disk index 0.
		mCurrentHardDisk = 0;
		mBackgroundThread = new LoadDvrLogThread();
		mBackgroundThread.start();

		mTimeSearchImageButton = (ImageButton) findViewById(R.id.btn_search);
		mRefreshImageButton = (ImageButton) findViewById(R.id.btn_refresh);
		mRefreshImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one loader runs at a time; taps while it is alive are ignored.
				if (mBackgroundThread == null
						|| !mBackgroundThread.isAlive()) {
					// reload dvr log list
					mBackgroundThread = new LoadDvrLogThread();
					mBackgroundThread.start();
				}

			}
		});
		mTimeSearchImageButton.setOnClickListener(onClickTimeSearch);
	}

	@Override
	protected void onDestroy() {
		// Signals the loader thread to stop before the activity is torn down.
		if (mBackgroundThread != null) {
			mBackgroundThread.stopThread();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Both the up button and the back key set the ready-to-start-video flag before closing
			// this screen.
			IPCamApplication.getInstance().setReadyStartVideo(true);
			finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			IPCamApplication.getInstance().setReadyStartVideo(true);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loader run: marks the load started, tries getEvent_N1 and falls back to getEvent when that
	 * returns null, filters, then posts the list refresh.
	 */
	private class LoadDvrLogThread extends StopableThread {
		@Override
		public void run() {
			mHandler.onLoadStart();

			Date sendRequest = new Date(System.currentTimeMillis());
			mSendRequestTime = SDF.format(sendRequest);

			mEventList = mDvr.getEvent_N1(mDvrChannel, mCurrentHardDisk);
			if (mEventList == null)
				mEventList = mDvr.getEvent(mDvrChannel, mCurrentHardDisk);

			Date receiveReply = new Date(System.currentTimeMillis());
			mFinishReceiveTime = SDF.format(receiveReply);
			// When both requests return null, filtering is skipped and mSelectList keeps its
			// previous contents, empty on the first load.
			if (mEventList != null)
				filterList();
			Date afterFilter = new Date(System.currentTimeMillis());
			mFinishFilterTime = SDF.format(afterFilter);

			// The refresh is posted even after a failed fetch, so the adapter is rebuilt from
			// whatever mSelectList holds.
			mHandler.onListRefresh();

			super.run();
		}
	}

	/**
	 * Keeps an event only when it passes all three tests in turn: time, then type, then channel.
	 */
	private void filterList() {
		// start from an empty list so a reload does not repeat entries
		mSelectList = new ArrayList<DvrEventLog>();
		// filter by time, type and channel
		for (int i = 0; i < mEventList.size(); i++) {
			if (logInTime(mEventList.get(i))
					&& logSelectedType(mEventList.get(i))
					&& logSelectedCH(mEventList.get(i)))
				mSelectList.add(mEventList.get(i));
		}
	}

	private boolean logInTime(DvrEventLog log) {
		int time = log.getTimeInSeconds();
		// Both bounds are inclusive, so an event stamped exactly at startTime or endTime is kept.
		return (startTime <= time && time <= endTime ? true : false);
	}

	private boolean logSelectedType(DvrEventLog log) {
		if (searchType == 0)
			return true;
		else
			return searchType - 1 == log.getType().ordinal();
	}

	private boolean logSelectedCH(DvrEventLog log) {
		if (searchCH == -1)
			return true;
		else
			return searchCH + 1 == log.getChannel();
	}

	private class LogBrowserDvrHandler extends HuntHandler {

		public LogBrowserDvrHandler(Activity activity) {
			super(activity);
		}

		public void onListRefresh() {
			// Builds a fresh adapter over the current mSelectList, records the print stamp, then
			// reports load completion through the handler.
			post(new Runnable() {
				@Override
				public void run() {

					mAdapter = new DvrLogAdapter(mSelectList);
					mLogListView.setAdapter(mAdapter);

					Date beforePrint = new Date(System.currentTimeMillis());
					mFinishPrintTime = SDF.format(beforePrint);

					mHandler.onLoadComplete();

				}
			});
		}
	}

	private View.OnClickListener onClickTimeSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new calendar in the default zone is taken each time, because onTimeSet switches
			// the previous one to UTC.
			mCalendar = Calendar.getInstance();
			DatePickerDialog datePickerDialog = new DatePickerDialog(
					LogBrowserDvr.this, onDateSet,
					mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
		}
	};

	private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// The time dialog opens in 12-hour mode at the calendar's current hour and minute.
			new TimePickerDialog(LogBrowserDvr.this, onTimeSet,
					mCalendar.get(Calendar.HOUR_OF_DAY),
					mCalendar.get(Calendar.MINUTE), false).show();
		}
	};

	private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mCalendar.set(Calendar.MINUTE, minute);
			// Because the hour and minute were set before the zone change, they are read as UTC
			// wall-clock time, so picking 10:00 yields the epoch seconds of 10:00 UTC, matching
			// the local-clock seconds used by the log bounds.
			mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			int selectTime = (int) (mCalendar.getTimeInMillis() / 1000L);

			// start playback
			IPCamApplication.getInstance().setDvrPlaybackTime(selectTime);
			Intent intent = new Intent(LogBrowserDvr.this, DvrPlaybackView.class);
			// PlayBackType 0 marks a directly picked time, while tapped events send 1; the start
			// time itself passes through the application.
			intent.putExtra("PlayBackType", 0);
			startActivity(intent);

		}
	};

}
