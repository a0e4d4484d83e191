/*
 * Adapts a list of DiscoveredNode objects into ListView rows, one per node, each showing the
 * node's name and an "ip:port" line. The adapter keeps the caller's list by reference, so nodes
 * the caller adds appear once the adapter is refreshed.
 */
package com.obnonor.HuntAutoDiscovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sysavia.tracercam.R;

import java.util.ArrayList;

class DiscoveredListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context mContext;
	private ArrayList<DiscoveredNode> mDiscoveredList;

	public DiscoveredListAdapter(Context context, ArrayList<DiscoveredNode> discoveredList) {
		this.mContext = context;
		this.mDiscoveredList = discoveredList;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mDiscoveredList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDiscoveredList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_item_discovered, null);
			holder = new ViewHolder();

			holder.camName = (TextView) convertView.findViewById(R.id.NodeName);
			holder.camInfo = (TextView) convertView.findViewById(R.id.NodeInfo);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.camName.setText(mDiscoveredList.get(position).getName());
		holder.camInfo.setText(mDiscoveredList.get(position).getIp() + ":" + mDiscoveredList.get(position).getPort());

		return convertView;
	}

	private static class ViewHolder {
		TextView camName;
		TextView camInfo;
	}
}
