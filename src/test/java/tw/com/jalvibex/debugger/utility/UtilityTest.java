/*
 * Checks Utility's helpers for saved records in the app's files directory under Robolectric.
 * readXml turns a profile XML named by its prefix into MyGattService items with nested CharDes
 * entries, getUniqueFilePrefix picks a record prefix that no saved record uses yet, and
 * getPermissionFromProperty derives permission bits from property bits. The write helper puts the
 * files in place before each helper is called.
 */
package tw.com.jalvibex.debugger.utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    /**
     * The application context; its files directory is where write puts files and where readXml
     * looks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces the named file in the files directory with the UTF-8 bytes of text;
     * try-with-resources closes the stream even if the write fails.
     */
    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void readXmlReadsTheProfileACaptureWrites() throws Exception {
        // ServiceFragment.dumpProfileXML's form: "FFFFFFFF" for a characteristic never read,
        // a descriptor whose value is empty
        write("Tag.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<profile>\n"
                + "<service uuid=\"0000180f-0000-1000-8000-00805f9b34fb\">\n"
                + "<characteristic uuid=\"00002a19-0000-1000-8000-00805f9b34fb\" property=\"18\" permission=\"1\">FFFFFFFF</characteristic>\n"
                + "<descriptor uuid=\"00002902-0000-1000-8000-00805f9b34fb\" permission=\"17\"></descriptor>\n"
                + "<characteristic uuid=\"00002a1a-0000-1000-8000-00805f9b34fb\" property=\"10\" permission=\"17\">0102</characteristic>\n"
                + "</service>\n</profile>\n");

        // The prefix "Tag" reads Tag.xml. The descriptor element becomes a child of the
        // characteristic before it rather than a third item of the service, which is why the
        // service has 2 items.
        ArrayList<MyGattService> services = Utility.readXml(context, "Tag");

        assertEquals(1, services.size());
        assertEquals("0000180f-0000-1000-8000-00805f9b34fb", services.get(0).getUuid());
        MyGattService.CharDes level = services.get(0).getItems().get(0);
        assertEquals("00002a19-0000-1000-8000-00805f9b34fb", level.getUuid());
        assertEquals(18, level.getProperty());
        assertEquals(1, level.getPermission());
        // The hex text is kept exactly as stored, not converted to bytes.
        assertEquals("FFFFFFFF", level.getValue());
        MyGattService.CharDes cccd = level.getItems().get(0);
        assertTrue(cccd.isDescriptor());
        assertEquals(17, cccd.getPermission());
        // An empty element gives an empty string, not null.
        assertEquals("", cccd.getValue());
        assertEquals("0102", services.get(0).getItems().get(1).getValue());
        assertEquals(2, services.get(0).getItems().size());
    }

    @Test
    public void readXmlGivesNullWhenNothingWasCaptured() {
        // With no Nothing.xml the result is null rather than an empty list.
        assertNull(Utility.readXml(context, "Nothing"));
    }

    @Test
    public void prefixesAreUniqueAmongSavedRecords() throws Exception {
        String dir = context.getFilesDir().toString();
        // While no record exists, the name is returned unchanged.
        assertEquals("Beacon", Utility.getUniqueFilePrefix(dir, "Beacon"));
        write("Beacon.advobj", "");
        write("Beacon_2.xml", "");
        // Beacon.advobj takes "Beacon", but Beacon_2.xml alone does not take "Beacon_2"; only
        // after Beacon_2.advobj exists does the count move on to 3.
        assertEquals("Beacon_2", Utility.getUniqueFilePrefix(dir, "Beacon"));
        write("Beacon_2.advobj", "");
        assertEquals("Beacon_3", Utility.getUniqueFilePrefix(dir, "Beacon"));
    }

    @Test
    public void permissionFollowsTheProperty() {
        // NOTIFY adds no permission bit, and each write-style property maps to PERMISSION_WRITE;
        // SIGNED_WRITE also adds PERMISSION_WRITE_SIGNED, as the third case shows.
        assertEquals(BluetoothGattCharacteristic.PERMISSION_READ, Utility.getPermissionFromProperty(
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        assertEquals(BluetoothGattCharacteristic.PERMISSION_WRITE, Utility.getPermissionFromProperty(
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        assertEquals(BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE
                        | BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED,
                Utility.getPermissionFromProperty(BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE));
    }
}
