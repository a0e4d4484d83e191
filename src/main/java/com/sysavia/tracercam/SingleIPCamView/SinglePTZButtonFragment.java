/*
 * Shows the zoom in, zoom out and home buttons for camera movement and sends each click to the
 * host activity as a ButtonListener message code.
 */
package com.sysavia.tracercam.SingleIPCamView;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.sysavia.tracercam.R;

public class SinglePTZButtonFragment extends Fragment {

	private ImageButton mButtonPtzZoomIn;
	private ImageButton mButtonPtzZoomOut;
	private ImageButton mButtonPtzHome;

	private SingleTabButtonFragment.ButtonListener mButtonListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement SingleTabButtonFragment.ButtonListener, or this cast
		// throws ClassCastException when the fragment attaches.
		mButtonListener = (SingleTabButtonFragment.ButtonListener) activity;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.single_ptz_button_fragment, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The buttons are looked up in the activity's view hierarchy, which includes this
		// fragment's inflated layout by the time it resumes. They are found again on every resume.
		mButtonPtzZoomIn = (ImageButton) getActivity().findViewById(R.id.single_ptz_zoom_in);
		mButtonPtzZoomOut = (ImageButton) getActivity().findViewById(R.id.single_ptz_zoom_out);
		mButtonPtzHome = (ImageButton) getActivity().findViewById(R.id.single_ptz_home);
		
		MyButtonClickListener listener = new MyButtonClickListener();
		
		mButtonPtzZoomIn.setOnClickListener(listener);
		mButtonPtzZoomOut.setOnClickListener(listener);
		mButtonPtzHome.setOnClickListener(listener);
		
	}

	class MyButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Each button sends its own zoom in, zoom out or home code; any other view id sends
			// nothing.
			switch (v.getId()){
			case R.id.single_ptz_zoom_in:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ_ZOOM_IN);
				break;
			case R.id.single_ptz_zoom_out:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ_ZOOM_OUT);
				break;
			case R.id.single_ptz_home:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ_HOME);
				break;
				
			}
		}

	}


}
