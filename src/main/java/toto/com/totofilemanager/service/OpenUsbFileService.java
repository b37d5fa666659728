/*
 * Copies the UsbFile selected in MainActivity into the cache folder at Util.CACHE_PATH under its
 * own name, showing a progress notification, then asks the system to open the copy. onStartCommand
 * starts a CopyUsbFileCacheToOpen task. Its onPreExecute creates the cache folder on the main
 * thread, doInBackground checks the name and copies in chunks, and onPostExecute removes the
 * notification and calls openFile. The task's file and notificationId fields, set in the
 * background, are what onPostExecute reads.
 */
package toto.com.totofilemanager.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import toto.com.totofilemanager.MainActivity;
import toto.com.totofilemanager.R;
import toto.com.totofilemanager.util.Util;

public class OpenUsbFileService extends Service {
    private static String TAG = OpenUsbFileService.class.getCanonicalName();

    private NotificationManagerCompat notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The selection is cast to UsbFile, so the service expects a stick file to be selected
        // when it starts.
        UsbFile usbFile = (UsbFile) MainActivity.getSelectedFile();
        new CopyUsbFileCacheToOpen(usbFile).execute();
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Accepts only a single path entry: null, empty, "." and "..", and any name holding '/' or the
     * platform separator are rejected, so "../x" can't leave the cache folder.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Hands the file, as a file Uri, to whatever app handles its MIME type. FLAG_ACTIVITY_NEW_TASK
     * is needed to start an activity from a service, and when no app matches, the exception is
     * only printed.
     */
    private synchronized void openFile(File file) {
        if(file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String type = Util.getMimetype(file);
            intent.setDataAndType(Uri.fromFile(file), type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    class CopyUsbFileCacheToOpen extends AsyncTask<String, Float, Integer> {
        private UsbFile usbFile;
        private File file;
        private int notificationId;

        public CopyUsbFileCacheToOpen(UsbFile usbFile) {
            super();
            this.usbFile = usbFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the cache folder exists before the
            // copy opens its file.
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
            // An earlier cache copy of the same name is overwritten, as FileOutputStream truncates
            // it.
            file = new File(Util.CACHE_PATH, name);

            //Open notification
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext());
            notificationBuilder.setContentTitle(getString(R.string.preparing_open_message))
                    .setContentText(file.getName())
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true);
            long vbits[] = {500, 500};
            notificationBuilder.setVibrate(vbits);

            //Show Notification
            notificationId = (int) Thread.currentThread().getId();
            int percentage = 0;
            notificationBuilder.setProgress(100, percentage, false);
            notificationManager.notify(notificationId, notificationBuilder.build());

            //Cancel vibration
            long vbits1[] = {0, 0};
            notificationBuilder.setVibrate(vbits1);

            final int BUFFER_SIZE = 800 * 1024;

            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

            long bytesRead = 0;
            long transferLength = usbFile.getLength();
            double percent;
            FileOutputStream destination;
            try {
                destination = new FileOutputStream(file);

                //Realizamos una lectura con buffer
                while (bytesRead < transferLength) {
                    // The limit caps the chunk at what remains: a 2,000,000 byte file reads
                    // 819,200, 819,200, then 361,600 bytes.
                    buffer.limit((int) Math.min(buffer.capacity(), transferLength - bytesRead));
                    usbFile.read(bytesRead, buffer);
                    destination.write(buffer.array(), 0, buffer.limit());
                    // Percent uses bytesRead from before this chunk, so the bar lags one chunk and
                    // never reaches 100; the third chunk above shows 81.92, rounded to 82.
                    percent = (bytesRead/(double) transferLength) * 100d;

                    notificationBuilder.setProgress(100, (int) Math.round(percent), false);
                    notificationManager.notify(notificationId, notificationBuilder.build());

                    buffer.clear();
                    // clear resets the limit to the capacity, so bytesRead grows by 819,200 each
                    // pass; only the last chunk is shorter and it ends the loop, so the file above
                    // stops at 2,457,600.
                    bytesRead += buffer.limit();
                }
                //Cerramos los streams
                destination.close();
            } catch (IOException e) {
                Log.e(TAG, "error copying!", e);
                // A copy that failed part way is removed, so it is not opened.
                file.delete();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            notificationManager.cancel(notificationId);
            // file is null when the name was rejected, and gone when the copy failed.
            if(file != null && file.exists()) {
                openFile(file);
            }
        }
    }
}
