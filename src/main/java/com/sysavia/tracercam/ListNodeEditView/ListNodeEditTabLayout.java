package com.sysavia.tracercam.ListNodeEditView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sysavia.tracercam.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Hosts the node-edit pages as tabs. The EditMode extra decides which pages and tabs exist.
 */
public class ListNodeEditTabLayout extends AppCompatActivity {

    private TabLayout mTablayout;
    private ViewPager mViewPager;
    private List<PageView> pageList;
    private ListNodeEditViewTab mNormalPageView;
    private NodeEditByP2PTab mP2PPageView;
    private NodeEditByAPmodeTab mAPmodePageView;
    private ActionBar mActionBar;
    private boolean mShowAPmodeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_node_base_tab_layout);
        Intent i = getIntent();
        // 0 = normal, P2P and AP mode; 1 = normal; 2 = P2P; 3 = AP mode; 4 = normal and P2P. Any
        // other value adds no page and no tab.
        int mTabEditMode = i.getIntExtra("EditMode",0);
        pageList = new ArrayList<>();
        mTablayout = (TabLayout) findViewById(R.id.tabs);
        mNormalPageView = new ListNodeEditViewTab(this);
        mP2PPageView = new NodeEditByP2PTab(this);
        if (mTabEditMode == 0 || mTabEditMode == 3)
            mAPmodePageView = new NodeEditByAPmodeTab(this);
        switch (mTabEditMode){
            case 0:
                pageList.add(mNormalPageView);
                pageList.add(mP2PPageView);
                pageList.add(mAPmodePageView);
                //create Tabs
                mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.site_setting_mode_normal)));//tab index 0
                mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.site_setting_mode_p2p)));//tab index 1
                mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.site_setting_mode_apmode)));//tab index 2
                break;
            case 1:
                pageList.add(mNormalPageView);
                //create Tabs
                mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.site_setting_mode_normal)));//tab index 0
                break;
            case 2:
                pageList.add(mP2PPageView);
                //create Tabs
                mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.site_setting_mode_p2p)));//tab index 0
                break;
            case 3:
                pageList.add(mAPmodePageView);
                //create Tabs
                mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.site_setting_mode_apmode)));//tab index 0
                break;
            case 4:
                pageList.add(mNormalPageView);
                pageList.add(mP2PPageView);
                //create Tabs
                mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.site_setting_mode_normal)));//tab index 0
                mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.site_setting_mode_p2p)));//tab index 1
                break;
        }
        //attach the page list to the ViewPager
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new SamplePagerAdapter());

        initListener();

        //set ActionBar title (text from string.xml) and back button
        mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.actionbar_back);// action bar title
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }
    @Override
    protected void onStop() {
        // Every page must be a PageView; background threads are stopped when the screen is no
        // longer visible.
        for(int i=0;i<pageList.size();i++) {
            pageList.get(i).stopRunningThread();
        }
        super.onStop();
    }
    private void initListener(){

        // These two listeners keep the pager and the tabs in step in both directions.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
        mTablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
                // Position 2 is the AP mode tab only when EditMode is 0. invalidateOptionsMenu
                // rebuilds the menu so the refresh item shows.
                if (tab.getPosition()== 2 ){
                    mShowAPmodeRefresh = true;
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View viewSoftKey = getCurrentFocus();
                InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    // getCurrentFocus may be null; the resulting exception is caught so the tab
                    // switch still goes on.
                    m.hideSoftInputFromWindow(viewSoftKey.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }catch (Exception e){
                    e.printStackTrace();
                }

                if (tab.getPosition()== 2 ){
                    mShowAPmodeRefresh = false;
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
    //for ViewPager
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageList.size();
        }

        /**
         * Create the page for the given position.  The adapter is responsible
         * for adding the view to the container given here, although it only
         * must ensure this is done by the time it returns from
         * {@link #finishUpdate(View)}.
         *
         * @param container The containing View in which the page will be shown.
         * @param position  The page position to be instantiated.
         * @return Returns an Object representing the new page.  This does not
         * need to be a View, but can be some other container of the page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page object is its own view, so the same object is added and returned.
            container.addView(pageList.get(position));
            return (pageList.get(position));
        }

        /**
         * Remove a page for the given position.  The adapter is responsible
         * for removing the view from its container, although it only must ensure
         * this is done by the time it returns from {@link #finishUpdate(View)}.
         *
         * @param container The containing View from which the page will be removed.
         * @param position  The page position to be removed.
         * @param object    The same object that was returned by
         *                  {@link #instantiateItem(View, int)}.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Determines whether a page View is associated with a specific key object
         * as returned by {@link #instantiateItem(ViewGroup, int)}. This method is
         * required for a PagerAdapter to function properly.
         *
         * @param view   Page View to check for association with <code>object</code>
         * @param object Object to check for association with <code>view</code>
         * @return true if <code>view</code> is associated with the key object <code>object</code>
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works by identity because instantiateItem returns the view itself.
            return object ==(view);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = new MenuInflater(getApplication());
        menuInflater.inflate(R.menu.button_refresh_discocery, menu);

		// Item 0 of the inflated menu is the refresh action, shown only while the AP mode tab is
		// selected.
		if (mShowAPmodeRefresh) {
		    menu.getItem(0).setVisible(true);
		} else {
		    menu.getItem(0).setVisible(false);
		}
        return (true);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes without setting a result; the home button goes through discardNode, which sets
        // RESULT_CANCELED.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                discardNode();
                break;
            case R.id.menu_refresh:
                // Assumes the page list has a third entry, which is true only for EditMode 0.
                pageList.get(2).refresh();
                break;
        }
        return (false);
    }

    public void discardNode() {
        setResult(RESULT_CANCELED);
        finish();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returns null when the result does not come from a barcode scan.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            //zxing.scanResult Content
            String pContents = scanResult.getContents();
            if (pContents != null) {
                // The text is split into lines, then on '&' and on '=', e.g. "SID=A1&PORT=80"
                // gives SID→A1 and PORT→80. A piece with more than one '=' is dropped, a key alone
                // gets "", and a repeated key keeps the last value.
                ByteArrayInputStream stream = new ByteArrayInputStream((pContents.getBytes(StandardCharsets.UTF_8)));
                BufferedReader breader = new BufferedReader( new InputStreamReader( stream ), 256 );
                Hashtable<String,String> hashList = new  Hashtable<>();
                String line;
                try {
                    while (( line = breader.readLine()) != null ) {
                        //each line holds key=value pairs separated by '&'
                        String[] hashlines = line.split( "&" );
                        for(int i=0; i<hashlines.length; ++i)
                        {
                            String[] hashline = hashlines[i].split( "=" );
                            if(hashline.length == 2)
                                hashList.put(hashline[0],hashline[1]);
                            else if(hashline.length == 1)
                                hashList.put(hashline[0],"");
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // A scan without a non-empty SID is rejected.
                if(hashList.get("SID") == null || (hashList.get("SID") != null && hashList.get("SID").equals(""))) {
                    Toast.makeText(this, R.string.msg_qr_invalid, Toast.LENGTH_LONG).show();
                }else{
                    TextView display = (TextView) findViewById(R.id.site_setting_p2p_uid_edit);
                    display.setText(hashList.get("SID"));
                    // PORT is taken only when it is a decimal number.
                    if (hashList.get("PORT") != null && hashList.get("PORT").matches("\\d{1,5}"))
                        mP2PPageView.setServicePort(Integer.parseInt(hashList.get("PORT")));
                }
            }
            else {
                Toast.makeText(this, "Scan Fail!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
