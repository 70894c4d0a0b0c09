package in.dortanix.neofilepicker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the calling app and the person: starts NeoFilePicker under Robolectric with the extras in
 * -Dextras (e.g. "MultipleFilePick=true,FileFilter=*.txt"), does each tap in -Dtaps (comma-separated)
 * and prints the screen after each one, then what the picker handed back. NeoFilePickerTest drives
 * the picker through the same taps.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerExample {
    /**
     * Package-private so the tests can put in a picker they built themselves.
     */
    NeoFilePicker picker;

    @Test public void run() {
        start(intentFrom(System.getProperty("extras", "")));
        print("start");
        for (String word : System.getProperty("taps", "").split(",")) {
            // An empty taps property splits into one empty word, which is skipped.
            if (!word.isEmpty()) {
                tap(word);
                print(word);
            }
        }
        // Only a closing picker has a result worth printing; the intent is null when none was set.
        if (picker.isFinishing()) {
            Intent result = shadowOf(picker).getResultIntent();
            System.out.println("result code " + shadowOf(picker).getResultCode() + ", FileList "
                    + (result == null ? null : result.getStringArrayListExtra("FileList")));
        } else {
            System.out.println("the picker is still open");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The extras as a calling app sets them: DirectoryPick and MultipleFilePick as booleans. */
    static Intent intentFrom(String extras) {
        Intent intent = new Intent();
        // Other extras go in as strings, and entries without "=" are dropped. A boolean extra is
        // true only for "true" in any case.
        for (String extra : extras.split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair[0].equals("DirectoryPick") || pair[0].equals("MultipleFilePick")) {
                intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            } else if (pair.length == 2) {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        return intent;
    }

    void start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the spinner and list are
        // live before any tap.
        picker = Robolectric.buildActivity(NeoFilePicker.class, intent).setup().get();
    }

    int resourceId(String name, String type) {
        return picker.getResources().getIdentifier(name, type, picker.getPackageName());
    }

    View view(String name) {
        return picker.findViewById(resourceId(name, "id"));
    }

    String text(View parent, String name) {
        return ((TextView) parent.findViewById(resourceId(name, "id"))).getText().toString();
    }

    /** A view id clicks that view, BACK presses the Back key, a path picks that mount point, a name taps that row. */
    void tap(String word) {
        if (word.equals("BACK")) {
            // Both down and up are sent, as a real key press does.
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (word.startsWith("/")) {
            Spinner spinner = (Spinner) view("mount_points");
            for (int i = 0; i < spinner.getCount(); i++) {
                // No match leaves the selection unchanged; with duplicate entries, the last one
                // wins.
                if (word.equals(spinner.getItemAtPosition(i))) {
                    spinner.setSelection(i);
                }
            }
        } else if (resourceId(word, "id") != 0) {
            // getIdentifier gives 0 when no id has that name.
            view(word).performClick();
        } else {
            row(word).performClick();
        }
        // This runs work posted to the main thread, such as selection callbacks and toasts, before
        // the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows that lv_files shows; when they don't all fit on the screen, it is laid out tall enough for all. */
    List<View> rows() {
        ListView list = (ListView) view("lv_files");
        // A ListView makes child views only for rows that fit, so it is laid out at 500 px per
        // item to get them all. For example, 5 items give 2500 px.
        if (list.getChildCount() < list.getCount()) {
            int height = 500 * list.getCount();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, list.getWidth(), height);
        }
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    View row(String name) {
        for (View row : rows()) {
            if (text(row, "tv_filename").equals(name)) {
                return row;
            }
        }
        throw new IllegalArgumentException("no row " + name + " in " + shownPath());
    }

    boolean isTicked(View row) {
        return row.findViewById(resourceId("tickmarkimg", "id")).getVisibility() == View.VISIBLE;
    }

    String shownPath() {
        return ((TextView) view("tv_path")).getText().toString();
    }

    private void print(String step) {
        System.out.println("after " + step + ": " + shownPath());
        for (View row : rows()) {
            // Folder rows hide their size, and that is the only way a folder is told apart here.
            boolean folder = row.findViewById(resourceId("tv_size", "id")).getVisibility() != View.VISIBLE;
            System.out.println(folder ? "      " + text(row, "tv_filename") + "/"
                    : "  [" + (isTicked(row) ? "x" : " ") + "] " + text(row, "tv_filename") + "  " + text(row, "tv_size") + " bytes");
        }
    }
}
