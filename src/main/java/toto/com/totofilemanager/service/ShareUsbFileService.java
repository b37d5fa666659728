/*
 * Copies the UsbFile selected in MainActivity into the cache folder at Util.CACHE_PATH, then
 * offers the copy through the system share chooser. onStartCommand starts a CopyUsbFileCache task.
 * Its onPreExecute creates the cache folder on the main thread, doInBackground checks the name and
 * copies in chunks with no notification, and onPostExecute calls shareFile only if the copy
 * exists. The task's file field carries the result from the background to onPostExecute.
 */
package toto.com.totofilemanager.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import toto.com.totofilemanager.MainActivity;
import toto.com.totofilemanager.R;
import toto.com.totofilemanager.util.Util;

public class ShareUsbFileService extends Service {

    private static final String TAG = ShareUsbFileService.class.getCanonicalName();

    public ShareUsbFileService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UsbFile usbFile = (UsbFile) MainActivity.getSelectedFile();
        new CopyUsbFileCache(usbFile).execute();
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by throwing; the copy starts only through onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Same rule as the open service: only a single path entry is allowed, so a name such as "a/b"
     * or ".." is rejected and nothing is copied.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    private void shareFile(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        String type = Util.getMimetype(file);
        shareIntent.setType(type);

        Uri uri = Uri.parse("file://"+file.getAbsolutePath());
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Subject and text both read the app name, a space and the file name.
        String subject = getString(R.string.app_name) +" "+ file.getName();
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        String body = getString(R.string.app_name) +" "+ file.getName();
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);

        // The chooser is titled with the file name and needs FLAG_ACTIVITY_NEW_TASK because it is
        // started from a service.
        Intent createChooserIntent = Intent.createChooser(shareIntent, file.getName());
        createChooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(createChooserIntent);
    }

    class CopyUsbFileCache extends AsyncTask<String, Float, Integer> {
        private UsbFile usbFile;
        private File file;

        public CopyUsbFileCache(UsbFile usbFile) {
            super();
            this.usbFile = usbFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            File f = new File(Util.CACHE_PATH);
            if(!f.exists())
                f.mkdirs();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            String name = usbFile.getName();
            if (!isPlainFileName(name)) {
                Log.e(TAG, "invalid file name: " + name);
                return null;
            }
            file = new File(Util.CACHE_PATH, name);

            final int BUFFER_SIZE = 800 * 1024;

            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

            long bytesRead = 0;
            long transferLength = usbFile.getLength();
            FileOutputStream destination;
            try {
                destination = new FileOutputStream(file);

                //Realizamos una lectura con buffer
                while (bytesRead < transferLength) {
                    Log.d(TAG,"---------- " + bytesRead);
                    // The limit caps each read at what remains, so 1,000,000 bytes are read as
                    // 819,200, then 180,800.
                    buffer.limit((int) Math.min(buffer.capacity(), transferLength - bytesRead));
                    usbFile.read(bytesRead, buffer);
                    destination.write(buffer.array(), 0, buffer.limit());
                    // bytesRead grows by the chunk's limit before clear resets it, so it ends
                    // exactly at the file length, 1,000,000 in the example.
                    bytesRead += buffer.limit();
                    buffer.clear();
                }
                //Cerramos los streams
                destination.close();
            } catch (IOException e) {
                Log.e(TAG, "error copying!", e);
                // A copy that failed part way is removed, so it is not shared.
                file.delete();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // file is null when the name was rejected and gone when the copy failed, so only a
            // complete copy is shared.
            if(file != null && file.exists()) {
                shareFile(file);
            }
        }
    }
}
