package toto.com.totofilemanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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

/**
 * Moves a file or directory tree by copying and then deleting the source. All of it runs in one
 * background task started by onStartCommand.
 */
public class MoveFileService extends Service {

    private String TAG = MoveFileService.class.getName();
    private NotificationManagerCompat notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Oncreate");
        notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start");
        final String destinationPath = intent.getStringExtra("destination");
        final File file = (File) intent.getSerializableExtra("file");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                process(file, destinationPath);
                return null;
            }
        }.execute();

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Each directory is recreated, its children are moved, and then the source directory is
     * deleted. File.delete removes only empty directories, so a directory with any child left
     * behind stays in place.
     */
    private void process(File file, String destinationPath) {
        if (file.isDirectory()) {
            //Create new  directory on destinationPath
            File dirCreated = new File(destinationPath +"/"+ file.getName());
            // An existing destination directory is reused, so the move merges into it.
            if (!dirCreated.exists())
                dirCreated.mkdir();
            //List Files
            File[] subDir = file.listFiles();
            // A folder that can't be listed moves as empty, and is kept.
            for (File f : subDir == null ? new File[0] : subDir) {
                process(f, dirCreated.getAbsolutePath());
            }
            //Delete dir (empty)
            file.delete();
        } else {
            movingFile(file, destinationPath);
        }
    }

    /**
     * Move the file on the destination
     */
    private void movingFile(File file, String destinationPath){
        // When the source or destination directory is missing, or the destination already holds
        // the name, nothing happens: no notification, no broadcast, and the source is kept.
        Log.d(TAG, "File " + file);
        Log.d(TAG, destinationPath);
        //Check if file exists
        if (file.exists() && new File(destinationPath).exists() && !new File(destinationPath +"/"+ file.getName()).exists()) {
            //open notification
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext());
            notificationBuilder.setContentTitle(getString(R.string.moving))
                    .setContentText(file.getName())
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true);
            long vbits[] = {500, 500};
            notificationBuilder.setVibrate(vbits);

            //Show Notification
            int notificationId = (int) Thread.currentThread().getId();
            int percentage = 0;
            notificationBuilder.setProgress(100, percentage, false);
            // All files moved in one call share the calling thread's id, so each file's
            // notification replaces the previous one.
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
                // If opening the streams fails, a toast is shown.
                showMessage(getString(R.string.error_copy));
            }

            //Cancel vibration
            long vbits1[] = {0, 0};
            // The vibration pattern is swapped so the per-chunk progress updates built from this
            // builder do not vibrate again.
            notificationBuilder.setVibrate(vbits1);

            long size = orig.length();
            Log.d(TAG,"Size " + size);
            int defaultPartSize = 8192;
            // Same sizing as CopyFileService: 8192 bytes, or 819,200 bytes for sources over
            // 100,000,000 bytes.
            byte[] buffer = new byte[(size > 100000000) ? (defaultPartSize*100):defaultPartSize];
            int i = 0;
            //Realizamos una lectura con buffer
            double percent;
            long total = 0l;
            boolean copied = false;
            try {
                while (i != -1) {
                    i = entrada.read(buffer);
                    if(i != -1) {
                        total = total + i;
                        percent = (total / (double) size) * 100d;
                        long percentRound = Math.round(percent);

                        notificationBuilder.setProgress(100, (int) percentRound, false);
                        notificationManager.notify(notificationId, notificationBuilder.build());
                        salida.write(buffer, 0, i);
                        Log.d(TAG,"Porcenatge  " + percentRound);
                    }
                }
                //Realizamos el vaciado del buffer
                salida.flush();
                // Reached only after every chunk is written and flush returns. Any exception on
                // the way leaves copied false, and the source is kept.
                copied = true;
            }catch(Exception ex){
                showMessage(getString(R.string.error_copy));
            }finally {
                try {
                    //Cerramos los streams: a stream that didn't open is null, and the input is
                    // closed first so that it is closed when the output's close throws
                    if (entrada != null)
                        entrada.close();
                    if (salida != null)
                        salida.close();
                } catch (IOException e) {
                    showMessage(getString(R.string.error_copy));
                }
            }

            //cancel notification
            notificationManager.cancel(notificationId);

            //delete orig only when the copy is complete; a copy that failed part way is removed
            if (copied)
                file.delete();
            else
                dest.delete();

            //Send broadcasrt
            Intent intent = new Intent("refresh_view");
            // Sent once per moved file.
            getBaseContext().sendBroadcast(intent);
        }
    }

    /** The move runs in the background, so the toast is shown on the main thread. */
    private void showMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
