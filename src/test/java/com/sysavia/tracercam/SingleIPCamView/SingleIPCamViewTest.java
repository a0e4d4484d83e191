/*
 * Runs SingleIPCamView in Robolectric against devices started through StandIn: a four-channel DVR
 * channel with PTZ, presets, listening, slideshow, landscape and edit; an IP camera opened from a
 * push intent with alarm, record, snapshots to a chosen folder and talk; and PTZ that carries on
 * after one camera goes offline. Robolectric records started services without running them, so
 * runService builds IPCamService once and feeds it every started intent in order, and click does
 * this after each page button. Device state such as ptz, alarm, rec and talkBytes is read straight
 * from Device fields, and waitFor retries a condition through StandIn.until.
 */
package com.sysavia.tracercam.SingleIPCamView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.chat.HuntChatManager;
import com.obnonor.sixffmpeg.HuntAudioStreamPlayer;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamService;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.LiveView.NodeLiveView;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.Parameters;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;
import com.sysavia.tracercam.setting.SettingView;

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
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.device.Device;

/** Job 10: the single live view against a stand-in 4-channel DVR and an IP camera. */
@RunWith(RobolectricTestRunner.class)
public class SingleIPCamViewTest {
    private Device device;
    private ActivityController<SingleIPCamView> controller;
    private SingleIPCamView view;
    private ServiceController<IPCamService> service;

    @Before
    public void emptyPool() {  // the pool's lists are static: drop the devices of earlier tests
        StandIn.clearPool();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.destroy();  // ends its worker thread
        if (device != null) device.stop();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Fails the test unless the condition holds within the limit of 10000 given to until.
        assertTrue(StandIn.until(done, 10000));
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume; the controller is kept so
        // tearDown can destroy it.
        controller = Robolectric.buildActivity(SingleIPCamView.class, intent).setup();
        view = controller.get();
    }

    private SingleIPCamPageFragment page() {
        // The first resumed SingleIPCamPageFragment is the page on screen; get throws if none is
        // resumed.
        return (SingleIPCamPageFragment) view.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SingleIPCamPageFragment && f.isResumed()).findFirst().get();
    }

    private void click(int id) {
        // The button is looked up in the current page's view, not the activity's.
        page().getView().findViewById(id).performClick();
        runService();
    }

    /** Runs the IPCamService commands the screen started, in order, as the system does. */
    private void runService() {
        // Created once and reused by later calls; startCommand hands each intent over with flags 0
        // and start id 1.
        if (service == null) service = Robolectric.buildService(IPCamService.class).create();
        // getNextStartedService removes each intent it returns, so the loop ends on an empty queue
        // and no intent runs twice.
        for (Intent it; (it = shadowOf(view.getApplication()).getNextStartedService()) != null; )
            service.withIntent(it).startCommand(0, 1);
    }

    private void pickPreset(int menuItem, int position) {
        shadowOf(view).clickMenuItem(menuItem);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Passes the row view the adapter builds for that position, so a listener reading the
        // clicked view gets a real one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        runService();
    }

    @Test
    public void dvrChannelLiveViewPtzPresetsListenSlideshowFullScreenAndEdit() throws Exception {
        device = StandIn.start("dvr4");
        StandIn.add(device);
        IPCamApplication app = IPCamApplication.getInstance();
        app.setEnterMode(2);  // as a quad tile tap opens channel 3
        app.setDvrSelected(app.getIPCamPool().getDvrSize() - 1);
        app.enterFwIsNew();
        app.setChannelSelected(2);
        open(new Intent(app, SingleIPCamView.class));
        // The set from StandIn must end up holding only channel 2, the selected one.
        Set<Integer> channels = StandIn.channels();
        waitFor(() -> page().getImageView().getImage() != null && !channels.isEmpty());
        assertEquals(Set.of(2), channels);
        assertTrue(((TextView) page().getView().findViewById(R.id.ipcam_single_label)).getText().toString().endsWith("Camera 3"));

        view.findViewById(R.id.btn_dvr_ptz).performClick();
        pickPreset(R.id.menu_speed, 9);  // speed 9 picked but cancelled: OK on reopening keeps 5
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(view).clickMenuItem(R.id.menu_speed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();  // runs the posted button handlers
        click(R.id.single_ptz_up);
        // Up must change element 1 of channel 2's ptz entry to 5.
        waitFor(() -> device.ptz[2][1] == 5);
        // Preset 2 is saved while ptz[2] is {0, 5, 0}.
        pickPreset(R.id.menu_save, 2);
        click(R.id.single_ptz_right);
        waitFor(() -> device.ptz[2][0] == 5);
        // Right set element 0 to 5, and loading preset 2 puts it back to 0, so the saved {0, 5, 0}
        // is restored.
        pickPreset(R.id.menu_load, 2);
        waitFor(() -> device.ptz[2][0] == 0);
        assertArrayEquals(new int[]{0, 5, 0}, device.ptz[2]);
        shadowOf(view).clickMenuItem(android.R.id.home);  // leaves PTZ
        shadowOf(Looper.getMainLooper()).idle();
        // Once out of PTZ, the audio button is shown again.
        assertTrue(view.findViewById(R.id.btn_dvr_audio).isShown());

        view.findViewById(R.id.btn_dvr_audio).performClick();  // listen: G.711 from the stream to the player
        assertTrue(HuntStreamManager.getInstance().isAudioOn());
        // Listening counts as working once the parser has counted more than 2 frames and a
        // HuntAudioStreamPlayer thread that has not finished exists.
        waitFor(() -> HuntStreamManager.getInstance().getStreamParserFrameCount() > 2 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof HuntAudioStreamPlayer && !((HuntAudioStreamPlayer) t).getThreadFinished()));
        view.findViewById(R.id.btn_dvr_audio).performClick();
        assertFalse(HuntStreamManager.getInstance().isAudioOn());

        shadowOf(view).clickMenuItem(R.id.menu_slide);  // slideshow: the next channel after the interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SettingView.duration));
        // Started on page 2, the slideshow is on page 3 after one interval.
        assertEquals(3, ((ViewPager) view.findViewById(R.id.single_viewpager_fragment)).getCurrentItem());

        Configuration land = new Configuration(view.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);  // full screen: bars hidden
        assertEquals(View.GONE, view.findViewById(R.id.tab_button).getVisibility());
        assertFalse(view.getSupportActionBar().isShowing());
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));  // ends the slideshow

        shadowOf(view).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(view).getNextStartedActivity();
        assertEquals(ListNodeEditTabLayout.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the selected DVR's index as selectEditPosition.
        assertEquals(app.getDvrSelected().intValue(), edit.getIntExtra("selectEditPosition", -1));
    }

    @Test
    public void ipcamFromPushAlarmRecordSnapshotInChosenFolderAndTalk() throws Exception {
        StandIn.microphone();
        device = StandIn.start("ipcam");
        IPCamController cam = (IPCamController) StandIn.add(device);
        cam.getSite().setIpcam(1);  // as the node editor stores an IP camera
        // Opened as from a push, the camera is named by MAC and device type in the intent, not by
        // a selection in the application.
        open(new Intent(IPCamApplication.getInstance(), SingleIPCamView.class).putExtra("FROM_PUSH", true)
                .putExtra("PUSH_NODE_MAC", cam.getSite().getMac()).putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.IPCam));
        shadowOf(view).clickMenuItem(R.id.single_btn_alarm);
        // The alarm must reach the device and the latest toast must read alarm_on.
        waitFor(() -> device.alarm[0] == 1 && view.getString(R.string.alarm_on).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(view).clickMenuItem(R.id.single_btn_record);
        waitFor(() -> device.rec[0] == 1);

        new File(IPCamApplication.getSnapshotDefaultPath(view)).mkdirs();  // made by the main menu at start
        // A NodeLiveView with no frame makes save fail with the error toast.
        SnapshotDialog early = new SnapshotDialog(view, cam, new NodeLiveView(view, null), false);  // no frame yet
        early.show();
        // The focus event is sent by hand, and waitFor then checks that the path selector got its
        // listener.
        early.onWindowFocusChanged(true);
        waitFor(() -> early.findViewById(R.id.snapshot_dialog_path_select).hasOnClickListeners());
        early.findViewById(R.id.snapshot_dialog_save).performClick();
        assertEquals(view.getString(R.string.snapshot_save_error), ShadowToast.getTextOfLatestToast());
        early.dismiss();

        // Waits for a live frame so the real snapshot has an image.
        waitFor(() -> page().getImageView().getImage() != null);
        shadowOf(view).clickMenuItem(R.id.single_btn_snapshot);
        SnapshotDialog snapshot = (SnapshotDialog) ShadowDialog.getLatestDialog();
        snapshot.onWindowFocusChanged(true);  // the window manager's focus event: loads the live frame
        waitFor(() -> snapshot.findViewById(R.id.snapshot_dialog_path_select).hasOnClickListeners());
        snapshot.findViewById(R.id.snapshot_dialog_path_select).performClick();
        ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
        ListView dirs = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_directory_list);
        waitFor(() -> dirs.getAdapter() != null && dirs.getAdapter().getCount() > 0);
        // Picks row 0 of the directory list, then waits for the current directory to end in DCIM
        // before saving that choice.
        dirs.performItemClick(null, 0, 0);  // ".." : from DCIM/<app> up to DCIM
        TextView current = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_directory_current);
        waitFor(() -> current.getText().toString().endsWith("DCIM"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_directory_save).performClick();
        snapshot.findViewById(R.id.snapshot_dialog_save).performClick();
        // Exactly one non-empty file ending _IPcam_snapshot.jpg must be in DCIM under external
        // storage, with the dialog closed.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles((d, n) -> n.endsWith("_IPcam_snapshot.jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0 && !snapshot.isShowing());

        shadowOf(view).clickMenuItem(R.id.single_btn_chat);  // talk: µ-law packets to the talk socket
        assertTrue(HuntStreamManager.getInstance().isChatOn());
        // More than 3900 talk bytes must reach the device.
        waitFor(() -> device.talkBytes > 3 * 1300);
        shadowOf(view).clickMenuItem(R.id.single_btn_chat);
        assertFalse(HuntStreamManager.getInstance().isChatOn());

        // the camera hangs up during the next talk: the microphone stops instead of sending on
        AudioRecord microphone = HuntChatManager.getInstance().mRecorder;
        // The recorder from the last talk must be stopped before the next talk starts.
        waitFor(() -> microphone.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
        // Sets the device's limit 1300 bytes past what it has taken so far.
        device.talkLimit = device.talkBytes + 1300;
        shadowOf(view).clickMenuItem(R.id.single_btn_chat);
        // The recorder must start recording, then stop on its own once the limit is hit.
        waitFor(() -> microphone.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        waitFor(() -> microphone.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
    }

    @Test
    public void ptzToAnUnreachableCameraDoesNotHoldUpTheNextCameraPtz() throws Exception {
        // Camera index 0 is the one about to go offline; index 1 is device.
        Device gone = StandIn.start("ipcam");
        StandIn.add(gone).getSite().setIpcam(1);
        device = StandIn.start("ipcam");
        StandIn.add(device).getSite().setIpcam(1);
        IPCamApplication app = IPCamApplication.getInstance();
        app.setEnterMode(1);
        app.setIPCamSelected(0);
        open(new Intent(app, SingleIPCamView.class));
        view.findViewById(R.id.btn_ptz).performClick();
        gone.stop();  // the first camera drops off the network
        click(R.id.single_ptz_up);
        shadowOf(view).clickMenuItem(android.R.id.home);  // leaves PTZ, on to the second camera
        // Row 1 of the channel dialog picks the second camera.
        view.findViewById(R.id.btn_channel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        view.findViewById(R.id.btn_ptz).performClick();
        click(R.id.single_ptz_up);
        // The second camera's up move must arrive, ptz[0][1] reaching 5, within the limit, despite
        // the command sent to the first camera.
        waitFor(() -> device.ptz[0][1] == 5);
    }
}
