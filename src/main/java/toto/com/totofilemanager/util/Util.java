/*
 * Maps file names to MIME types, and those types to drawable icons, using the extension alone. It
 * also keeps an in-memory bitmap cache sized by byte count. It tells whether a USB device offers a
 * SCSI bulk-only mass-storage interface, and it deletes a folder tree depth first. Everything here
 * is static, so the whole process shares the cache and the cache path.
 */
package toto.com.totofilemanager.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import java.io.File;

import toto.com.totofilemanager.R;

/**
 * Helpers shared by the listings and the services: MIME types and icons by extension, the
 * thumbnail cache, the USB mass-storage check and the cache folder for files copied off a stick.
 */
public class Util {
    /** Hidden folder on external storage, so other apps can read the copies and listings skip it. */
    public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/.totofilemanager_cache";

    /** Thumbnails by key, bounded to an eighth of the heap in bytes. */
    public static final LruCache<String, Bitmap> imageCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                // Counting bytes instead of entries is what turns the constructor's limit into a
                // byte budget; a 200 by 100 ARGB_8888 thumbnail counts as 80000.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private static final int SUBCLASS_SCSI = 6;
    private static final int PROTOCOL_BULK_ONLY = 0x50;

    private static String getMimetype(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "*/*" : mime;
    }

    public static String getMimetype(File file) {
        return getMimetype(file.getName());
    }

    public static boolean isImage(File file) {
        return isImage(file.getName());
    }

    public static boolean isImage(String name) {
        return getMimetype(name).startsWith("image/");
    }

    public static Drawable getIcon(Context context, String ext) {
        // Prefixing a dot sends a bare extension through the same last-dot split that a full name
        // goes through.
        String mime = getMimetype("." + ext);
        int icon = R.drawable.ic_file_other;
        if (mime.startsWith("image/")) {
            icon = R.drawable.ic_file_image;
        } else if (mime.startsWith("audio/")) {
            icon = R.drawable.ic_file_audio;
        } else if (mime.startsWith("video/")) {
            icon = R.drawable.ic_file_video;
        } else if (mime.startsWith("text/")) {
            icon = R.drawable.ic_file_text;
        }
        return ContextCompat.getDrawable(context, icon);
    }

    public static Drawable getFolderIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_folder);
    }

    /**
     * Returns true as soon as any one interface matches all three values. Interfaces that don't
     * match are simply skipped.
     */
    public static boolean isMassStorageDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                    && usbInterface.getInterfaceSubclass() == SUBCLASS_SCSI
                    && usbInterface.getInterfaceProtocol() == PROTOCOL_BULK_ONLY) {
                return true;
            }
        }
        return false;
    }

    /** Deletes the folder and everything below it. */
    public static void deleteCacheDir(File dir) {
        // listFiles returns null for a plain file, which ends the recursion. Children go first
        // because File.delete only removes an empty folder. The results of delete are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteCacheDir(file);
            }
        }
        dir.delete();
    }
}
