/*
 * Lets the user choose a time zone, date and time, then passes the three choices as display
 * strings to TracerCam4GSetting. onCreate fills the spinner with offset-labelled zone IDs, selects
 * the device's zone and shows the current date and time. Tapping the date or time label opens a
 * picker, whose listener updates both the fields and the label. onResume keeps the launching
 * intent's extras in mbundle, and the next button adds the choices to that same bundle before
 * starting the next screen.
 */
package com.sysavia.tracercam.setting;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.R;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TracerCamTimeZoneSetting extends AppCompatActivity {

	private Spinner mSpinnerTimeZone;
	private Button mbtnSetToTraceCam;
	private TextView mCurrentDate;
	private TextView mCurrentTime;

    /**
     * Fields hold the last picked values and seed the next picker dialog; mMonth is zero-based
     * like Calendar.MONTH.
     */
    int mYear ;
    int mMonth ;
    int mDay ;
    int mHour ;
    int mMinute ;

    Bundle mbundle;


	private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view , int mYear , int mMonth , int mDay)
        {
            TracerCamTimeZoneSetting.this.mYear = mYear ;
            TracerCamTimeZoneSetting.this.mMonth = mMonth ;
            TracerCamTimeZoneSetting.this.mDay = mDay ;

            // The month is shown one higher than stored, e.g. January arrives as 0 and displays as
            // "01".
            String temp = String.format("%04d/%02d/%02d" , TracerCamTimeZoneSetting.this.mYear , TracerCamTimeZoneSetting.this.mMonth + 1 , TracerCamTimeZoneSetting.this.mDay);
            mCurrentDate.setText(temp);
        } ;
    };


    /**
     * The picker reports the hour of day, so the label is always 24-hour "HH:mm" whatever the
     * dialog style.
     */
    private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view , int mHour , int mMinute)
        {
            TracerCamTimeZoneSetting.this.mHour = mHour ;
            TracerCamTimeZoneSetting.this.mMinute = mMinute ;

            String temp = String.format("%02d:%02d" , TracerCamTimeZoneSetting.this.mHour , TracerCamTimeZoneSetting.this.mMinute);
            mCurrentTime.setText(temp);
        } ;
    } ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracer_cam_time_zone_setting);

		mSpinnerTimeZone = (Spinner) findViewById(R.id.spinnerTimeZoneSetting);
		mbtnSetToTraceCam = (Button) findViewById(R.id.setting_timezone_nextbutton);
        mCurrentDate = (TextView) findViewById(R.id.textviewTimeZoneDate);
        mCurrentTime = (TextView) findViewById(R.id.textviewTimeZonTime);


        String[] allTimezones = TimeZone.getAvailableIDs();
        // Labels are sorted, so positions do not match getAvailableIDs order; the selected item is
        // the full label, not the bare ID.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.interval_spinner_item, addTimeZoneOffset(allTimezones) );
        adapter.setDropDownViewResource(R.layout.interval_spinner_item);
        mSpinnerTimeZone.setAdapter(adapter);
        // The device's own zone starts selected; its label is built the same way as the list's.
        int devicePosition = adapter.getPosition(addTimeZoneOffset(new String[]{TimeZone.getDefault().getID()})[0]);
        // getPosition returns -1 when no label matches, leaving the spinner on its first entry.
        if (devicePosition >= 0) {
            mSpinnerTimeZone.setSelection(devicePosition);
        }

		ActionBar aab = getSupportActionBar();
        aab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM );

	    LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBar_title = mInflater.inflate(R.layout.action_bar_title, null);
		actionBar_title.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER));
		((TextView)actionBar_title.findViewById(R.id.actionbar_title)).setText(R.string.enter_setting);
		aab.setCustomView(actionBar_title);


        // Initial values come from the default zone's current time, not from the zone later chosen
        // in the spinner.
        Calendar mCalendar = Calendar.getInstance();
        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH) ;
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mMinute = mCalendar.get(Calendar.MINUTE);

        String temp = String.format("%04d/%02d/%02d", mYear, mMonth + 1, mDay);
        mCurrentDate.setText(temp);

        temp = String.format("%02d:%02d",mHour,mMinute);
        mCurrentTime.setText(temp);

        mCurrentDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the stored fields, so it reopens at the last chosen date.
                new DatePickerDialog(TracerCamTimeZoneSetting.this,onDateSet,mYear,mMonth,mDay).show();
            }
        });


        mCurrentTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's 12/24-hour style follows the device setting; only the dialog
                // changes, not the label format.
                new TimePickerDialog(TracerCamTimeZoneSetting.this,onTimeSet , mHour , mMinute,DateFormat.is24HourFormat(TracerCamTimeZoneSetting.this)).show();
            }
        });


		mbtnSetToTraceCam.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Intent tracercam4GSetting = new Intent(TracerCamTimeZoneSetting.this,TracerCam4GSetting.class);

                // Only display strings are sent: "yyyy/MM/dd", "HH:mm" and a label such as
                // "(GMT+05:30) Asia/Kolkata". The bundle is the one read in onResume, so that call
                // must come before this click.
                mbundle.putCharSequence("currentDate", mCurrentDate.getText());
                mbundle.putCharSequence("currentTime", mCurrentTime.getText());
                mbundle.putCharSequence("spinnerTimeZone", mSpinnerTimeZone.getSelectedItem().toString());

                tracercam4GSetting.putExtras(mbundle);
                startActivity(tracercam4GSetting);

			}
		});
	}

    /**
     * Builds "(GMT±HH:MM) ID" labels from the raw offset, so daylight saving is ignored. Example:
     * -12600000 ms gives toHours -3 and toMinutes -210, so minutes are -210 - (-180) = -30, shown
     * as 30. The zero-or-negative branch formats -3 as "-03", giving "(GMT-03:30)
     * America/St_Johns". A zero offset formats as "+00".
     */
    private String[] addTimeZoneOffset(String[] allTimezones) {
        String[] timezonesWithOffset = new String[allTimezones.length];

        for (int i = 0; i < allTimezones.length; i++) {
            TimeZone timezone = TimeZone.getTimeZone(allTimezones[i]);
            long timezoneOffset = timezone.getRawOffset();
            long hoursOffset = TimeUnit.MILLISECONDS.toHours(timezoneOffset);
            long minutesOffset = TimeUnit.MILLISECONDS.toMinutes(timezoneOffset) - TimeUnit.HOURS.toMinutes(hoursOffset);
            long minuteValue = Math.abs(minutesOffset);

            String offset = "";
            if (hoursOffset > 0) {
                offset = String.format("(GMT+%02d:%02d) %s", hoursOffset, minuteValue, timezone.getID());
            } else {
                // Zero or negative hours: DecimalFormat supplies the sign
                DecimalFormat df = new DecimalFormat("+00;-00");
                offset = String.format("(GMT%s:%02d) %s", df.format(hoursOffset), minuteValue, timezone.getID());
            }
            timezonesWithOffset[i] = offset;
        }

        // Sorting is by string, so '+' labels come before '-' ones, and within a sign the hour
        // digits order them as text.
        java.util.Arrays.sort(timezonesWithOffset);
        return timezonesWithOffset;
    }

	@Override
	protected void onResume() {
		LogUtil.e("onResume.","onResume........");

         // The bundle is re-read from the launching intent on every resume.
         mbundle = this.getIntent().getExtras();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The up arrow closes the screen with RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		}

		// Reports every item as handled, whatever the superclass returned.
		return true;
	}


}
