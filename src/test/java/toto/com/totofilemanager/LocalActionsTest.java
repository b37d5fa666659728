/*
 * Drives the file actions on the first storage device through the same taps a user makes, then
 * checks the disk, the listed rows, toasts, dialogs and notifications. Each test starts from
 * b.txt, a tree/sub/leaf.txt tree and an empty target folder. select marks a row and picks an
 * action; pasteIn opens a folder, pastes and runs the services the paste started. Background work
 * is only visible after idle or runBackgroundTasks, so the asserts come after those calls.
 */
package toto.com.totofilemanager;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Copy, move, delete, rename, share, new file and new folder, locally. */
public class LocalActionsTest extends UserSteps {
    private NotificationManager notifications;

    @Before
    public void files() throws Exception {
        write(new File(storage(), "b.txt"), "text");
        write(new File(storage(), "tree/sub/leaf.txt"), "leaf");
        new File(storage(), "target").mkdirs();
        // Kept so the copy and delete tests can read back the notifications that the services
        // post.
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        start();
        tapDevice(0);
    }

    private void select(String name, int action) {
        longPressRow(name);
        tapAction(action);
    }

    private void pasteIn(String folder) throws Exception {
        // Opening the folder first makes it the current path, and that is where the paste lands.
        tapRow(folder);
        tapAction(R.id.paste_button);
        runStartedServices();
    }

    @Test
    public void copyPastesFileAndTreeWithProgressAndRefusesAnExistingName() throws Exception {
        select("b.txt", R.id.copy_button);
        pasteIn("target");
        // Running only the background tasks, before idle, catches the copy while its progress
        // notification is still posted; after idle the count drops to zero.
        runBackgroundTasks();
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.copying), shadowOf(progress).getContentTitle());
        idle();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(Arrays.asList("b.txt"), rows());
        assertEquals("text", read(new File(storage(), "target/b.txt")));
        assertTrue(new File(storage(), "b.txt").exists());

        // Back returns from target to the storage root, so the next select can find its row.
        activity.onBackPressed();
        idle();
        select("tree", R.id.copy_button);
        pasteIn("target");
        idle();
        assertEquals("leaf", read(new File(storage(), "target/tree/sub/leaf.txt")));
        // target now lists the copied folder ahead of the file, in the order FileItem gives them.
        assertEquals(Arrays.asList("tree", "b.txt"), rows());

        activity.onBackPressed();
        idle();
        select("b.txt", R.id.copy_button);
        pasteIn("target");
        idle();
        // A third paste of the same name is refused with the file_exists toast.
        assertEquals(activity.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutPasteMovesFileAndTree() throws Exception {
        select("b.txt", R.id.cut_button);
        pasteIn("target");
        assertTrue(new File(storage(), "b.txt").exists()); // the move runs off the main thread
        idle();
        assertEquals(Arrays.asList("b.txt"), rows());
        assertFalse(new File(storage(), "b.txt").exists());

        activity.onBackPressed();
        idle();
        select("tree", R.id.cut_button);
        pasteIn("target");
        idle();
        assertEquals("leaf", read(new File(storage(), "target/tree/sub/leaf.txt")));
        // A moved tree leaves no source folder behind, unlike the copy above.
        assertFalse(new File(storage(), "tree").exists());
    }

    @Test
    public void deleteAsksThenRemovesTheTreeAndNotifies() throws Exception {
        select("tree", R.id.delete_button);
        assertEquals("tree", shadowOf(dialog()).getTitle().toString());
        // Declining deletes nothing: the tree is still on disk after the services run.
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        runStartedServices();
        assertTrue(new File(storage(), "tree").exists());

        select("tree", R.id.delete_button);
        answer(null, AlertDialog.BUTTON_POSITIVE);
        runStartedServices();
        idle();
        assertFalse(new File(storage(), "tree").exists());
        // The storage root then lists target before b.txt, and the one notification carries the
        // remove title.
        assertEquals(Arrays.asList("target", "b.txt"), rows());
        Notification removed = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.remove_file_title), shadowOf(removed).getContentTitle());
    }

    @Test
    public void renameShowsTheOldNameAndLeavesAnExistingNameAlone() throws Exception {
        select("b.txt", R.id.rename_button);
        // Renaming onto the existing name target changes nothing, so b.txt stays.
        answer("target", AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(storage(), "b.txt").exists());

        select("b.txt", R.id.rename_button);
        // The rename dialog's edit field starts out holding the current name.
        assertEquals("b.txt", ((android.widget.EditText) shadowOf(dialog()).getView()).getText().toString());
        answer("renamed.txt", AlertDialog.BUTTON_POSITIVE);
        assertEquals("text", read(new File(storage(), "renamed.txt")));
        assertEquals(Arrays.asList("target", "tree", "renamed.txt"), rows());
    }

    @Test
    public void shareOffersTheFileInAChooser() {
        select("b.txt", R.id.share_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.parse("file://" + new File(storage(), "b.txt").getAbsolutePath()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = activity.getString(R.string.app_name) + " b.txt";
        assertEquals(text, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newFileAndFolderAreMadeInTheCurrentFolderAndExistingNamesSkipped() throws Exception {
        // Creating happens in the opened folder, not the storage root: both the new folder and the
        // empty file land in target, with the folder listed first.
        tapRow("target");
        tapMenu(R.id.action_create_file);
        answer("new.txt", AlertDialog.BUTTON_POSITIVE);
        tapMenu(R.id.action_create_directory);
        answer("made", AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(storage(), "target/made").isDirectory());
        assertEquals(Arrays.asList("made", "new.txt"), rows());

        // Writing content first shows that a second create with the same name leaves the file
        // untouched.
        write(new File(storage(), "target/new.txt"), "kept");
        tapMenu(R.id.action_create_file);
        answer("new.txt", AlertDialog.BUTTON_POSITIVE);
        assertEquals("kept", read(new File(storage(), "target/new.txt")));
    }
}
