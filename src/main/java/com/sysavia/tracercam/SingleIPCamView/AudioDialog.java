/*
 * Shows a small settings dialog with two toggles, one for audio playback and one for chat, and
 * reports the chosen pair as a single integer code. The caller builds it with the current audio,
 * chat and two-way support flags, registers an AudioDialogResult through setDialogResult, then
 * shows it. onCreate applies those flags to the toggles. Pressing save reads both toggles,
 * computes the code, hands it to the callback if one is set, and closes the dialog.
 */
package com.sysavia.tracercam.SingleIPCamView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import com.sysavia.tracercam.R;

/**
 * 音效特效設定的 Dialog
 */

public class AudioDialog extends Dialog {

	/**
	 * Receives the code on save; stays null until setDialogResult is called, and the dialog still
	 * closes without it.
	 */
	private AudioDialogResult mDialogResult;

	private Context mContext;

	/**
	 * Only stored by the constructor and read in onCreate to set the initial toggle states and the
	 * chat toggle's visibility.
	 */
	private boolean is2wayAudio, isAudioPlay, isChatPlay;
	private boolean audioToggleStatus, chatToggleStatus;

	private ToggleButton audioToggleButton, chatToggleButton;
	private Button saveButton;

	/**
	 * Views do not exist yet here, so the flags are kept until onCreate applies them.
	 */
	protected AudioDialog(Context context, boolean is2wayAudio, boolean isAudioPlay, boolean isChatPlay) {
		super(context);

		this.mContext = context;
		this.is2wayAudio = is2wayAudio;
		this.isAudioPlay = isAudioPlay;
		this.isChatPlay = isChatPlay;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_dialog);

		audioToggleButton = (ToggleButton) findViewById(R.id.audio_push);
		chatToggleButton = (ToggleButton) findViewById(R.id.chat_push);
		saveButton = (Button) findViewById(R.id.saveButton);

		audioToggleButton.setOnClickListener(audioToggleListener);
		chatToggleButton.setOnClickListener(chatToggleListener);
		saveButton.setOnClickListener(saveButtonListener);

		// Fresh toggles are checked only when the caller said audio or chat is already playing.
		audioToggleButton.setChecked(isAudioPlay);
		chatToggleButton.setChecked(isChatPlay);

		// 不支援 2-way audio 則隱藏 chat button
		if (!is2wayAudio)
			chatToggleButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * 是否打開 audio
	 */
	private View.OnClickListener audioToggleListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (audioToggleButton.isChecked()) {
				audioToggleStatus = true;
			} else {
				audioToggleStatus = false;
			}
		}
	};

	/**
	 * 是否要使用 chat 功能
	 */
	private View.OnClickListener chatToggleListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (chatToggleButton.isChecked()) {
				chatToggleStatus = true;
			} else {
				chatToggleStatus = false;
			}

		}
	};

	/**
	 * 儲存音效特效
	 */
	private View.OnClickListener saveButtonListener = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent(mContext, SingleIPCamView.class);
			// Maps the toggle pair to a code: audio and chat both on gives 1, audio only gives 2,
			// chat only gives 3, both off gives 0. A chat toggle hidden for lack of two-way
			// support still counts with the checked state it was given.
			int audioStatus = 0;
			if (audioToggleButton.isChecked() && chatToggleButton.isChecked()) {
				intent.putExtra("TwoWayaudioStatus", 1);
				audioStatus = 1;
			} else if (audioToggleButton.isChecked() && !chatToggleButton.isChecked()) {
				intent.putExtra("TwoWayaudioStatus", 2);
				audioStatus = 2;
			} else if (!audioToggleButton.isChecked() && chatToggleButton.isChecked()) {
				intent.putExtra("TwoWayaudioStatus", 3);
				audioStatus = 3;
			} else if (!audioToggleButton.isChecked() && !chatToggleButton.isChecked()) {
				intent.putExtra("TwoWayaudioStatus", 0);
				audioStatus = 0;
			}

			if (mDialogResult != null) {// 將 flag 回傳
				mDialogResult.finish(audioStatus);
			}

			// Runs whether or not a callback was registered, so save always closes the dialog.
			AudioDialog.this.dismiss();
		}
	};

	public void setDialogResult(AudioDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	/**
	 * 回傳 audioStatus 值
	 */
	public interface AudioDialogResult {
		void finish(int audioStatus);
	}

}
