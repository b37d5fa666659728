package toto.com.totofilemanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import toto.com.totofilemanager.R;

/**
 * Deletes a file or directory tree in a background task started by onStartCommand, then posts a
 * notification.
 */
public class RemoveFileService extends Service {

    private final String TAG = RemoveFileService.class.getName();

    private NotificationManagerCompat notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Oncreate");
        notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final File file = (File) intent.getSerializableExtra("file");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The notification is posted only after process returns. file.getName() still
                // works after deletion because a File holds only a path.
                process(file);
                //open notification
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(RemoveFileService.this);
                notificationBuilder.setContentTitle(getString(R.string.remove_file_title))
                        .setContentText(file.getName())
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true);
                // The id is the background thread's, so a removal run on the same thread as an
                // earlier one replaces its notification.
                int idNot = (int) Thread.currentThread().getId();
                notificationManager.notify(idNot, notificationBuilder.build());
                return null;
            }
        }.execute();
        return Service.START_NOT_STICKY;
    }

    /**
     * Children are deleted before their directory because File.delete removes only empty
     * directories. A refresh broadcast is sent for every entry that existed, so a tree of n
     * entries sends n broadcasts. A missing path does nothing.
     */
    private void process(File file)  {
        if(file.exists()) {
            if(file.isDirectory()) {
                File[] files = file.listFiles();
                // A folder that can't be listed is kept, as delete removes only empty ones.
                for (File f : files == null ? new File[0] : files) {
                    process(f);
                }
                file.delete();
            } else {
                file.delete();
            }
            Intent intent = new Intent("refresh_view");
            getBaseContext().sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showMessage(String message){
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }
}
