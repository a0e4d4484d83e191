/*
 * Lets the user edit the server entry, camera name, UID and Wi-Fi list through
 * ListSettingDataAdapter, whose public arrays and strings are the state every method here reads or
 * writes. If the tracer table already has data, a dialog offers to load it through getDataFromDB
 * and records the choice in getFromDB. The button copies the adapter values into mbundle and
 * starts TracerCamTimeZoneSetting, and onResume copies them back afterwards. onActivityResult
 * fills the UID and port from a scanned QR code.
 */
package com.sysavia.tracercam.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.DatabaseManager.IPCamDatabase;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

public class TracerCamSettingView extends AppCompatActivity {

    protected NodeConnection mConnection;

    private Button mbtnSetToTraceCam;
    Boolean isDataSave = false;//儲存伺服器設定是否被按下，認證資料是否整理完後要送到下一個activity

    Bundle mbundle;
    private ListView mListDataView;

    private ListSettingDataAdapter dataAdapter;
    private IPCamDatabase mDatabase;

    private static ArrayList<IPCamController> mIPCamPoolList = new ArrayList<IPCamController>();
    private static ArrayList<DvrController> mDvrPoolList = new ArrayList<DvrController>();

    /**
     * Forwarded as the GetFromDatabase extra; TracerCam4GSetting reads that key to decide whether
     * to fill its form from the database.
     */
    private boolean getFromDB = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracer_cam_setting_view);
        mListDataView = (ListView)findViewById(R.id.data_list_view);
        mbtnSetToTraceCam = (Button) findViewById(R.id.set_to_tracercam_button);

        // A fresh bundle, not the intent extras. The same object is reused on each button press
        // and read again in onResume.
        mbundle = new Bundle();

        //Init object
        mDatabase = new IPCamDatabase(this, mIPCamPoolList, mDvrPoolList);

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
        dataAdapter = new ListSettingDataAdapter(this);
        mListDataView.setDividerHeight(8);//分隔編線長
        mListDataView.setAdapter(dataAdapter);

        //Init object
        mConnection = new NodeConnection();



        mbtnSetToTraceCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextIntent = new Intent(TracerCamSettingView.this, TracerCamTimeZoneSetting.class);
                // buttonPressSaveData runs first so the adapter arrays hold the current edits
                // before they go into the bundle. Index 0 of both arrays carries the server domain
                // and port, matching how TracerCam4GSetting reads them.
                dataAdapter.buttonPressSaveData();
                mbundle.putStringArray("EditSSIID", dataAdapter.listEditTextSSID);
                mbundle.putStringArray("EditPwd", dataAdapter.listEditTextPassword);
                mbundle.putCharSequence("TracerCamName",dataAdapter.listEditTextRow3);
                mbundle.putCharSequence("OrewebUID", dataAdapter.listEditTextUID);
                mbundle.putBoolean("GetFromDatabase", getFromDB);
                // Tells onResume to copy the bundled arrays back into the adapter when this screen
                // comes back.
                isDataSave = true;
                nextIntent.putExtras(mbundle);
                startActivity(nextIntent);
            }
        });


        if (mDatabase.isTracerTableHasData()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TracerCamSettingView.this);
            builder.setTitle(R.string.title_warning);
            builder.setMessage(R.string.setting_apply_setting);
            // The positive button carries the "no" label and leaves the form as it is. The
            // negative button carries "yes" and loads the stored values.
            builder.setPositiveButton(R.string.setting_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getFromDB = false;
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                       getFromDB = true;
                       getDataFromDB();
                       dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onResume() {
        // Copies element by element into the adapter's own arrays, so each bundled array must be
        // no longer than the adapter's. The flag is cleared first, so this runs once per button
        // press.
        if (isDataSave) {
            isDataSave = false;
            String[] strSSID = mbundle.getStringArray("EditSSIID");
            for(int i=0;i<strSSID.length;i++) {
                dataAdapter.listEditTextSSID[i] = strSSID[i];
            }
            String[] strPwd = mbundle.getStringArray("EditPwd");
            for(int i=0;i<strPwd.length;i++) {
                dataAdapter.listEditTextPassword[i] = strPwd[i];
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item.getItemId()==android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }

    /**
     * Inverse of TracerCam4GSetting.WriteBackToDatabase: ServerIP and ServerPort go to slot 0, and
     * SSID_1..SSID_10 and PASS_1..PASS_10 go to slots 1 to 10. The adapter arrays therefore need
     * at least 11 entries, and keys missing from the result store null.
     */
    private void getDataFromDB() {
        String strValue;
        Hashtable<String, String> hashResult = mDatabase.getTracerCamInfo();
        dataAdapter.listEditTextSSID[0] = hashResult.get("ServerIP");
        dataAdapter.listEditTextPassword[0] = hashResult.get("ServerPort");
        dataAdapter.listEditTextRow3 = hashResult.get("CamName");
        dataAdapter.listEditTextUID = hashResult.get("Zenvivio_P2P_UID");
        for(int i=1;i<=10;i++) {
            strValue = hashResult.get("SSID_"+i);
            dataAdapter.listEditTextSSID[i] = strValue;
            strValue = hashResult.get("PASS_"+i);
            dataAdapter.listEditTextPassword[i] = strValue;
        }
        // notifyDataSetChanged redraws the list from the updated arrays. runOnUiThread runs it at
        // once when already on the UI thread, as it is when called from the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String str;
        // The result is null when the request was not a scan, and the contents are null when the
        // scan was cancelled; both cases leave the form unchanged.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
            String contents = result.getContents();
            if(contents != null) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream),256);
                Hashtable hashValue = new Hashtable();
                try {
                    // Scanned text is a list of key=value pairs joined by '&'
                    while((str=reader.readLine()) != null ) {
                        String strArry[] = str.split("&");
                        for(String temp : strArry) {
                            // split drops trailing empty strings, so "KEY=" and "KEY" both give
                            // one part and store an empty value, while a pair with two '=' gives
                            // three parts and is skipped. A later duplicate key overwrites an
                            // earlier one.
                            String row[] = temp.split("=");
                            if (row.length == 2) {
                                hashValue.put(row[0], row[1]);
                            } else if (row.length == 1) {
                                hashValue.put(row[0], "");
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // Accepted only when SID is present and non-empty. A missing PORT keeps password
                // slot 0.
                if(hashValue.get("SID") != null && (hashValue.get("SID") == null || !((String)hashValue.get("SID")).equals(""))) {
                    dataAdapter.listEditTextUID = (String)hashValue.get("SID");
                    if (hashValue.get("PORT") != null) dataAdapter.listEditTextPassword[0] = (String)hashValue.get("PORT");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // Shown for any scan without a non-empty SID; nothing in the adapter changes.
                    Toast toast = Toast.makeText(this, R.string.msg_qr_invalid, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }
}
