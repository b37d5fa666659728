/*
 * Exercises the app against a USB stick that ShadowUsbStick plugs and unplugs under Robolectric;
 * the tests create and read its files through libaums UsbFile calls. startWithStick brings the app
 * up with a permitted stick holding a.txt, .hidden and docs/inner.txt, and opens it as the third
 * device after internal storage and the SD card. Tapping or sharing a stick file first has a
 * service copy it into Util.CACHE_PATH. Those tests therefore run the started services and idle
 * before looking at intents.
 */
package toto.com.totofilemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import com.github.mjdev.libaums.fs.UsbFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import toto.com.totofilemanager.util.Util;
import usbstick.ShadowUsbStick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plugging, browsing, opening, sharing and copying from the stand-in stick, and deleting, renaming and creating on it. */
public class UsbTest extends UserSteps {

    /** Starts the app, plugs a stick holding a few files and answers yes to the permission. */
    private UsbDevice startWithStick() throws Exception {
        new File(storage(), "target").mkdirs();
        start();
        UsbDevice device = ShadowUsbStick.plug(app);
        ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(device);
        UsbFile root = stickRoot();
        write(root, "a.txt", "from the stick");
        write(root, ".hidden", "x");
        write(root.createDirectory("docs"), "inner.txt", "inner");
        answerUsbPermission(device);
        // Index 2 is the stick's button, after internal storage and the SD card.
        tapDevice(2);
        return device;
    }

    /** Copies a file of the listed stick folder into the local folder "target". */
    private void copyToTarget(String name) throws Exception {
        longPressRow(name);
        tapAction(R.id.copy_button);
        // Switching to device 0 after choosing copy moves the view to local storage, so the paste
        // lands in target.
        tapDevice(0);
        tapRow("target");
        tapAction(R.id.paste_button);
        runStartedServices();
        idle();
    }

    @Test
    public void pluggedStickGetsItsButtonOnlyOnceThePermissionIsAnswered() throws Exception {
        start();
        UsbDevice device = ShadowUsbStick.plug(app);
        idle();
        // Plugging alone adds no button. Only once the permission is answered does the third
        // button appear and the stick root become the current path.
        assertEquals(2, deviceButtonCount());

        answerUsbPermission(device);
        assertEquals(3, deviceButtonCount());
        assertTrue(MainActivity.getCurrentPath() instanceof UsbFile);
    }

    @Test
    public void stickFoldersAreListedFoldersFirstWithoutHiddenNames() throws Exception {
        startWithStick();
        assertEquals(Arrays.asList("docs", "a.txt"), rows());
        assertTrue(deviceButton(2).isActivated());
        tapRow("docs");
        assertEquals(Arrays.asList("inner.txt"), rows());

        // Recreating the activity keeps the open stick folder, since the listing is still docs.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(Arrays.asList("inner.txt"), rows());
    }

    @Test
    public void aPulledStickListsOpensSharesAndCopiesNothing() throws Exception {
        UsbDevice device = startWithStick();
        // After unplugging, the stick rows still listed can no longer be read. Opening docs lists
        // nothing, viewing and sharing a.txt start no activity, and copying it ends in error_copy
        // with nothing written.
        ShadowUsbStick.unplug(app, device);
        idle();
        tapRow("docs");
        assertEquals(Collections.emptyList(), rows());

        activity.onBackPressed();
        idle();
        tapRow("a.txt");
        runStartedServices();
        idle();
        longPressRow("a.txt");
        tapAction(R.id.share_button);
        runStartedServices();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        copyToTarget("a.txt");
        assertFalse(new File(storage(), "target/a.txt").exists());
        assertEquals(activity.getString(R.string.error_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAStickFileCopiesItToTheCacheAndViewsIt() throws Exception {
        startWithStick();
        tapRow("a.txt");
        runStartedServices();
        idle();
        // The cached copy keeps the stick file's name and sits directly under CACHE_PATH.
        File cached = new File(Util.CACHE_PATH, "a.txt");
        assertEquals("from the stick", read(cached));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(cached), view.getData());
    }

    @Test
    public void sharingAStickFileOffersTheCachedCopy() throws Exception {
        startWithStick();
        longPressRow("a.txt");
        tapAction(R.id.share_button);
        runStartedServices();
        idle();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + new File(Util.CACHE_PATH, "a.txt").getAbsolutePath()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(Util.CACHE_PATH, "a.txt").exists());
    }

    @Test
    public void copyFromTheStickPastesIntoAStickFolderAndALocalFolder() throws Exception {
        startWithStick();
        longPressRow("a.txt");
        tapAction(R.id.copy_button);
        tapRow("docs");
        tapAction(R.id.paste_button);
        runStartedServices();
        idle();
        // Pasting while inside docs writes to the stick folder, where both files are listed by
        // name.
        assertEquals(Arrays.asList("a.txt", "inner.txt"), rows());
        assertEquals("from the stick", read(stickRoot().search("docs/a.txt")));

        activity.onBackPressed();
        idle();
        copyToTarget("a.txt");
        assertEquals("from the stick", read(new File(storage(), "target/a.txt")));
        assertEquals(Arrays.asList("a.txt"), rows());

        // Overwriting target/a.txt with other text shows whether the next paste replaces it. The
        // two Backs leave target so that a.txt can be picked again as the source.
        write(new File(storage(), "target/a.txt"), "mine");
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        copyToTarget("a.txt");
        assertEquals("mine", read(new File(storage(), "target/a.txt")));
        // An existing local name keeps its contents, and this path reports error_copy rather than
        // the file_exists toast that local copies give.
        assertEquals(activity.getString(R.string.error_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRenameNewFileAndNewFolderChangeTheStick() throws Exception {
        startWithStick();
        tapMenu(R.id.action_create_file);
        answer("new.txt", AlertDialog.BUTTON_POSITIVE);
        tapMenu(R.id.action_create_directory);
        answer("made", AlertDialog.BUTTON_POSITIVE);
        longPressRow("a.txt");
        tapAction(R.id.rename_button);
        answer("renamed.txt", AlertDialog.BUTTON_POSITIVE);
        longPressRow("docs");
        tapAction(R.id.delete_button);
        answer(null, AlertDialog.BUTTON_POSITIVE);

        // All four changes land on the stick: docs is gone, the new file is empty and the renamed
        // file keeps its text.
        assertEquals(Arrays.asList("made", "new.txt", "renamed.txt"), rows());
        UsbFile root = stickRoot();
        assertEquals("from the stick", read(root.search("renamed.txt")));
        assertTrue(root.search("made").isDirectory());
        assertEquals(0, root.search("new.txt").getLength());
        assertNull(root.search("docs"));
    }
}
