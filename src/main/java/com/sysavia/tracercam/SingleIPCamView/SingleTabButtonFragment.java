/*
 * Shows the bottom tab bar of the single-camera screen and turns taps on its channel, stream,
 * audio, PTZ and SD card entries into ButtonListener message codes sent to the host activity. Its
 * views are found in onResume, so setter calls made earlier only store flags, or do nothing where
 * a view is needed. On each resume the video-server state read from SingleIPCamView decides
 * whether the stream and SD card entries show, and the audio entry is always hidden.
 */
package com.sysavia.tracercam.SingleIPCamView;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.sysavia.tracercam.R;

public class SingleTabButtonFragment extends Fragment {

	private LinearLayout mButtonSwitchChannel;
	private LinearLayout mButtonSwitchStream;
	private LinearLayout mButtonSwitchAudio;
	private LinearLayout mButtonSwitchPtz;
	private LinearLayout mButtonSdCard;
	/**
	 * Null until the first onResume, so SetToolBar checks it before use.
	 */
	private LinearLayout mToolButtonm;// 最下面的工具列的布局

	private ButtonListener mButtonListener;

	/**
	 * Set by SetDeviceValue or the tab-bar setters, and applied to the views on the next resume.
	 */
	private boolean mIsAudio, mIsSDCard;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ButtonListener; every tab click is sent to it.
		mButtonListener = (ButtonListener) activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.single_tab_button_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The views are found in the activity's hierarchy, and each resume finds them again and
		// sets a new listener.
		mToolButtonm = (LinearLayout) getActivity().findViewById(R.id.ipcam_tab_button);

		mButtonSwitchChannel = (LinearLayout) getActivity().findViewById(R.id.btn_channel);
		mButtonSwitchStream = (LinearLayout) getActivity().findViewById(R.id.btn_stream);
		mButtonSwitchAudio = (LinearLayout) getActivity().findViewById(R.id.btn_audio);
		mButtonSwitchPtz = (LinearLayout) getActivity().findViewById(R.id.btn_ptz);
		mButtonSdCard = (LinearLayout) getActivity().findViewById(R.id.btn_sdcard);
		
		MyButtonClickListener listener = new MyButtonClickListener();

		mButtonSwitchChannel.setOnClickListener(listener);
		mButtonSwitchStream.setOnClickListener(listener);
		mButtonSwitchAudio.setOnClickListener(listener);
		mButtonSwitchPtz.setOnClickListener(listener);
		mButtonSdCard.setOnClickListener(listener);

		// A video server hides the stream and SD card entries whatever the stored flags say.
		// Otherwise the stored SD card flag decides its entry.
		if (SingleIPCamView.isVideoServer == 1) {
			mButtonSwitchStream.setVisibility(View.GONE);
			mButtonSdCard.setVisibility(View.GONE);
		} else {
			SetAudioTabBar(mIsAudio);
			SetSDCardTabBar(mIsSDCard);
		}
		
		// 先把 audio 按鈕拿掉
		mButtonSwitchAudio.setVisibility(View.GONE);

	}

	/**
	 * 取得 SD card 及 audio 狀態
	 * 
	 * @param sdcard
	 * @param audio
	 */
	public void SetDeviceValue(boolean sdcard, boolean audio) {
		// Only stores the flags; they reach the views at the next onResume.
		this.mIsAudio = audio;
		this.mIsSDCard = sdcard;
	}

	/**
	 * 當螢幕旋轉時 打開的喇叭顯示狀態
	 */
	public void SetAudioLandscapeState(boolean status, boolean isOpenAudio) {
		// Ignored until onResume has found the audio view. The pressed background shows only when
		// both flags are true.
		if (mButtonSwitchAudio != null) {
			if (status && isOpenAudio) {
				mButtonSwitchAudio.setBackgroundResource(R.drawable.tab_button_pressed);
			} else {
				mButtonSwitchAudio.setBackgroundResource(R.drawable.tab_button_up);
			}

		}
	}

	/**
	 * Uses the views without a null check, so it must be called only after onResume has run.
	 */
	public void SetVideoServerTabBar(boolean status) {
		if (status) {
			mButtonSwitchStream.setVisibility(View.GONE);
			mButtonSdCard.setVisibility(View.GONE);
		} else {
			mButtonSwitchStream.setVisibility(View.VISIBLE);
			mButtonSdCard.setVisibility(View.VISIBLE);
		}
	}

	public void SetSDCardTabBar(boolean status) {
		// The flag is stored even when the view is missing, so the next onResume still applies it.
		mIsSDCard = status;
		int visible = status ? View.VISIBLE : View.GONE;
		if (mButtonSdCard != null) {
			mButtonSdCard.setVisibility(visible);
		}
	}

	// 目前暫時關閉
	public void SetAudioTabBar(boolean status) {
		// Only records the flag; the audio entry stays hidden because onResume always hides it.
		this.mIsAudio = status;
	}

	/**
	 * Show or hide the button bar
	 * 
	 * @param state
	 */
	public void SetToolBar(boolean state) {
		// GONE removes the whole bar from the layout, so it takes no space when hidden.
		int visible = state ? View.VISIBLE : View.GONE;
		if (mToolButtonm != null) {
			mToolButtonm.setVisibility(visible);
		}

	}

	/**
	 * The constants are the codes passed to buttonClickListener. This fragment sends the channel,
	 * audio, PTZ, stream and SD card codes. SinglePTZButtonFragment sends the zoom and home codes.
	 */
	public interface ButtonListener {
		// 與 ip cam, dvr 共用
		public void buttonClickListener(int msg);

		// IP Cam
		public static final int MSG_SWITCH_CHANNEL = 32833;
		public static final int MSG_SWITCH_AUDIO = 32834;
		public static final int MSG_SWITCH_PTZ = 32835;
		public static final int MSG_SNAPSHOT = 32817;
		public static final int MSG_PTZ_ZOOM_IN = 32818;
		public static final int MSG_PTZ_ZOOM_OUT = 32819;
		public static final int MSG_PTZ_HOME = 32820;
		public static final int MSG_PTZ_LIGHT = 32821;
		public static final int MSG_PTZ_ALERT = 32822;
		public static final int MSG_SWITCH_STREAM = 32839;

		// DVR
		public static final int MSG_SDCARD = 32836;
		public static final int MSG_EVENT_SEARCH = 32837;
		public static final int MSG_TIME_SEARCH = 32838;

		public static final int MSG_PTZ = 55;

	}

	class MyButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Entries hidden in onResume cannot be tapped, so the audio code is not sent while
			// that entry is hidden.
			switch (v.getId()) {
			case R.id.btn_stream:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_STREAM);
				break;
			case R.id.btn_ptz:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_PTZ);
				break;
			case R.id.btn_channel:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_CHANNEL);
				break;
			case R.id.btn_audio:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_AUDIO);
				break;
			case R.id.btn_sdcard:
			{
				mButtonListener.buttonClickListener(ButtonListener.MSG_SDCARD);
			}
				break;

			}
		}

	}

}
