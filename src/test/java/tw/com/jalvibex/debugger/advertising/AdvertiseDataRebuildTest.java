/*
 * Passes a raw advertising payload of AD structures to BluetooheLeServer.buildAdvertiseData and
 * checks the AdvertiseData it rebuilds from them: service UUIDs in order, service data,
 * manufacturer data, the device-name flag and no TX power.
 */
package tw.com.jalvibex.debugger.advertising;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdvertiseDataRebuildTest {
    /**
     * Int varargs let the test write bytes such as 0xFB and 0xFF. The cast keeps only the low 8
     * bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void advertiseDataIsRebuiltFromTheAdStructures() {
        // Each structure is a length byte, then the type, then the data, where the length counts
        // the type and the data. For example 0x05, 0x02 is five bytes: type 0x02 and two
        // little-endian 16-bit UUIDs (0D 18 gives 180D).
        byte[] adv = bytes(
                0x02, 0x01, 0x06,                                   // flags: left to the stack
                0x05, 0x02, 0x0D, 0x18, 0x0F, 0x18,                 // 16-bit UUIDs 180D, 180F
                0x05, 0x05, 0x78, 0x56, 0x34, 0x12,                 // 32-bit UUID 12345678
                0x11, 0x07, 0xFB, 0x34, 0x9B, 0x5F, 0x80, 0x00, 0x00, 0x80,
                0x00, 0x10, 0x00, 0x00, 0x28, 0xD7, 0x00, 0x00,     // 128-bit UUID 0000D728-...
                0x04, 0x16, 0x0F, 0x18, 0x55,                       // service data 180F: 55
                0x05, 0xFF, 0x4C, 0x00, 0x02, 0x15,                 // manufacturer 0x004C: 02 15
                0x04, 0x09, 'A', 'B', 'C',                          // complete local name
                0x00, 0x00);                                        // padding

        AdvertiseData data = BluetooheLeServer.buildAdvertiseData(adv);

        // 16- and 32-bit UUIDs are expected on the Bluetooth base UUID, so 180D becomes
        // 0000180d-0000-1000-8000-00805f9b34fb. The 128-bit one is last and is compared with
        // Values.serviceUuid.
        assertEquals(Arrays.asList(
                ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("12345678-0000-1000-8000-00805f9b34fb"),
                new ParcelUuid(Values.serviceUuid)), data.getServiceUuids());
        assertArrayEquals(bytes(0x55),
                data.getServiceData().get(ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb")));
        // The company id 0x004C comes from the little-endian bytes 4C 00. Only the bytes after it
        // are the data.
        assertArrayEquals(bytes(0x02, 0x15), data.getManufacturerSpecificData().get(0x004C));
        // The local name "ABC" is not copied; it only turns on includeDeviceName.
        assertTrue(data.getIncludeDeviceName());
        // The payload has no TX power structure.
        assertFalse(data.getIncludeTxPowerLevel());
    }
}
