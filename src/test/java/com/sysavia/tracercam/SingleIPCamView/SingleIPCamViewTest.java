package com.sysavia.tracercam.SingleIPCamView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.obnonor.sixffmpeg.HuntAudioStreamPlayer;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamService;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.LiveView.NodeLiveView;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.BooleanSupplier;

import standin.device.Device;

/** Job 10: the single live view against a stand-in 4-channel DVR and IP camera. */
@RunWith(RobolectricTestRunner.class)
public class SingleIPCamViewTest {
    private Device device;
    private ActivityController<SingleIPCamView> controller;
    private SingleIPCamView view;
    private ServiceController<IPCamService> service;

    @Before
    public void emptyPool() {
        // the pool's lists are static: drop the devices of earlier tests
        IPCamApplication.getInstance().getIPCamPool().getIPCamList().clear();
        IPCamApplication.getInstance().getIPCamPool().getDvrList().clear();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (device != null) device.stop();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        assertTrue(StandIn.until(done, 10000));
    }

    /** Opens a DVR channel as a quad tile tap does. */
    private void openDvr(int channel) throws Exception {
        device = StandIn.start("dvr4");
        StandIn.add(device);
        IPCamApplication app = IPCamApplication.getInstance();
        app.setEnterMode(2);
        app.setDvrSelected(app.getIPCamPool().getDvrSize() - 1);
        app.enterFwIsNew();
        app.setChannelSelected(channel);
        open(new Intent(app, SingleIPCamView.class));
    }

    /** Opens an IP camera as the push "LiveView" entry does. */
    private NodeController openIpcam() throws Exception {
        device = StandIn.start("ipcam");
        NodeController cam = StandIn.add(device);
        cam.getSite().setIpcam(1);  // as the node editor stores an IP camera
        open(new Intent(IPCamApplication.getInstance(), SingleIPCamView.class).putExtra("FROM_PUSH", true)
                .putExtra("PUSH_NODE_MAC", cam.getSite().getMac()).putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.IPCam));
        return cam;
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(SingleIPCamView.class, intent).setup();
        view = controller.get();
    }

    private SingleIPCamPageFragment page() {
        return (SingleIPCamPageFragment) view.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SingleIPCamPageFragment && f.isResumed()).findFirst().get();
    }

    /** Runs the IPCamService commands the screen started, in order, as the system does. */
    private void runService() {
        if (service == null) service = Robolectric.buildService(IPCamService.class).create();
        for (Intent it; (it = shadowOf(view.getApplication()).getNextStartedService()) != null; )
            service.withIntent(it).startCommand(0, 1);
    }

    private static void pickItem(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void dvrChannelFramesReachItsPageAndEditOpensThisDvr() throws Exception {
        openDvr(2);
        Set<Integer> channels = new ConcurrentSkipListSet<>();
        HuntStreamManager.getInstance().addListener(new HuntVideoStreamCallback() {
            public void onHuntVideoImage(int channel, long time, Bitmap image) { channels.add(channel); }
            public void showMessage(String message) { }
            public void setChannel(int status) { }
        });
        waitFor(() -> page().getImageView().getImage() != null && !channels.isEmpty());
        assertEquals(Set.of(2), channels);
        assertTrue(((TextView) page().getView().findViewById(R.id.ipcam_single_label)).getText().toString().endsWith("Camera 3"));

        shadowOf(view).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(view).getNextStartedActivity();
        assertEquals(ListNodeEditTabLayout.class.getName(), edit.getComponent().getClassName());
        assertEquals(IPCamApplication.getInstance().getDvrSelected().intValue(), edit.getIntExtra("selectEditPosition", -1));
    }

    @Test
    public void ptzArrowAndPresetsReachTheDvrChannel() throws Exception {
        openDvr(1);
        view.findViewById(R.id.btn_dvr_ptz).performClick();
        page().getView().findViewById(R.id.single_ptz_up).performClick();
        runService();
        waitFor(() -> device.ptz[1][1] == 5);

        shadowOf(view).clickMenuItem(R.id.menu_save);
        pickItem(2);
        runService();
        page().getView().findViewById(R.id.single_ptz_right).performClick();
        runService();
        waitFor(() -> device.ptz[1][0] == 5);
        shadowOf(view).clickMenuItem(R.id.menu_load);
        pickItem(2);
        runService();
        waitFor(() -> device.ptz[1][0] == 0);
        assertArrayEquals(new int[]{0, 5, 0}, device.ptz[1]);
        assertArrayEquals(new int[]{0, 0, 0}, device.ptz[0]);

        shadowOf(view).clickMenuItem(android.R.id.home);
        assertTrue(view.findViewById(R.id.btn_dvr_ptz).isShown());
        assertTrue(!view.isFinishing());
    }

    @Test
    public void dvrAudioButtonPlaysG711() throws Exception {
        openDvr(0);
        view.findViewById(R.id.btn_dvr_audio).performClick();
        assertTrue(HuntStreamManager.getInstance().isAudioOn());
        waitFor(() -> HuntStreamManager.getInstance().getStreamParserFrameCount() > 2 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof HuntAudioStreamPlayer && !((HuntAudioStreamPlayer) t).getThreadFinished()));
        view.findViewById(R.id.btn_dvr_audio).performClick();
        assertTrue(!HuntStreamManager.getInstance().isAudioOn());
    }

    @Test
    public void ipcamSnapshotIsSavedInTheChosenFolder() throws Exception {
        openIpcam();
        NodeLiveView live = page().getImageView();
        waitFor(() -> live.getImage() != null);

        shadowOf(view).clickMenuItem(R.id.single_btn_snapshot);
        SnapshotDialog snapshot = (SnapshotDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> snapshot.findViewById(R.id.snapshot_dialog_save).hasOnClickListeners());
        snapshot.findViewById(R.id.snapshot_dialog_path_select).performClick();
        ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        ListView dirs = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_directory_list);
        waitFor(() -> dirs.getAdapter() != null && dirs.getAdapter().getCount() > 0);
        dirs.performItemClick(null, 0, 0);  // ".." : from DCIM/<app> up to DCIM
        waitFor(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_directory_current)).getText().toString().endsWith("DCIM"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_directory_save).performClick();
        snapshot.findViewById(R.id.snapshot_dialog_save).performClick();

        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        File[] saved = dcim.listFiles((d, name) -> name.endsWith("_IPcam_snapshot.jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertTrue(!snapshot.isShowing());
    }

    @Test
    public void ipcamAlarmAndRecordChangeTheCamera() throws Exception {
        openIpcam();
        shadowOf(view).clickMenuItem(R.id.single_btn_alarm);
        waitFor(() -> device.alarm[0] == 1);
        waitFor(() -> view.getString(R.string.alarm_on).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(view).clickMenuItem(R.id.single_btn_record);
        waitFor(() -> device.rec[0] == 1);
    }

    @Test
    public void ipcamTalkSendsMuLawPackets() throws Exception {
        openIpcam();
        waitFor(() -> page().getImageView().getImage() != null);
        shadowOf(view).clickMenuItem(R.id.single_btn_chat);
        assertTrue(HuntStreamManager.getInstance().isChatOn());
        waitFor(() -> device.talkBytes > 3 * 1300);
        shadowOf(view).clickMenuItem(R.id.single_btn_chat);
        assertTrue(!HuntStreamManager.getInstance().isChatOn());
    }
}
