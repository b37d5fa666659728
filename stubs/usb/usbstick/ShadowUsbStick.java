/*
 * Stand-in for a USB stick, a device that can't be had here: a Robolectric shadow of
 * UsbDeviceConnection that answers libaums as a USB mass-storage stick (bulk-only transport,
 * SCSI INQUIRY, TEST UNIT READY, READ CAPACITY(10), READ(10), WRITE(10)) over an in-memory disk
 * that it formats itself: an MBR with one FAT32 partition. plug() formats a new disk and
 * attaches the stick; the disk outlives connections, as a stick's does. unplug() pulls it out:
 * it stops answering.
 */
package usbstick;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbStick extends ShadowUsbDeviceConnection {
    private static final int SECTOR = 512;
    private static final int SECTORS = 4096;
    private static final int PARTITION_START = 64;
    private static final int RESERVED = 32;
    private static final int FAT_SECTORS = 32;
    private static byte[] disk = format();
    private static boolean plugged;

    /** IN transfers waiting to be read: data, then the status wrapper, each on its own. */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private ByteBuffer command;
    private ByteBuffer writeData;
    private long writeOffset;

    /** Formats a new disk, then attaches the stick to the UsbManager without permission. */
    public static UsbDevice plug(Context context) {
        disk = format();
        plugged = true;
        UsbInterface usbInterface = new UsbInterface(0, 0, "mass storage",
                UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "stick", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
                "Stand-in", "USB stick", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Pulls the stick out: it leaves the UsbManager and no transfer reaches it any more. */
    public static void unplug(Context context, UsbDevice device) {
        plugged = false;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static ByteBuffer sector(byte[] image, int lba) {
        return ByteBuffer.wrap(image, lba * SECTOR, SECTOR).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] format() {
        byte[] image = new byte[SECTORS * SECTOR];
        int partitionSectors = SECTORS - PARTITION_START;
        int clusters = partitionSectors - RESERVED - FAT_SECTORS;
        ByteBuffer mbr = sector(image, 0);
        mbr.put(446, (byte) 0x80).put(450, (byte) 0x0C).putInt(454, PARTITION_START).putInt(458, partitionSectors);
        mbr.putShort(510, (short) 0xAA55);

        ByteBuffer boot = sector(image, PARTITION_START);
        boot.put(0, (byte) 0xEB).put(1, (byte) 0x58).put(2, (byte) 0x90);
        boot.position(3);
        boot.put("MSWIN4.1".getBytes());
        boot.putShort(11, (short) SECTOR).put(13, (byte) 1).putShort(14, (short) RESERVED).put(16, (byte) 1);
        boot.put(21, (byte) 0xF8).putShort(24, (short) 32).putShort(26, (short) 64);
        boot.putInt(28, PARTITION_START).putInt(32, partitionSectors).putInt(36, FAT_SECTORS);
        boot.putInt(44, 2).putShort(48, (short) 1).put(64, (byte) 0x80).put(66, (byte) 0x29).putInt(67, 0x5717C4);
        boot.position(71);
        boot.put("STICK      FAT32   ".getBytes());
        boot.putShort(510, (short) 0xAA55);

        ByteBuffer fsInfo = sector(image, PARTITION_START + 1);
        fsInfo.putInt(0, 0x41615252).putInt(484, 0x61417272).putInt(488, clusters - 1).putInt(492, 3);
        fsInfo.putInt(508, 0xAA550000);

        ByteBuffer fat = sector(image, PARTITION_START + RESERVED);
        fat.putInt(0, 0x0FFFFFF8).putInt(4, 0x0FFFFFFF).putInt(8, 0x0FFFFFFF);

        // the root's first entry is the volume label, so the root cluster is never left empty
        ByteBuffer root = sector(image, PARTITION_START + RESERVED + FAT_SECTORS);
        root.put("STICK      ".getBytes()).put(11, (byte) 0x08);
        return image;
    }

    /**
     * The timeout argument is ignored: an IN transfer with nothing queued fails at once with -1,
     * where a real connection waits up to timeout ms before failing.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (!plugged) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] next = pending.poll();
            if (next == null) {
                return -1;
            }
            int read = Math.min(length, next.length);
            System.arraycopy(next, 0, buffer, offset, read);
            if (read < next.length) {
                pending.addFirst(Arrays.copyOfRange(next, read, next.length));
            }
            return read;
        }
        if (writeData != null) {
            writeData.put(buffer, offset, length);
            if (!writeData.hasRemaining()) {
                System.arraycopy(writeData.array(), 0, disk, (int) writeOffset, writeData.capacity());
                writeData = null;
                status(0);
            }
            return length;
        }
        // A real stick rejects a command wrapper with a wrong signature or length, but here any
        // OUT transfer outside a write is taken as a command without checks.
        command = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + length)).order(ByteOrder.LITTLE_ENDIAN);
        execute();
        return length;
    }

    private void execute() {
        ByteBuffer cb = ByteBuffer.wrap(command.array(), 15, 16).slice();
        int opcode = cb.get(0) & 0xFF;
        switch (opcode) {
            case 0x12: // INQUIRY: a direct-access device
                // The vendor, product and revision fields stay zero, where a real stick fills them
                // with ASCII text.
                byte[] inquiry = new byte[36];
                inquiry[4] = 31;
                pending.add(inquiry);
                status(0);
                break;
            case 0x00: // TEST UNIT READY
                status(0);
                break;
            case 0x25: // READ CAPACITY(10): last block and block size
                pending.add(ByteBuffer.allocate(8).putInt(SECTORS - 1).putInt(SECTOR).array());
                status(0);
                break;
            case 0x28: // READ(10)
                int from = cb.getInt(2) * SECTOR;
                pending.add(Arrays.copyOfRange(disk, from, from + (cb.getShort(7) & 0xFFFF) * SECTOR));
                status(0);
                break;
            case 0x2A: // WRITE(10): the data follows in the next OUT transfers
                writeOffset = (long) cb.getInt(2) * SECTOR;
                writeData = ByteBuffer.allocate((cb.getShort(7) & 0xFFFF) * SECTOR);
                break;
            default:
                // A real device would also record sense data for REQUEST SENSE; here any unlisted
                // opcode, REQUEST SENSE included, just fails with status 1.
                status(1);
        }
    }

    /** The command status wrapper, echoing the command's tag. */
    private void status(int status) {
        // The data residue is always 0, where a real stick reports how many of the expected bytes
        // it did not move.
        pending.add(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x53425355).putInt(command.getInt(4)).putInt(0).put((byte) status).array());
    }
}
