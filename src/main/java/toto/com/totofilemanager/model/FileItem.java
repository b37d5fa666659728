/*
 * Holds one listing entry for either a local File or a UsbFile, and gives entries their sort
 * order. Collections.sort on a list of these puts every type 0 entry ahead of every type 1 entry.
 * Within a type, names are compared without regard to case. Only the preview image can change
 * after construction.
 */
package toto.com.totofilemanager.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;

/**
 * One row of a listing: a local File or a UsbFile, its type (0 folder, 1 file), name, description,
 * icon and an optional preview image. Folders sort before files, then names ignoring case.
 */
public class FileItem implements Comparable<FileItem> {
    private File file;
    private UsbFile usbFile;
    private int type;
    private String name;
    private String description;
    private Drawable icon;
    private Bitmap previewImage;

    public FileItem(File file, int type, String name, String description, Drawable icon, Bitmap previewImage) {
        this.file = file;
        this.type = type;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.previewImage = previewImage;
    }

    /**
     * Passes null for file through the other constructor, so a USB entry has only usbFile set and
     * a local entry has only file set.
     */
    public FileItem(int type, String name, String description, Drawable icon, Bitmap previewImage, UsbFile usbFile) {
        this(null, type, name, description, icon, previewImage);
        this.usbFile = usbFile;
    }

    public File getFile() {
        return file;
    }

    public UsbFile getUsbFile() {
        return usbFile;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Bitmap getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(Bitmap previewImage) {
        this.previewImage = previewImage;
    }

    @Override
    public int compareTo(@NonNull FileItem other) {
        // Types are compared as numbers first, so "Zoo" (0) against "a.txt" (1) gives -1 whatever
        // the names. Equal types fall through to the name, so "b.txt" comes before "C.txt". name
        // must not be null when this runs.
        if (type != other.type) {
            return type < other.type ? -1 : 1;
        }
        return name.compareToIgnoreCase(other.name);
    }
}
