/*
 * Drives the DVR quad grid activity in Robolectric against devices started through StandIn,
 * checking paging, split mode, tile taps, the relay dialog, the search buttons and the long-click
 * camera editor. Each test calls select before open, so the device is in the application's pool
 * and chosen as the selected DVR and channel before the activity is built. Frame checks go through
 * shows, which matches each tile's bitmap against the frames map handed to StandIn by watch, and
 * are retried through until with a limit. tearDown shuts the activity down before stopping the
 * device.
 */
package com.sysavia.tracercam.QuadDvrView;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.ListNodeEditView.NVR_Camera_EditView;
import com.sysavia.tracercam.LiveView.NodeThumbView;
import com.sysavia.tracercam.LogBrowser.DvrPlaybackSetting;
import com.sysavia.tracercam.LogBrowser.LogBrowserDvrSetting;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.QuadView.NodeQuadView;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;
import com.sysavia.tracercam.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.device.Device;

/** Jobs 11 and 12: the DVR grid and NVR camera edit against a stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class QuadDvrViewTest {
    private Device device;
    private DvrController dvr;
    private ActivityController<QuadDvrView> controller;
    /**
     * Maps bitmaps to channel numbers, and shows needs a tile's bitmap to be recorded under that
     * tile's channel; a ConcurrentHashMap allows puts from another thread while shows reads it.
     */
    private final Map<Bitmap, Integer> frames = new ConcurrentHashMap<>();

    @After
    public void tearDown() {
        // Either field is still null when a test failed before setting it; the controller goes
        // through pause, stop and destroy before the device stops.
        if (controller != null) controller.pause().stop().destroy();
        if (device != null) device.stop();
    }

    /** Stores a stand-in DVR and selects it and a channel, as a list row tap does. */
    private void select(String kind, int channel) throws Exception {
        device = StandIn.start(kind);
        dvr = (DvrController) StandIn.add(device);
        IPCamApplication app = IPCamApplication.getInstance();
        app.setEnterMode(IPCamApplication.MODE_DVR);
        // Size minus one is the last DVR in the pool: with three DVRs stored this picks index 2.
        app.setDvrSelected(app.getIPCamPool().getDvrSize() - 1);
        app.setChannelSelected(channel);
    }

    private QuadDvrView open() {
        // setup takes the activity through create, start and resume; the controller is kept so
        // tearDown can destroy it.
        controller = Robolectric.buildActivity(QuadDvrView.class, new Intent(IPCamApplication.getInstance(), QuadDvrView.class)).setup();
        return controller.get();
    }

    /**
     * Tests call this again after each page or split change, before waiting on shows.
     */
    private void watch() {
        StandIn.watch(frames);
    }

    /** Whether the tiles of channels from..to are shown and each shows a frame of its own channel. */
    private boolean shows(Activity a, int from, int to) {
        // The range is inclusive, so shows(view, 4, 7) checks four tiles; the first failing
        // channel returns false, and until asks again.
        for (int ch = from; ch <= to; ch++) {
            // Tile ids are ID_QUAD_VIEW plus the channel, so channel 6 is ID_QUAD_VIEW + 6.
            View tile = a.findViewById(QuadDvrView.ID_QUAD_VIEW + ch);
            // isShown also needs every parent visible, so a tile on another page or in a hidden
            // box fails here.
            if (tile == null || !tile.isShown()) return false;
            Drawable d = ((ImageView) ((NodeThumbView) tile).getChildAt(0)).getDrawable();
            // A drawable that is not a BitmapDrawable, an unrecorded bitmap (get gives null, and
            // equals is false) or one recorded under another channel all fail.
            if (!(d instanceof BitmapDrawable) || !Integer.valueOf(ch).equals(frames.get(((BitmapDrawable) d).getBitmap()))) return false;
        }
        return true;
    }

    @Test
    public void gridPagesAndSplitShowTheirChannelsAndTapOpensOne() throws Exception {
        // Eight channels give two pages of four, and with channel 5 selected the pager opens on
        // page 1, channels 4 to 7.
        select("dvr8", 5);
        QuadDvrView view = open();
        ViewPager pager = view.findViewById(R.id.quad_viewpager_fragment);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        watch();
        assertTrue(until(() -> shows(view, 4, 7), 10000));
        pager.setCurrentItem(0);
        watch();
        assertTrue(until(() -> shows(view, 0, 3), 10000));

        // Picks row 1 of the view dialog, which must set the site's split mode to 9; eight
        // channels then fit one page, and box 9 has no channel, so it stays invisible.
        view.findViewById(R.id.btn_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(9, (int) dvr.getSite().getSplitMode());
        watch();
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(until(() -> shows(view, 0, 7), 10000));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.quad_view_box9).getVisibility());

        // The box that takes the tap is the tile's NodeQuadView parent, here channel 6's.
        View box = (View) view.findViewById(QuadDvrView.ID_QUAD_VIEW + 6).getParent();
        assertTrue(box instanceof NodeQuadView);
        box.performClick();
        // Runs the main looper's queued work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SingleIPCamView.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        assertEquals(6, (int) IPCamApplication.getInstance().getChannelSelected());
    }

    /** Split 9 chosen on page 4 of 16 channels: the pager clamps to page 2 (CH10-16), which must stream. */
    @Test
    public void splitNineFromTheLastQuadPageShowsThePageThePagerLandsOn() throws Exception {
        // Sixteen channels give four quad pages, the last holding channels 12 to 15.
        select("dvr16", 0);
        QuadDvrView view = open();
        ViewPager pager = view.findViewById(R.id.quad_viewpager_fragment);
        watch();
        assertTrue(until(() -> shows(view, 0, 3), 10000));
        pager.setCurrentItem(3);
        watch();
        assertTrue(until(() -> shows(view, 12, 15), 10000));

        view.findViewById(R.id.btn_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        watch();
        // With split 9, sixteen channels make two pages (0 to 8 and 9 to 15), so page 3 is clamped
        // to index 1 and its seven tiles must stream.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(until(() -> shows(view, 9, 15), 15000));
    }

    private String get(String url) {
        try {
            // Any exception becomes null, so an until condition comparing with equals just stays
            // false.
            return new NodeConnection().getTextFromURL(url);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void relayTogglesTheDeviceAndSearchButtonsOpenTheirScreens() throws Exception {
        select("dvr4", 0);
        QuadDvrView view = open();
        View relay = view.findViewById(R.id.btn_relay);
        assertTrue(until(() -> relay.getVisibility() == View.VISIBLE, 5000));
        relay.performClick();
        // The relay dialog is the latest dialog shown, and its second relay image must become
        // enabled before it is clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView relay2 = dialog.findViewById(R.id.image_relay2);
        assertTrue(until(relay2::isEnabled, 5000));
        relay2.performClick();
        // The state is read back from the device's relay API for relay 2, not from the screen.
        assertTrue(until(() -> "ON".equals(get(dvr.getSite().getRelayStateApi(2))), 5000));
        dialog.dismiss();

        view.findViewById(R.id.btn_event_search).performClick();
        // getNextStartedActivity removes the intent it returns, so each button's intent is read in
        // turn.
        assertEquals(LogBrowserDvrSetting.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.btn_time_search).performClick();
        Intent times = shadowOf(view).getNextStartedActivity();
        assertEquals(DvrPlaybackSetting.class.getName(), times.getComponent().getClassName());
        // Time search must also pass the device's port, as a string, under Port.
        assertEquals(String.valueOf(device.port), times.getStringExtra("Port"));
    }

    @Test
    public void longClickOnATileEditsTheCameraBehindItsChannel() throws Exception {
        select("dvr4", 0);
        QuadDvrView view = open();
        ((View) view.findViewById(QuadDvrView.ID_QUAD_VIEW + 2).getParent()).performLongClick();
        // A one-element array lets the lambda store the intent it polls for, since a lambda can
        // only capture effectively final locals.
        Intent[] edit = new Intent[1];
        assertTrue(until(() -> (edit[0] = shadowOf(view).getNextStartedActivity()) != null, 5000));
        assertEquals(2, edit[0].getIntExtra("Camera_CH", -1));
        // Builds the editor from the intent the grid started, as the system would.
        NVR_Camera_EditView editor = Robolectric.buildActivity(NVR_Camera_EditView.class, edit[0]).setup().get();
        EditText ip = editor.findViewById(R.id.site_setting_ip_edit);
        assertEquals("10.0.0.13", ip.getText().toString());
        assertEquals("Camera 3", ((EditText) editor.findViewById(R.id.site_setting_name_edit)).getText().toString());

        ip.setText("10.0.0.99");
        ((EditText) editor.findViewById(R.id.site_setting_name_edit)).setText("Back door");
        editor.findViewById(R.id.site_setting_Save_button).performClick();
        // The new name must reach the site for channel 2, and the config read from the device must
        // carry the new IP under CAM03, channel 2 counted from one.
        assertTrue(until(() -> "Back door".equals(dvr.getSite().getChannelName(2)), 5000));
        assertTrue(get(dvr.getSite().getNVR_Camera_CFG_Info()).contains("CAM03_IPADDR=10.0.0.99"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(editor.getString(R.string.site_setting_success), message.getText().toString());
    }
}
