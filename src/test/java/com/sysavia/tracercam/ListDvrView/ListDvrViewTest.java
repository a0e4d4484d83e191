/*
 * Opens the DVR list screen by explicit Intent over a pool of two DVR entries for one running dvr4
 * device, one of them marked offline. It then walks the row taps, the context menu and edit mode.
 * Renames are checked in the in-memory pool and again after the pool is emptied and a new
 * IPCamPool is built from the application, so each save must reach storage. The device and the
 * pool are cleaned up at the end so that later tests start with an empty pool.
 */
package com.sysavia.tracercam.ListDvrView;

import static com.sysavia.tracercam.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditTabLayout;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.QuadDvrView.QuadDvrView;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import standin.device.Device;

/** Job 21: the DVR list no code starts, opened by Intent. */
@RunWith(RobolectricTestRunner.class)
public class ListDvrViewTest {

    /** Renames the DVR on the edit screen that the list has just started, saves, and waits until it closes. */
    private static void rename(ListDvrView screen, String name) throws Exception {
        // Builds the edit activity from the intent the list just started, which also takes that
        // intent off the started queue.
        ListNodeEditTabLayout edit = Robolectric.buildActivity(ListNodeEditTabLayout.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((TextView) edit.findViewById(R.id.site_setting_name_edit)).setText(name);
        edit.findViewById(R.id.site_setting_Save_button).performClick();
        // Saving must finish the edit screen within 10000 ms.
        assertTrue(until(edit::isFinishing, 10000));
    }

    @Test
    public void listsDvrsOpensOnlineAndReconnectsOffline() throws Exception {
        IPCamApplication app = (IPCamApplication) RuntimeEnvironment.getApplication();
        // The pool lives in the application and outlasts a single test, so it is emptied before
        // entries are added.
        StandIn.clearPool();
        Device device = StandIn.start("dvr4");
        NodeController online = StandIn.add(device);
        NodeController down = StandIn.add(device);
        down.getState().setOffline();
        ListDvrView screen = Robolectric.buildActivity(ListDvrView.class, new Intent(app, ListDvrView.class)).setup().get();
        ListView rows = screen.findViewById(R.id.dvr_list_view);
        String on = app.getString(R.string.ipcam_status_online);
        // Adapter items are plain strings made of the site name, two spaces and the localized
        // status, in the order the entries were added.
        assertEquals(online.getSite().getName() + "  " + on, rows.getAdapter().getItem(0));
        assertEquals(down.getSite().getName() + "  " + app.getString(R.string.ipcam_status_offline), rows.getAdapter().getItem(1));

        // Tapping the online row must open the quad view at once.
        rows.performItemClick(null, 0, 0);
        assertEquals(QuadDvrView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After the offline row is tapped and runServices is called, row 1 must read online within
        // 5000 ms.
        rows.performItemClick(null, 1, 1);
        StandIn.runServices();  // 0x3004
        assertTrue(until(() -> rows.getAdapter().getItem(1).equals(down.getSite().getName() + "  " + on), 5000));

        // context menu Edit on the first row: a rename alone is saved, not taken for a duplicate of itself
        screen.onContextItemSelected(new RoboMenuItem(ListDvrView.MENU_ITEM_EDIT) {
            // The menu info supplies position 0, which selects the first row for editing.
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        rename(screen, "Renamed");
        assertEquals("Renamed", app.getIPCamPool().getDvr(0).getSite().getName());
        app.getIPCamPool().removeAll();  // a restart reads camera.db again
        // A fresh IPCamPool must read the saved name back.
        assertEquals("Renamed", new IPCamPool(app).getDvr(0).getSite().getName());

        // edit mode: each row's own buttons edit it, again without taking it for its duplicate, and delete it
        shadowOf(screen).clickMenuItem(R.id.menu_edit);
        // The row buttons show up only after the edit menu item is chosen, so the test waits up to
        // 2000 ms for them.
        assertTrue(until(() -> rows.getChildAt(1).findViewById(R.id.IPCamDelete).getVisibility() == View.VISIBLE, 2000));
        rows.getChildAt(0).findViewById(R.id.IPCamEdit).performClick();
        rename(screen, "Again");
        assertEquals("Again", app.getIPCamPool().getDvr(0).getSite().getName());
        rows.getChildAt(1).findViewById(R.id.IPCamDelete).performClick();
        // Deleting row 1 must leave one DVR in the pool.
        assertEquals(1, app.getIPCamPool().getDvrList().size());
        // Stops the device and empties the pool so that later tests in the same run start clean.
        device.stop();
        StandIn.clearPool();
    }
}
