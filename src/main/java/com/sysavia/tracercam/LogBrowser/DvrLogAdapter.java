/*
 * Groups a list of event records into date sections for a SectionListView, with one section per
 * run of consecutive entries that share a UTC date. The constructor captures the currently
 * selected DVR and builds the section titles and per-section entry counts once. The child methods
 * then map a (section, index) pair back to a flat list position by summing the counts of earlier
 * sections. Entries must already be ordered by date, since a date that reappears later starts a
 * new section.
 */
package com.sysavia.tracercam.LogBrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnonor.widget.SectionListView;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.R;

import java.util.ArrayList;

public class DvrLogAdapter  extends SectionListView.SectionListAdapter{

    private ArrayList<DvrEventLog> mLogList;
    private ArrayList<String> mSections = new ArrayList<String>();
    /**
     * Despite the name, holds the number of entries in each section, parallel to mSections.
     */
    private ArrayList<Integer> mDataIndex = new ArrayList<Integer>();
    private Integer mDvrSn;
    private DvrController mDvr;

    public DvrLogAdapter(ArrayList<DvrEventLog> logList){
        mDvrSn = IPCamApplication.getInstance().getDvrSelected();
        mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(mDvrSn);
        mLogList = logList;
        generateSectionList();
    }

    private void generateSectionList(){
        // Starting at -1 makes count the number of entries since the last section began. For dates
        // A, A, B the result is [2, 1]: at i=2 count is 2, which is stored and reset to 0, and the
        // final add records 0+1. An empty list leaves no sections and a single 0.
        int count = -1;
        String lastDate = null, date;
        for(int i=0;i<mLogList.size();i++)
        {
            count++;
            date = mLogList.get(i).getTimeString().substring(0, 10);
            if(!date.equals(lastDate))
            {
                mSections.add(date);
                lastDate = date;
                if(i>0)
                {
                    mDataIndex.add(count);
                    count = 0;
                }
            }
        }
        mDataIndex.add(count + 1);
    }

    private int translateDataIndex(int i){
        return mDataIndex.get(i);
    }

    public int getSectionCount(){
        return mSections.size();
    }

    public View getSectionView(int section, View convertView, ViewGroup parent){
        String date = mSections.get(section);
        View view = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.pick_directory_dialog_item, null);
        TextView text = (TextView)view.findViewById(R.id.directory_name);
        text.setText(date);
        return view;
    }

    public Object getSectionItem(int section){
        return null;
    }

    public long getSectionItemId(int section){
        return 0;
    }

    public int getChildCount(int section){
        return translateDataIndex(section);
    }

    public View getChildView(int section, int index, View convertView, ViewGroup parent){
        int trueIndex = 0;
        // The sum of the earlier sections' sizes is the flat offset of this section's first entry.
        for(int i=0;i<section;i++)
            trueIndex += getChildCount(i);
        DvrEventLog log = mLogList.get(trueIndex + index);
        View view = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.log_browser_log_item, null);
        TextView time = (TextView)view.findViewById(R.id.log_time);
        TextView type = (TextView)view.findViewById(R.id.log_type);
        TextView ext = (TextView)view.findViewById(R.id.log_ext);
        time.setText(log.getTimeString().substring(11));
        type.setText(log.getTypeString());
        int ch = log.getChannel();
        // The site lookup is given ch-1. A missing name falls back to "CH n", and channel 0 hides
        // the field instead.
        if(ch != 0)
        {
            NodeSite site = mDvr.getSite();
            String name = site.getChannelName(ch-1);
            ext.setText(name == null ? log.getChannelString() : name);
        }else{
            ext.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public DvrEventLog getChildItem(int section, int index){
        int trueIndex = 0;
        for(int i=0;i<section;i++)
            trueIndex += mDataIndex.get(i);
        return mLogList.get(trueIndex + index);
    }

    public long getChildItemId(int section, int index){
        return 0;
    }
}
