/*
 * Runs the IP-camera quad grid in Robolectric with five cameras started through StandIn, checking
 * paging, snapshots in tiles, the slideshow, taps in and out of edit mode and the landscape
 * layout. The pool is cleared and the application put in IP-camera mode before the cameras are
 * added and the activity built. Menu items are driven by calling the activity's options menu
 * callbacks on a RoboMenu built by menu, and a home item is sent after each mode.
 */
package com.sysavia.tracercam.QuadIPCamView;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.LiveView.NodeThumbView;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;
import com.sysavia.tracercam.StandIn;
import com.sysavia.tracercam.setting.SettingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import standin.device.Device;

/** Job 12: the IP-camera grid (IP-camera mode) against five stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class QuadIPCamViewTest {
    /**
     * Five cameras at four tiles a page give the two pages the test expects, with camera 4 alone
     * on page 1.
     */
    private final Device[] devices = new Device[5];
    private ActivityController<QuadIPCamView> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // A slot is still null if the test stopped before filling it.
        for (Device d : devices) if (d != null) d.stop();
    }

    /** Whether the tile of camera sn is shown with a snapshot (a bitmap, not a placeholder resource) in it. */
    private static boolean showsSnapshot(QuadIPCamView view, int sn) {
        View tile = view.findViewById(QuadIPCamView.ID_QUAD_VIEW + sn);
        if (tile == null || !tile.isShown()) return false;
        Drawable d = ((ImageView) ((NodeThumbView) tile).getChildAt(0)).getDrawable();
        // Robolectric records the resource a drawable was loaded from, and -1 means it was built
        // from a bitmap at run time.
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1;
    }

    private static Menu menu(QuadIPCamView view) {
        Menu menu = new RoboMenu(view);
        // Both callbacks run, so the items exist and match the activity's current mode before
        // findItem looks one up.
        view.onCreateOptionsMenu(menu);
        view.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void gridShowsTheCamerasSlidesAndEdits() throws Exception {
        IPCamApplication app = IPCamApplication.getInstance();
        app.setEnterMode(IPCamApplication.MODE_IPCAM);
        // Emptying the pool first makes indexes 0 to 4 these five cameras.
        StandIn.clearPool();
        for (int i = 0; i < devices.length; i++) StandIn.add(devices[i] = StandIn.start("ipcam"));
        app.setIPCamSelected(0);
        controller = Robolectric.buildActivity(QuadIPCamView.class, new Intent(app, QuadIPCamView.class)).setup();
        QuadIPCamView view = controller.get();
        ViewPager pager = view.findViewById(R.id.quad_viewpager_fragment);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(until(() -> showsSnapshot(view, 0) && showsSnapshot(view, 3), 10000));

        view.onOptionsItemSelected(menu(view).findItem(R.id.menu_slide));
        // Advancing the main looper by one slideshow interval must move the pager from page 0 to
        // page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SettingView.duration));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(until(() -> showsSnapshot(view, 4), 10000));
        view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        view.onOptionsItemSelected(menu(view).findItem(R.id.menu_edit));
        View box = (View) view.findViewById(QuadIPCamView.ID_QUAD_VIEW + 4).getParent();
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In edit mode a tap on camera 4's box starts no activity.
        assertNull(shadowOf(view).getNextStartedActivity());
        view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After home, the same tap opens SingleIPCamView and stores camera 4 as the selected
        // camera.
        assertEquals(SingleIPCamView.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, (int) app.getIPCamSelected());

        Configuration land = new Configuration(view.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);  // full screen: no button bar
        View bar = view.findViewById(R.id.quad_tab_button);
        assertEquals(View.GONE, bar.getVisibility());
        view.onOptionsItemSelected(menu(view).findItem(R.id.menu_slide));
        view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // After slide and home in landscape the bar must stay hidden.
        assertFalse(bar.isShown());
    }
}
