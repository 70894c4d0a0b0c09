/*
 * An Android activity that lets the user browse the device file system and pick one file, several
 * files or a directory, then finishes with the chosen absolute paths as its result. onCreate wires
 * the views, reads the mode and filter from the launching intent's extras and opens external
 * storage. Every change of folder goes through setCurrentDirectory: the home, storage and back
 * buttons, the mount-point spinner, folder rows and the Back key all call it. It lists, filters
 * and sorts the entries and hands them to ViewController, which builds a fresh FilePickerAdapter
 * per list. The selection state lives in the file list's adapter, and the OK button reads it back
 * before returnResult closes the screen.
 */
package in.dortanix.neofilepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class NeoFilePicker extends Activity {
    
    /**
     * Extra keys read by parseIntentParams. A caller must put booleans under the first two keys
     * and a String under the third.
     */
    public final String DIRECTORY_PICK         = "DirectoryPick";
    public final String MULTIPLE_FILEPICK       = "MultipleFilePick";
    public final String FILE_FILTER             = "FileFilter";
    private ViewController viewController;
    private File currentDir;
    private File homeDir;
    /**
     * External storage is both the starting folder and the storage button's target. Root is the
     * home button's target.
     */
    private final File sdCardPath = Environment.getExternalStorageDirectory();
    private final File homeDirPath = new File("/");
    private TextView path;
    private ImageButton ivHome;
    private ImageButton ivStorage;
    private ImageButton ivBackBtn;
    private Button okBtn;
    private Button cancelBtn;
    private Spinner mountPoints                     = null;
    
    private boolean bMultipleFilePick               = false;
    private boolean bDirectoryPick                  = false;
    private String fileFilter                       = null;
    
    /**
     * Shared by the home, storage and back buttons and by every folder row. It opens whichever
     * File the clicked view carries as its tag, and a view without a tag does nothing.
     */
    private final View.OnClickListener onClickListenerDir = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getTag() != null) {
                setCurrentDirectory((File) v.getTag());
            }
        }
    };
    
    /**
     * Hides the root and kernel or system mounts from the spinner. Matching is by prefix, so
     * "/system" is hidden too because it starts with "/sys", while "/storage/emulated" passes.
     */
    private static boolean isIgnorePath(String path) {
        
        String[] startsWith = {"/dev","/sys","/proc","/acct","/cache"};
        
        if ("/".equals(path)) {
           return true;
        }
        
        for (String str : startsWith) {
            if (path.startsWith(str)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Each /proc/mounts line holds space-separated fields with the mount point second. For
     * example, "tmpfs /dev tmpfs rw 0 0" yields "/dev", which is dropped when filter is true. With
     * filter false every mount point is kept, and duplicates are never removed. A read error is
     * printed and whatever was collected so far is returned.
     */
    private static ArrayList<String> getAllMountPoints(boolean filter) {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream("/proc/mounts")));
            
            String line = null;
            while ((line = br.readLine()) != null) {
                String[] mount = line.split(" ");
                if(mount.length >= 2) {
                    if(!isIgnorePath(mount[1].trim()) || (filter == false)) {
                        ret.add(mount[1].trim());
                    }
                }
            }
            br.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Layouts, ids and drawables are looked up by name with getIdentifier in the running package,
     * so the host app must define resources with exactly these names.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getResources().getIdentifier("filepicker", "layout", getPackageName()));
        Log.d("FilePicker", "Package Name:"+getPackageName());
        
        path = findViewById(getResources().getIdentifier("tv_path", "id", getPackageName()));
        ivBackBtn = findViewById(getResources().getIdentifier("back_btn", "id", getPackageName()));
        ivHome = findViewById(getResources().getIdentifier("home_button", "id", getPackageName()));
        ivStorage = findViewById(getResources().getIdentifier("storage_button", "id", getPackageName()));
        
        currentDir = sdCardPath;
        homeDir = homeDirPath;
        
        ivHome.setTag(homeDir);
        ivHome.setOnClickListener(onClickListenerDir);
        
        ivStorage.setTag(sdCardPath);
        ivStorage.setOnClickListener(onClickListenerDir);
        // The back button gets its tag only once setCurrentDirectory runs.
        ivBackBtn.setOnClickListener(onClickListenerDir);
        
        okBtn = findViewById(getResources().getIdentifier("okBtn", "id", getPackageName()));
        cancelBtn = findViewById(getResources().getIdentifier("cancelBtn", "id", getPackageName()));
        
        mountPoints = findViewById(getResources().getIdentifier("mount_points", "id", getPackageName()));
        
        ArrayAdapter<String> mountAdapter = new ArrayAdapter<String>(this,
                    getResources().getIdentifier("spinner_item", "layout", getPackageName()), getAllMountPoints(true));

        mountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mountPoints.setAdapter(mountAdapter);
        
        // The spinner rows are TextViews holding a mount path, so the row's text is turned
        // straight back into a File to open.
        mountPoints.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(selectedItemView instanceof TextView) {
                    TextView view = (TextView)selectedItemView;
                    setCurrentDirectory(new File(view.getText().toString()));
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

          });
        

        // The file list's adapter holds the ticks; folder rows can never be ticked.
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ListView lvFile = findViewById(getResources().getIdentifier("lv_files", "id", getPackageName()));
                FilePickerAdapter adapter = (FilePickerAdapter)lvFile.getAdapter();
                
                ArrayList<String> selectedFiles = adapter.getSelectedFiles();
                // With nothing ticked, file modes show a toast and stay open, while directory mode
                // returns the folder being shown. In directory mode plain files are never listed,
                // so OK always returns currentDir, for example ["/storage/emulated/0"].
                if((selectedFiles != null) && (selectedFiles.size() == 0)) {
                    
                    if(bDirectoryPick == false) {
                        Toast.makeText(NeoFilePicker.this, "There are no files selected. Please select a file.", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        selectedFiles = new ArrayList<String>();
                        selectedFiles.add(currentDir.getAbsolutePath());
                    }
                    
                }
                returnResult(selectedFiles);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        // This must come before the first listing so the filter and the directory mode already
        // apply to it. viewController must also exist before setCurrentDirectory uses it.
        parseIntentParams(getIntent().getExtras());
        
        viewController = new ViewController();
        setCurrentDirectory(currentDir);
    }
    
    /**
     * Order matters: the back target is tagged before currentDir changes, so onBackPressed moves
     * one level up from the directory shown. At a root with no parent, the root itself is tagged, so
     * Back closes the picker.
     */
    private void setCurrentDirectory(File directory) {
        
        if(directory.getParentFile() != null) {
            ivBackBtn.setTag(directory.getParentFile());
        } else {
            ivBackBtn.setTag(directory);
        }
        if(directory != null) {
            currentDir = directory;
        }
        
        if(path == null) {
            path = findViewById(getResources().getIdentifier("tv_Path", "id", getPackageName()));
        }
        path.setText(currentDir.getPath());
        
        
        // The filter keeps every directory so browsing still works, and keeps files whose name
        // contains fileFilter anywhere. With ".txt", "a.txt" and "a.txt.bak" both match but
        // "a.pdf" does not.
        File[] entries = directory.listFiles(new FileFilter(){
            @Override
            public boolean accept(File file) {
                if (fileFilter == null) {
                    return true;
                }
                
                if (file.isDirectory() || (file.getName().contains(fileFilter))) {
                    return true;
                }
                
                return false;
            }
        });
        
        ArrayList<File> folders = new ArrayList<File>();
        ArrayList<File> files = new ArrayList<File>();
        // If listFiles returns null, for example for an unreadable folder, the loop's exception is
        // caught here and both lists stay empty.
        try {
            for(File currFile : entries) {
                if(currFile.isDirectory()) {
                    folders.add(currFile);
                } else {
                    files.add(currFile);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // File.compareTo orders by path string, which is case-sensitive on Android, so "Zeta"
        // sorts before "alpha".
        Collections.sort(folders);
        Collections.sort(files);
        
        // In directory-pick mode plain files are dropped. With a separate directory list the file
        // list is then left empty; with a single list only folders are shown.
        if(bDirectoryPick == true) {
            files = new ArrayList<File>();
        }
        
        // When the layout has no separate directory list, folders and files share the file list,
        // with folders first.
        if (!viewController.populateDirList(folders)) {
            if(files != null) {
                folders.addAll(files);
            }
            files = folders;
        }

        if (files != null) {
            viewController.populateFileList(files);
        }
    }
    
    /**
     * With no extras the defaults stay in place: single file pick, no filter.
     */
    private void parseIntentParams(Bundle bundle) {
        if(bundle == null)
            return;
        
        fileFilter = bundle.getString(FILE_FILTER);
        if(fileFilter != null) {
            // Stars are stripped, so "*.mp3" becomes ".mp3" and is then used as a substring match
            // rather than a wildcard.
            fileFilter = fileFilter.replace("*", "");
        }
        
        bMultipleFilePick = bundle.getBoolean(MULTIPLE_FILEPICK);
        bDirectoryPick = bundle.getBoolean(DIRECTORY_PICK);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Looks the lists up on each call and replaces their adapters, which also clears any ticks
     * made in the previous folder.
     */
    private class ViewController {
        /**
         * Returns false when the layout has no directory list, which tells the caller to merge
         * folders into the file list.
         */
        public boolean populateDirList(ArrayList<File> folders) {
            ListView lvDirectory = findViewById(getResources().getIdentifier("lv_directories", "id", getPackageName()));
            if(lvDirectory == null)
                return false;
            
            FilePickerAdapter adDirectory = new FilePickerAdapter(NeoFilePicker.this, folders.toArray(new File[0]));
            lvDirectory.setAdapter(adDirectory);
            
            return true;
        }
        public void populateFileList(ArrayList<File> files) {
            ListView lvFile = findViewById(getResources().getIdentifier("lv_files", "id", getPackageName()));
            FilePickerAdapter adFile = new FilePickerAdapter(NeoFilePicker.this, files.toArray(new File[0]));
            lvFile.setAdapter(adFile);
        }
    }
    
    /**
     * One adapter per list. The files array and fileSelected run in parallel, so index i's tick
     * state belongs to files[i].
     */
    private class FilePickerAdapter extends ArrayAdapter<File> {
        private Context context;
        private File[] files;
        private boolean[] fileSelected;
        
        public FilePickerAdapter(Context context, File[] files) {
            super(context, getResources().getIdentifier("filepicker_row", "layout", getPackageName()), files);
            this.context = context;
            this.files = files;
            if(files != null) {
                this.fileSelected = new boolean[files.length];
            }
        }
        
        /**
         * Returns the absolute paths of ticked entries in list order, or an empty list when
         * nothing is ticked or the folder is empty.
         */
        public ArrayList<String> getSelectedFiles() {
            ArrayList<String> selectedFiles = new ArrayList<String>();
            
            if((fileSelected == null) || fileSelected.length <= 0) {
                return selectedFiles;
            }
            
            for(int i = 0; i < fileSelected.length; i++) {
                if(fileSelected[i] == true) {
                    selectedFiles.add(files[i].getAbsolutePath());
                }
            }
            
            return selectedFiles;
        }

        /**
         * Rows are recycled through convertView, so each bind resets the icon, size visibility,
         * tick, tag and click listener for the entry at this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(getResources().getIdentifier("filepicker_row", "layout", getPackageName()), null);

            }
            final File fb = files[position];
            if (fb != null) {
                TextView fileName = v.findViewById(getResources().getIdentifier("tv_filename", "id", getPackageName()));
                TextView fileSize = v.findViewById(getResources().getIdentifier("tv_size", "id", getPackageName()));
                TextView fileDate = v.findViewById(getResources().getIdentifier("tv_file_date", "id", getPackageName()));

                ImageView iv = v.findViewById(getResources().getIdentifier("folderimg", "id", getPackageName()));

                if (fileName != null) {
                    fileName.setText(fb.getName());
                }
                // Folder rows hide the size and tick and carry the File as their tag, so
                // onClickListenerDir opens them.
                if (fb.isDirectory()) {
                    iv.setImageResource(getResources().getIdentifier("directory_icon", "drawable", getPackageName()));
                    fileSize.setVisibility(View.GONE);
                    v.findViewById(getResources().getIdentifier("tickmarkimg", "id", getPackageName())).setVisibility(android.view.View.GONE);

                    // "kk" shows hours 1 to 24, and "M" and "y" print without zero padding.
                    fileDate.setText(DateFormat.format("dd/M/y kk:mm", new Date(fb.lastModified())));
                    v.setTag(fb);
                    v.setOnClickListener(onClickListenerDir);
                } else {
                    iv.setImageResource(getResources().getIdentifier("file_icon", "drawable", getPackageName()));
                    fileDate.setText(DateFormat.format("dd/M/y kk:mm", new Date(fb.lastModified())));
                    // The size is the raw byte count from length(), with no unit.
                    fileSize.setText(String.valueOf(fb.length()));
                    fileSize.setVisibility(View.VISIBLE);
                    
                    // The tick is restored from fileSelected rather than from the recycled view,
                    // so a reused row never shows a stale tick.
                    if(fileSelected[position] == true) {
                        v.findViewById(getResources().getIdentifier("tickmarkimg", "id", getPackageName())).setVisibility(android.view.View.VISIBLE);
                    } else {
                        v.findViewById(getResources().getIdentifier("tickmarkimg", "id", getPackageName())).setVisibility(android.view.View.GONE);
                    }
                    
                    // File rows carry their Integer position as the tag instead of a File, so the
                    // click handler can index fileSelected.
                    v.setTag(position);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            int pos = (Integer)view.getTag();
                            
                            View tickmark = view.findViewById(getResources().getIdentifier("tickmarkimg", "id", getPackageName()));
                            // The visible tick decides the toggle, and fileSelected is kept in
                            // step with it.
                            if(tickmark.getVisibility() != android.view.View.VISIBLE) {
                                tickmark.setVisibility(android.view.View.VISIBLE);
                                // In single-pick mode, ticking file 3 while file 1 is ticked
                                // clears every flag, sets only index 3 and rebinds all rows so
                                // file 1's tick disappears. In multiple mode only the clicked flag
                                // changes.
                                if(bMultipleFilePick == false) {
                                    Arrays.fill(fileSelected, false);
                                    fileSelected[pos] = true;
                                    notifyDataSetChanged();
                                } else {
                                    fileSelected[pos] = true;
                                }
                            } else {
                                tickmark.setVisibility(android.view.View.GONE);
                                fileSelected[pos] = false;
                            }
                        }
                    });
                }
            }
            return v;
        }
        
    }
    
    /**
     * The paths go under the extra "FileList". When this activity is embedded in a parent
     * activity, the result is set on the parent instead.
     */
    private void returnResult(ArrayList<String> listOfFiles) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("FileList", listOfFiles);
        if (getParent() == null) {
              setResult(Activity.RESULT_OK, resultIntent);
        } else {
              getParent().setResult(Activity.RESULT_OK, resultIntent);
        }
        finish();
    }
    
    /**
     * The back target is the parent of the folder shown. When it equals the current folder,
     * ignoring case, the picker closes through the default Back handling.
     */
    @Override public void onBackPressed() {
        File parent = (File)ivBackBtn.getTag();
        if((parent != null) && (!parent.getAbsolutePath().equalsIgnoreCase(currentDir.getAbsolutePath()))) {
            setCurrentDirectory(parent);
        } else {
            super.onBackPressed();
        }
    }
}
