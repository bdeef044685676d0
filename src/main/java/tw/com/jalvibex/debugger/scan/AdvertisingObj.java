package tw.com.jalvibex.debugger.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import tw.com.jalvibex.debugger.advertising.BluetooheLeServer;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;
import tw.com.jalvibex.debugger.utility.parser.ParserUtils;

/**
 * One advertising device as the scan list shows it (or a saved clone on the GATT-server page):
 * the raw advertising bytes, the facts of its last scan result and the AD structures parsed from
 * the bytes.
 */
public class AdvertisingObj {
    private static final UUID EDDYSTONE_UUID = UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    public BluetoothDevice device;
    public int rssi;
    public String localName = "Unknown";
    public String deviceAddress;
    public String fileUuid = "";
    public byte[] adv_data = new byte[0];
    public int deviceType;
    /** 127 when the advertisement carries no TX power. */
    public int txpower = ScanResult.TX_POWER_NOT_PRESENT;
    public boolean isConnectable;
    public boolean isLegacy;
    public int sid;
    public int primary_phy;
    public int secondary_phy;
    public int data_status;
    /** Nanoseconds between the last two scan results of this device. */
    public long timeInterval;
    /** Scan result time (elapsed realtime, ns) that timeInterval is measured from. */
    long timestampNanos;
    /** Labels of the advertised services SampleGattAttributes.supported_uuids knows, e.g. "HRS, BPM". */
    public String service_supported = "";
    /** The AD structures of adv_data in order, and the bytes (length, type, data) of each. */
    public ArrayList<ScanAdvItem> advItems = new ArrayList<>();
    private ArrayList<byte[]> advStructures = new ArrayList<>();

    /**
     * One detail row under the device: catlog 0 plain information, 1 data shown as hex or text as
     * the user picks (isText), 2 a beacon row.
     */
    public static class ADVSUB_ITEM {
        public int catlog;
        public String info_head;
        public boolean isText;
        public AdvertisingObj adv;
        private String content;
        private byte[] data;

        ADVSUB_ITEM(AdvertisingObj adv, int catlog, String info_head, String content, byte[] data) {
            this.adv = adv;
            this.catlog = catlog;
            this.info_head = info_head;
            this.content = content;
            this.data = data;
        }

        public String getInfo_content() {
            if (data == null)
                return content;
            return isText ? TextUtils.htmlEncode(new String(data, StandardCharsets.UTF_8))
                    : "0x" + ParserUtils.parse2(data);
        }
    }

    /**
     * Splits adv_data into its AD structures, which end at a zero length or at the end of the
     * bytes, and collects the labels of the known services advertised in UUID lists or service
     * data.
     */
    public void parseAdvertisingDetail() {
        advItems.clear();
        advStructures.clear();
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        int i = 0;
        while (i + 1 < adv_data.length && adv_data[i] != 0) {
            int len = adv_data[i] & 0xFF;
            byte[] structure = Arrays.copyOfRange(adv_data, i, Math.min(i + 1 + len, adv_data.length));
            ScanAdvItem item = new ScanAdvItem(len, adv_data[i + 1] & 0xFF,
                    ParserUtils.parse2(Arrays.copyOfRange(structure, 2, structure.length)));
            List<UUID> uuids = uuidsOf(structure);
            if (item.isServiceData && !uuids.isEmpty())
                item.uuid = uuids.get(0);
            for (UUID uuid : uuids) {
                String label = SampleGattAttributes.supported_uuids.get(uuid);
                if (label != null)
                    labels.add(label);
            }
            advItems.add(item);
            advStructures.add(structure);
            i += len + 1;
        }
        service_supported = TextUtils.join(", ", labels);
    }

    /**
     * Service UUIDs of one AD structure: those of a UUID list, or the UUID service data leads
     * with.
     */
    private static List<UUID> uuidsOf(byte[] structure) {
        AdvertiseData data = BluetooheLeServer.buildAdvertiseData(structure);
        List<UUID> uuids = new ArrayList<>();
        for (ParcelUuid uuid : data.getServiceUuids())
            uuids.add(uuid.getUuid());
        for (ParcelUuid uuid : data.getServiceData().keySet())
            uuids.add(uuid.getUuid());
        return uuids;
    }

    /**
     * "iBeacon" for Apple's manufacturer data 0x02 0x15, "Eddystone UID/URL/TLM/EID" for an
     * Eddystone frame, "" otherwise.
     */
    public String beaconName() {
        AdvertiseData data = BluetooheLeServer.buildAdvertiseData(adv_data);
        byte[] apple = data.getManufacturerSpecificData().get(0x004C);
        if (apple != null && apple.length >= 2 && apple[0] == 0x02 && apple[1] == 0x15)
            return "iBeacon";
        byte[] eddystone = data.getServiceData().get(new ParcelUuid(EDDYSTONE_UUID));
        if (eddystone != null && eddystone.length > 0) {
            switch (eddystone[0]) {
                case 0x00: return "Eddystone UID";
                case 0x10: return "Eddystone URL";
                case 0x20: return "Eddystone TLM";
                case 0x30: return "Eddystone EID";
            }
        }
        return "";
    }

    public List<ADVSUB_ITEM> toADVSUM_ITEMS() {
        List<ADVSUB_ITEM> items = new ArrayList<>();
        items.add(new ADVSUB_ITEM(this, 0, "<b>Device address</b>", deviceAddress, null));
        items.add(new ADVSUB_ITEM(this, 0, "<b>Advertising</b>",
                (isLegacy ? "Legacy" : "Extended, SID " + sid)
                        + (isConnectable ? ", connectable" : ", not connectable"), null));
        items.add(new ADVSUB_ITEM(this, 0, "<b>PHY</b>",
                "primary " + phyName(primary_phy) + ", secondary " + phyName(secondary_phy), null));
        items.add(new ADVSUB_ITEM(this, 0, "<b>Tx power</b>",
                txpower == ScanResult.TX_POWER_NOT_PRESENT ? "not present" : txpower + " dBm", null));
        String beacon = beaconName();
        if (beacon.length() != 0)
            items.add(new ADVSUB_ITEM(this, 2, "<b>Beacon</b>", beacon, null));

        for (int k = 0; k < advItems.size(); k++) {
            ScanAdvItem item = advItems.get(k);
            byte[] structure = advStructures.get(k);
            int type = Integer.decode(item.AD);
            String head = "<b>" + adTypeName(type) + "</b>  (len " + item.Len + ", type " + item.AD + ")";
            if (item.uuid != null)
                head += "<br>UUID " + SampleGattAttributes.toShortName(item.uuid.toString());
            boolean isName = type == 0x08 || type == 0x09;
            if (isName || item.isManufacuredData || item.isServiceData) {
                ADVSUB_ITEM row = new ADVSUB_ITEM(this, 1, head, null,
                        Arrays.copyOfRange(structure, 2, structure.length));
                row.isText = isName;
                items.add(row);
                continue;
            }
            List<String> names = new ArrayList<>();
            for (UUID uuid : uuidsOf(structure))
                names.add(SampleGattAttributes.toShortName(uuid.toString()) + " "
                        + SampleGattAttributes.findServiceUUID_NAME(uuid.toString()));
            items.add(new ADVSUB_ITEM(this, 0, head,
                    names.isEmpty() ? "0x" + item.Data : TextUtils.join("<br>", names), null));
        }
        return items;
    }

    private static String phyName(int phy) {
        switch (phy) {
            case BluetoothDevice.PHY_LE_1M: return "LE 1M";
            case BluetoothDevice.PHY_LE_2M: return "LE 2M";
            case BluetoothDevice.PHY_LE_CODED: return "LE Coded";
            default: return "unused";
        }
    }

    private static String adTypeName(int type) {
        switch (type) {
            case 0x01: return "Flags";
            case 0x02: return "Incomplete List of 16-bit Service UUIDs";
            case 0x03: return "Complete List of 16-bit Service UUIDs";
            case 0x04: return "Incomplete List of 32-bit Service UUIDs";
            case 0x05: return "Complete List of 32-bit Service UUIDs";
            case 0x06: return "Incomplete List of 128-bit Service UUIDs";
            case 0x07: return "Complete List of 128-bit Service UUIDs";
            case 0x08: return "Shortened Local Name";
            case 0x09: return "Complete Local Name";
            case 0x0A: return "Tx Power Level";
            case 0x16: return "Service Data - 16-bit UUID";
            case 0x19: return "Appearance";
            case 0x20: return "Service Data - 32-bit UUID";
            case 0x21: return "Service Data - 128-bit UUID";
            case 0xFF: return "Manufacturer Specific Data";
            default: return "AD type";
        }
    }

    public AdvertisingObj Copy() {
        AdvertisingObj o = new AdvertisingObj();
        o.device = device;
        o.rssi = rssi;
        o.localName = localName;
        o.deviceAddress = deviceAddress;
        o.fileUuid = fileUuid;
        o.adv_data = adv_data.clone();
        o.deviceType = deviceType;
        o.txpower = txpower;
        o.isConnectable = isConnectable;
        o.isLegacy = isLegacy;
        o.sid = sid;
        o.primary_phy = primary_phy;
        o.secondary_phy = secondary_phy;
        o.data_status = data_status;
        o.timeInterval = timeInterval;
        o.timestampNanos = timestampNanos;
        // fills advItems and service_supported of the copy
        o.parseAdvertisingDetail();
        return o;
    }
}
