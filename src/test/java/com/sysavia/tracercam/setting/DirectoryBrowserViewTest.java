/*
 * Checks that picking a subfolder in the directory browser and saving it makes that folder the
 * snapshot path. The browser opens at the current snapshot folder, a row click descends into
 * "trips", and save must return RESULT_OK. Save must also write the absolute path to the
 * "tw.com.hunt" preferences, where getSnapshotDefaultPath then reads it.
 */
package com.sysavia.tracercam.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 19: a folder browsed to and saved becomes the snapshot folder. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryBrowserViewTest {

    @Test
    public void savedFolderBecomesSnapshotFolder() {
        Application app = RuntimeEnvironment.getApplication();
        File base = new File(IPCamApplication.getSnapshotDefaultPath(app));
        File trips = new File(base, "trips");
        // mkdirs returns true only if "trips" did not exist yet, which holds for the fresh
        // application each test gets.
        assertTrue(trips.mkdirs());
        DirectoryBrowserView v = Robolectric.buildActivity(DirectoryBrowserView.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView path = v.findViewById(R.id.directory_browser_path_value);
        assertEquals(base.getPath(), path.getText().toString());
        shadowOf(v.getListView()).performItemClick(1);  // row 0 is ".."
        assertEquals(trips.getPath(), path.getText().toString());
        v.findViewById(R.id.directory_browser_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        // The stored value is the absolute path under the "snapshot.Path" key, and the
        // application's path getter now returns that same value.
        assertEquals(trips.getAbsolutePath(), app.getSharedPreferences("tw.com.hunt", 0).getString("snapshot.Path", null));
        assertEquals(trips.getAbsolutePath(), IPCamApplication.getSnapshotDefaultPath(app));
    }
}
