// Stand-in for the "datetimepicker" RadialPickerLayout (com.example.sleepbot.datetimepicker.time),
// which no registry serves: here simply the platform TimePicker shown by TimePickerDialog.
package com.example.sleepbot.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
