// Stand-in for the "datetimepicker" date picker dialog (com.example.fourmod.datetimepicker.data),
// which no registry serves: a platform DatePicker in a dialog, limited to a year range, listing the
// recording days of the shown month, and calling back with the picked date.
package com.example.fourmod.datetimepicker.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mListener;
    private int mYear, mMonth, mDay;
    private int mMinYear = 1900, mMaxYear = 2100;
    private String[] mRecordDays;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear,
                                               int dayOfMonth, String[] recordDays) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mListener = listener;
        dialog.mYear = year;
        dialog.mMonth = monthOfYear;
        dialog.mDay = dayOfMonth;
        dialog.mRecordDays = recordDays;
        return dialog;
    }

    public void setYearRange(int minYear, int maxYear) {
        mMinYear = minYear;
        mMaxYear = maxYear;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker picker = new DatePicker(getActivity());
        final TextView days = new TextView(getActivity());
        days.setPadding(24, 0, 24, 16);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mMinYear, Calendar.JANUARY, 1);
        picker.setMinDate(c.getTimeInMillis());
        c.set(mMaxYear, Calendar.DECEMBER, 31);
        picker.setMaxDate(c.getTimeInMillis());
        picker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                days.setText(recordDaysOf(year, monthOfYear));
            }
        });
        days.setText(recordDaysOf(mYear, mMonth));
        layout.addView(picker);
        layout.addView(days);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picker.clearFocus();
                        if (mListener != null) {
                            mListener.onDateSet(DatePickerDialog.this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** Days of the given month found in the record days (read as yyyyMMdd, separators ignored). */
    private String recordDaysOf(int year, int monthOfYear) {
        if (mRecordDays == null) {
            return "";
        }
        String prefix = String.format(Locale.US, "%04d%02d", year, monthOfYear + 1);
        StringBuilder sb = new StringBuilder();
        for (String day : mRecordDays) {
            String digits = day == null ? "" : day.replaceAll("[^0-9]", "");
            if (digits.length() >= 8 && digits.startsWith(prefix)) {
                sb.append(sb.length() == 0 ? "Recorded: " : ", ").append(Integer.parseInt(digits.substring(6, 8)));
            }
        }
        return sb.toString();
    }
}
