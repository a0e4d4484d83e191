/*
 * Builds one query string behind a leading '?' from three parts joined by '&': the Wi-Fi part and
 * the time zone part come from the intent extras, and the 4G part comes from this form. The button
 * handler URL-encodes that string, saves the values through WriteBackToDatabase, and then hands
 * the string to IntentIntegrator. mbundle is the shared state. onCreate and onResume take it from
 * the intent, and the Wi-Fi, time zone and database steps read it, so the extras they name must be
 * present before the button is pressed.
 */
package com.sysavia.tracercam.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.DatabaseManager.IPCamDatabase;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.iProSecuMainMenu;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Collects the 4G modem settings, joins them with the Wi-Fi and time zone values carried in the
 * intent extras, and shares the result as text through IntentIntegrator. The same fields are
 * written to the tracer table when it is shared.
 */
public class TracerCam4GSetting extends AppCompatActivity {

    private Button mbtnSetToTraceCam;
    private EditText meditTextAPN;
    private EditText meditTextUser;
    private EditText meditTextPwd;
    private EditText meditTextPin;
    private Spinner mSpinner;
    /**
     * Intent extras from the previous screen: the EditSSIID and EditPwd arrays, the camera name,
     * the UID, the date and time, the time zone text and the GetFromDatabase flag.
     */
    Bundle mbundle;

    protected NodeConnection mConnection;

    private IPCamDatabase mDatabase;
    /**
     * These lists are static, so every instance of this activity passes the same two lists into
     * its IPCamDatabase.
     */
    private static ArrayList<IPCamController> mIPCamPoolList = new ArrayList<IPCamController>();
    private static ArrayList<DvrController> mDvrPoolList = new ArrayList<DvrController>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracer_cam4_gsetting);

        mbtnSetToTraceCam = (Button) findViewById(R.id.encode_QRCode_button);
        meditTextAPN = (EditText) findViewById(R.id.setting4g_apn_edit);
        meditTextUser = (EditText) findViewById(R.id.setting4g_user_edit);
        meditTextPwd = (EditText) findViewById(R.id.setting4g_password_edit);
        meditTextPin = (EditText) findViewById(R.id.setting4g_pincode_edit);
        mSpinner = (Spinner)findViewById(R.id.spinner4gSetting);

        mbundle = getIntent().getExtras();

        // Fill the authentication type spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.Auth4gSetting, R.layout.interval_spinner_item);
        mSpinner.setAdapter(adapter);


        ActionBar actionbar = getSupportActionBar();

        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.action_bar_title, null);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        customView.setLayoutParams(layout);

        TextView title = (TextView) customView.findViewById(R.id.actionbar_title);
        title.setText(R.string.enter_setting);

        actionbar.setCustomView(customView);

        //Init object
        mConnection = new NodeConnection();
        mDatabase = new IPCamDatabase(this, mIPCamPoolList, mDvrPoolList);

        mbtnSetToTraceCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                String strURL = "";

                // The parts go in the order Wi-Fi, time zone, 4G, for example
                // "?DomainName=...&TimeZone=-480&Localtime=...&APN=...". If getWifiSetting returns
                // an empty string, the result begins with "?&".
                strURL = "?" + getWifiSetting() + "&" + getTimeZoneSetting() + "&" + get4gSetting();
                try {
                    // The whole string is encoded, separators included, so '?', '&' and '=' become
                    // %3F, %26 and %3D. If encoding throws, the unencoded string is shared
                    // instead.
                    strURL = URLEncoder.encode(strURL, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Saving happens before sharing, so the stored values match what was encoded even
                // if the share step is abandoned.
                WriteBackToDatabase();
                new IntentIntegrator(TracerCam4GSetting.this).shareText(strURL);
            }
        });


       // Restores the form when the first screen chose to load stored values. AUTH holds the
       // spinner position written by WriteBackToDatabase, so parseInt turns it back into the same
       // index; a missing or non-numeric AUTH makes parseInt throw.
       if (mbundle.getBoolean("GetFromDatabase", false)) {
           Hashtable<String, String> hashResult = mDatabase.getTracerCamInfo();
           meditTextAPN.setText(hashResult.get("APN"));
           meditTextPin.setText(hashResult.get("PIN_CODE"));
           meditTextUser.setText(hashResult.get("USER_4G"));
           meditTextPwd.setText(hashResult.get("PASS_4G"));
           mSpinner.setSelection(Integer.parseInt(hashResult.get("AUTH")));
       }
    }

    /**
     * Reads the four fields and the zero-based spinner position, so APN "abc" with the first auth
     * item gives "APN=abc&PIN=&Password=&Username=&Auth=0". Values go in as typed; escaping
     * happens only on the whole string in the click handler.
     */
    private String get4gSetting() {
        String s4gParam  = String.format(Locale.TAIWAN, "APN=%s&PIN=%s&Password=%s&Username=%s&Auth=%d",
                meditTextAPN.getText().toString(),
                meditTextPin.getText().toString(),
                meditTextPwd.getText().toString(),
                meditTextUser.getText().toString(),
                mSpinner.getSelectedItemPosition());
        return s4gParam;

    }

    /**
     * Returns "TimeZone=<minutes>&Localtime=<seconds>". The offset comes from the spinnerTimeZone
     * text, and Localtime is the currentDate and currentTime extras shifted by that offset and
     * turned into epoch seconds. A parse failure leaves the affected value at 0 instead of
     * throwing.
     */
    private String getTimeZoneSetting() {
        int iTimeZone = 0;
        long lTimeInSeconds = 0;
        Date futureDate = null;
        CharSequence strCurrentDate = mbundle.getCharSequence("currentDate");
        CharSequence strCurrentTime = mbundle.getCharSequence("currentTime");
        String strSysTimeZone = mbundle.getCharSequence("spinnerTimeZone").toString();

        String buffer[];
        int iHour = 0;
        int iMinute = 0;

        String strArry[];

        // Time zone text looks like "GMT+08:00 ..."; convert its offset to minutes
        buffer = strSysTimeZone.split(" ");
        // Worked case: "GMT+08:00 Taipei" becomes "GMT+08:00", then "+08:00", then "+08" and "00".
        // The hour is characters 1 and 2 of "+08" (8), the minute is 0 and the sign is '+', giving
        // 480. Text without "GMT" or ':' leaves the offset at 0.
        if (buffer.length > 0) {
            strArry = buffer[0].split("GMT");
            if (strArry.length > 1) {
                buffer = strArry[1].split(":");
                if (buffer.length > 1) {
                    // Only the first two minute digits are kept, so any text directly after them
                    // is dropped.
                    buffer[1] = buffer[1].substring(0, 2);
                    iHour = Integer.valueOf(buffer[0].substring(1, 3));
                    iMinute = Integer.valueOf(buffer[1]);
                    if (buffer[0].substring(0, 1).equals("+")) {
                        iTimeZone = (iHour * 60) + iMinute;
                    } else {
                        iTimeZone = -(iHour * 60) - iMinute;
                    }
                }
            }
        }

        // The sign is flipped, so GMT+08:00 is sent as TimeZone=-480 and GMT-05:00 as
        // TimeZone=300.
        iTimeZone = 0 - iTimeZone;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
            String strDateTime;
            buffer = strCurrentTime.toString().split(":");
            if (buffer.length > 1) {
                // Moves the given time by the zone's offset (iTimeZone with its sign flipped back),
                // so "10:30" with GMT+08:00 becomes 18:30 and with GMT-05:00 05:30.
                // SimpleDateFormat is lenient by default, so hours and minutes out of range roll
                // into the next or previous day.
                int iLocalHour = Integer.valueOf(buffer[0]) - iTimeZone / 60;
                // Java's % keeps the sign of the dividend. For GMT+05:30 (iTimeZone -330) this
                // gives -5 hours and -30 minutes, which adds 5:30 to the given time.
                int iLocalMinute = Integer.valueOf(buffer[1]) - iTimeZone % 60;

                strDateTime = String.format(Locale.TAIWAN, "%s %02d:%02d:%02d", strCurrentDate, iLocalHour, iLocalMinute, 0);
            } else {
                // An empty string makes parse throw, and the catch then leaves Localtime at 0.
                strDateTime = "";
            }
            // The formatter uses the device's default time zone, so the epoch value is this
            // wall-clock time read in the device's zone.
            futureDate = dateFormat.parse(strDateTime);

            long timestampInMilliseconds = futureDate.getTime();
            lTimeInSeconds = timestampInMilliseconds / 1000;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "TimeZone=" + iTimeZone + "&" + "Localtime=" + lTimeInSeconds;
    }

    /**
     * Index 0 of EditSSIID and EditPwd holds the server domain name and port, not a Wi-Fi pair;
     * indexes 1 and up become ssid1/pwd1, ssid2/pwd2 and so on. If either array is missing, the
     * result is empty. The loop runs to the length of the SSID array and reads the password array
     * at the same index, so EditPwd must be at least as long.
     */
    private String getWifiSetting() {
        String strSSID[] = mbundle.getStringArray("EditSSIID");
        String strPwd[] = mbundle.getStringArray("EditPwd");
        CharSequence TracerCamName = mbundle.getCharSequence("TracerCamName");
        CharSequence OrewebUID = mbundle.getCharSequence("OrewebUID");

        StringBuilder sb = new StringBuilder();
        if (strSSID != null && strPwd != null) {
            sb.append("DomainName="); sb.append(strSSID[0]);
            sb.append("&Port="); sb.append(strPwd[0]);
            sb.append("&ServerP2PID="); sb.append(OrewebUID);
            sb.append("&Name="); sb.append(TracerCamName);
            sb.append("&AutoSTA=1");
            for(int i=1;i<strSSID.length;i++) {
                String temp = String.format(Locale.TAIWAN, "&ssid%d=%s&pwd%d=%s", i, strSSID[i], i, strPwd[i]);
                sb.append(temp);
            }
        }
        return sb.toString();
    }

    /**
     * Stores the server entry, the camera name and UID, ten Wi-Fi pairs and the 4G form under the
     * keys that getDataFromDB and onCreate read back. Both arrays must hold at least 11 entries,
     * and the name and UID extras must be present, because indexes 0 to 10 and toString are used
     * directly.
     */
    private void WriteBackToDatabase() {

        String strSSID[] = mbundle.getStringArray("EditSSIID");
        String strPwd[] = mbundle.getStringArray("EditPwd");
        CharSequence TracerCamName = mbundle.getCharSequence("TracerCamName");
        CharSequence OrewebUID = mbundle.getCharSequence("OrewebUID");

        Hashtable hashValue = new Hashtable();

        hashValue.put("ServerIP", strSSID[0]);
        hashValue.put("ServerPort", strPwd[0]);
        hashValue.put("CamName", TracerCamName.toString());
        hashValue.put("Zenvivio_P2P_UID", OrewebUID.toString());

        for(int i=1;i<=10;i++) {
            hashValue.put("SSID_"+i, strSSID[i]);
            hashValue.put("PASS_"+i, strPwd[i]);
        }

        hashValue.put("APN", meditTextAPN.getText().toString());
        hashValue.put("USER_4G", meditTextUser.getText().toString());
        hashValue.put("PASS_4G", meditTextPwd.getText().toString());
        hashValue.put("AUTH", Integer.toString( mSpinner.getSelectedItemPosition()));
        hashValue.put("PIN_CODE", meditTextPin.getText().toString());

        // Updates when the tracer table already has data; otherwise inserts a new entry.
        if (mDatabase.isTracerTableHasData()) {
            mDatabase.updateTracerCamInfo(hashValue);
        } else {
            mDatabase.addTracerCamInfo(hashValue);
        }
    }

    @Override
    protected void onResume() {
        // Re-reads the extras on each resume, before super.onResume runs.
        mbundle = getIntent().getExtras();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Up navigation cancels and closes the screen. Every item, including all others, is
        // reported as handled because the method returns true.
        if(item.getItemId()==android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Result code 100 also saves the settings. The request code is not checked. CLEAR_TOP
        // closes any activities above an existing main menu.
        if (resultCode == 100) {
            WriteBackToDatabase();
            Intent nextIntent = new Intent(getApplicationContext(), iProSecuMainMenu.class);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextIntent);

        }
    }
}
