/*
 * Tests the file picker activity under Robolectric against a small tree that is rebuilt in
 * external storage before each test. Each test drives the picker through the shared PickerExample
 * helper, which holds whichever activity was started last. Taps go by view id, row name, mount
 * path or BACK. The tests then check the shown path, the listed rows and their ticks, and the
 * result code and FileList extra handed back. Any test that needs the tree calls startInTree
 * first, because the picker opens on the storage directory.
 */
package in.dortanix.neofilepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Runs each use of the picker on a small tree under external storage, started as a calling app does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NeoFilePickerTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own helper, and every query
     * reads the activity last stored in its picker field.
     */
    private final PickerExample example = new PickerExample();
    private File root;

    /**
     * Folders and files are made out of name order (b_dir before a_dir, z.txt before c.txt), so
     * the name-sorted lists the tests expect differ from creation order.
     */
    @Before public void makeTree() throws Exception {
        root = new File(Environment.getExternalStorageDirectory(), "tree");
        new File(root, "b_dir").mkdirs();
        new File(root, "a_dir").mkdirs();
        // The mkdirs calls must run before this one, or the writer has no a_dir to create
        // inner.txt in.
        write("a_dir/inner.txt", "x");
        // "zzz" makes z.txt exactly 3 bytes, the size the first test reads back from its row.
        write("z.txt", "zzz");
        write("m.log", "mm");
        write("c.txt", "c");
    }

    private void write(String name, String text) throws Exception {
        // try-with-resources closes the writer, so the text is on disk before the picker reads
        // file sizes.
        try (FileWriter writer = new FileWriter(new File(root, name))) {
            writer.write(text);
        }
    }

    /** Starts the picker, then opens the test tree as a person would, since the spinner may move away at start. */
    private void startInTree(Intent intent) {
        example.start(intent);
        example.tap("storage_button");
        example.tap("tree");
    }

    private String path(String name) {
        return new File(root, name).getAbsolutePath();
    }

    /**
     * With false this returns every row name in display order; with true it returns only rows
     * whose tickmark is visible.
     */
    private List<String> names(boolean tickedOnly) {
        List<String> names = new ArrayList<>();
        for (View row : example.rows()) {
            if (!tickedOnly || example.isTicked(row)) {
                names.add(example.text(row, "tv_filename"));
            }
        }
        return names;
    }

    private ArrayList<String> returnedFiles() {
        // The activity must be finishing with RESULT_OK; otherwise the test fails here, before the
        // extra is read.
        assertTrue(example.picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(example.picker).getResultCode());
        return shadowOf(example.picker).getResultIntent().getStringArrayListExtra("FileList");
    }

    private int icon(View row) {
        // Reads the resource id that the folderimg drawable was built from, so rows can be
        // compared with directory_icon and file_icon.
        return shadowOf(((ImageView) row.findViewById(example.resourceId("folderimg", "id"))).getDrawable()).getCreatedFromResId();
    }

    private static boolean isIgnorePath(String path) throws Exception {
        // setAccessible lets reflection reach isIgnorePath whatever its access, and invoke with a
        // null target needs the method to be static.
        Method method = NeoFilePicker.class.getDeclaredMethod("isIgnorePath", String.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(null, path);
    }

    @Test public void opensOnStorageAndListsFoldersThenFilesByName() {
        // Only create runs here, so the path read next is the one shown straight after onCreate.
        example.picker = Robolectric.buildActivity(NeoFilePicker.class, new Intent()).create().get();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), example.shownPath());

        startInTree(new Intent());
        assertEquals(root.getPath(), example.shownPath());
        assertEquals(Arrays.asList("a_dir", "b_dir", "c.txt", "m.log", "z.txt"), names(false));
        // In the sorted listing, row 0 is a_dir and row 4 is z.txt, the last row.
        View folder = example.rows().get(0);
        View file = example.rows().get(4);
        assertEquals(example.resourceId("directory_icon", "drawable"), icon(folder));
        assertEquals(example.resourceId("file_icon", "drawable"), icon(file));
        // A folder row hides tv_size entirely, and PickerExample's printout tells folders from
        // files by this.
        assertEquals(View.GONE, folder.findViewById(example.resourceId("tv_size", "id")).getVisibility());
        assertEquals("3", example.text(file, "tv_size"));
        assertFalse(example.text(folder, "tv_file_date").isEmpty());
        assertFalse(example.text(file, "tv_file_date").isEmpty());
    }

    @Test public void navigatesIntoFoldersUpHomeAndStorage() {
        startInTree(new Intent());
        example.tap("a_dir");
        assertEquals(path("a_dir"), example.shownPath());
        assertEquals(Arrays.asList("inner.txt"), names(false));
        example.tap("back_btn");
        assertEquals(root.getPath(), example.shownPath());
        example.tap("b_dir");
        // From b_dir, the Back key goes up one level, just as back_btn did.
        example.tap("BACK");
        assertEquals(root.getPath(), example.shownPath());
        example.tap("home_button");
        assertEquals("/", example.shownPath());
        example.tap("storage_button");
        assertEquals(Environment.getExternalStorageDirectory().getPath(), example.shownPath());
    }

    @Test public void backKeyWalksUpToTheRootThenClosesWithNoResult() {
        startInTree(new Intent());
        // Walks the parent chain: for /a/tree the shown path goes /a/tree, /a, /, and getParent of
        // "/" is null. The loop therefore ends after the Back press at "/", which must close the
        // picker.
        for (String shown = root.getPath(); shown != null; shown = new File(shown).getParent()) {
            assertEquals(shown, example.shownPath());
            assertFalse(example.picker.isFinishing());
            example.tap("BACK");
        }
        assertTrue(example.picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(example.picker).getResultCode());
    }

    @Test @SuppressWarnings("unchecked")
    public void mountPointSpinnerListsUsableMountsAndOpensTheChosenOne() throws Exception {
        startInTree(new Intent());
        List<String> expected = new ArrayList<>();
        // The mount table of the machine running the test is read, and the second space-separated
        // field of each line is the mount point, kept in file order.
        for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
            if (!isIgnorePath(line.split(" ")[1])) {
                expected.add(line.split(" ")[1]);
            }
        }
        ArrayAdapter<String> mounts = (ArrayAdapter<String>) ((Spinner) example.view("mount_points")).getAdapter();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < mounts.getCount(); i++) {
            listed.add(mounts.getItem(i));
        }
        assertEquals(expected, listed);

        // b_dir is not a real mount, so it is added to the adapter so that selecting it can show
        // the picker opening a chosen entry.
        mounts.add(path("b_dir"));
        example.tap(path("b_dir"));
        assertEquals(path("b_dir"), example.shownPath());
    }

    @Test public void mountPointRuleHidesRootAndSystemMounts() throws Exception {
        // Root and system mounts must be hidden, while storage and /data mounts stay listed.
        for (String hidden : new String[] {"/", "/dev/pts", "/sys/fs/cgroup", "/proc", "/acct", "/cache"}) {
            assertTrue(hidden, isIgnorePath(hidden));
        }
        for (String kept : new String[] {"/storage/emulated", "/mnt/sdcard", "/data"}) {
            assertFalse(kept, isIgnorePath(kept));
        }
    }

    @Test public void singlePickKeepsOneTickAndReturnsIt() {
        startInTree(new Intent());
        // Ticking z.txt after c.txt must clear c.txt's tick, and tapping a ticked row again clears
        // it.
        example.tap("c.txt");
        example.tap("z.txt");
        assertEquals(Arrays.asList("z.txt"), names(true));
        example.tap("z.txt");
        assertEquals(Arrays.asList(), names(true));
        example.tap("c.txt");
        example.tap("okBtn");
        assertEquals(Arrays.asList(path("c.txt")), returnedFiles());
    }

    @Test public void multiplePickReturnsEveryTickInListOrder() {
        // The extra is a boolean, as the picker reads it.
        startInTree(new Intent().putExtra("MultipleFilePick", true));
        example.tap("z.txt");
        // z.txt is ticked before c.txt, yet the returned paths follow list order.
        example.tap("c.txt");
        assertEquals(Arrays.asList("c.txt", "z.txt"), names(true));
        example.tap("okBtn");
        assertEquals(Arrays.asList(path("c.txt"), path("z.txt")), returnedFiles());
    }

    @Test public void okWithNothingTickedInFileModeAsksForAFileAndStaysOpen() {
        startInTree(new Intent());
        example.tap("okBtn");
        // The exact toast text is checked, and the picker must stay open for another choice.
        assertEquals("There are no files selected. Please select a file.", ShadowToast.getTextOfLatestToast());
        assertFalse(example.picker.isFinishing());
    }

    @Test public void directoryPickListsOnlyFoldersAndReturnsTheCurrentOne() {
        startInTree(new Intent().putExtra("DirectoryPick", true));
        // Directory mode lists folders only, so c.txt, m.log and z.txt are gone.
        assertEquals(Arrays.asList("a_dir", "b_dir"), names(false));
        // Here a tap on a folder opens it instead of ticking it, and OK returns the folder being
        // shown.
        example.tap("b_dir");
        example.tap("okBtn");
        assertEquals(Arrays.asList(path("b_dir")), returnedFiles());

        // setup runs the full start-up, and the helper's picker is replaced by the subclass whose
        // layout holds lv_directories.
        example.picker = Robolectric.buildActivity(WithDirectoryList.class, new Intent().putExtra("DirectoryPick", true)).setup().get();
        example.tap("storage_button");
        example.tap("okBtn");
        assertEquals(Arrays.asList(Environment.getExternalStorageDirectory().getAbsolutePath()), returnedFiles());
    }

    /** The picker in a layout that also has a separate lv_directories list, as a calling app may give it. */
    public static class WithDirectoryList extends NeoFilePicker {
        @Override public void setContentView(int layoutResID) {
            super.setContentView(layoutResID);
            // Adds an empty ListView, whose id is looked up by the name lv_directories, into the
            // content root after the normal layout is inflated.
            ListView directories = new ListView(this);
            directories.setId(getResources().getIdentifier("lv_directories", "id", getPackageName()));
            ((ViewGroup) findViewById(android.R.id.content)).addView(directories);
        }
    }

    @Test public void filterKeepsMatchingFilesAndEveryFolder() {
        startInTree(new Intent().putExtra("FileFilter", "*.txt"));
        // The *.txt pattern drops m.log but keeps both folders even though their names do not
        // match.
        assertEquals(Arrays.asList("a_dir", "b_dir", "c.txt", "z.txt"), names(false));
    }

    @Test public void cancelClosesWithNoResult() {
        startInTree(new Intent());
        example.tap("cancelBtn");
        assertTrue(example.picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(example.picker).getResultCode());
        // Unlike the Back-key test, this one also checks that no result intent is set at all.
        assertNull(shadowOf(example.picker).getResultIntent());
    }
}
