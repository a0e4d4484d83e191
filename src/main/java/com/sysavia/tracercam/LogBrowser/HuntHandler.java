/*
 * Shows a non-cancelable, indeterminate "Loading..." dialog and alert dialogs for an activity.
 * Each of the three callbacks posts its work to this handler, so callers on background threads can
 * use them. The handler binds to the looper of the thread that constructs it, because the base
 * constructor passes no Looper. The two constructors differ only in the dialog's Cancel button:
 * the first finishes the activity, and the second asks whether to retry the DvrPlaybackView
 * connection.
 */
package com.sysavia.tracercam.LogBrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.sysavia.tracercam.R;
import com.sysavia.tracercam.UIComponent.ProgressDialog;

public class HuntHandler extends HandlerWithLoading {
	
	private Activity mContext;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mAlertDialog;

	public HuntHandler(Activity context){
		mContext = context;
	      mProgressDialog = new ProgressDialog(mContext);
	  	mProgressDialog.setTitle("");
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        // Cancel closes the dialog and finishes the activity with no further prompt.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new View.OnClickListener() {
 			@Override
 			public void onClick(View arg0) {
 				mProgressDialog.dismiss();
 				mContext.finish();
 			}
 		});
	}
    public HuntHandler(final DvrPlaybackView context,final int playbacktype,final int playbacktime,final Boolean enterfrompush,final String message){
        mContext = context;
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("");
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel opens a retry prompt instead of closing at once. Both answers first
                // remove the view's onTimeout runnable from this handler, so it does not run after
                // the activity finishes.
                mAlertDialog = new AlertDialog.Builder(mContext);
                mAlertDialog.setTitle(R.string.msg_title_connect_stop);
                mAlertDialog.setMessage(R.string.msg_ask_retry);
                mAlertDialog.setCancelable(false);
                mAlertDialog.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HuntHandler.this.removeCallbacks(((DvrPlaybackView) mContext).onTimeout);
                        mProgressDialog.dismiss();
                        mContext.finish();
                        // Retry finishes the current screen and starts a new DvrPlaybackView with
                        // the same type, time, push flag and message this handler was given.
                        Intent PlayBack =  new Intent(mContext, DvrPlaybackView.class);
                        PlayBack.putExtra("PlayBackType",playbacktype);
                        PlayBack.putExtra("setPlaybackTime",playbacktime);
                        PlayBack.putExtra("FROM_PUSH",enterfrompush);
                        PlayBack.putExtra("message", message);
                        mContext.startActivity(PlayBack);
                    }
                });

                mAlertDialog.setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HuntHandler.this.removeCallbacks(((DvrPlaybackView) mContext).onTimeout);

                        mProgressDialog.dismiss();
                        mContext.finish();
                    }
                });
                mAlertDialog.show();
            }
        });
    }

	@Override
	public void onLoadStart() {
		// Posting means the dialog appears only when this handler's looper handles the message,
		// not at the moment of the call.
		post(new Runnable(){
			@Override
			public void run() {
				mContext.getString(R.string.loading);
				// show progress dialog before loading
				
				mProgressDialog.show();
				
			}
		});
	}

	@Override
	public void onLoadComplete() {
		post(new Runnable(){
			@Override
			public void run() {
				// dismiss the loading dialog
				mProgressDialog.dismiss();
				
			}
		});
	}
	@Override
	public void onAlert(final String title, final String message) {
		post(new Runnable(){

			@Override
			public void run() {
				AlertDialog dialog = generateAlertDialog(title,message);
				dialog.show();
			}
			
		});
	}
	/**
	 * Builds an alert whose only button dismisses it; nothing else happens on OK.
	 */
	private AlertDialog generateAlertDialog(String title,String message){
		AlertDialog.Builder builder= new AlertDialog.Builder(mContext);
		String dialog_ok = mContext.getString(R.string.dialog_ok);
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(dialog_ok,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		return builder.create();
	}
}
