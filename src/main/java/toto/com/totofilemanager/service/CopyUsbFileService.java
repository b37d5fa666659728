package toto.com.totofilemanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import toto.com.totofilemanager.MainActivity;
import toto.com.totofilemanager.R;

/**
 * Copies the UsbFile currently selected in MainActivity into MainActivity's current path, a local
 * folder or a folder on the stick. The intent extras are not read.
 */
public class CopyUsbFileService extends Service {
    private static String TAG = CopyUsbFileService.class.getCanonicalName();

    private NotificationManagerCompat notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Oncreate");
        notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The copy runs only when the current path is a String or a UsbFile and the selection is
        // a UsbFile. instanceof is false for null, so a missing value also does nothing, without
        // any message.
        if(MainActivity.getCurrentPath() instanceof String && MainActivity.getSelectedFile() instanceof UsbFile)
            new CopyUsbFileInternal((UsbFile)MainActivity.getSelectedFile(), (String) MainActivity.getCurrentPath()).execute();
        else if(MainActivity.getCurrentPath() instanceof UsbFile && MainActivity.getSelectedFile() instanceof UsbFile)
            new CopyUsbFileInternal((UsbFile)MainActivity.getSelectedFile(), (UsbFile) MainActivity.getCurrentPath()).execute();

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Rejects null, empty, "." and "..", and any name containing '/' or the platform separator.
     * This keeps destinationPath + "/" + name an entry directly inside destinationPath: "a.txt"
     * passes, "../a.txt" does not.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    class CopyUsbFileInternal extends AsyncTask<String, Float, Integer> {
        private UsbFile origenUsbFile;
        private String destinationPath;
        private UsbFile destinationUsbDirectory;
        private int notificationId;
        private boolean copied;

        public CopyUsbFileInternal(UsbFile file, String destinationPath) {
            super();
            this.origenUsbFile = file;
            this.destinationPath = destinationPath;
        }

        public CopyUsbFileInternal(UsbFile file, UsbFile destinationUsbDirectory) {
            super();
            this.origenUsbFile = file;
            this.destinationUsbDirectory = destinationUsbDirectory;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            //Open notification
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext());
            notificationBuilder.setContentTitle(getString(R.string.copying))
                    .setContentText(origenUsbFile.getName())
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

            // 800 * 1024 = 819,200 bytes per chunk.
            final int BUFFER_SIZE = 800 * 1024;

            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

            long bytesRead = 0;
            // For a zero-length file the loop never runs, and the destination is created empty.
            long transferLength = origenUsbFile.getLength();
            double percent;
            OutputStream destination;
            File localCopy = null;
            UsbFile usbCopy = null;
            try {
                String name = origenUsbFile.getName();
                // The name is checked before any file is opened, so a rejected name creates
                // nothing. A local file of that name is kept, as createFile keeps one on the
                // stick. The IOException reaches the log and the error toast.
                if (!isPlainFileName(name))
                    throw new IOException("Invalid file name: " + name);
                if (destinationUsbDirectory == null && new File(destinationPath +"/"+ name).exists())
                    throw new IOException("File exists: " + name);
                destination = destinationUsbDirectory == null
                        ? new FileOutputStream(localCopy = new File(destinationPath +"/"+ name))
                        : new UsbFileOutputStream(usbCopy = destinationUsbDirectory.createFile(name));

                //Realizamos una lectura con buffer
                while (bytesRead < transferLength) {
                    // The limit is trimmed to the bytes left. For a 1,000,000-byte file the chunks
                    // are 819,200 and 180,800. The int cast holds because the value never exceeds
                    // capacity.
                    buffer.limit((int) Math.min(buffer.capacity(), transferLength - bytesRead));
                    origenUsbFile.read(bytesRead, buffer);
                    // Writes buffer.array() from index 0 up to the limit, whatever the position is
                    // after read.
                    destination.write(buffer.array(), 0, buffer.limit());
                    // Computed before bytesRead advances, so it shows progress up to the start of
                    // this chunk. On the second chunk of a 1,000,000-byte file that is 82.
                    percent = (bytesRead/(double) transferLength) * 100d;

                    notificationBuilder.setProgress(100, (int) Math.round(percent), false);
                    notificationManager.notify(notificationId, notificationBuilder.build());

                    // clear() resets the limit to capacity before it is added. Every chunk but the
                    // last is exactly capacity long. On the last one the sum passes
                    // transferLength, which ends the loop.
                    buffer.clear();
                    bytesRead += buffer.limit();
                }
                //Cerramos los streams
                destination.close();
                copied = true;
            } catch (IOException e) {
                Log.e(TAG, "error copying!", e);
                // A copy that failed part way leaves no partial file.
                if (localCopy != null)
                    localCopy.delete();
                try {
                    if (usbCopy != null)
                        usbCopy.delete();
                } catch (IOException e1) {
                    Log.e(TAG, "error deleting!", e1);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // The notification is cancelled and the view refreshed whether or not the copy
            // succeeded; a failed copy is also told.
            notificationManager.cancel(notificationId);
            if (!copied)
                Toast.makeText(getBaseContext(), getString(R.string.error_copy), Toast.LENGTH_LONG).show();

            //Send broadcasrt
            Intent intent = new Intent("refresh_view");
            getBaseContext().sendBroadcast(intent);
        }
    }
}
