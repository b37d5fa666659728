/*
 * Renders the started app's window into a bitmap and writes it as target/screen.png under the
 * working directory. NATIVE graphics makes Robolectric draw real pixels, and xhdpi fixes the
 * density. The stick system property, read by Boolean.getBoolean, adds the plug and permission
 * steps before drawing.
 */
package toto.com.totofilemanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import usbstick.ShadowUsbStick;

/**
 * The start: Robolectric plays the Android host, with external storage mounted and the storage
 * permission granted, launches MainActivity and saves a picture of its screen. With -Dstick=true
 * the stand-in stick is plugged and its permission answered, so its button shows too.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartScreen extends UserSteps {
    @Test
    public void saveScreen() throws Exception {
        start();
        if (Boolean.getBoolean("stick")) {
            UsbDevice device = ShadowUsbStick.plug(app);
            idle();
            answerUsbPermission(device);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so start must already have run and laid
        // out the window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png);
    }
}
