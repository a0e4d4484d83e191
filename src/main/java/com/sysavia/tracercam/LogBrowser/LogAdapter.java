/*
 * Feeds a list view with log rows in one of two modes: date rows built from eight-character
 * yyyyMMdd strings, or log-file rows parsed from file names into time, event type and media kind.
 * A caller picks a mode, which empties the list so a single loading row appears, then hands over
 * the entries with setList. Rows are drawn in reverse order, so the last list element comes first.
 */
package com.sysavia.tracercam.LogBrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;

import java.util.ArrayList;

public class LogAdapter extends BaseAdapter
{
    /**
     * Chosen only through setDateMode or setListMode and read by getView to pick the row builder.
     */
    private LogMode mMode;
    /**
     * Null means data is still loading; getCount and getView both treat null as a single loading
     * row.
     */
    private ArrayList<String> mLogList;

    private enum LogMode
    {
        Date, List;
    }

    /**
     * Clearing the list stops entries in the other format from being parsed by the wrong row
     * builder before new data arrives.
     */
    public void setDateMode()
    {
        this.mLogList = null;
        mMode = LogMode.Date;
    }

    public void setListMode()
    {
        this.mLogList = null;
        mMode = LogMode.List;
    }

    /**
     * Stores the caller's list as given; nothing here notifies observers, so the view updates only
     * when the caller triggers it.
     */
    public void setList(ArrayList<String> list)
    {
        this.mLogList = list;
    }

    /**
     * Null yields one row so the loading placeholder has a slot.
     */
    @Override public int getCount()
    {
        if (mLogList == null)
        {
            return 1;
        }
        else
        {
            return mLogList.size();
        }
    }

    @Override public Object getItem(int position)
    {
        return null;
    }

    @Override public long getItemId(int position)
    {
        return 0;
    }

    /**
     * The index is mirrored: with five entries, position 0 reads index 4 and position 4 reads
     * index 0.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = null;

        if (mLogList == null)
        {
            v = generateLoadingItem();
        }
        else if (mMode == LogMode.Date)
        {
            v = generateDateItem(mLogList.size() - 1 - position);
        }
        else if (mMode == LogMode.List)
        {
            v = generateLogItem(mLogList.size() - 1 - position);
        }
        else
        {
            LogUtil.e("Undefined Mode: " + mMode.toString());
        }

        return v;
    }

    private View generateLoadingItem()
    {
        return LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.list_loading_item, null);
    }

    /**
     * Characters 0-3 become the year, 4-5 the month and 6-7 the day, joined with hyphens; strings
     * shorter than eight characters throw.
     */
    private View generateDateItem(int i)
    {
        String date = mLogList.get(i);
        String year = date.substring(0, 4);
        String month = date.substring(4, 6);
        String day = date.substring(6, 8);

        View v = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.log_browser_date_item, null);
        TextView tv_log_content = (TextView)v.findViewById(R.id.log_content);
        tv_log_content.setText(year + "-" + month + "-" + day);

        return v;
    }

    private View generateLogItem(int i)
    {
        View v = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.log_browser_log_item, null);
        TextView tv_log_time = (TextView)v.findViewById(R.id.log_time);
        TextView tv_log_type = (TextView)v.findViewById(R.id.log_type);
        TextView tv_log_ext = (TextView)v.findViewById(R.id.log_ext);

        String log = mLogList.get(i);
        // When there is no slash, lastIndexOf gives -1, so substring(0) keeps the whole name.
        int s = log.lastIndexOf('/');
        log = log.substring(s + 1, log.length());

        String log_type = null;
        String log_ext = null;
        String log_pattern = null;

        // Names shorter than eight characters never match the pattern and take the timed branch.
        if (log.length() >= 8)
        {
            log_pattern = log.substring(2, 8);
        }

        if (log_pattern != null && log_pattern.equals("oclock"))
        {
            log_type = log.substring(6, 7);
            log_ext = log.substring(2, 8);

            tv_log_time.setText(log);
        }
        else
        {
            // Timed names are read as HHmmss, then a type letter, then an extension after the last
            // dot: "123045a.jpg" shows 12:30:45, type "a", extension "jpg".
            String hour = log.substring(0, 2);
            String minute = log.substring(2, 4);
            String second = log.substring(4, 6);
            log_type = log.substring(6, 7);
            log_ext = log.substring(log.lastIndexOf('.') + 1, log.length());

            tv_log_time.setText(hour + ":" + minute + ":" + second);
        }

        // Nine acts as an unmatched marker: an unknown letter keeps it, no case below matches, and
        // t stays null.
        int type = 9;

        // Matching is case-sensitive, so "d" does not map the way "D" does.
        switch (log_type)
        {
            case "D":
                type = 3;
                break;
            case "a":
                type = 2;
                break;
            case "f":
                type = 1;
                break;
            case "n":
                type = 0;
                break;
            case "C":
                type = 4;
                break;
            case "V":
                type = 5;
                break;
            default:
                LogUtil.e("Undefined Log Type: " + log_type);
                break;
        }
        
        String t = null;
        switch (type)
        {
            case 0:
                t = IPCamApplication.getInstance().getString(R.string.log_type_n);
                break;
            case 1:
                t = IPCamApplication.getInstance().getString(R.string.log_type_f);
                break;
            case 2:
                t = IPCamApplication.getInstance().getString(R.string.log_type_a);
                break;
            case 3:
                t = IPCamApplication.getInstance().getString(R.string.log_type_d);
                break;
            case 4:
                t = IPCamApplication.getInstance().getString(R.string.log_type_c);
                break;
            case 5:
                t = IPCamApplication.getInstance().getString(R.string.log_type_v);
                break;
        }
        tv_log_type.setText(t);

        // avi and mp4 share one label, and any other extension falls to the none label.
        switch (log_ext)
        {
            case "jpg":
                t = IPCamApplication.getInstance().getString(R.string.log_ext_jpg);
                break;
            case "avi":
            case "mp4":
                t = IPCamApplication.getInstance().getString(R.string.log_ext_avi);
                break;
            case "oclock":
                t = IPCamApplication.getInstance().getString(R.string.log_ext_schedule_snapshot);
                break;
            default:
                t = IPCamApplication.getInstance().getString(R.string.log_ext_none);
                break;
        }
        tv_log_ext.setText(t);

        return v;
    }
}
