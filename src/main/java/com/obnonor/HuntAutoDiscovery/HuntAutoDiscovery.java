/*
 * Searches the local network for IP cameras or DVRs and lists them, and tapping an entry opens the
 * node edit screen with that node's name, IP and port. onResume posts an AutoDiscovery runnable,
 * which clears the list and starts a ReceiveResponse thread. That thread calls the native request
 * and receive methods in a loop, parses each reply buffer and posts matching nodes back to the
 * main thread. Only the thread currently held in mReceiveResponse may add to the visible list, and
 * mCheckList holds every node parsed in the current search, matched or not, so each IP is handled
 * once per search.
 */
package com.obnonor.HuntAutoDiscovery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class HuntAutoDiscovery extends AppCompatActivity {

    private Context mContext;

    /**
     * The extra telling whether IP cameras (true) or DVRs (false) are searched for.
     */
    public static final String EXTRA_TARGET_IS_IPCAM_OR_DVR = "IPCAM_OR_DVR";

    /**
     * Read from the launching intent in onCreate, defaulting to true; it chooses the name encoding
     * and whether isIpcam or isDvr filters replies.
     */
    private boolean targetIsIpcam;

    private ListView mDiscoveredNodeListView;
    private DiscoveredListAdapter adapter;
    private TextView mNolistText;

    private ReceiveResponse mReceiveResponse;

    /**
     * Created on the main thread, so every runnable posted to it runs there.
     */
    private Handler handler = new Handler();

    //discovered nodes.
    ArrayList<DiscoveredNode> mDiscoveredList = new ArrayList<DiscoveredNode>();
    /**
     * Replaced rather than cleared when a search starts, because the running thread keeps its own
     * reference to the list it was built with.
     */
    ArrayList<DiscoveredNode> mCheckList = new ArrayList<DiscoveredNode>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_discovery);
        mContext = this;

        //Action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        //Get the target type.
        final Intent intent = getIntent();
        targetIsIpcam = intent.getBooleanExtra(EXTRA_TARGET_IS_IPCAM_OR_DVR, true);

        mDiscoveredNodeListView = (ListView)findViewById(R.id.autodiscovery_discovered_list);

        //add loading footer view to the list
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_loading_item, mDiscoveredNodeListView, false);
        // The footer comes after the node rows, so its position equals mDiscoveredList.size(); the
        // click listener relies on this.
        mDiscoveredNodeListView.addFooterView(itemView);

        mDiscoveredNodeListView.setOnItemClickListener(AddDiscoveredNode);
        mNolistText = (TextView) findViewById(R.id.autodiscovery_nolist_text);

        mNolistText.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The thread leaves its loop only after finishing its current iteration, including the 100
        // ms sleep.
        if (mReceiveResponse.running)
            mReceiveResponse.setRunning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A search starts only when nothing has been found yet, so returning from the edit screen
        // keeps an existing list without rescanning.
        if (mDiscoveredList.size() == 0){
            newadapter();
            handler.post(new AutoDiscovery());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu sub_menu) {
        super.onCreateOptionsMenu(sub_menu);
        MenuInflater subMenuInflater = new MenuInflater(this.getApplication());
        subMenuInflater.inflate(R.menu.button_refresh_discocery, sub_menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up Navigation
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.menu_refresh:
                // The old thread is told to stop before the new search starts; any node it still
                // posts is dropped by the identity check in postNode.
                mReceiveResponse.setRunning(false);
                handler.post(new AutoDiscovery());
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        return super.onKeyDown(keyCode, keyevent);
    }

    /***************************************************
     * Build the discovered list adapter
     ***************************************************/

    private void newadapter(){
        adapter = new DiscoveredListAdapter(mContext, mDiscoveredList);
        mDiscoveredNodeListView.setAdapter(adapter);

    }

    /**
     * These native methods need the library loaded by the static block at the end of the class.
     */
    public static native boolean sendRequest();

    public static native boolean recvResponse(byte []buf);

    public native boolean sendRequestAndReceive(byte []hbuf);

    /**
     * Posted through handler so the list and its view are touched only on the main thread.
     */
    private class RefreshDiscoveredList implements Runnable{
        private DiscoveredNode node;

        RefreshDiscoveredList(DiscoveredNode node) {
            this.node = node;
        }

        @Override
        public void run() {
            mDiscoveredList.add(node);
            mNolistText.setVisibility(View.INVISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread through handler, so clearing the list and notifying the adapter
     * happen together with the view.
     */
    private class AutoDiscovery implements Runnable{
        @Override
        public void run() {
            mDiscoveredList.clear();
            adapter.notifyDataSetChanged();
            // A fresh mCheckList lets devices seen in an earlier search be reported again.
            mCheckList = new ArrayList<DiscoveredNode>();
            mReceiveResponse = new ReceiveResponse();
            mReceiveResponse.start();
        }
    }
    private AdapterView.OnItemClickListener AddDiscoveredNode = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Skips the loading footer; with 3 nodes the footer is position 3 and a tap on it does
            // nothing.
            if(position < mDiscoveredList.size()){
                DiscoveredNode disNode = mDiscoveredList.get(position);

                IPCamApplication.getInstance().setIPCamSelected(-1);
                IPCamApplication.getInstance().setDvrSelected(-1);

                //write name, ip and port to ListNodeEditView intent
                Intent intent = new Intent(mContext, ListNodeEditTabLayout.class);
                intent.putExtra("ListNodeEditView.Name", disNode.getName());
                intent.putExtra("ListNodeEditView.IP", disNode.getIp());
                intent.putExtra("ListNodeEditView.Port", disNode.getPort());
                mContext.startActivity(intent);
            }

        }
    };

    private class ReceiveResponse extends Thread {
        private volatile boolean running;
        private byte[] IpcamInfo;
        /**
         * Bound at construction, so a later search's new list never mixes with this thread's
         * entries.
         */
        private final ArrayList<DiscoveredNode> checkList = mCheckList;

        {
            running = true;
            IpcamInfo = new byte[256];
        }

        public void setRunning(boolean run){
            running = run;
        }

        public void run() {
            super.run();
            int count = 0;
            while(running) {

                // A request goes out on iterations 0, 32, 64 and so on; with the 100 ms sleep per
                // iteration, requests are at least 3.2 s apart.
                if (( count % 32 ) == 0) {
                    sendRequest();
                }
                count++;

                if (recvResponse(IpcamInfo)) {

                    String ip = Integer.toString(UnsignedByte(IpcamInfo[10])) + "." +
                            Integer.toString(UnsignedByte(IpcamInfo[11])) + "." +
                            Integer.toString(UnsignedByte(IpcamInfo[12])) + "." +
                            Integer.toString(UnsignedByte(IpcamInfo[13]));
                    String mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                            UnsignedByte(IpcamInfo[14]), UnsignedByte(IpcamInfo[15]), UnsignedByte(IpcamInfo[16]),
                            UnsignedByte(IpcamInfo[17]), UnsignedByte(IpcamInfo[18]), UnsignedByte(IpcamInfo[19]));

                    boolean same = false;
                    byte type = IpcamInfo[70];
                    int i = 0;

                    // Duplicates are found by IP alone, so a later reply from a known IP is
                    // ignored even if its other fields differ.
                    for( i = 0 ; i < checkList.size(); i++){
                        if (checkList.get(i).getIp().equals(ip)){
                            same = true;
                            break;
                        }
                    }

                    if( !same ){


                        byte[] name_byte = new byte[18];
                        // Copies at most 18 bytes from offset 32 and stops at the first zero,
                        // leaving idx as the length; a zero at offset 37 gives idx 5, and no zero
                        // gives idx 18.
                        int idx = 0;
                        // device name
                        for (idx = 0; idx < 18; idx++) {
                            if (IpcamInfo[32 + idx] == 0)
                                break;
                            name_byte[idx] = IpcamInfo[32 + idx];
                        }

                        // Camera names use Shift_JIS for a Japanese locale, BIG5 for Chinese and
                        // UTF-8 otherwise, while DVR names always use UTF-8. If the charset is
                        // unsupported, name stays null and the node is built with a null name.
                        String language = Locale.getDefault().getLanguage();
                        String name = null;
                        try {
                            if(targetIsIpcam){
                                if(language.equals("ja"))
                                    name = new String(name_byte, 0, idx, "Shift_JIS");
                                else if(language.equals("zh"))
                                    name = new String(name_byte, 0, idx, "BIG5");
                                else
                                    name = new String(name_byte, 0, idx, "UTF-8");
                            }else
                                name = new String(name_byte, 0, idx, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // device model
                        String model = new String();
                        // Up to 5 bytes from offset 50 are cast straight to char, so a negative
                        // byte such as -1 becomes U+FFFF rather than a Latin-1 character.
                        for (idx = 0; idx < 5; idx++) {
                            if (IpcamInfo[50 + idx] == 0)
                                break;
                            model += (char) IpcamInfo[50 + idx];
                        }

                        DiscoveredNode discoverednode = new DiscoveredNode(ip, name, model, mac);
                        // Recorded before the type filter, so a device of the other kind is not
                        // parsed again on later replies in this search.
                        checkList.add(discoverednode);

                        if (targetIsIpcam && discoverednode.isIpcam(type)){

                            postNode(discoverednode);
                        }
                        else if (!targetIsIpcam && discoverednode.isDvr(type)){

                            postNode(discoverednode);
                        }
                    }
                }
                try {
                    // An interrupt is only logged; the loop keeps going until running is false.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private int UnsignedByte(byte signedByte)
        {
            // A negative byte wraps into 0 to 255, e.g. -56 becomes 200.
            int unsignedByte = (int)signedByte;
            if(unsignedByte < 0){
                unsignedByte += 256;
            }

            return unsignedByte;
        }

        private void postNode(final DiscoveredNode node) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // After a refresh replaces mReceiveResponse, nodes from the old thread are
                    // discarded here on the main thread.
                    if (mReceiveResponse == ReceiveResponse.this)
                        new RefreshDiscoveredList(node).run();
                }
            });
        }
    }



    static{
        // Runs when the class is initialised, before any native method can be called.
        System.loadLibrary("hunt-autodiscovery");
    }

}
