// Stand-in for a Bluetooth LE peripheral device (a sensor the app scans, bonds and connects to),
// run on Robolectric's Bluetooth shadows. Everything it sends comes from its device file in
// stubs/devices/ or from the test that drives it. Test code only; not part of the app.
package tw.com.jalvibex.debugger.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public class StubPeripheral {
    // Legacy, connectable advertising (ScanResult event type bits).
    private static final int EVENT_TYPE_LEGACY_CONNECTABLE = 0x10 | 0x01;

    private final String name;
    private final String address;
    private final int rssi;
    private final byte[] adv;
    // The peripheral's GATT database: these very objects are handed to the app's BluetoothGatt,
    // so the app's reads return their values and its writes land in them.
    private final List<BluetoothGattService> services;
    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<UUID, Consumer<byte[]>> writeReactions = new HashMap<>();
    private final Map<UUID, byte[]> written = new HashMap<>();
    // The app's latest connection to this peripheral.
    private BluetoothGatt gatt;

    private StubPeripheral(String name, String address, int rssi, byte[] adv, List<BluetoothGattService> services) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.adv = adv;
        this.services = services;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
    }

    /**
     * The folder of the device files: the system property stubs.devices when set, else
     * stubs/devices under the working directory (the project root when Maven runs the tests).
     */
    static File devicesFolder() {
        String dir = System.getProperty("stubs.devices");
        if (dir != null) return new File(dir);
        return new File(System.getProperty("user.dir"), "stubs/devices");
    }

    /**
     * Loads stubs/devices/&lt;fileName&gt;: &lt;device name address rssi adv&gt; holding a &lt;profile&gt; in
     * the form ServiceFragment.dumpProfileXML writes (service, characteristic uuid property
     * permission with the value in hex, descriptor uuid permission with the value in hex; each
     * descriptor belongs to the characteristic before it).
     */
    public static StubPeripheral load(String fileName) {
        File file = new File(devicesFolder(), fileName);
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String name = null;
            String address = null;
            int rssi = 0;
            byte[] adv = null;
            List<BluetoothGattService> services = new ArrayList<>();
            BluetoothGattService service = null;
            BluetoothGattCharacteristic characteristic = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                switch (parser.getName()) {
                    case "device":
                        name = parser.getAttributeValue(null, "name");
                        address = parser.getAttributeValue(null, "address");
                        rssi = Integer.parseInt(parser.getAttributeValue(null, "rssi"));
                        adv = hex(parser.getAttributeValue(null, "adv"));
                        break;
                    case "service":
                        service = new BluetoothGattService(UUID.fromString(parser.getAttributeValue(null, "uuid")),
                                BluetoothGattService.SERVICE_TYPE_PRIMARY);
                        services.add(service);
                        characteristic = null;
                        break;
                    case "characteristic":
                        characteristic = new BluetoothGattCharacteristic(
                                UUID.fromString(parser.getAttributeValue(null, "uuid")),
                                Integer.parseInt(parser.getAttributeValue(null, "property")),
                                Integer.parseInt(parser.getAttributeValue(null, "permission")));
                        characteristic.setValue(hex(parser.nextText()));
                        service.addCharacteristic(characteristic);
                        break;
                    case "descriptor":
                        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
                                UUID.fromString(parser.getAttributeValue(null, "uuid")),
                                Integer.parseInt(parser.getAttributeValue(null, "permission")));
                        descriptor.setValue(hex(parser.nextText()));
                        characteristic.addDescriptor(descriptor);
                        break;
                    default:
                        break;
                }
            }
            return new StubPeripheral(name, address, rssi, adv, services);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot load device file " + file, e);
        }
    }

    private static byte[] hex(String text) {
        String s = text.replaceAll("\\s", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public BluetoothDevice device() {
        return device;
    }

    public String address() {
        return address;
    }

    public String name() {
        return name;
    }

    /**
     * Sends one advertising packet: every scan the app is running (BluetoothLeScanner scans whose
     * filters match, and old-style LeScanCallbacks) receives it.
     */
    public void advertise() {
        ScanResult result = new ScanResult(device, EVENT_TYPE_LEGACY_CONNECTABLE,
                BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED, ScanResult.SID_NOT_PRESENT,
                ScanResult.TX_POWER_NOT_PRESENT, rssi, ScanResult.PERIODIC_INTERVAL_NOT_PRESENT,
                ScanRecord.parseFromBytes(adv), SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null || !matches(scan.scanFilters(), result)) continue;
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, adv);
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    /**
     * The phone and this peripheral are bonded: the device is among the adapter's bonded devices,
     * its bond state is BOND_BONDED, and the app's createBond() succeeds.
     */
    public void bond() {
        PhoneBluetoothDevice.setBonded(device, true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
    }

    /**
     * From now on the app's connectGatt reaches this peripheral: its services become discoverable,
     * notifications and indications are allowed, the remote RSSI is that of the device file, and
     * the connection is reported connected on the main looper after connectGatt returns
     * (PhoneHost.idle()).
     */
    public void acceptConnections() {
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
            shadowGatt.setRssi(rssi);
            for (BluetoothGattService service : services) {
                shadowGatt.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        shadowGatt.allowCharacteristicNotification(c);
                    }
                }
            }
            shadowGatt.setGattCallback(new Forwarder(shadowGatt.getGattCallback()));
            mainHandler.post(() -> shadowGatt.notifyConnection(address));
        });
    }

    /** The characteristic object of the peripheral's database (first one with this UUID). */
    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Sends a notification (or indication) of value on the characteristic to the connected app;
     * the characteristic keeps value as its new value.
     */
    public void notify(UUID charUuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(charUuid);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    /** The peripheral drops the connection (link loss). */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /**
     * After each write of the app on the characteristic, reaction receives the written bytes. It
     * runs on the main looper after the app got the write's callback, as a control point answers.
     */
    public void onWrite(UUID charUuid, Consumer<byte[]> reaction) {
        writeReactions.put(charUuid, reaction);
    }

    /** The bytes the app last wrote to the characteristic, or null when it wrote none. */
    public byte[] lastWritten(UUID charUuid) {
        return written.get(charUuid);
    }

    /** The PHY a device picks from a requested mask: 2M if offered, else 1M, else Coded. */
    private static int pickPhy(int mask) {
        if ((mask & BluetoothDevice.PHY_LE_2M_MASK) != 0) return BluetoothDevice.PHY_LE_2M;
        if ((mask & BluetoothDevice.PHY_LE_1M_MASK) != 0) return BluetoothDevice.PHY_LE_1M;
        return BluetoothDevice.PHY_LE_CODED;
    }

    /**
     * Sits between the app's BluetoothGatt and the app's callback: notes each characteristic write,
     * answers PHY and connection-priority requests as a device does (Robolectric echoes the
     * requested masks and reports zero connection parameters) and hands every other callback on to
     * the app unchanged.
     */
    private class Forwarder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Forwarder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue() == null ? null : Arrays.copyOf(c.getValue(), c.getValue().length);
            written.put(c.getUuid(), value);
            app.onCharacteristicWrite(g, c, status);
            final Consumer<byte[]> reaction = writeReactions.get(c.getUuid());
            if (reaction != null && status == BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post(() -> reaction.accept(value));
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhyMask, int rxPhyMask, int status) {
            int txPhy = pickPhy(txPhyMask);
            int rxPhy = pickPhy(rxPhyMask);
            // Read PHY reports the PHYs in use from now on.
            shadowOf(g).setPhy(txPhy, rxPhy);
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            // Parameters within Android's documented range for the requested priority: interval in
            // 1.25 ms units (high 11.25-15 ms, balanced 30-50 ms, low power 100-125 ms with
            // latency 2), supervision timeout in 10 ms units (5 s).
            switch (shadowOf(g).getConnectionPriority()) {
                case BluetoothGatt.CONNECTION_PRIORITY_HIGH:
                    app.onConnectionUpdated(g, 12, 0, 500, status);
                    break;
                case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER:
                    app.onConnectionUpdated(g, 96, 2, 500, status);
                    break;
                default:
                    app.onConnectionUpdated(g, 36, 0, 500, status);
                    break;
            }
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            app.onServiceChanged(g);
        }

        @Override
        public void onSubrateChange(BluetoothGatt g, int subrateFactor, int latency, int contNum,
                                    int timeout, int status) {
            app.onSubrateChange(g, subrateFactor, latency, contNum, timeout, status);
        }
    }
}
