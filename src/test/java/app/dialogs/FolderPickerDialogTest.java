/*
 * Robolectric tests for the folder picker dialog over a fresh temporary folder tree. One test
 * covers the storage permission path, in which show does nothing but toast and request, and then
 * checking a folder and handing its path to the listener. The other test moves into and out of
 * folders through the '...' parent row and the Back key, and then opens the picker again with a
 * missing root so that it starts in the fallback folder. Rows are read and clicked through the
 * list's adapter and item-click path.
 */
package app.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.valneza.akomedia.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.FilePickerConfig;

@RunWith(RobolectricTestRunner.class)
public class FolderPickerDialogTest {
    private Activity activity;
    private File root;
    private FolderPickerDialog picker;
    private FilePickerConfig config;

    /** root holds the folders a (with a/c) and b and a file, which a folder pick leaves out. */
    @Before
    public void makeFolders() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = Files.createTempDirectory("root").toFile();
        assertTrue(new File(root, "a/c").mkdirs() && new File(root, "b").mkdir() && new File(root, "f.mp3").createNewFile());
        config = new FilePickerConfig();
        // Selection type 1 allows only folders, so the file filter leaves f.mp3 out of every
        // listing.
        config.selectionType = 1;
        config.rootDir = root;
        // The fallback folder is used only when rootDir does not exist, which the second test sets
        // up at its end.
        config.fallbackDir = new File(root, "a");
        picker = new FolderPickerDialog(activity, config);
    }

    /**
     * Builds each row through the adapter and reads its name text, so the names come out in
     * adapter order whether or not the list has been laid out.
     */
    private List<String> shown() {
        ListView list = picker.findViewById(R.id.fileList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.text_file_name)).getText().toString());
        }
        return names;
    }

    private void open(int position) {
        ListView list = picker.findViewById(R.id.fileList);
        // A null view is allowed here; performItemClick still calls the picker's item-click
        // listener for the given position.
        list.performItemClick(null, position, position);
    }

    @Test
    public void asksForPermissionThenReturnsTheCheckedFolder() {
        picker.show();
        // Storage permission is not granted yet, so show never leaves the dialog open; it toasts
        // and asks for READ_EXTERNAL_STORAGE instead.
        assertFalse(picker.isShowing());
        assertEquals("Application needs you permission to access SD Card", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String[][] picked = new String[1][];
        picker.setOnFolderSelectedListener(paths -> picked[0] = paths);
        picker.show();
        // The root listing has no parent row, so only the folders a and b appear, in name order.
        assertEquals(List.of("a", "b"), shown());
        ListView list = picker.findViewById(R.id.fileList);
        // Row 1 is folder b; tapping its check mark marks it without opening it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.check_file_mark).performClick();
        Button select = picker.findViewById(R.id.select);
        // The select button's label shows how many folders are checked.
        assertEquals("เลือก (1) ", select.getText().toString());
        select.performClick();
        // The listener gets the absolute path of each checked folder, and selecting closes the
        // dialog.
        assertArrayEquals(new String[]{new File(root, "b").getPath()}, picked[0]);
        assertFalse(picker.isShowing());

        picker.show();
        picker.findViewById(R.id.cancel).performClick();
        assertFalse(picker.isShowing());
    }

    @Test
    public void goesIntoFoldersAndBackThroughTheParentRow() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picker.show();
        // Row 0 at the root is a, so the picker moves into it, where the parent row '...' comes
        // first and then c.
        open(0);
        assertEquals(List.of("...", "c"), shown());
        // Row 0 is now the parent row, which leads back to the root.
        open(0);
        assertEquals(List.of("a", "b"), shown());
        open(0);
        // Into a, then row 1 (c), which is empty, so only the parent row is left, and the title
        // shows the current folder's name.
        open(1);
        assertEquals(List.of("..."), shown());
        assertEquals("c", ((TextView) picker.findViewById(R.id.dname)).getText().toString());
        // Each Back goes up one folder; at the root, Back closes the dialog.
        picker.onBackPressed();
        assertEquals(List.of("...", "c"), shown());
        picker.onBackPressed();
        assertEquals(List.of("a", "b"), shown());
        picker.onBackPressed();
        assertFalse(picker.isShowing());

        // the fallback folder stands for the root: Back closes instead of opening its first folder
        config.rootDir = new File(root, "missing");
        // The root does not exist, so the picker starts in the fallback folder a.
        picker = new FolderPickerDialog(activity, config);
        picker.show();
        // The fallback counts as the root, so it gets no parent row and lists only c.
        assertEquals(List.of("c"), shown());
        picker.onBackPressed();
        assertFalse(picker.isShowing());
    }
}
