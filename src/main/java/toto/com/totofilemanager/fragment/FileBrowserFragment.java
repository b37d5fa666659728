/*
 * Shows the contents of one local folder, given by setPath before the view is created, as a sorted
 * list of rows with folder and file-type icons. When the view is built, it records the folder as
 * MainActivity's current path and registers itself as the current fragment, so the activity can
 * call refresh after changing files. Taps open a subfolder in a new listing through the activity
 * or select and open a file; long presses select the item and show the file action bar. Image
 * thumbnails are decoded on background tasks that write into the shared FileItem objects and then
 * tell the adapter to redraw.
 */
package toto.com.totofilemanager.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import toto.com.totofilemanager.CurrentFragment;
import toto.com.totofilemanager.MainActivity;
import toto.com.totofilemanager.R;
import toto.com.totofilemanager.adapter.FileListRecyclerViewAdapter;
import toto.com.totofilemanager.model.FileItem;
import toto.com.totofilemanager.util.Util;

public class FileBrowserFragment extends Fragment implements FileListRecyclerViewAdapter.ClickListener,
        FileListRecyclerViewAdapter.LongClickListener, CurrentFragment {
    private Context context;
    private RecyclerView recyclerView;
    private List<FileItem> fileItemList;
    private FileListRecyclerViewAdapter fileListRecyclerViewAdapter;
    private String path;
    private MainActivity activity;
    private String TAG =FileBrowserFragment.class.getName();

    /**
     * Must be called before onCreateView, since init lists this path; the folder is not read again
     * until refresh.
     */
    public void setPath(String path) {
        this.path = path;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_browser, container, false);
        // Any failure while building the listing, such as a null path, leaves the inflated layout
        // on screen without a listing.
        try {
            init(view);
        } catch (Exception e) {

        }
        return view;
    }

    private void init(View view) {
        context = getContext();
        // The cast ties this fragment to MainActivity; inside any other activity it fails and init
        // stops here.
        activity = (MainActivity) getActivity();

        recyclerView = (RecyclerView) view.findViewById(R.id.file_list_recycler_view);
        MainActivity.setCurrentPath(path);
        // Registration lets the activity call refresh on whichever listing is showing.
        activity.setCurrentFragment(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        fileListRecyclerViewAdapter = new FileListRecyclerViewAdapter(context);

        // Because this fragment also implements LongClickListener, the adapter forwards long
        // presses to itemLongClicked as well as taps to itemClicked.
        fileListRecyclerViewAdapter.setListener(this);
        fileItemList = getFiles(context, fileListRecyclerViewAdapter, path);
        fileListRecyclerViewAdapter.setFileItems(fileItemList);

        recyclerView.setAdapter(fileListRecyclerViewAdapter);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void itemClicked(View v, int position) {
        // The row's name field is read only for the log line; the item itself comes from
        // fileItemList at the same index.
        TextView textView = (TextView) v.findViewById(R.id.file_name);
        FileItem fileItem = fileItemList.get(position);
        Log.d(TAG, "position " + position + " " + textView.getText().toString());
        Log.d(TAG, fileItem.getFile().getAbsolutePath());
        v.setSelected(true);
        // Folders open a new listing through the activity; anything else becomes the shared
        // selected file and is opened.
        if (fileItem.getFile().isDirectory()) {
            activity.fileListFragment(fileItem.getFile().getAbsolutePath());
        } else {
            MainActivity.setSelectedFile(fileItem.getFile());
            activity.openFile();
        }
    }

    @Override
    public void itemLongClicked(View v, int position) {
        FileItem fileItem = fileItemList.get(position);
        Log.d(TAG, "position " + position + " " + fileItem.getFile().getAbsolutePath());
        // A long press selects without opening: the action bar shows and the file goes into
        // MainActivity's shared selection for its actions.
        activity.showFileActionBar();
        MainActivity.setSelectedFile(fileItem.getFile());
        Log.d(TAG, "Name " + fileItem.getName());
        Toast.makeText(getContext(), fileItem.getName(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the list from disk and puts it into the same adapter; relies on init having run, as
     * it uses the stored adapter, view and path.
     */
    @Override
    public void refresh() {
        // The context kept by init, as getContext() returns null once the fragment is detached.
        fileItemList = getFiles(context, fileListRecyclerViewAdapter, path);
        fileListRecyclerViewAdapter.setFileItems(fileItemList);
        recyclerView.setAdapter( fileListRecyclerViewAdapter );

        fileListRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one FileItem per entry of path, skipping names that start with a dot, then sorts them
     * by FileItem's own ordering. Each image entry starts a LoadPreviewImageTask holding the same
     * FileItem object that goes into the returned list, so the preview lands in the list the
     * adapter shows.
     */
    private List<FileItem> getFiles(Context context, FileListRecyclerViewAdapter fileListRecyclerViewAdapter, String path) {
        List<FileItem> filesItem = new ArrayList<>();
        File currentPath = new File(path);
        File[] files = currentPath.listFiles();
        // A folder that is gone or can't be read lists as empty.
        if (files == null)
            files = new File[0];
        // i counts only the kept entries, in the order listFiles returns them, before the sort.
        int i = 0;
        Drawable defaultIcon = null;
        for (final File file : files) {
            if (!file.getName().startsWith(".")) {
                int type = 1; // 1 is file, 0 is folder
                if (file.isDirectory()) {
                    defaultIcon = Util.getFolderIcon(context);
                    type = 0;
                } else {
                    // The extension is the text after the last dot, lower-cased: Photo.JPG gives
                    // jpg, and a name with no dot gives ndx -1, so the whole name is used.
                    int ndx = file.getName().lastIndexOf(".");
                    String ext = file.getName().substring(ndx + 1);
                    defaultIcon = Util.getIcon(context, ext.toLowerCase());
                }

                // Description is left empty and the preview null; the task below may fill in the
                // preview later.
                FileItem fileItem = new FileItem(file, type, file.getName(), "", defaultIcon, null);

                filesItem.add(fileItem);
                // To load the preview image
                if (Util.isImage(file)) {
                    LoadPreviewImageTask loadPreviewImageTask = new
                            LoadPreviewImageTask(fileItem, fileListRecyclerViewAdapter, i);
                    loadPreviewImageTask.execute();
                }

                i++;
                Log.d(TAG, "FileName: " + file.getName());
            }

        }
        Collections.sort(filesItem);
        return filesItem;
    }

    /**
     * Decodes a small thumbnail for one image off the UI thread, caches it in Util.imageCache,
     * stores it on the FileItem and then redraws the list on the UI thread.
     */
    private class LoadPreviewImageTask extends AsyncTask<Void, Integer, Long> {
        private FileItem fileItem;
        FileListRecyclerViewAdapter fileListRecyclerViewAdapter;
        private int index;

        public LoadPreviewImageTask(FileItem fileItem, FileListRecyclerViewAdapter fileListRecyclerViewAdapter, int index) {
            this.fileItem = fileItem;
            this.fileListRecyclerViewAdapter = fileListRecyclerViewAdapter;
            this.index = index;
        }

        @Override
        protected Long doInBackground(Void... params) {
            Bitmap bitmap = null;
            // Both parts of the key come from the path, since File.hashCode is derived from it, so
            // the same file reuses its thumbnail when a folder is listed again.
            String keyImageCache = fileItem.getFile().getAbsolutePath() +  fileItem.getFile().hashCode();
            try {
                if (Util.imageCache.get( keyImageCache) == null ) {
                    BitmapFactory.Options bo = new BitmapFactory.Options();
                    // Only the size is read first, so the decode below skips the pixels a
                    // 130-pixel thumbnail doesn't need: a 4000x3000 photo is read at a sixteenth
                    // of its width and height.
                    bo.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fileItem.getFile().getAbsolutePath(), bo);
                    // Pictures whose shorter side is under 260 pixels give 0 or 1 here, and the
                    // max keeps the factor at least 1: a 100x80 image is decoded at full size.
                    bo.inSampleSize = Math.max(1, Math.min(bo.outWidth, bo.outHeight) / 130);
                    bo.inJustDecodeBounds = false;
                    // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the
                    // decode.
                    bo.inPreferredConfig = Bitmap.Config.RGB_565;

                    Bitmap bmp = BitmapFactory.decodeFile(fileItem.getFile().getAbsolutePath(), bo);

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The sampled bitmap is stretched to exactly 130 by 130 whatever its shape,
                    // compressed to JPEG at quality 40 and decoded again; that decoded copy is
                    // what gets cached and shown. If the file can't be decoded, bmp is null and
                    // this step throws into the catch.
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, 130, 130, true);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 40, out);

                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
                    Util.imageCache.put( keyImageCache, bitmap);
                }else {
                    bitmap = Util.imageCache.get( keyImageCache);
                }
                fileItem.setPreviewImage(bitmap);

            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                bitmap = null;
            }
            // Runs after the catch too, so a failed decode leaves the preview null and the row
            // keeps its icon.
            fileItem.setPreviewImage(bitmap);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread, where adapter changes must be announced; notifyDataSetChanged
            // makes every bound row re-read its FileItem.
            fileListRecyclerViewAdapter.notifyItemChanged(index);
            fileListRecyclerViewAdapter.notifyDataSetChanged();

        }
    }


}
