/*
 * Checks what the listing shows and how navigation behaves on local storage and the SD card. The
 * fixture adds a hidden file, a capitalised name, a real PNG and a file on the SD card. That lets
 * each test see hidden names dropped, case ignored in the order and an image preview drawn.
 */
package toto.com.totofilemanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import toto.com.totofilemanager.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing, opening a folder and Back, opening a file, selecting, refreshing and closing, on local storage. */
public class LocalBrowseTest extends UserSteps {
    private File photo;

    @Before
    public void files() throws Exception {
        write(new File(storage(), "b.txt"), "text");
        write(new File(storage(), "a folder/inner.txt"), "inner");
        write(new File(storage(), ".hidden"), "hidden");
        write(new File(storage(), "C.mp3"), "sound");
        photo = new File(storage(), "photo.png");
        // A real 200 by 100 PNG is written so the listing can decode a preview and fill
        // Util.imageCache.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        write(new File(sdCard(), "on-sd.txt"), "sd");
        start();
    }

    @Test
    public void tappingADeviceListsItsFolderAndActivatesItsButton() {
        tapDevice(0);
        // .hidden is missing, and C.mp3 sits between b.txt and photo.png because names are
        // compared without case.
        assertEquals(Arrays.asList("a folder", "b.txt", "C.mp3", "photo.png"), rows());
        assertTrue(deviceButton(0).isActivated());
        assertFalse(deviceButton(1).isActivated());
        assertEquals(View.VISIBLE, row("photo.png").findViewById(R.id.file_image).getVisibility());
        // An image row shows its preview and hides the type icon, while other rows keep the icon.
        assertEquals(View.GONE, row("photo.png").findViewById(R.id.file_icon).getVisibility());
        assertEquals(View.VISIBLE, row("b.txt").findViewById(R.id.file_icon).getVisibility());
        // The thumbnail key is the absolute path followed by the File's hashCode.
        assertTrue(Util.imageCache.get(photo.getAbsolutePath() + photo.hashCode()) != null);

        tapDevice(1);
        assertEquals(Arrays.asList("on-sd.txt"), rows());
        assertTrue(deviceButton(1).isActivated());
        assertFalse(deviceButton(0).isActivated());
    }

    @Test
    public void folderOpensAndBackPopsThenCloses() {
        tapDevice(0);
        tapRow("a folder");
        assertEquals(Arrays.asList("inner.txt"), rows());
        assertEquals(new File(storage(), "a folder").getAbsolutePath(), MainActivity.getCurrentPath());

        // The first Back leaves "a folder" for the storage root's four rows. The second Back, with
        // nothing left to pop, finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(4, rows().size());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAFileViewsItWithItsTypeOrSaysNoAppMatches() {
        tapDevice(0);
        tapRow("b.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(storage(), "b.txt")), view.getData());
        assertEquals("text/plain", view.getType());

        // With checkActivities on, Robolectric starts an intent only when some activity resolves
        // it. Viewing the mp3 therefore fails, and the app shows its no-match toast.
        shadowOf(app).checkActivities(true);
        tapRow("C.mp3");
        assertEquals(activity.getString(R.string.toast_no_app_match), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheActionBarAndTheName() {
        tapDevice(0);
        longPressRow("C.mp3");
        // A long press gives the action bar weight 1 beside the list's weight of 7, toasts the
        // name and records the selected File.
        assertEquals(1f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.file_action_bar).getLayoutParams()).weight, 0);
        assertEquals(7f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.container).getLayoutParams()).weight, 0);
        assertEquals("C.mp3", ShadowToast.getTextOfLatestToast());
        assertEquals(new File(storage(), "C.mp3"), MainActivity.getSelectedFile());
    }

    @Test
    public void refreshShowsFilesAddedBehindTheAppAndRebuildsTheButtons() throws Exception {
        tapDevice(0);
        View oldButton = deviceButton(0);
        write(new File(storage(), "added.txt"), "new");
        tapMenu(R.id.action_refresh);
        assertTrue(rows().contains("added.txt"));
        // Refresh replaces the device buttons with new views but keeps the current device
        // activated.
        assertNotSame(oldButton, deviceButton(0));
        assertTrue(deviceButton(0).isActivated());

        tapRow("a folder");
        // Deleting the open folder behind the app's back and then refreshing leaves an empty list
        // rather than a stale one.
        Util.deleteCacheDir(new File(storage(), "a folder"));
        tapMenu(R.id.action_refresh);
        assertEquals(0, rows().size());
    }

    @Test
    public void closingDeletesTheCacheAndCancelsNotifications() throws Exception {
        write(new File(Util.CACHE_PATH, "dir/copied.txt"), "cached");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new android.app.Notification.Builder(app).setSmallIcon(R.drawable.ic_stat_name).build());

        // Tearing the activity down through pause, stop and destroy must remove the whole cache
        // tree, cancel every notification (including one the test posted) and release the wake
        // lock.
        controller.pause().stop().destroy();
        assertFalse(new File(Util.CACHE_PATH).exists());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
