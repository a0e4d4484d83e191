/*
 * A fragment that inflates the single-DVR button bar and turns taps on its six buttons into
 * message codes. Each code is forwarded to the host activity through
 * SingleTabButtonFragment.ButtonListener. The listener is captured in onAttach, and the buttons
 * are looked up and wired in onResume, so onAttach must run first.
 */
package com.sysavia.tracercam.SingleDvrView;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SingleTabButtonFragment;

public class SingleDVRButtonFragment extends Fragment {

	private LinearLayout mButtonSwitchChannel,mButtonSwitchStream,mButtonSwitchAudio,
			mButtonSwitchPtz,mButtonEventSearch,mButtonTimeSearch;
	
	private SingleTabButtonFragment.ButtonListener mButtonListener;
	
  	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The host activity must implement ButtonListener; any other host makes this cast throw
        // ClassCastException.
        mButtonListener = (SingleTabButtonFragment.ButtonListener) activity;
	}
  	  
  	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
    
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		 // attachToRoot is false because the fragment manager adds the returned view to the
		 // container itself.
		 return inflater.inflate(R.layout.single_dvr_button_fragment, container, false);
	 }
	  
	 @Override
	 public void onResume() {
		 // The buttons are found through the activity rather than this fragment's view, and wiring
		 // repeats on every resume, replacing the listener set the time before.
		 super.onResume();
			
		 // Set up each buttons
		 mButtonSwitchChannel = (LinearLayout) getActivity().findViewById(R.id.btn_dvr_channel);
		 mButtonSwitchStream = (LinearLayout) getActivity().findViewById(R.id.btn_dvr_stream);
		 mButtonSwitchAudio = (LinearLayout) getActivity().findViewById(R.id.btn_dvr_audio);
		 mButtonSwitchPtz = (LinearLayout) getActivity().findViewById(R.id.btn_dvr_ptz);
		 mButtonEventSearch = (LinearLayout) getActivity().findViewById(R.id.btn_event_search);
		 mButtonTimeSearch = (LinearLayout) getActivity().findViewById(R.id.btn_time_search);

		 MyButtonClickListener mButtonClickListener = new MyButtonClickListener();
		 
		 mButtonSwitchChannel.setOnClickListener(mButtonClickListener);
		 mButtonSwitchStream.setOnClickListener(mButtonClickListener);
		 mButtonSwitchAudio.setOnClickListener(mButtonClickListener);
		 mButtonSwitchPtz.setOnClickListener(mButtonClickListener);
		 mButtonEventSearch.setOnClickListener(mButtonClickListener);
		 mButtonTimeSearch.setOnClickListener(mButtonClickListener);
	}
	  
	// Implement an onClickListener
	class MyButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {		
			// Each button id maps to one ButtonListener message; a click from any other view falls
			// through and sends nothing.
			switch (v.getId()) {
				case R.id.btn_dvr_channel:
					mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_CHANNEL);
					break;
				case R.id.btn_time_search:
					mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_TIME_SEARCH);
					break;	
				case R.id.btn_dvr_audio:
					mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_AUDIO);
					break;
				case R.id.btn_dvr_ptz:
					mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_PTZ);
					break;
				case R.id.btn_event_search:
					mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_EVENT_SEARCH);
					break;
				case R.id.btn_dvr_stream:
					mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_STREAM);
					break;
			}		
		}
	}  
}
