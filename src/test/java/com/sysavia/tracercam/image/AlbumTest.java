/*
 * Tests the album screens against three snapshots that the setup writes into the app's snapshot
 * folder. The screens covered are the grid with its list mode, the single-picture viewer and the
 * gallery. Each test opens one screen, idles the main looper so the loaded pictures reach its
 * views, and deletes through that screen's menu. After every delete it checks both the directory
 * (through files()) and what the screen shows.
 */
package com.sysavia.tracercam.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Job 20: the snapshots as grid, list and gallery, one full screen, and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private File dir;

    @Before
    public void threeSnapshots() throws Exception {
        // The folder comes from the same snapshot path the album screens read, so the screens find
        // exactly these files.
        dir = new File(IPCamApplication.getSnapshotDefaultPath(RuntimeEnvironment.getApplication()));
        dir.mkdirs();
        for (int i = 1; i <= 3; i++) {
            // The three names differ only in the day digit 1 to 3 and follow the
            // date_name_IPcam_snapshot.jpg pattern; each holds a tiny 16x12 JPEG.
            FileOutputStream out = new FileOutputStream(new File(dir, "2024-01-0" + i + "-10-00-00_Porch_IPcam_snapshot.jpg"));
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] files() {
        // Only files with the jpg extension are counted, so the count matches what the screens
        // load.
        return dir.listFiles(new ExtensionFileFilter("jpg"));
    }

    @Test
    public void gridListsOpensAndDeletes() {
        grid_viewer grid = Robolectric.buildActivity(grid_viewer.class).setup().get();
        idle();
        GridView view = grid.findViewById(R.id.gridView_image);
        assertEquals(3, view.getAdapter().getCount());
        // Clicking item 1 is only recorded as a started ImageViewer whose "position" extra is 1;
        // the viewer itself is not launched.
        shadowOf(view).performItemClick(1);
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("position", -1));

        // The list mode menu item switches the same activity to its ListView, which must be
        // visible with the same three pictures.
        shadowOf(grid).clickMenuItem(R.id.album_mode_list);
        idle();
        ListView list = grid.findViewById(R.id.ListView_image);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        // Long-clicking the first row opens a dialog whose item 0 deletes the picture; the file
        // and the adapter row must both go, leaving 2.
        assertTrue(list.getChildAt(0).performLongClick());
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertEquals(2, files().length);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void viewerShowsOnePictureAndDeletesToEmpty() {
        File[] all = files();
        // Position 1 is the second picture, so the message shows the 1-based index over the count,
        // "2/3".
        ImageViewer v = Robolectric.buildActivity(ImageViewer.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class).putExtra("position", 1)).setup().get();
        idle();
        TextView message = v.findViewById(R.id.image_viewer_message);
        assertEquals("2/3", message.getText().toString());
        assertEquals(all[1].getName(), ((TextView) v.findViewById(R.id.image_viewer_imagename)).getText().toString());
        // Each delete removes the shown picture: 3 files become 2, then 1, then 0.
        for (int left = 2; left >= 0; left--) {
            shadowOf(v).clickMenuItem(R.id.album_delete);
            assertEquals(left, files().length);
        }
        assertFalse(all[1].exists());
        // Once everything is deleted the flipper has no children and the message switches to the
        // no-picture text.
        assertEquals(0, ((ViewFlipper) v.findViewById(R.id.image_viewer)).getChildCount());
        assertEquals(v.getString(R.string.album_no_picture), message.getText().toString());
        shadowOf(v).clickMenuItem(R.id.album_delete);  // nothing left to delete
        assertEquals(v.getString(R.string.album_no_picture), message.getText().toString());
    }

    @Test
    public void galleryDeletesTheSelectedPicture() {
        File[] all = files();
        gallery_viewer g = Robolectric.buildActivity(gallery_viewer.class).setup().get();
        idle();
        Gallery gallery = g.findViewById(R.id.gallery_viewer);
        assertEquals(3, gallery.getCount());
        // Selection 2 is the third picture; idling lets the selection settle before the menu
        // delete acts on it.
        gallery.setSelection(2);
        idle();
        shadowOf(g).clickMenuItem(R.id.album_delete);
        assertFalse(all[2].exists());
        assertTrue(all[0].exists() && all[1].exists());
        for (int left = 1; left >= 0; left--) {
            idle();  // the reloaded gallery selects its first picture
            shadowOf(g).clickMenuItem(R.id.album_delete);
            assertEquals(left, files().length);
        }
        idle();
        // A delete with nothing left must leave the gallery empty without failing.
        shadowOf(g).clickMenuItem(R.id.album_delete);  // nothing left to delete
        assertEquals(0, gallery.getCount());
    }
}
