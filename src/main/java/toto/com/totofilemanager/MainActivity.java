/*
 * Runs a file manager screen that lists device storage or the first partition of a USB mass
 * storage stick in one fragment container, and hands copy, move, delete, share and open work to
 * services. Two static fields, selectedFile and currentPath, carry the selection and the folder
 * being shown; each holds either java.io types or a libaums UsbFile, and every action picks its
 * branch by testing their runtime types. A row of storage buttons swaps listing fragments in the
 * container, and an action bar arms the paste button so copy or cut runs later against the folder
 * open at paste time. Broadcasts drive refreshes: "refresh_view" re-lists the current fragment,
 * and USB attach, detach or permission answers rescan for a stick and rebuild the buttons.
 * onCreate must finish init() before onResume, which uses the fragment manager and button panel
 * that init() looks up.
 */
package toto.com.totofilemanager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import toto.com.totofilemanager.fragment.FileBrowserFragment;
import toto.com.totofilemanager.fragment.MainMessageFragment;
import toto.com.totofilemanager.fragment.USBFileManagerFragment;
import toto.com.totofilemanager.service.CopyFileService;
import toto.com.totofilemanager.service.CopyUsbFileService;
import toto.com.totofilemanager.service.MoveFileService;
import toto.com.totofilemanager.service.OpenUsbFileService;
import toto.com.totofilemanager.service.RemoveFileService;
import toto.com.totofilemanager.service.ShareUsbFileService;
import toto.com.totofilemanager.util.Util;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getName();
    /**
     * Action of the PendingIntent given to UsbManager.requestPermission; onResume adds it to the
     * USB receiver's filter, so each permission answer triggers another checkUSBStatus pass.
     */
    private static final String ACTION_USB_PERMISSION = "toto.com.totofilemanager.USB_PERMISSION";
    /**
     * Type codes for storageButtonFactory; any other value gives a button with no background and
     * no click listener.
     */
    private static final int INTERNAL_STORAGE = 0;
    private static final int EXTERNAL_STORAGE = 1;
    private static final int USB_STORAGE = 2;

    /**
     * Holds a File or a UsbFile, or null, and is static so other classes can read and set it
     * through the accessors at the end of the class. shareFile and openFile clear it after handing
     * a File off.
     */
    private static Object selectedFile;
    /**
     * A String path while device storage is shown, a UsbFile folder while the stick is shown, null
     * before any listing or after a failed USB init. onResume rebuilds the welcome view only while
     * it is null.
     */
    private static Object currentPath;

    /**
     * Lets anonymous listeners and runnables reach the activity where "this" would mean the inner
     * object.
     */
    private Context context = this;
    private FileBrowserFragment fileBrowserFragment;
    private USBFileManagerFragment usbFileManagerFragment;
    private FragmentManager fragmentManager;

    private FrameLayout frameLayoutContainer;
    private LinearLayout fileActionBar;
    private Button copyButton;
    private Button cutButton;
    private Button pasteButton;
    private Button shareButton;
    private Button deleteButton;
    private Button renameButton;
    private LinearLayout storageDevicePanel;
    private int currentDevice;
    /**
     * Rebuilt from scratch by initStorageDeviceButton; refreshDeviceButton walks it to clear the
     * highlight on all buttons but one.
     */
    private List<Button> deviceButtonList;
    /**
     * The button last tapped. Buttons are recreated on each rebuild, so it is matched by id, not
     * by identity.
     */
    private Button currentStorageDevice;

    /**
     * Carries the text typed in the rename or create dialogs to the code that uses it; each dialog
     * overwrites it on confirm.
     */
    private String newFileName;
    private NotificationManager notificationManager;

    /**
     * Mass storage devices found by the last checkUSBStatus pass; cleared at the start of each
     * pass.
     */
    private List<UsbDevice> mDetectedDevices;
    private UsbManager mUsbManager;
    /**
     * Created in onResume before the USB receiver is registered, so it exists by the time
     * checkUSBStatus needs it.
     */
    private PendingIntent mPermissionIntent;
    private UsbMassStorageDevice mSelectedDevice;

    /**
     * refreshView calls refresh() on it; stays null until set through setCurrentFragment, and
     * refreshView does nothing while it is null.
     */
    private CurrentFragment currentFragment;

    private AdView mAdView;
    /**
     * Acquired in onCreate with no timeout and held until onDestroy releases it.
     */
    private PowerManager.WakeLock wakeLock;


    /**
     * Registered in onResume and unregistered in onPause, so "refresh_view" broadcasts sent while
     * paused are not seen.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }
    };
    /**
     * Any action in the filter built in onResume, whether attach, detach, permission answer or
     * "usb_connection", leads to the same full rescan.
     */
    private BroadcastReceiver usbStorageDevice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkUSBStatus();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The permission prompt is asynchronous, so onCreate goes on building the screen while the
        // user decides.
        requestForPermission();
        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on at full brightness and ACQUIRE_CAUSES_WAKEUP turns it
        // on when acquired.
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My wakelock");
        wakeLock.acquire();
        // Runs after setContentView because it looks up views from that layout.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on the base context; onPause unregisters on the same context, and the two
        // calls must match.
        getBaseContext().registerReceiver(mMessageReceiver, new IntentFilter("refresh_view"));

        // Request code 0 and flags 0; the permission answer comes back as a broadcast of
        // ACTION_USB_PERMISSION.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter localFilter = new IntentFilter("usb_connection");
        localFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        localFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        localFilter.addAction(ACTION_USB_PERMISSION);

        registerReceiver(usbStorageDevice, localFilter);
        // On a fresh start, or after checkUSBStatus reset the path, this shows the welcome
        // fragment and rebuilds the buttons; once a listing has set a path, resuming keeps what is
        // on screen.
        if (currentPath == null) {
            initMainMessage();
            initStorageDeviceButton();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Ondestro");
        // The cache directory is deleted only if it exists. cancelAll removes every notification
        // this app has shown. The wake lock taken in onCreate is let go.
        deleteCache();
        notificationManager.cancelAll();
        wakeLock.release();

    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "Stackcount " + fragmentManager.getBackStackEntryCount());
        // The welcome fragment is the first back stack entry and each listing adds one. Example:
        // welcome plus one listing gives a count of 2, so back finishes; with a third entry back
        // pops to the previous listing.
        if (fragmentManager.getBackStackEntryCount() > 2) {
            super.onBackPressed();

        } else {

            finish();
        }
        Log.d(TAG, "current path " + currentPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume; unregistering a receiver that is not
        // registered throws.
        getBaseContext().unregisterReceiver(mMessageReceiver);
        getBaseContext().unregisterReceiver(usbStorageDevice);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * init the MainActivity
     */
    private void init() {
        // Sets the fields onResume relies on: the fragment manager, the container, the action bar
        // and the button panel.
        fragmentManager = getSupportFragmentManager();
        frameLayoutContainer = (FrameLayout) findViewById(R.id.container);
        fileActionBar = (LinearLayout) findViewById(R.id.file_action_bar);
        storageDevicePanel = (LinearLayout) findViewById(R.id.storage_device_panel);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mDetectedDevices = new ArrayList<>();
        // Action buttons are wired once here; their listeners read selectedFile and currentPath
        // only when tapped.
        initActionButton();

    }

    /**
     * Each call makes a new fragment for initPath, replaces the container and pushes an entry, so
     * back returns to the previous listing.
     */
    public void fileListFragment(String initPath) {

        fileBrowserFragment = new FileBrowserFragment();
        fileBrowserFragment.setPath(initPath);
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fileBrowserFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Same pattern as fileListFragment, with the listing rooted at the given UsbFile folder.
     */
    public void usbFileListFragment(UsbFile rootUsbFile) {
        usbFileManagerFragment = new USBFileManagerFragment();
        usbFileManagerFragment.setRootUsbFile(rootUsbFile);

        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, usbFileManagerFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    public void showFileActionBar() {

        // Width and height are copied from the current params; only the weight changes.
        ViewGroup.LayoutParams params = frameLayoutContainer.getLayoutParams();
        // Weights 7 for the container and 1 for the bar give the bar one part in eight of the
        // space shared by weight.
        TableLayout.LayoutParams tlParam = new TableLayout.LayoutParams(params.width, params.height, 7f);
        frameLayoutContainer.setLayoutParams(tlParam);


        ViewGroup.LayoutParams params1 = fileActionBar.getLayoutParams();
        TableLayout.LayoutParams tlParam1 = new TableLayout.LayoutParams(params1.width, params1.height, 1f);
        fileActionBar.setLayoutParams(tlParam1);

    }


    /**
     * Weights 8 and 0 give the bar no share of the weighted space, so it collapses while the
     * container takes it all.
     */
    public void hideFileActionBar() {
        ViewGroup.LayoutParams params = frameLayoutContainer.getLayoutParams();
        TableLayout.LayoutParams tlParam = new TableLayout.LayoutParams(params.width, params.height, 8f);
        frameLayoutContainer.setLayoutParams(tlParam);


        ViewGroup.LayoutParams params1 = fileActionBar.getLayoutParams();
        TableLayout.LayoutParams tlParam1 = new TableLayout.LayoutParams(params1.width, params1.height, 0f);
        fileActionBar.setLayoutParams(tlParam1);

    }


    /**
     * Buttons are added in the order internal, external, USB, and id starts at 0 and grows only
     * when a button is added, so a button's id equals its position. Example: no external path and
     * a stick gives ids 0 and 1.
     */
    private void initStorageDeviceButton() {
        storageDevicePanel.removeAllViews();
        deviceButtonList = new ArrayList<>();

        int id = 0;
        String path;

        // The primary storage button appears only while that storage reports MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {

            path = Environment.getExternalStorageDirectory().getAbsolutePath();
            Button buttonStorageDevice = storageButtonFactory(path, INTERNAL_STORAGE, id, null);
            id++;
            deviceButtonList.add(buttonStorageDevice);
        }


        // When primary storage is removable its path comes from EXTERNAL_STORAGE; otherwise
        // SECONDARY_STORAGE is used, falling back to EXTERNAL_SDCARD_STORAGE when that is null or
        // empty.
        if (Environment.isExternalStorageRemovable()) {
            path = System.getenv("EXTERNAL_STORAGE");
        } else {
            path = System.getenv("SECONDARY_STORAGE");

            if (path == null || path.length() == 0) {
                path = System.getenv("EXTERNAL_SDCARD_STORAGE");
            }
        }

        // No button when neither variable gives a path.
        if (path != null) {
            Button buttonStorageDevice = storageButtonFactory(path, EXTERNAL_STORAGE, id, null);
            id++;
            deviceButtonList.add(buttonStorageDevice);
        }

        String externalStorage = System.getenv("EXTERNAL_STORAGE");
        Log.d(TAG, "------->" + externalStorage);

        String emulatedStorageSource = System.getenv("EMULATED_STORAGE_SOURCE");
        Log.d(TAG, "------->" + emulatedStorageSource);

        String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        Log.d(TAG, "------->" + emulatedStorageTarget);

        String mediaStorage = System.getenv("MEDIA_STORAGE");
        Log.d(TAG, "------->" + mediaStorage);


        // The UsbFile held in currentPath at rebuild time becomes the folder this button opens;
        // the empty path argument is not used for USB buttons.
        if (currentPath != null && currentPath instanceof UsbFile) {
            Button btn = storageButtonFactory("", USB_STORAGE, id, (UsbFile) currentPath);
            deviceButtonList.add(btn);
        }


        for (final Button button : deviceButtonList) {

            // Restores the highlight on the rebuilt button whose id matches the one tapped before.
            // Since ids are positions, the match holds only while the button order is unchanged.
            if (currentStorageDevice != null && currentStorageDevice.getId() == button.getId()) {
                refreshDeviceButton(button);
            }

            storageDevicePanel.addView(button);

        }

    }

    /**
     * Copy and cut do nothing at once: each installs a paste listener that acts on selectedFile
     * and currentPath as they stand when paste is tapped. Tapping copy then cut replaces the
     * listener, so the last choice wins.
     */
    private void initActionButton() {
        copyButton = (Button) findViewById(R.id.copy_button);
        cutButton = (Button) findViewById(R.id.cut_button);
        pasteButton = (Button) findViewById(R.id.paste_button);
        shareButton = (Button) findViewById(R.id.share_button);
        deleteButton = (Button) findViewById(R.id.delete_button);
        renameButton = (Button) findViewById(R.id.rename_button);


        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copyFile();

                        hideFileActionBar();
                        // After one paste the listener becomes a no-op, so further taps do nothing
                        // until copy or cut is pressed again.
                        pasteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                    }
                });


            }
        });


        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                pasteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cutFile();
                        hideFileActionBar();
                        pasteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }
                });


            }
        });


        // Share runs at once on the current selection, unlike copy and cut.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile();
                hideFileActionBar();

            }
        });


        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prepareToRenameFile();

            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareToDelete();


            }
        });
    }

    /**
     * Builds one storage button whose click handler captures path or root, opens the matching
     * listing, records the button as current and moves the highlight to it.
     */
    private Button storageButtonFactory(final String path, int type, int id, final UsbFile root) {
        Log.d(TAG, " Path " + path + " type " + type + " id " + id);
        final Button buttonStorageDevice = new Button(this);


        // LinearLayout.LayoutParams takes pixels, so the size and margins below do not scale with
        // screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(60, 60);
        params.leftMargin = 30;
        params.rightMargin = 30;
        params.topMargin = 5;
        params.bottomMargin = 5;
        buttonStorageDevice.setActivated(false);
        buttonStorageDevice.setLayoutParams(params);
        buttonStorageDevice.setId(id);


        switch (type) {
            case INTERNAL_STORAGE:
                buttonStorageDevice.setBackground(ContextCompat.getDrawable(this, R.drawable.hard_drive_button_style));
                buttonStorageDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileListFragment(path);
                        refreshDeviceButton(buttonStorageDevice);
                        currentStorageDevice = buttonStorageDevice;


                    }
                });
                break;

            case EXTERNAL_STORAGE:
                buttonStorageDevice.setBackground(ContextCompat.getDrawable(this, R.drawable.sd_card_button_style));
                buttonStorageDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileListFragment(path);
                        refreshDeviceButton(buttonStorageDevice);
                        currentStorageDevice = buttonStorageDevice;

                    }
                });

                break;

            // Opens the folder captured when the button was built, not whatever currentPath holds
            // at click time.
            case USB_STORAGE:
                buttonStorageDevice.setBackground(ContextCompat.getDrawable(this, R.drawable.usb_storage_button_style));
                buttonStorageDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        usbFileListFragment(root);
                        currentStorageDevice = buttonStorageDevice;
                        refreshDeviceButton(buttonStorageDevice);

                    }
                });
                break;

            default:
                break;
        }


        return buttonStorageDevice;

    }

    /**
     * Pushed onto the back stack like the listings, so it counts toward the entry total
     * onBackPressed checks.
     */
    private void initMainMessage() {
        MainMessageFragment messageFragment = new MainMessageFragment();
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, messageFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Does nothing when write permission is granted. If the system wants a rationale, a dialog
     * explains it; OK repeats the request with code 100 and Cancel ends the process via
     * System.exit(0).
     */
    private void requestForPermission() {
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                promptForPermissionsDialog(getString(R.string.error_request_permission),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        100);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }


        }


    }

    private void promptForPermissionsDialog(String message, DialogInterface.OnClickListener okListener,
                                            DialogInterface.OnClickListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_refresh:
                // Posted so the refresh runs after the menu event returns; new Handler() binds to
                // the main looper because this runs on the UI thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        refreshView();
                        initStorageDeviceButton();
                    }
                });
                return true;

            case R.id.action_create_directory:
                // The dialog returns at once, so this posted refresh runs before the user
                // confirms; the confirm handler posts its own refresh.
                createNewDirectory();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        refreshView();
                    }
                });
                return true;

            case R.id.action_create_file:
                createNewFile();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
                return true;

            default:
                return super.onOptionsItemSelected(item);


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    private void shareFile() {
        if (selectedFile != null && selectedFile instanceof File) {
            File file = (File) selectedFile;
            if (!file.isDirectory()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(Util.getMimetype(file));
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + file.getName());
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " " + file.getName());
                startActivity(Intent.createChooser(shareIntent, file.getName()));
                selectedFile = null;
            }
        } else if (selectedFile != null && selectedFile instanceof UsbFile) {
            startService(new Intent(getBaseContext(), ShareUsbFileService.class));
        }
    }

    /**
     * A File is opened through ACTION_VIEW with its MIME type; if no app handles it a toast says
     * so, and the selection is cleared either way. A UsbFile starts OpenUsbFileService with no
     * extras.
     */
    public void openFile() {


        if (selectedFile != null && selectedFile instanceof File) {

            File file = (File) selectedFile;

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            String mime = Util.getMimetype(file);

            intent.setDataAndType(Uri.fromFile(file), mime);
            // The bar is hidden before launching, so it is gone when the user returns.
            hideFileActionBar();
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {

                Toast.makeText(context, getString(R.string.toast_no_app_match), Toast.LENGTH_LONG).show();

            }
            selectedFile = null;
        } else if (selectedFile != null && selectedFile instanceof UsbFile) {

            startService(new Intent(getBaseContext(), OpenUsbFileService.class));
        }


    }

    /**
     * Chooses by the pair of runtime types. A File pasted into a String folder goes to
     * CopyFileService with both as extras; a UsbFile pasted into either folder kind starts
     * CopyUsbFileService with no extras. A File pasted into a UsbFile folder matches neither
     * branch, so only the toast shows.
     */
    private void copyFile() {
        Toast.makeText(getBaseContext(), "Copy", Toast.LENGTH_LONG).show();
        if (currentPath instanceof String && selectedFile instanceof File) {
            Intent copyIntent = new Intent(getBaseContext(), CopyFileService.class);
            copyIntent.putExtra("destination", (String) currentPath);
            copyIntent.putExtra("file", (File) selectedFile);
            startService(copyIntent);

        } else if ((currentPath instanceof String && selectedFile instanceof UsbFile)
                || (currentPath instanceof UsbFile && selectedFile instanceof UsbFile)) {

            startService(new Intent(getBaseContext(), CopyUsbFileService.class));
        }
    }

    /**
     * Only a File pasted into a String folder is moved; every other pair only shows the toast.
     */
    private void cutFile() {
        Toast.makeText(getBaseContext(), "Cut", Toast.LENGTH_LONG).show();
        if (currentPath instanceof String && selectedFile instanceof File) {

            Intent moveFileIntent = new Intent(getBaseContext(), MoveFileService.class);
            moveFileIntent.putExtra("destination", (String) currentPath);
            moveFileIntent.putExtra("file", (File) selectedFile);

            startService(moveFileIntent);

        }
    }

    /**
     * Needs a selection: any value that is not a File is cast to UsbFile, so selectedFile must
     * hold one of the two. Both buttons hide the action bar.
     */
    private void prepareToDelete() {
        String title;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        title = selectedFile instanceof File ? ((File) selectedFile).getName() : ((UsbFile) selectedFile).getName();

        alertDialog.setTitle(title)
                .setMessage(R.string.delete_message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile();
                        hideFileActionBar();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        hideFileActionBar();

                    }
                });
        alertDialog.create().show();


    }

    /**
     * A File is removed by RemoveFileService; a UsbFile is deleted on the stick right here on the
     * UI thread, with I/O errors only printed.
     */
    private void deleteFile() {
        if (selectedFile instanceof File) {
            File file = (File) selectedFile;
            Intent removeFileIntent = new Intent(getBaseContext(), RemoveFileService.class);
            removeFileIntent.putExtra("file", file);
            startService(removeFileIntent);

            Toast.makeText(getBaseContext(), "Delete", Toast.LENGTH_LONG).show();
            Log.d(TAG, "to " + currentPath + " to file " + file.getAbsolutePath());
        } else {
            UsbFile file = (UsbFile) selectedFile;
            try {
                file.delete();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // startService returns before the service runs, so this refresh can show a File that is
        // still being removed.
        refreshView();
    }

    /**
     * Has the same precondition as prepareToDelete; the field is prefilled with the old name, and
     * only OK stores the text and renames.
     */
    private void prepareToRenameFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rename_title));
        final String oldName = selectedFile instanceof File ? ((File) selectedFile).getName() : ((UsbFile) selectedFile).getName();
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(oldName);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                newFileName = input.getText().toString();
                renameFile();

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void renameFile() {
        // The new name is resolved against currentPath, not against the old file's parent
        // directory. If they differ, the file also moves into the current folder. An existing
        // target is left untouched. A UsbFile selection is renamed on the stick.
        if (currentPath instanceof String && selectedFile instanceof File) {


            String path = (String) currentPath;
            File oldFile = (File) selectedFile;

            // Built by string joining. Example: currentPath "/sdcard/Docs" and name "a.txt" give
            // "/sdcard/Docs/a.txt".
            File newFile = new File(path + "/" + newFileName);
            Log.d(TAG, "New Name " + path + "/" + newFileName);
            if (!newFile.exists()) {
                try {
                    oldFile.renameTo(newFile);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                    e.printStackTrace();
                }
                refreshView();

            } else {

                Log.d(TAG, "File Exists");
            }
        } else if (selectedFile instanceof UsbFile) {
            try {
                ((UsbFile) selectedFile).setName(newFileName);
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
            refreshView();
        }
    }

    /**
     * OK is wired only while currentPath is a String or a UsbFile; otherwise the dialog offers
     * Cancel alone.
     */
    private void createNewFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rename_title));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(getString(R.string.temp_file));
        builder.setView(input);

        if (currentPath != null && currentPath instanceof String) {
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    newFileName = input.getText().toString();

                    // Same string joining as renameFile; nothing happens when a file or folder of
                    // that name exists.
                    File newFile = new File(currentPath + "/" + newFileName);

                    if (!newFile.exists()) {
                        try {
                            newFile.createNewFile();
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {

                                    refreshView();
                                }
                            });
                        } catch (IOException e) {
                            Log.d(TAG, e.getMessage());
                            e.printStackTrace();
                        }

                    }


                }
            });
        } else if (currentPath != null && currentPath instanceof UsbFile) {

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    newFileName = input.getText().toString();


                    // The folder being shown creates the child itself; an I/O error is logged and
                    // no refresh is posted.
                    UsbFile newFile = ((UsbFile) currentPath);
                    try {
                        newFile.createFile(newFileName);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {

                                refreshView();
                            }
                        });
                    } catch (IOException e) {
                        Log.d(TAG, e.getMessage());
                        e.printStackTrace();
                    }


                }
            });

        }
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Mirrors createNewFile, making a folder instead of a file.
     */
    private void createNewDirectory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rename_title));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(getString(R.string.temp_directory));
        builder.setView(input);
        if (currentPath != null && currentPath instanceof String) {
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    newFileName = input.getText().toString();
                    File newDir = new File(currentPath + "/" + newFileName);

                    // An existing entry of that name leaves everything as it was; mkdir reports
                    // failure by return value.
                    if (!newDir.exists()) {
                        try {
                            newDir.mkdir();
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {

                                    refreshView();
                                }
                            });
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                            e.printStackTrace();
                        }

                    }


                }
            });
        } else if (currentPath != null && currentPath instanceof UsbFile) {

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    newFileName = input.getText().toString();


                    UsbFile newDir = ((UsbFile) currentPath);
                    try {
                        newDir.createDirectory(newFileName);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {

                                refreshView();
                            }
                        });

                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                        e.printStackTrace();
                    }


                }
            });

        }
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Posted, so it runs after the current event; it reads deviceButtonList at run time, which by
     * then may hold buttons from a newer rebuild, and matches them by id.
     */
    private void refreshDeviceButton(final Button button) {

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                button.setActivated(true);

                for (Button btn : deviceButtonList) {
                    if (btn.getId() != button.getId()) {
                        btn.setActivated(false);

                    }
                }


            }
        });

    }


    /**
     * Exceptions from the fragment are logged so a refresh cannot crash the activity.
     */
    private void refreshView() {
        if (currentFragment != null) {

            try {
                currentFragment.refresh();
            } catch (Exception e) {
                Log.d(TAG, "Exception " + e.getMessage());
            }

        }
    }


    /**
     * mDetectedDevices is rebuilt from scratch on every call, so detached devices drop out.
     * Permission is requested for each mass storage device that lacks it: a request for a device
     * that has it is answered at once, and the answer would call this method again.
     */
    private void checkUSBStatus() {
        Log.d(TAG, "checkUSBStatus");
        // Without this, devices from earlier passes would stay in the list after detaching.
        mDetectedDevices.clear();
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // check for existing devices (for example if we were off while device was plugged)
        if (mUsbManager != null) {
            // Only devices that Util.isMassStorageDevice accepts are kept.
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

            if (!deviceList.isEmpty()) {
                for (UsbDevice usbDevice : deviceList.values()) {
                    // check if MassStorage device
                    if (Util.isMassStorageDevice(usbDevice)) {
                        mDetectedDevices.add(usbDevice);
                    }
                }
            }
            for (UsbDevice usbDevice : mDetectedDevices) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d(TAG, "---> " + usbDevice.getProductName());
                }

                if (!mUsbManager.hasPermission(usbDevice))
                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
            }
        }
        // The libaums setup runs in a posted runnable on the main thread after the permission
        // requests are issued.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                // Only the first device found is used; with none, currentPath is left as it was.
                UsbMassStorageDevice[] deviceStorageDevices = UsbMassStorageDevice.getMassStorageDevices(context);

                if (deviceStorageDevices.length > 0) {

                    // we only use the first device
                    UsbMassStorageDevice device = deviceStorageDevices[0];
                    // Each path through the body ends in break, so the loop body runs once.
                    do {
                        try {


                            // before interacting with a device you need to call init()!

                            device.init();
                            // Blocks the main thread for two seconds after init before reading
                            // partitions.
                            Thread.sleep(2000);

                            // Only uses the first partition on the device

                            if (device.getPartitions().size() > 0) {


                                Partition partition = device.getPartitions().get(0);
                                UsbFile root = partition.getFileSystem().getRootDirectory();
                                // The device stays open so the listing can read from it.
                                currentPath = root;
                                break;

                            }
                            // With no partitions the device is closed and currentPath is left
                            // unchanged.
                            device.close();
                            break;

                        } catch (Exception e) {
                            // Resetting to null makes the next onResume show the welcome view
                            // instead of a USB listing.
                            currentPath = null;
                            e.printStackTrace();
                            Log.d(TAG, "Messas" + e.getMessage());
                            // without permission init throws; the permission answer checks again
                            break;
                        }

                    } while (true);

                }


                // Runs on every pass, so the USB button appears or vanishes with currentPath's
                // type.
                initStorageDeviceButton();

            }

        });
    }


    /**
     * Removes the folder at Util.CACHE_PATH when it exists; called from onDestroy.
     */
    private void deleteCache() {
        Log.d(TAG, "deleting cach\u00e9");
        File cacheDirectory = new File(Util.CACHE_PATH);
        if (cacheDirectory.exists()) {
            Util.deleteCacheDir(cacheDirectory);
        }
    }

    /**
     * Static, so it reads the path shared by every instance of this activity.
     */
    public static Object getCurrentPath() {
        return currentPath;
    }

    public static void setCurrentPath(Object currentPath) {
        MainActivity.currentPath = currentPath;
    }


    public CurrentFragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(CurrentFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    public static Object getSelectedFile() {
        return selectedFile;
    }

    public static void setSelectedFile(Object selectedFile) {
        MainActivity.selectedFile = selectedFile;
    }


    public Button getCurrentStorageDevice() {
        return currentStorageDevice;
    }

    public void setCurrentStorageDevice(Button currentStorageDevice) {
        this.currentStorageDevice = currentStorageDevice;
    }
}
