/*
 * Calls the rules the other tests lean on directly rather than through taps. It covers FileItem
 * ordering, MIME and icon choice in Util, the copy and move services' refusal of an unusable
 * destination, and the adapter's long-click wiring. The services are built and started with
 * Robolectric and checked after idle.
 */
package toto.com.totofilemanager;

import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import toto.com.totofilemanager.adapter.FileListRecyclerViewAdapter;
import toto.com.totofilemanager.model.FileItem;
import toto.com.totofilemanager.service.CopyFileService;
import toto.com.totofilemanager.service.MoveFileService;
import toto.com.totofilemanager.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the listings and copies rest on: FileItem's order, Util's types and icons, copy's refusals. */
public class RulesTest extends UserSteps {
    @Test
    public void foldersComeFirstThenNamesIgnoringCase() {
        List<FileItem> items = new ArrayList<>();
        for (String name : new String[]{"b.txt", "Zoo", "a.txt", "C.txt", "apps"}) {
            // A name with a dot becomes a file (type 1) and one without becomes a folder (type 0),
            // so "apps" and "Zoo" sort ahead of every file.
            items.add(new FileItem(new File(name), name.contains(".") ? 1 : 0, name, "", null, null));
        }
        Collections.sort(items);
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getName());
        }
        assertEquals(java.util.Arrays.asList("apps", "Zoo", "a.txt", "b.txt", "C.txt"), names);
    }

    @Test
    public void typesComeFromTheExtensionWhateverItsCase() {
        assertEquals("image/jpeg", Util.getMimetype(new File("Photo.JPG")));
        // With no dot, the whole lowercased name is tried as an extension, and MimeTypeMap does
        // not know it.
        assertEquals("*/*", Util.getMimetype(new File("README")));
        assertEquals("*/*", Util.getMimetype(new File("archive.unknownext")));
        assertTrue(Util.isImage("a.png"));
        // Only the last extension counts, so a.png.txt is text, not an image.
        assertFalse(Util.isImage(new File("a.png.txt")));
    }

    private int iconOf(String ext) {
        Drawable icon = Util.getIcon(app, ext);
        // Robolectric's shadow records which resource a drawable was created from, so the icon can
        // be compared by id.
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void iconsFollowTheKindOfFile() {
        assertEquals(R.drawable.ic_file_image, iconOf("gif"));
        assertEquals(R.drawable.ic_file_audio, iconOf("mp3"));
        assertEquals(R.drawable.ic_file_video, iconOf("mp4"));
        assertEquals(R.drawable.ic_file_text, iconOf("txt"));
        // An extension with no known type falls through to the generic icon.
        assertEquals(R.drawable.ic_file_other, iconOf("readme"));
        assertEquals(R.drawable.ic_folder, shadowOf(Util.getFolderIcon(app)).getCreatedFromResId());
    }

    @Test
    public void copyIntoAMissingFolderSaysItCouldNotCopy() throws Exception {
        File source = write(new File(storage(), "a.txt"), "a");
        Intent intent = new Intent(app, CopyFileService.class)
                .putExtra("destination", storage() + "/missing")
                .putExtra("file", source);
        // startCommand runs onStartCommand directly with flags 0 and start id 1, with no activity
        // running.
        Robolectric.buildService(CopyFileService.class, intent).create().startCommand(0, 1);
        idle();
        assertEquals(app.getString(R.string.error_copy), ShadowToast.getTextOfLatestToast());
        // A missing destination is not created on demand: the copy fails with error_copy.
        assertFalse(new File(storage(), "missing").exists());
    }

    @Test
    public void copyOrMoveThatCannotOpenItsDestinationSaysItCouldNotCopyAndKeepsTheSource() throws Exception {
        File source = write(new File(storage(), "a.txt"), "a");
        File notAFolder = write(new File(storage(), "plain"), "p");
        // Each service gets a plain file as its destination, and each must toast error_copy and
        // leave the source with its text.
        for (Class<? extends Service> type : java.util.Arrays.asList(CopyFileService.class, MoveFileService.class)) {
            ShadowToast.reset();
            Intent intent = new Intent(app, type).putExtra("destination", notAFolder.getPath()).putExtra("file", source);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            idle();
            assertEquals(app.getString(R.string.error_copy), ShadowToast.getTextOfLatestToast());
            assertEquals("a", read(source));
        }
    }

    @Test
    public void longPressReachesOnlyAListenerThatTakesLongClicks() {
        FileListRecyclerViewAdapter adapter = new FileListRecyclerViewAdapter(new ArrayList<FileItem>(), app);
        adapter.setListener((v, position) -> { });
        // performLongClick returns true only when a long-click listener consumed the event, so
        // this shows that setListener also wires up long clicks.
        assertTrue(adapter.onCreateViewHolder(new FrameLayout(app), 0).itemView.performLongClick());
    }
}
