/*
 * Collects the log search criteria (start and end time, event type and channel) and launches
 * LogBrowserDvr with them as intent extras. A time field is picked with a date dialog followed by
 * a time dialog, and chooseStartTime decides which bound receives the result; the defaults cover
 * the 24 hours before the screen opened. The channel spinner's position minus one becomes
 * searchCH, so its first entry, all channels, maps to -1. The search button launches only when the
 * start does not come after the end.
 */
package com.sysavia.tracercam.LogBrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class LogBrowserDvrSetting extends AppCompatActivity implements
		View.OnClickListener {
	/**
	 * Shows the bounds in the two text fields at minute precision in the default zone.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm", Locale.TAIWAN);
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * Extra key for the array of channel names used to fill the channel spinner.
	 */
	public final static String CHANNEL_NAMES = "getChannelNames";

	private Spinner mSearchType, mSearchChannel;
	private TextView mStartTime, mEndTime;
	private ImageButton mLogSearch;
	private TimePickerDialog timePickerDialog;
	private DatePickerDialog datePickerDialog;
	private Calendar mCalendar;
	private ArrayAdapter mChannelAdapter;
	private ArrayAdapter<String> mTypeAdapter;
	private LinearLayout mChannelLayout;
	private String getNameApi;
	private String[] mChannelArray;

	/**
	 * Which text field the next picked time fills; set by onClick before the date dialog opens.
	 */
	private boolean chooseStartTime = false;
	/**
	 * Plain epoch seconds; LogBrowserDvr shifts them by the zone offset when it reads them.
	 */
	private int startTime, endTime;
	private int searchType, searchCH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_browser_dvr_search);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.actionbar_back);
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		searchCH = getIntent().getIntExtra(LogBrowserDvr.LOG_EVENT_CH, -1);
		mChannelArray = getIntent().getStringArrayExtra(CHANNEL_NAMES);

		mChannelLayout = (LinearLayout) findViewById(R.id.log_dvr_channel_layout);
		mStartTime = (TextView) findViewById(R.id.log_dvr_search_starttime);
		mEndTime = (TextView) findViewById(R.id.log_dvr_search_endtime);
		mSearchType = (Spinner) findViewById(R.id.log_dvr_search_type);
		mSearchChannel = (Spinner) findViewById(R.id.log_dvr_search_channel);
		mLogSearch = (ImageButton) findViewById(R.id.log_dvr_search);

		mStartTime.setOnClickListener(this);
		mEndTime.setOnClickListener(this);
		mLogSearch.setOnClickListener(this);

		// A channel passed by the caller hides the channel picker; -1 shows it.
		if (searchCH == -1)
			mChannelLayout.setVisibility(View.VISIBLE);
		else
			mChannelLayout.setVisibility(View.GONE);

		// Spinner positions are passed straight through as searchType, so position 0 must stay the
		// all-types entry.
		String[] list = getResources().getStringArray(R.array.log_type);
		mTypeAdapter = new ArrayAdapter<String>(this,
				R.layout.interval_spinner_item, list);
		mSearchType.setAdapter(mTypeAdapter);

		if (mChannelArray != null) {
			// Prepends an all-channels entry so position 0 means all and position n shows name
			// n-1; three names give four entries.
			String[] channelContent = new String[mChannelArray.length + 1];
			channelContent[0] = getString(R.string.log_browser_dvr_channel_all);
			for (int i = 0; i < mChannelArray.length; i++)
				channelContent[i + 1] = mChannelArray[i];

			mChannelAdapter = new ArrayAdapter<String>(this,
					R.layout.interval_spinner_item, channelContent);
		} else {
			// Without passed names the spinner falls back to the static channel list.
			mChannelAdapter = ArrayAdapter.createFromResource(this,
					R.array.log_search_channels, R.layout.interval_spinner_item);
		}
		mSearchChannel.setAdapter(mChannelAdapter);
		mSearchChannel.setSelection(0);
		mSearchChannel.setOnItemSelectedListener(OnChannelSelected);

		mCalendar = Calendar.getInstance();

		// default time query one day
		int nowTime = (int) (mCalendar.getTimeInMillis() / 1000L);
		// The default window runs 86400 seconds back from now.
		startTime = nowTime - 24 * 60 * 60;
		endTime = nowTime;

		mStartTime.setText(DATE_FORMAT.format(startTime * 1000L));
		mEndTime.setText(DATE_FORMAT.format(endTime * 1000L));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.log_dvr_search_starttime) {
			chooseStartTime = true;
			NewCalendar();
		} else if (id == R.id.log_dvr_search_endtime) {
			chooseStartTime = false;
			NewCalendar();
		} else if (id == R.id.log_dvr_search) {
			if (checkTimeRange()) {
				// The type is read only at search time, while the channel is tracked by the
				// spinner listener.
				searchType = mSearchType.getSelectedItemPosition();
				Intent logList = new Intent(this, LogBrowserDvr.class);
				logList.putExtra(LogBrowserDvr.LOG_START_TIME, startTime);
				logList.putExtra(LogBrowserDvr.LOG_END_TIME, endTime);
				logList.putExtra(LogBrowserDvr.LOG_EVENT_TYPE, searchType);
				logList.putExtra(LogBrowserDvr.LOG_EVENT_CH, searchCH);
				startActivity(logList);
			}
		}
	}

	private void NewCalendar() {
		mCalendar = Calendar.getInstance();
		// The date dialog opens at today and limits the year to 1985 through 2028.
		datePickerDialog = DatePickerDialog.newInstance(onDateSet,
				mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), null);
		datePickerDialog.setYearRange(1985, 2028);
		datePickerDialog.show(getFragmentManager(), "datepicker");
	}

	private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear,
				int dayOfMonth) {
			// The picked date is stored in mCalendar so the time callback can complete it.
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			timePickerDialog = TimePickerDialog.newInstance(onTimeSet,
					mCalendar.get(Calendar.HOUR_OF_DAY),
					mCalendar.get(Calendar.MINUTE), false);
			timePickerDialog.show(getFragmentManager(), "time picker");
		}
	};

	private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mCalendar.set(Calendar.MINUTE, minute);
			// Seconds are zeroed so every bound falls on a minute, matching what the text fields
			// display.
			mCalendar.set(Calendar.SECOND, 0);
			int selectTime = (int) (mCalendar.getTimeInMillis() / 1000L);

			// The pick is also stored as the application's playback time, for either bound.
			IPCamApplication.getInstance().setDvrPlaybackTime(selectTime);

			if (chooseStartTime) {
				startTime = (int) (mCalendar.getTimeInMillis() / 1000L);
				mStartTime.setText(DATE_FORMAT.format(mCalendar
						.getTimeInMillis()));
			} else {
				endTime = (int) (mCalendar.getTimeInMillis() / 1000L);
				mEndTime.setText(DATE_FORMAT.format(mCalendar.getTimeInMillis()));
			}

			// Clearing both references tells onConfigurationChanged that no pick is in progress.
			datePickerDialog.dismiss();
			timePickerDialog.dismiss();
			datePickerDialog = null;
			timePickerDialog = null;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A non-null date dialog means a pick is in progress, so it is reopened at the date held
		// in mCalendar; any open time dialog is closed and is reached again through the date
		// dialog.
		if (datePickerDialog != null) {
			datePickerDialog.dismiss();

			if (timePickerDialog != null)
				timePickerDialog.dismiss();

			datePickerDialog = DatePickerDialog.newInstance(
					LogBrowserDvrSetting.this.onDateSet,
					mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH), null);
			datePickerDialog.setYearRange(1985, 2028);
			datePickerDialog.show(getFragmentManager(), "datepicker");
		}
	}

	private boolean checkTimeRange() {
		// Equal bounds pass; only a start after the end shows the error and blocks the search.
		if (startTime > endTime) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.err_search_time_range));
			builder.setNegativeButton(getString(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
			return false;
		} else {
			return true;
		}
	}

	private AdapterView.OnItemSelectedListener OnChannelSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Position 0 gives -1 for all channels; position 2 gives 1, which LogBrowserDvr
			// matches against log channel 2.
			searchCH = position - 1;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

}
