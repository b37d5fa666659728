/*
 * Copies a file or a directory tree named by the start intent into a destination folder.
 * onStartCommand reads the source and the destination path and calls process. process walks
 * directories on the calling thread, making each folder at the destination and recursing into its
 * entries, and hands each plain file to its own CopyFile task. Each task copies in the background
 * with a progress notification. Then, on the main thread, it asks views to refresh, toasts any
 * failure and removes the notification, choosing the message from the copied flag set in the
 * background.
 */
package toto.com.totofilemanager.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import toto.com.totofilemanager.R;

public class CopyFileService extends Service {

    private String TAG = CopyFileService.class.getName();

    private NotificationManagerCompat notificationManager;
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Oncreate");
        notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start");
        // The intent must carry the destination folder path as "destination" and the source as a
        // serialized File under "file", recovered by cast.
        String destinationPath = intent.getStringExtra("destination");
        File file = (File) intent.getSerializableExtra("file");
        process(file, destinationPath);

        // START_NOT_STICKY: if the process is killed, the service is not recreated to redeliver
        // this intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Recurses depth first: for /a/b copied to /d, the folder /d/b is made and each entry of /a/b
     * is processed with /d/b as its destination.
     */
    private void process(File file, String destinationPath) {
        if (file.isDirectory()) {
            //Create new  directory on destinationPath
            File dirCreated = new File(destinationPath +"/"+ file.getName());
            // An existing folder of that name is reused, so entries merge into it; mkdir makes one
            // level, relying on destinationPath already existing.
            if (!dirCreated.exists())
                dirCreated.mkdir();
            //List Files
            File[] subDir = file.listFiles();
            // A folder that can't be listed copies as empty.
            for (File f : subDir == null ? new File[0] : subDir) {
                process(f, dirCreated.getAbsolutePath());
            }
        } else {
            // Each file gets its own task, so the files of one tree copy independently and report
            // one message per file.
            new CopyFile(file, destinationPath).execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void stop() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showMessage(String message){
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Copies one file into destinationPath; the Integer result is always null and success is
     * carried by copied.
     */
    class CopyFile extends AsyncTask<String, Float, Integer> {

        private File file;
        private String destinationPath;
        int notificationId;
        private boolean copied;

        public CopyFile(File file, String destinationPath) {
            super();
            this.file = file;
            this.destinationPath = destinationPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            Log.d(TAG, "File " + file);
            Log.d(TAG, destinationPath);
            // The copy runs only when the source exists and the destination folder exists and
            // holds no entry of that name; otherwise nothing is written and copied stays false.
            if (file.exists() && new File(destinationPath).exists() && !new File(destinationPath +"/"+ file.getName()).exists()) {

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext());
                notificationBuilder.setContentTitle(getString(R.string.copying))
                        .setContentText(file.getName())
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true);
                long vbits[] = {500, 500};
                notificationBuilder.setVibrate(vbits);

                //Show Notification
                notificationId = (int) Thread.currentThread().getId();
                // The bar starts at 0 of 100 and is updated per chunk; the id is the task thread's
                // id, which onPostExecute cancels.
                int percentage = 0;
                notificationBuilder.setProgress(100, percentage, false);
                notificationManager.notify(notificationId, notificationBuilder.build());

                File orig = file;
                File dest = new File(destinationPath +"/"+ file.getName());
                //Obtenemos el manejador de bytes del fichero origen
                BufferedInputStream entrada = null;
                BufferedOutputStream salida = null;
                try {
                    entrada = new BufferedInputStream(new FileInputStream(orig));
                    //Salida
                    salida = new BufferedOutputStream(new FileOutputStream(dest));
                } catch (IOException e) {
                    Log.d(TAG,e.getMessage());
                }

                // Vibration is cleared after the first notify, so the repeated progress updates
                // below don't vibrate again.
                long vbits1[] = {0, 0};
                notificationBuilder.setVibrate(vbits1);

                long size = orig.length();
                Log.d(TAG,"Size " + size);
                int defaultPartSize = 8192;
                // Files over 100,000,000 bytes use an 819,200 byte buffer instead of 8192, so
                // 150,000,000 bytes take about 184 reads rather than about 18,311.
                byte[] buffer = new byte[(size > 100000000) ? (defaultPartSize*100):defaultPartSize];
                int i = 0;
                //Realizamos una lectura con buffer
                double percent;
                long total = 0l;
                try {
                    // read returns -1 at end of file; an empty file reads -1 at once, so no
                    // percent is computed and the empty copy counts as done.
                    while (i != -1) {
                        i = entrada.read(buffer);
                        if(i != -1) {
                            total = total + i;
                            // A 20,000 byte file after its first 8192 byte chunk gives 40.96,
                            // rounded to 41.
                            percent = (total / (double) size) * 100d;
                            long percentRound = Math.round(percent);

                            notificationBuilder.setProgress(100, (int) percentRound, false);
                            notificationManager.notify(notificationId, notificationBuilder.build());
                            // The bar is updated before the chunk is written, so it can lead the
                            // written data by one chunk.
                            salida.write(buffer, 0, i);
                            Log.d(TAG,"Porcenatge  " + percentRound);
                        }
                    }
                    //Realizamos el vaciado del buffer
                    salida.flush();
                    // Reached only when every chunk is written, so a failed open, read or write
                    // leaves copied false.
                    copied = true;
                }catch(Exception ex){
                    Log.d(TAG,ex.getMessage());
                }finally {
                    try {
                        //Cerramos los streams: a stream that didn't open is null, and the input
                        // is closed first so that it is closed when the output's close throws
                        if (entrada != null)
                            entrada.close();
                        if (salida != null)
                            salida.close();
                    } catch (IOException e) {
                        Log.d(TAG,e.getMessage());
                    }
                }
                // A copy that failed part way leaves no truncated file.
                if (!copied)
                    dest.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            //Send broadcasrt
            Intent intent = new Intent("refresh_view");
            getBaseContext().sendBroadcast(intent);

            // If a same-named entry is in the destination, the message is file_exists. Any other
            // skip (missing source or missing destination directory) or failed copy gets
            // error_copy.
            if(!copied){
                if(new File(destinationPath +"/"+ file.getName()).exists()) {
                    showMessage(getString(R.string.file_exists));
                } else {
                    showMessage(getString(R.string.error_copy));
                }
            }

            notificationManager.cancel(notificationId);
        }
    }
}
