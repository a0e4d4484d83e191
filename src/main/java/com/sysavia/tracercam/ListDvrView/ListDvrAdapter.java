/*
 * Builds the rows of a DVR list for a ListIPCamView screen. Each row shows the DVR site's name,
 * its address or UID, an icon and text for its connection state, and edit and delete buttons that
 * appear only in edit state. Taps on those buttons call back to the screen with the row's
 * position. refreshList() swaps in a new list and edit state, then redraws.
 */
package com.sysavia.tracercam.ListDvrView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysavia.tracercam.ListIPCamView.ListIPCamView;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.R;

import java.util.ArrayList;

public class ListDvrAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied. The positions used by getView() and the click handlers index
	 * straight into this list.
	 */
	private ArrayList<DvrController> mDvrList;
	private ListIPCamView mContext;
	private boolean mEditState;

	public ListDvrAdapter(ListIPCamView context, ArrayList<DvrController> dvrList, boolean editState) {
		mContext = context;
		mDvrList = dvrList;
		mEditState = editState;
	}
	
	public int getCount() {
		return mDvrList.size();
	}

	public Object getItem(int position) {
		return mDvrList.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so an item's id changes when an item before it is removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {		
		DvrController dvr = mDvrList.get(position);
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A new row is inflated on every call, and convertView is not reused.
		View v = inflater.inflate(R.layout.listview_item_ipcam, null);
		
		ImageView state = (ImageView) v.findViewById(R.id.IPCamImageView);
		TextView mName = (TextView) v.findViewById(R.id.IPCamName);
		TextView mInfo = (TextView) v.findViewById(R.id.IPCamInfo);
		TextView mStatus = (TextView) v.findViewById(R.id.IPCamStatus);
		ImageButton mEdit = (ImageButton) v.findViewById(R.id.IPCamEdit);
		ImageButton mDelete = (ImageButton) v.findViewById(R.id.IPCamDelete);
		
		mName.setText(dvr.getSite().getName());
		// A site with no UID is shown as ip:port; otherwise the row shows its UID.
		if(dvr.getSite().getUid() == null)
			mInfo.setText(dvr.getSite().getIp() + ":" + dvr.getSite().getPort());
		else
			mInfo.setText("UID : " + dvr.getSite().getUid());
		
		// States are tested in this order, so online wins over any other flag. Bad account and bad
		// position share the error icon but show different text, and anything else is shown as
		// offline.
		if (dvr.getState().isOnline()) {
			state.setImageResource(R.drawable.online_state);
			mStatus.setText(R.string.ipcam_status_online);
		} else if (dvr.getState().isLoading()) {
			state.setImageResource(R.drawable.connecting_ipcam_state);
			mStatus.setText(R.string.ipcam_status_loading);
		} else if (dvr.getState().isBadAccount()) {
			state.setImageResource(R.drawable.error_connecting_state);
			mStatus.setText(R.string.ipcam_status_bad_account);
		} else if (dvr.getState().isBadPosition()) {
			state.setImageResource(R.drawable.error_connecting_state);
			mStatus.setText(R.string.dvr_status_bad_position);
		} else {
			state.setImageResource(R.drawable.offline_state);
			mStatus.setText(R.string.ipcam_status_offline);
		}
		
		if(mEditState){
			mEdit.setVisibility(View.VISIBLE);
	        mDelete.setVisibility(View.VISIBLE);
		} else {
			mEdit.setVisibility(View.GONE);
	        mDelete.setVisibility(View.GONE);
		}
		
		// Set Item touch of buttons
		mEdit.setOnClickListener(new ItemButton_Click(mContext, position));
		mDelete.setOnClickListener(new ItemButton_Click(mContext, position));
		
		return v;
	}
	
	class ItemButton_Click implements View.OnClickListener {
		private int position;
		private ListIPCamView listDvrView;
		
		ItemButton_Click(ListIPCamView listDvrView_, int position_) {
			listDvrView = listDvrView_;
			position = position_;
		}
		
		public void onClick(View v) {
			// Ids other than the edit and delete buttons are ignored.
			switch(v.getId()) {
			case R.id.IPCamEdit:
				listDvrView.itemEdit(position);
				break;
			case R.id.IPCamDelete:
				// Delete goes through checkItemDelete() on the screen rather than removing the
				// item here.
				listDvrView.checkItemDelete(position);
				break;
			}
		}
	}
	
	public void refreshList(ArrayList<DvrController> dvrList, boolean editState) {
		mDvrList = dvrList;
		mEditState = editState;
		// notifyDataSetChanged() makes the list call getView() again, so visible rows pick up the
		// new list and button visibility.
		notifyDataSetChanged();
	}
}
