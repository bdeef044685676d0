package tw.com.jalvibex.debugger.scan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the advertising details: AD structures, known services, beacons.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingObjTest {

    private static AdvertisingObj parsed(String hex) {
        AdvertisingObj obj = new AdvertisingObj();
        obj.adv_data = new byte[hex.length() / 2];
        for (int i = 0; i < obj.adv_data.length; i++)
            obj.adv_data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        obj.parseAdvertisingDetail();
        return obj;
    }

    @Test
    public void advertisingDataSplitsIntoAdStructuresUpToAZeroLength() {
        // flags, complete local name "Tag", manufacturer data of company 0x0059, then a zero length
        // and bytes after it
        AdvertisingObj obj = parsed("020106" + "0409546167" + "05FF59000102" + "00" + "0309FFFF");

        assertEquals(3, obj.advItems.size());
        ScanAdvItem name = obj.advItems.get(1);
        assertEquals("0x04", name.Len);
        assertEquals("0x09", name.AD);
        assertEquals("546167", name.Data);
        assertTrue(obj.advItems.get(2).isManufacuredData);
        assertEquals("", obj.service_supported);
        assertEquals("", obj.beaconName());
    }

    @Test
    public void nameAndManufacturerRowsShowHexOrTextAsChosen() {
        AdvertisingObj obj = parsed("020106" + "0409546167" + "05FF59004142");
        List<AdvertisingObj.ADVSUB_ITEM> rows = obj.toADVSUM_ITEMS();

        // four rows of device facts, then one per AD structure
        assertEquals(7, rows.size());
        assertEquals(0, rows.get(4).catlog);
        assertEquals("0x06", rows.get(4).getInfo_content());
        AdvertisingObj.ADVSUB_ITEM name = rows.get(5);
        assertEquals(1, name.catlog);
        assertEquals("Tag", name.getInfo_content());
        name.isText = false;
        assertEquals("0x546167", name.getInfo_content());
        AdvertisingObj.ADVSUB_ITEM manufacturer = rows.get(6);
        assertEquals("0x59004142", manufacturer.getInfo_content());
        manufacturer.isText = true;
        assertTrue(manufacturer.getInfo_content().endsWith("AB"));
    }

    @Test
    public void knownServicesComeFromUuidListsAndServiceData() {
        // 16-bit list: heart rate and battery; 128-bit list: DFU; 32-bit service data of blood
        // pressure (0x00001810)
        AdvertisingObj obj = parsed("05020D180F18"
                + "11079ECADC240EE5A9E093F3A3B50110EBFD"
                + "07201018000001FF");

        assertEquals("HRS, DFU, BPM", obj.service_supported);
        ScanAdvItem serviceData = obj.advItems.get(2);
        assertTrue(serviceData.isServiceData);
        assertEquals(UUID.fromString("00001810-0000-1000-8000-00805f9b34fb"), serviceData.uuid);
    }

    @Test
    public void iBeaconAndEddystoneFramesAreNamed() {
        AdvertisingObj iBeacon = parsed("020106" + "1AFF4C000215"
                + "E2C56DB5DFFB48D2B060D0F5A71096E0" + "0001" + "0002" + "C5");
        assertEquals("iBeacon", iBeacon.beaconName());
        AdvertisingObj.ADVSUB_ITEM beaconRow = iBeacon.toADVSUM_ITEMS().get(4);
        assertEquals(2, beaconRow.catlog);
        assertEquals("iBeacon", beaconRow.getInfo_content());

        // Eddystone URL frame: service data of 0xFEAA, frame type 0x10
        assertEquals("Eddystone URL", parsed("0303AAFE" + "0916AAFE10EE02616263").beaconName());
        // other Apple manufacturer data is no beacon
        assertEquals("", parsed("07FF4C0010020B00").beaconName());
    }
}
