/*
 * Covers what MainActivity does at launch: it asks for the storage write permission, builds the
 * toolbar menu and the main message, and adds one button per available storage. The other two
 * tests show an unmounted state dropping a button, and an earlier refusal turning the request into
 * an explained prompt.
 */
package toto.com.totofilemanager;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Launching MainActivity. */
public class StartTest extends UserSteps {
    @Test
    public void launchShowsToolbarMenuMessageAndOneButtonPerStorage() {
        // setup takes the activity through create, start, resume and visible, and idle lets posted
        // work finish before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_refresh));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_create_file));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_create_directory));
        assertNotNull(activity.findViewById(R.id.adView));
        // Before any device is tapped, the container's first child is the text view holding
        // main_message.
        TextView message = (TextView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        assertEquals(activity.getString(R.string.main_message), message.getText().toString());
        // internal storage (mounted) and the SD card from SECONDARY_STORAGE
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.storage_device_panel)).getChildCount());
    }

    @Test
    public void unmountedStorageLeavesOnlyTheSdCardButton() {
        // With external storage unmounted only the SD card remains, so device 0 is now the SD
        // card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start();
        assertEquals(1, deviceButtonCount());
        tapDevice(0);
        assertEquals(sdCard().getAbsolutePath(), MainActivity.getCurrentPath());
    }

    @Test
    public void permissionRefusedBeforeShowsTheRationaleThenAsksAgain() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // When a rationale is due, the activity shows its explanation dialog first. It holds the
        // request back until the positive button is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_request_permission),
                shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }
}
