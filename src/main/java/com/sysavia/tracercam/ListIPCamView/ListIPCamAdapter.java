/*
 * Binds a list of camera controllers to list rows. Each row shows a title, an address or UID line,
 * and a status image and text taken from the controller's state. It also shows edit and delete
 * buttons whose visibility depends on edit mode. Button clicks go through ItemButton_Click back to
 * the owning ListIPCamView by row position, which then calls itemEdit or checkItemDelete.
 * refreshList replaces the backing list reference and the edit flag and asks the list view to
 * redraw.
 */
package com.sysavia.tracercam.ListIPCamView;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.R;

import java.util.ArrayList;

public class ListIPCamAdapter extends BaseAdapter {
	/**
	 * Held by reference as passed in; replaced wholesale by refreshList.
	 */
	private ArrayList<IPCamController> mIPCamList;
	/**
	 * Serves both as the inflation context and as the target of the row button callbacks.
	 */
	private ListIPCamView mContext;
	/**
	 * When true, rows show the delete button and, except for video servers, the edit button.
	 */
	private boolean mEditState;
	
	public ListIPCamAdapter(ListIPCamView context, ArrayList<IPCamController> IPCamList, boolean editState) {
		mContext = context;
		mIPCamList = IPCamList;
		mEditState = editState;
	}
	
	@Override
	public int getCount() {
		return mIPCamList.size();
	}

	@Override
	public Object getItem(int position) {
		return mIPCamList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids follow row order and change when refreshList
		// supplies a different list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView IPCamImageView;
	    TextView IPCamName;
	    TextView IPCamInfo;
	    TextView IPCamStatus;
	    ImageButton IPCamEdit;
	    ImageButton IPCamDelete;
	    
		IPCamController item = mIPCamList.get(position);
		// Each call inflates a fresh row, so nothing from an earlier row carries over.
		View gridLayout = LayoutInflater.from(mContext).inflate(R.layout.listview_item_ipcam, null);
	    IPCamImageView = (ImageView) gridLayout
	    		.findViewById(R.id.IPCamImageView);
	    IPCamName = (TextView) gridLayout.findViewById(R.id.IPCamName);
	    IPCamInfo = (TextView) gridLayout.findViewById(R.id.IPCamInfo);
	    IPCamStatus = (TextView) gridLayout.findViewById(R.id.IPCamStatus);
	    IPCamEdit = (ImageButton) gridLayout.findViewById(R.id.IPCamEdit);
	    IPCamDelete = (ImageButton) gridLayout.findViewById(R.id.IPCamDelete);

	    if (item.getState().isVideoServer)
	    {
	    	IPCamName.setText(item.getSite().getIp() + "_Video_Server");
	    }else{
	    	IPCamName.setText(item.getSite().getName());
	    }
	    
	    if (item.getSite().getUid() == null) {
	    	IPCamInfo.setText(item.getSite().getIp() + ":" + item.getSite().getPort());
	    } else {
	    	IPCamInfo.setText("UID : " + item.getSite().getUid());
	    }
	    
	    // The checks run in order: online, loading, bad account, bad position, and anything else
	    // counts as offline. If several flags are set, the first match wins.
	    if (item.getState().isOnline())
	    {
	    	// A live snapshot is preferred; without one the generic online icon is shown.
	    	Bitmap b = item.getSnapshot();
	    	if (b != null)
	    		IPCamImageView.setImageBitmap(b);
	    	else
	    		IPCamImageView.setImageResource(R.drawable.online_state);
	    	IPCamStatus.setText(R.string.ipcam_status_online);
	    }
	    else if (item.getState().isLoading())
	    {
	    	IPCamImageView.setImageResource(R.drawable.connecting_ipcam_state);
	    	IPCamStatus.setText(R.string.ipcam_status_loading);
	    }
	    else if (item.getState().isBadAccount())
	    {
	    	IPCamImageView.setImageResource(R.drawable.error_connecting_state);
	    	IPCamStatus.setText(R.string.ipcam_status_bad_account);
	    }
	    else if (item.getState().isBadPosition())
	    {
	    	IPCamImageView.setImageResource(R.drawable.error_connecting_state);
	    	IPCamStatus.setText(R.string.ipcam_status_bad_position);
	    }
	    else
	    {
	    	IPCamImageView.setImageResource(R.drawable.offline_state);
	    	IPCamStatus.setText(R.string.ipcam_status_offline);
	    }
	    
	    // In edit mode, delete is always shown but edit stays hidden for video servers; outside
	    // edit mode both are hidden.
	    if (mEditState)
	    {
		    if (item.getState().isVideoServer)
		    {
		    	IPCamEdit.setVisibility(View.GONE);
		    }else{
		    	IPCamEdit.setVisibility(View.VISIBLE);
		    }
		    IPCamDelete.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	IPCamEdit.setVisibility(View.GONE);
	    	IPCamDelete.setVisibility(View.GONE);
	    }
	    
	    // Listeners are attached even to hidden buttons. Each one captures the position at bind
	    // time.
	    IPCamEdit.setOnClickListener(new ItemButton_Click(mContext, position));
	    IPCamDelete.setOnClickListener(new ItemButton_Click(mContext, position));
	    
		return gridLayout;
	}
	
	/**
	 * One instance is created per button, and it dispatches on the clicked view's id so that a
	 * single class serves both buttons.
	 */
	class ItemButton_Click implements View.OnClickListener
	{
		private int position;
		private ListIPCamView listIPCamView;
		
		ItemButton_Click(ListIPCamView listIPCamView, int position)
		{
			this.listIPCamView = listIPCamView;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// Ids other than the two buttons are ignored.
			switch (v.getId())
			{
			case R.id.IPCamEdit:
				listIPCamView.itemEdit(position);
				break;
			case R.id.IPCamDelete:
				listIPCamView.checkItemDelete(position);
			    break;
			}
		}
	}
	
	/**
	 * notifyDataSetChanged makes the list view call getCount and getView again with the new list
	 * and flag.
	 */
	public void refreshList(ArrayList<IPCamController> myList, boolean editState) {
		mIPCamList = myList;
		mEditState = editState;
		this.notifyDataSetChanged(); 
	}
}
