/*
 * Shows one page of a grid of camera thumbnails and forwards taps, long taps and lifecycle events
 * to a QuadIPCamHandler as messages. The grid has four, nine or sixteen cells, set by the split
 * mode of the IP camera setup or of the selected DVR. onCreate reads the page number from the
 * arguments. onCreateView sizes the arrays, inflates the layout and builds the handler. onResume
 * registers that handler and starts video when the selected camera or channel lies on this page.
 * startVideo and stopVideo share an application-wide ready flag so that start and teardown
 * messages alternate, and onPause deregisters the handler.
 */
package com.sysavia.tracercam.QuadIPCamView;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.LiveView.NodeThumbView;
import com.sysavia.tracercam.R;

public class QuadIPCamPageFragment extends Fragment {
    public static final String ARG_PAGE = "page_num";
    /**
     * Static, so every page shares one value. onCreateView overwrites it, and later loops bound
     * their arrays by the array length.
     */
    protected static int IPCAM_PER_PAGE;

    private IPCamApplication mIPCamApplication;
    private QuadIPCamHandler mQuadIPCamHandler;
    private int mTotalPage;
    /**
     * Zero-based page index read from ARG_PAGE in onCreate; onResume compares it with the page
     * that holds the selected camera or channel.
     */
    private int mCurrentPage ;

    /**
     * Cell containers in grid order, with index i matching IPCam_View_Ids[i]. Loops read only the
     * first IPCAM_PER_PAGE entries, so sixteen ids cover the largest layout.
     */
    private static final int[] Quad_View_Ids = new int[] {
            R.id.quad_view_box1, R.id.quad_view_box2, R.id.quad_view_box3,
            R.id.quad_view_box4, R.id.quad_view_box5, R.id.quad_view_box6,
            R.id.quad_view_box7, R.id.quad_view_box8, R.id.quad_view_box9,
            R.id.quad_view_box10, R.id.quad_view_box11, R.id.quad_view_box12,
            R.id.quad_view_box13, R.id.quad_view_box14, R.id.quad_view_box15,
            R.id.quad_view_box16, };

    private static final int[] IPCam_View_Ids = new int[] {
            R.id.ipcam_quad_view1, R.id.ipcam_quad_view2, R.id.ipcam_quad_view3,
            R.id.ipcam_quad_view4, R.id.ipcam_quad_view5, R.id.ipcam_quad_view6,
            R.id.ipcam_quad_view7, R.id.ipcam_quad_view8, R.id.ipcam_quad_view9,
            R.id.ipcam_quad_view10, R.id.ipcam_quad_view11, R.id.ipcam_quad_view12,
            R.id.ipcam_quad_view13, R.id.ipcam_quad_view14, R.id.ipcam_quad_view15,
            R.id.ipcam_quad_view16, };

    /**
     * Only four labels exist, so mIPCamText is filled only for the four-cell layout; in other
     * layouts its slots stay null.
     */
    private static final int[] IPCam_Text_Ids = new int[] {
            R.id.ipcam_quad_label1, R.id.ipcam_quad_label2, R.id.ipcam_quad_label3,
            R.id.ipcam_quad_label4, };


    /**
     * Set by setScreen, possibly before the view exists; onCreateView applies it once the cells
     * are found.
     */
    private boolean isLandscape = false;
    private LinearLayout[] mQuadView;
    private NodeThumbView[] mIPCamView;
    private TextView[] mIPCamText;
    private LinearLayout mUnderlineLayout;

    /**
     * The page number travels in the arguments bundle, so the framework keeps it when it
     * re-creates the fragment, and onCreate reads it back.
     */
    public static QuadIPCamPageFragment create(int pageNumber) {
        QuadIPCamPageFragment fragment = new QuadIPCamPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public QuadIPCamPageFragment() {
        mQuadIPCamHandler = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIPCamApplication = IPCamApplication.getInstance();
        mCurrentPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is built in onCreateView, which the fragment lifecycle runs before onResume,
        // so it is non-null here.
        mQuadIPCamHandler.register();
        mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.INITIATE_INFORMATION);
        boolean isStartVideo = false;
        if(mIPCamApplication.inIPCamMode()) {
            //ipcam
            int splitmode = mIPCamApplication.getIpcamSplitMode();
            // Integer division maps the selected index to its page. With camera 5 selected and a
            // split of 4, 5/4 = 1, so only page 1 starts video.
            isStartVideo = (mIPCamApplication.getIPCamSelected()/splitmode == mCurrentPage);
        } else {
            // In DVR mode the selected DVR's split mode and the selected channel decide the page
            // instead.
            int splitmode = mIPCamApplication.getIPCamPool().getDvr(mIPCamApplication.getDvrSelected()).getDvrSplitMode();
            isStartVideo = (mIPCamApplication.getChannelSelected()/splitmode == mCurrentPage);
        }

        Log.e("QuadIPcamPage", "onResume..isStartVideo:" + isStartVideo + ",mCurrentPage " + mCurrentPage);

        if(isStartVideo) {
            startVideo();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = null;
        if(mIPCamApplication.inIPCamMode()) {
            IPCAM_PER_PAGE = mIPCamApplication.getIpcamSplitMode();
        } else {
            int dvr_select = mIPCamApplication.getDvrSelected();
            // A DVR selection of -1 is replaced by 0 and written back, so this lookup and the one
            // in onResume both use the first DVR.
            if(dvr_select == -1) {
                mIPCamApplication.setDvrSelected(0);
                dvr_select = 0;
            }
            IPCAM_PER_PAGE = mIPCamApplication.getIPCamPool().getDvr(dvr_select).getDvrSplitMode();
        }


        // All three arrays take this page's cell count. Later methods loop to the array length,
        // not to the shared static, which another page may have overwritten.
        mQuadView = new LinearLayout[IPCAM_PER_PAGE];
        mIPCamView = new NodeThumbView[IPCAM_PER_PAGE];
        mIPCamText = new TextView[IPCAM_PER_PAGE];
        switch(IPCAM_PER_PAGE) {
            case 4:
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.quad_page_fragment, container, false);

                // Labels start hidden; setPortrait shows them again when the screen is portrait.
                for (int i = 0; i<IPCAM_PER_PAGE ;i++) {
                    mIPCamText[i] = (TextView)rootView.findViewById(IPCam_Text_Ids[i]);
                    mIPCamText[i].setVisibility(View.GONE);
                }
                break;
            case 9:
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.quad_page_fragment_9, container, false);
                break;
            case 16:
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.quad_page_fragment_16, container, false);
                break;
            default:
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.quad_page_fragment, container, false);
                break;
        }

        mUnderlineLayout = (LinearLayout) rootView
                .findViewById(R.id.underline);

        // Init Quad View
        for (int i = 0; i < IPCAM_PER_PAGE; i++) {
            mQuadView[i] = (LinearLayout) rootView
                    .findViewById(Quad_View_Ids[i]);
            mIPCamView[i] = (NodeThumbView) rootView
                    .findViewById(IPCam_View_Ids[i]);
            // A tap sends message 1796 with arg1 set to the cell index within this page, not a
            // global camera index.
            mQuadView[i].setOnClickListener(new Button_Click(
                    1796, i));
            // Long taps are wired only in DVR mode and send message 1799 with the same cell index.
            if(!mIPCamApplication.inIPCamMode())
                mQuadView[i].setOnLongClickListener(new Button_Long_Click(1799, i));
        }

        // Applies any orientation that setScreen stored before the view existed.
        if (isLandscape) {
            setLandscape();
        } else {
            setPortrait();
        }

        // The handler receives the same arrays just filled, so it works on this page's views.
        mQuadIPCamHandler = new QuadIPCamHandler(getActivity(), mQuadView,
                mIPCamView, mIPCamText, mCurrentPage);

        return rootView;
    }

    /**
     * Removes the tap listener from every cell. setPortrait installs new ones, so a later portrait
     * switch restores taps.
     */
    public void setEditBtnVisible() {
        for (int i = 0; i < mQuadView.length; i++) {
            mQuadView[i].setOnClickListener(null);;
        }
    }

    class Button_Click implements View.OnClickListener {
        private int message;
        private int viewClicked;

        Button_Click(int message, int viewClicked) {
            this.message = message;
            this.viewClicked = viewClicked;
        }

        @Override
        public void onClick(View v) {
            Message msg = new Message();
            msg.what = this.message;
            msg.arg1 = this.viewClicked;
            mQuadIPCamHandler.sendMessage(msg);
        }
    }

    class Button_Long_Click implements View.OnLongClickListener {
        private int message;
        private int viewClicked;

        Button_Long_Click(int message, int viewClicked) {
            this.message = message;
            this.viewClicked = viewClicked;
        }

        @Override
        public boolean onLongClick(View v) {
            Message msg = new Message();
            msg.what = this.message;
            msg.arg1 = this.viewClicked;
            // The result of sendMessage becomes the long-click result, so a queued message marks
            // the long tap as consumed.
            return mQuadIPCamHandler.sendMessage(msg);
        }
    }

    public void setScreen(boolean landscape) {
        isLandscape = landscape;
        // Before onCreateView the arrays are null, so only the flag is kept for onCreateView to
        // apply.
        if(mIPCamText == null)
            return;
        if (isLandscape) {
            setLandscape();
        } else {
            setPortrait();
        }
    }

    public void setLandscape() {
        for (int i = 0; i< mQuadView.length; i++) {
            // The length check keeps the loop off the null label slots of the nine- and
            // sixteen-cell layouts.
            if(mQuadView.length == 4)
                mIPCamText[i].setVisibility(View.GONE);
        }
        mUnderlineLayout.setVisibility(View.GONE);
    }

    public void setPortrait() {
        for (int i = 0; i< mQuadView.length; i++) {
            if(mQuadView.length == 4)
                mIPCamText[i].setVisibility(View.VISIBLE);
            // Reinstalls tap listeners, undoing setEditBtnVisible.
            mQuadView[i].setOnClickListener(new Button_Click(
                    1796, i));
        }
        mUnderlineLayout.setVisibility(View.VISIBLE);
    }


    public void startVideo() {
        Log.e("QuadIPcamPage","startVideo");
        // The application-wide ready flag makes INITIATE_THREAD go out once, until stopVideo or
        // SwitchCahnnel sets the flag again.
        if(mIPCamApplication.getReadyStartVideo())
            mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.INITIATE_THREAD);

        // The flag is cleared whether or not the message went out, so repeated startVideo calls
        // send nothing more.
        mIPCamApplication.setReadyStartVideo(false);
    }

    public void stopVideo() {
        Log.e("QuadIPcamPage","stopVideo");
        // DESTROY_THREAD is sent only while video is started, meaning the flag is false.
        if(!mIPCamApplication.getReadyStartVideo())
            mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.DESTROY_THREAD);
        // Re-arms the flag so the next startVideo sends INITIATE_THREAD again.
        mIPCamApplication.setReadyStartVideo(true);
    }

    public void SwitchCahnnel() {
        // Marks video as ready to start without sending DESTROY_THREAD, so the next startVideo
        // sends INITIATE_THREAD.
        mIPCamApplication.setReadyStartVideo(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with register in onResume, so the handler is registered only while the page is
        // resumed.
        mQuadIPCamHandler.deregister();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
