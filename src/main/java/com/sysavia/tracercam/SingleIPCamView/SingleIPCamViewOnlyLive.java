/*
 * Declares an activity that adds nothing to AppCompatActivity.
 */
package com.sysavia.tracercam.SingleIPCamView;

import androidx.appcompat.app.AppCompatActivity;

public class SingleIPCamViewOnlyLive extends AppCompatActivity {
}
