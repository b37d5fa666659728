/*
 * Lists one folder of a USB storage device, read through libaums UsbFile objects, as sorted rows
 * with folder and file-type icons. The folder is set with setRootUsbFile before the view is
 * created, or else taken from MainActivity's current path; init then lists it, records it back as
 * the current path and registers this fragment so the activity can call refresh. Taps open a file
 * or go into a subfolder through the activity, and long presses select the item and show the file
 * action bar. No preview images are loaded here, so rows show icons.
 */
package toto.com.totofilemanager.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import toto.com.totofilemanager.CurrentFragment;
import toto.com.totofilemanager.MainActivity;
import toto.com.totofilemanager.R;
import toto.com.totofilemanager.adapter.FileUSBListRecyclerViewAdapter;
import toto.com.totofilemanager.model.FileItem;
import toto.com.totofilemanager.util.Util;

public class USBFileManagerFragment extends Fragment implements FileUSBListRecyclerViewAdapter.ClickListener, CurrentFragment {
    private static final String TAG = USBFileManagerFragment.class.getCanonicalName();
    private Context context;
    /**
     * The folder being listed; while it is null the listing is empty.
     */
    private UsbFile usbFiles;

    private FileUSBListRecyclerViewAdapter fileUSBListRecyclerViewAdapter;
    private List<FileItem> fileItemList;
    private RecyclerView recyclerView;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usbfile_manager, container, false);
        init(view);

        return view;
    }

    private void init(View view) {
        // A fragment that the system made again has lost its folder: the current path still holds
        // it.
        if (usbFiles == null && MainActivity.getCurrentPath() instanceof UsbFile)
            usbFiles = (UsbFile) MainActivity.getCurrentPath();
        context = getContext();
        mainActivity = (MainActivity) getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.usb_file_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fileUSBListRecyclerViewAdapter = new FileUSBListRecyclerViewAdapter(context);
        // The adapter gets its list before setAdapter, because its item count reads that list.
        fileItemList = getFiles(context, fileUSBListRecyclerViewAdapter);
        fileUSBListRecyclerViewAdapter.setFileItems(fileItemList);
        fileUSBListRecyclerViewAdapter.setListener(this);
        recyclerView.setAdapter(fileUSBListRecyclerViewAdapter);
        Log.d(TAG, "recyclerView " + recyclerView);
        // Recorded even when usbFiles is null, which sets the shared current path to null.
        MainActivity.setCurrentPath(usbFiles);
        mainActivity.setCurrentFragment(this);
    }

    /**
     * Reads the entries of usbFiles, skips names starting with a dot, wraps each in a FileItem
     * holding the UsbFile, and sorts them by FileItem's own ordering.
     */
    private List<FileItem> getFiles(Context context, FileUSBListRecyclerViewAdapter fileUSBListRecyclerViewAdapter) {
        List<FileItem> filesItem = new ArrayList<>();

        // A folder that can't be read, or that is missing, lists as empty.
        UsbFile[] files = new UsbFile[0];
        try {
            if (usbFiles != null)
                files = usbFiles.listFiles();
        } catch (IOException e) {
            // The error is only printed; files stays the empty array, so the list shows nothing.
            e.printStackTrace();
        }

        for (final UsbFile file : files) {
            if (!file.getName().startsWith(".")) {
                Drawable icon = null;

                int type = 1; // 1 is file, 0 is folder
                if (file.isDirectory()) {
                    icon = Util.getFolderIcon(context);
                    type = 0;
                } else {
                    // Text after the last dot, lower-cased: Song.MP3 gives mp3, and a name with no
                    // dot gives ndx -1, so the whole name is used.
                    int ndx = file.getName().lastIndexOf(".");
                    String ext = file.getName().substring(ndx + 1);
                    icon = Util.getIcon(context, ext.toLowerCase());
                }
                // The UsbFile goes in last; itemClicked and itemLongClicked get it back with
                // getUsbFile.
                FileItem fileItem = new FileItem(type, file.getName(), "", icon, null, file);
                filesItem.add(fileItem);
                // Images are only logged; no thumbnail is read from the device.
                if (Util.isImage(file.getName())) {
                    Log.d(TAG, "imagen: " + file.getName());
                }

                Log.d(TAG, "FileName: " + file.getName());
            }
        }

        Collections.sort(filesItem);
        return filesItem;
    }

    /**
     * Must be called before the view is created for init to list this folder; otherwise init uses
     * MainActivity's current path if it is a UsbFile.
     */
    public void setRootUsbFile(UsbFile usbFiles) {
        this.usbFiles = usbFiles;
    }

    @Override
    public void itemClicked(View v, int position) {
        FileItem fileItem = fileItemList.get(position);
        UsbFile usbFile = fileItem.getUsbFile();

        // A file becomes the shared selection and is opened; a folder becomes the current path and
        // opens in a new listing through the activity.
        if (!usbFile.isDirectory()) {
            MainActivity.setSelectedFile(usbFile);
            mainActivity.openFile();
        } else {
            MainActivity.setCurrentPath(usbFile);
            mainActivity.usbFileListFragment(usbFile);
        }
    }

    @Override
    public void itemLongClicked(View v, int position) {
        FileItem fileItem = fileItemList.get(position);
        UsbFile usbFile = fileItem.getUsbFile();
        Toast.makeText(getContext(), usbFile.getName(), Toast.LENGTH_SHORT).show();
        MainActivity.setSelectedFile(usbFile);
        mainActivity.showFileActionBar();
    }

    /**
     * Lists the folder again, so changes made on the stick show.
     */
    @Override
    public void refresh() {
        // Works on the fields init stored, so it is only valid after the view has been created;
        // the adapter already on the RecyclerView is reused.
        fileItemList = getFiles(context, fileUSBListRecyclerViewAdapter);
        fileUSBListRecyclerViewAdapter.setFileItems(fileItemList);
        fileUSBListRecyclerViewAdapter.notifyDataSetChanged();
    }
}
