/*
 * Edits one NVR camera channel's connection fields, prefilled from intent extras (name, IP, port,
 * account, password, channel). The disable and save buttons set enable to 0 or 1, show a progress
 * dialog with a 10-second timeout, and ask the DvrController on a worker thread to check the
 * settings, passing this activity as the callback. The result callback stores ConnectResult. The
 * state callback then writes the fields and the title on success, and in every case shows an alert
 * whose OK button finishes the activity with result 0. ConnectResult, ConnectState and enable are
 * shared between the click handlers, the callbacks and showMessage.
 */
package com.sysavia.tracercam.ListNodeEditView;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.NVR_CameraSettingCallback;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.UIComponent.ProgressDialog;

public class NVR_Camera_EditView extends AppCompatActivity implements NVR_CameraSettingCallback {
    /**
     * Set by CameraSettingResult and read by CameraSettingState and showMessage, so the state
     * callback acts on the last result stored.
     */
    private boolean ConnectResult;
    /**
     * Status code from CameraSettingState: "0" and "1" count as success, and "-1" to "-3" map to
     * warning strings in showMessage.
     */
    private String ConnectState;
    /**
     * Created with the activity and used both to post the 10-second timeout and to cancel it when
     * the dialog closes.
     */
    private Handler ProgressDialogHandler = new Handler();
    protected NodeConnection mConnection;
    private ProgressDialog mProgressDialog;
    private EditText mEditName, mEditIP, mEditPassword, mEditPort, mEditAccount;
    private Button mTestButton, mSaveButton;
    private String Camera_Name, Camera_IP, Camera_Account, Camera_Password, Camera_Port;
    private IPCamApplication mIPCamApplication;
    private IPCamPool mIPCamPool;
    private DvrController mDvrController;
    /**
     * enable is 0 for the disable button and 1 for save, and the same value goes to both the check
     * and the write. mChannel comes from the Camera_CH extra and defaults to 0.
     */
    private int enable, mChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nvr_camera_info_edit);

        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        mEditName = (EditText) findViewById(R.id.site_setting_name_edit);
        mEditIP = (EditText) findViewById(R.id.site_setting_ip_edit);
        mEditPort = (EditText) findViewById(R.id.site_setting_port_edit);
        mEditAccount = (EditText) findViewById(R.id.site_setting_account_edit);
        mEditPassword = (EditText) findViewById(R.id.site_setting_password_edit);
        mTestButton = (Button) findViewById(R.id.site_setting_disable_button);
        mTestButton.setOnClickListener(DisableConnectListener);
        mSaveButton = (Button) findViewById(R.id.site_setting_Save_button);
        mSaveButton.setOnClickListener(SaveListener);

        mIPCamApplication = (IPCamApplication) getApplicationContext();
        mIPCamPool = mIPCamApplication.getIPCamPool();
        // The controller is looked up by the application's selected DVR. If it is null, the check
        // and write steps do nothing, and the progress dialog closes only through the timeout.
        mDvrController = mIPCamPool.getDvr(mIPCamApplication.getDvrSelected());

        final Intent intent = getIntent();
        Camera_Name = intent.getStringExtra("Camera_Name");
        Camera_IP = intent.getStringExtra("Camera_IP");
        Camera_Port = intent.getStringExtra("Camera_Port");
        Camera_Account = intent.getStringExtra("Camera_Account");
        Camera_Password = intent.getStringExtra("Camera_Password");
        mChannel = intent.getIntExtra("Camera_CH", 0);

        mEditName.setText(Camera_Name);
        mEditIP.setText(Camera_IP);
        mEditPort.setText(Camera_Port);
        mEditAccount.setText(Camera_Account);
        mEditPassword.setText(Camera_Password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = new MenuInflater(getApplication());
        inflater.inflate(R.menu.button_item_save, menu);

        return (false);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the action-bar home button is handled; it finishes with result 0, the same code the
        // alert's OK button uses.
        if (item.getItemId() == android.R.id.home) {
            setResult(0);
            finish();
        }
        return false;
    }

    private View.OnClickListener DisableConnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the progress dialog and its timeout before the check starts, so the later
            // reply or the timeout can close it.
            ProgressDialog();

            enable = 0;
            getNVR_Camera_setting();
        }
    };

    private View.OnClickListener SaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProgressDialog();

            enable = 1;
            getNVR_Camera_setting();
        }
    };

    /**
     * Toggles the progress dialog. With none open, it shows one and schedules checkPrgressDialog
     * in 10 * 1000 = 10000 ms. With one open, it dismisses it, clears the field and cancels that
     * timeout, so a close before the deadline suppresses the failure message.
     */
    private void ProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.msg_connect));
            ProgressDialogHandler.postDelayed(checkPrgressDialog, 10 * 1000);
        } else {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            ProgressDialogHandler.removeCallbacks(checkPrgressDialog);
        }
    }

    /**
     * Runs 10 seconds after the dialog opens if no reply closed it first: the toggle closes the
     * dialog, then a failure message is shown. If a reply arrives later, showMessage finds no
     * dialog and only shows its own alert.
     */
    private Runnable checkPrgressDialog = new Runnable() {
        @Override
        public void run() {
            ProgressDialog();
            mIPCamApplication.createDialog(NVR_Camera_EditView.this, "", "Connecting failed, please try again.");

        }
    };

    /**
     * Called from CameraSettingState after a successful check; sends the edited fields with the
     * current enable flag, then renames the camera.
     */
    private void setNVR_Camera_setting() {
        final String IP = mEditIP.getText().toString();
        String Port = mEditPort.getText().toString();
        String Account = mEditAccount.getText().toString();
        String Password = mEditPassword.getText().toString();

        if (mDvrController != null) {
            mDvrController.setNVR_Camera_setting(mChannel, IP, Port, Account, Password, enable, NVR_Camera_EditView.this);

            String name = mEditName.getText().toString();
            // The title call takes a one-based number, so channel 0 is sent as 1.
            mDvrController.setNVR_Camera_Title(mChannel + 1, name);
        }
    }

    /**
     * Reads the fields and calls the controller's check on a new thread, keeping that call off the
     * UI thread; the outcome returns through CameraSettingResult and CameraSettingState.
     */
    private void getNVR_Camera_setting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String IP = mEditIP.getText().toString();
                String Port = mEditPort.getText().toString();
                String Account = mEditAccount.getText().toString();
                String Password = mEditPassword.getText().toString();

                if (mDvrController != null) {
                    mDvrController.getNVR_Camera_setting(mChannel, IP, Port, Account, Password, enable, NVR_Camera_EditView.this);
                }
            }
        }).start();
    }

    private void showMessage() {
        // Posted to the UI thread because it is reached from the controller's callback, which may
        // arrive on the worker thread that started the check.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the progress dialog only if the timeout has not already closed it;
                // calling the toggle with no dialog open would show a new one.
                if (mProgressDialog != null)
                    ProgressDialog();

                // Stays null on a false result or, when saving, an unlisted state, and the dialog
                // then has no message text.
                String message = null;

                if (enable == 0) {
                    if (ConnectResult == true)
                        message = "The camera was shut down.";
                } else {      //儲存
                    if (ConnectResult == true) {
                        // Codes "0" and "1" share the success text. For example, a true result
                        // with state "-2" shows the bad-account warning.
                        switch (ConnectState) {
                            case "1":   //good
                                message = getResources().getString(R.string.site_setting_success);
                                break;
                            case "0":   //good
                                message = getResources().getString(R.string.site_setting_success);
                                break;
                            case "-1":  //disconnect
                                message = getResources().getString(R.string.warning_node_offline);
                                break;
                            case "-2":  //uid or pww
                                message = getResources().getString(R.string.warning_bad_account);
                                break;
                            case "-3":  //connection fail
                                message = getResources().getString(R.string.msg_disconnect);
                                break;
                        }
                    }
                }

                // Whatever the outcome, the OK button ends the activity with result 0.
                AlertDialog.Builder builder = new AlertDialog.Builder(NVR_Camera_EditView.this);
                builder.setTitle(R.string.title_warning);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(0);
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
    }

    @Override
    public void CameraSettingResult(boolean result) {
        // Only stores the flag; CameraSettingState decides what to do with it.
        ConnectResult = result;
    }

    @Override
    public void CameraSettingState(String state) {
        ConnectState = state;

        // Writes only when the check succeeded: for saving, the state must also be "0" or "1",
        // while for disabling any state passes. Example: result true, enable 1, state "-1" skips
        // the write but still shows the offline warning.
        if (((ConnectResult == true) && ((ConnectState.equals("0")) || (ConnectState.equals("1")))) ||
                ((ConnectResult == true) && (enable == 0)))
            setNVR_Camera_setting();
        showMessage();
    }


}
