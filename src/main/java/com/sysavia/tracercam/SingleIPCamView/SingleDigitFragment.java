package com.sysavia.tracercam.SingleIPCamView;

import androidx.fragment.app.Fragment;

/**
 * Bar shown in PTZ mode for a camera without PTZ; it has no controls.
 */
public class SingleDigitFragment extends Fragment {
}
