/*
 * Shows nodes discovered in AP mode as two-line rows: a name and an "ip:port" line. Rows are
 * recycled through a view holder stored in each row's tag. getCount reads the list size live from
 * the list the caller passed in.
 */
package com.sysavia.tracercam.ListNodeEditView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnonor.HuntAutoDiscovery.DiscoveredNode;
import com.sysavia.tracercam.R;

import java.util.ArrayList;

public class APmodeListAdapter extends BaseAdapter{
	/**
	 * Caches the two TextViews found once per inflated row, so recycled rows skip the findViewById
	 * lookups.
	 */
	private static class APViewHolder {
        TextView camName;
        TextView camInfo;
    }
	
	private String TAG = "ImageAdapter_list";

	private ArrayList<DiscoveredNode> mAPmodeDiscoveredList;

	private Context mContext;
	private LayoutInflater inflater;
	
	public APmodeListAdapter(Context context, ArrayList<DiscoveredNode> APmodeDiscoveredList) {
		mContext = context;
		mAPmodeDiscoveredList = APmodeDiscoveredList;
		inflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return mAPmodeDiscoveredList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		APViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and given a
        // holder; otherwise the holder is taken from the row's tag. Both texts are always set,
        // which overwrites any content left by the row's earlier use.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_discovered, null);
            holder = new APViewHolder();
            holder.camName = (TextView)convertView.findViewById(R.id.NodeName);
            holder.camInfo = (TextView)convertView.findViewById(R.id.NodeInfo);
            convertView.setTag(holder);
        } else {
            holder = (APViewHolder) convertView.getTag();
        }
        holder.camName.setText(mAPmodeDiscoveredList.get(position).getName());
        holder.camInfo.setText(mAPmodeDiscoveredList.get(position).getIp()+":"+mAPmodeDiscoveredList.get(position).getPort());

		return convertView;
	}
}
