/*
 * Holds the editable fields and UID view of one settings row.
 */
package com.sysavia.tracercam.setting;

import android.widget.EditText;
import android.widget.TextView;

class DataHolder {
	EditText editSSID;
	EditText editPassword;
	EditText editRow3;
	TextView UID;

}
