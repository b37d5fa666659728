/*
 * Base class for Robolectric tests that drive MainActivity the way a user would and then let
 * Android's pending work finish. Each test's @Before clears MainActivity's static path and
 * selection and sends AsyncTask execution into a local queue, so start() has to follow it. start()
 * grants write permission, builds the activity and idles. Every tap, long press, menu click and
 * dialog answer ends in idle(), so a test checks state only after the looper and the background
 * tasks have settled. Views are looked up by the local-listing ids first and by the USB-listing
 * ids as a fallback. Helpers write and read files on local storage, on the SD card folder and,
 * through libaums, on the stick.
 */
package toto.com.totofilemanager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does to the app under Robolectric: start it, tap buttons, rows and menu items,
 * answer dialogs; and what Android does in between: run the started services, the queued
 * AsyncTasks and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UserSteps {
    /**
     * Set only by start(), so every helper that touches the activity needs start() first.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Application app;
    /**
     * The AsyncTask executor adds tasks here, so they wait in submission order and run on the test
     * thread only when runBackgroundTasks() drains the list.
     */
    private final List<Runnable> backgroundTasks = new ArrayList<>();

    @Before
    public void resetApp() {
        // These are static on MainActivity, so without clearing them one test's folder and
        // selection would carry into the next test in the same JVM.
        MainActivity.setCurrentPath(null);
        MainActivity.setSelectedFile(null);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nothing queued through AsyncTask runs until idle() or runBackgroundTasks() is called.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
    }

    protected void start() {
        // The permission is granted before the activity is built, so the lifecycle that setup()
        // runs already sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets loads started during setup finish before the test looks at the screen.
        idle();
    }

    protected static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    protected static File sdCard() {
        // Throws NullPointerException when SECONDARY_STORAGE is unset. mkdirs makes the folder
        // exist even before anything is written to it.
        File dir = new File(System.getenv("SECONDARY_STORAGE"));
        dir.mkdirs();
        return dir;
    }

    protected static File write(File file, String content) throws IOException {
        // Creates missing parent folders, so a file deep in a new tree can be written in one call.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Uses the platform default charset, the same one read() decodes with, so text
            // round-trips unchanged.
            out.write(content.getBytes());
        }
        return file;
    }

    /** Runs the main looper and the queued AsyncTasks until both are quiet. */
    protected void idle() {
        // For example, a tap posts a message, the message queues an AsyncTask, running that task
        // posts its result, and the next pass delivers it. The loop stops after a pass that queued
        // no task.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (runBackgroundTasks());
    }

    protected boolean runBackgroundTasks() {
        // Recorded before draining, so idle() knows the looper may now hold new messages.
        boolean ran = !backgroundTasks.isEmpty();
        // remove(0) keeps the tasks in FIFO order. A task queued by a running task is also run in
        // this same loop.
        while (!backgroundTasks.isEmpty()) {
            backgroundTasks.remove(0).run();
        }
        return ran;
    }

    /** Runs each service the app started, as Android would, with its recorded intent. */
    protected void runStartedServices() throws Exception {
        Intent intent;
        // Each recorded intent is consumed, so the loop ends once no service is left, and a
        // service started by another service is still picked up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The intent must name an explicit component; otherwise getComponent() is null and
            // this throws.
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // A new service instance is built for each intent, with flags 0 and startId 1. This
            // method does not idle, so the caller does that.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** The user's yes to the USB permission dialog, answered through the app's PendingIntent. */
    protected void answerUsbPermission(UsbDevice device) throws Exception {
        ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(device);
        // FLAG_NO_CREATE returns only the PendingIntent the app already registered for this
        // action; if the app never asked, it is null and send throws. The fill-in intent carries
        // the device and the granted flag, as the system's answer would.
        PendingIntent.getBroadcast(app, 0, new Intent("toto.com.totofilemanager.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE).send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
    }

    /** The stick's root folder, opened through libaums apart from the app. */
    protected UsbFile stickRoot() throws Exception {
        // Throws if no stick is plugged. init() must come before getPartitions().
        UsbMassStorageDevice stick = UsbMassStorageDevice.getMassStorageDevices(app)[0];
        stick.init();
        return stick.getPartitions().get(0).getFileSystem().getRootDirectory();
    }

    protected static void write(UsbFile folder, String name, String content) throws Exception {
        UsbFile file = folder.createFile(name);
        // Writes from offset 0. close() is needed for the data and the directory entry to reach
        // the disk.
        file.write(0, ByteBuffer.wrap(content.getBytes()));
        file.close();
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    protected static String read(UsbFile file) throws Exception {
        // The buffer is sized to the file's exact length, so one read fills it.
        ByteBuffer buffer = ByteBuffer.allocate((int) file.getLength());
        file.read(0, buffer);
        return new String(buffer.array());
    }

    private LinearLayout devicePanel() {
        return (LinearLayout) activity.findViewById(R.id.storage_device_panel);
    }

    protected int deviceButtonCount() {
        return devicePanel().getChildCount();
    }

    protected Button deviceButton(int index) {
        return (Button) devicePanel().getChildAt(index);
    }

    protected void tapDevice(int index) {
        deviceButton(index).performClick();
        idle();
    }

    protected RecyclerView list() {
        View list = activity.findViewById(R.id.file_list_recycler_view);
        // The local listing and the USB listing use different RecyclerView ids, so whichever is
        // present is used.
        return (RecyclerView) (list != null ? list : activity.findViewById(R.id.usb_file_list));
    }

    /** The names the current listing shows, top to bottom. */
    protected List<String> rows() {
        RecyclerView list = list();
        // An explicit measure and layout makes the RecyclerView create its row views now. Only
        // rows that fit in 480 by 2000 px are created, so a longer listing is cut short.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children are laid out from the top, so child i is the i-th row shown.
            names.add(name(list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static TextView name(View row) {
        View name = row.findViewById(R.id.file_name);
        return (TextView) (name != null ? name : row.findViewById(R.id.usb_file_name));
    }

    protected View row(String name) {
        int index = rows().indexOf(name);
        // Returns null for a name that is not shown, and tapRow or longPressRow then throw
        // NullPointerException.
        return index < 0 ? null : list().getChildAt(index);
    }

    protected void tapRow(String name) {
        row(name).performClick();
        idle();
    }

    protected void longPressRow(String name) {
        row(name).performLongClick();
        idle();
    }

    protected void tapAction(int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
    }

    protected void tapMenu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test if no AlertDialog has been shown.
        assertNotNull(dialog);
        return dialog;
    }

    /** Types the text into the latest dialog's field and taps the button. */
    protected void answer(String text, int button) {
        AlertDialog dialog = dialog();
        if (text != null) {
            // Takes the first EditText in a depth-first walk. If the dialog has none, setText
            // throws.
            EditText input = findEditText(dialog.getWindow().getDecorView());
            input.setText(text);
        }
        // The button is a DialogInterface constant such as BUTTON_POSITIVE.
        dialog.getButton(button).performClick();
        idle();
    }

    private static EditText findEditText(View view) {
        // Depth-first in child order: returns the first match, or null when the subtree has no
        // EditText.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
