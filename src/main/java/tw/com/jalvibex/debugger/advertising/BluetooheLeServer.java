/*
 * Runs a GATT server and a BLE advertiser together for one cloned advertising record. A caller
 * builds services with the build methods and collects them through addService, gives the
 * advertising settings to advExtentionSetting, and then calls startServer (legacy API) or
 * startServerO (advertising set). Either start opens a fresh GATT server, publishes the collected
 * services one at a time as onServiceAdded reports each, and advertises data rebuilt from the
 * record's raw bytes. Peer reads and writes are served from the values stored on the attributes,
 * and connection, write and advertising events are passed to the delegate. Each stop method ends
 * the callback its matching start used, so stopServer pairs with startServer and stopServerO with
 * startServerO.
 */
package tw.com.jalvibex.debugger.advertising;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import tw.com.jalvibex.debugger.scan.AdvertisingObj;

/**
 * One GATT server replaying a cloned advertising record: its services come from the record's
 * profile XML, its advertising data is rebuilt from the record's AD structures.
 */
public class BluetooheLeServer {
    private static final String TAG = "BluetooheLeServer";

    /**
     * Receives every event of the server; onAdvertiseSet's type is 1 started, 2 stopped, 3
     * enabled, 4 data set, 5 periodic parameters, 6 periodic data, 7 periodic enabled, 8 scan
     * response set, 9 parameters updated, as the set callback below numbers them.
     */
    public interface BLEServerDelegate {
        void onAdvertise(AdvertiseError advertiseError);
        void onAdvertiseSet(int type, AdvertisingSet advertisingSet, int state);
        void onDeviceConnected(BluetoothDevice device);
        void onDeviceDisconnected(BluetoothDevice device);
        void onCharacteristicChangedServer(BluetoothGattCharacteristic characteristic);
        void onDescriptorChanged(BluetoothGattDescriptor descriptor);
    }

    /**
     * SUCCESS, then the AdvertiseCallback failure codes 1 to 5 in their order.
     */
    public enum AdvertiseError {
        SUCCESS,
        DATA_TOO_LARGE,
        TOO_MANY_ADVERTISERS,
        ALREADY_STARTED,
        INTERNAL_ERROR,
        FEATURE_UNSUPPORTED
    }

    public enum ServiceType {
        Primary,
        Secondary
    }

    private final Context context;
    private final BLEServerDelegate delegate;
    private final BluetoothManager bluetoothManager;
    private BluetoothGattServer gattServer;
    /**
     * Kept across stops, so every start republishes the same service objects; a service added
     * while running appears only after the next start.
     */
    private final List<BluetoothGattService> services = new ArrayList<>();
    // Services still to add: the next one is added when onServiceAdded reports the previous one.
    private final LinkedList<BluetoothGattService> pendingServices = new LinkedList<>();

    /**
     * Zero until advExtentionSetting is called; both start methods read these fields, so the
     * settings must be given before starting.
     */
    private int advInterval;
    private boolean advExtended;
    private int advPrimaryPhy;
    private int advSecondaryPhy;

    /**
     * The context is kept for openGattServer, which each start calls again.
     */
    public BluetooheLeServer(Context context, BLEServerDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Intervals are in 0.625 ms units (1600 = 1 s); PHYs are 1 LE 1M, 2 LE 2M, 3 LE Coded.
     * Periodic advertising is set up by the delegate from onAdvertiseSet, so the periodic
     * settings are not kept here.
     */
    public void advExtentionSetting(int interval, boolean extended, boolean periodic,
                                    int primaryPhy, int secondaryPhy, int periodicInterval) {
        this.advInterval = interval;
        this.advExtended = extended;
        this.advPrimaryPhy = primaryPhy;
        this.advSecondaryPhy = secondaryPhy;
    }

    public BluetoothGattDescriptor buildDescriptor(UUID uuid, int permission) {
        return new BluetoothGattDescriptor(uuid, permission);
    }

    /**
     * The descriptor list must not be null, since the loop iterates it; an empty list gives a
     * characteristic without descriptors.
     */
    public BluetoothGattCharacteristic buildCharacteristic(UUID uuid, List<BluetoothGattDescriptor> descriptors,
                                                           int property, int permission) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property, permission);
        for (BluetoothGattDescriptor descriptor : descriptors)
            characteristic.addDescriptor(descriptor);
        return characteristic;
    }

    public BluetoothGattService buildService(UUID uuid, ServiceType type, List<BluetoothGattCharacteristic> characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid,
                type == ServiceType.Primary ? BluetoothGattService.SERVICE_TYPE_PRIMARY
                        : BluetoothGattService.SERVICE_TYPE_SECONDARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
            service.addCharacteristic(characteristic);
        return service;
    }

    public void addService(BluetoothGattService service) {
        services.add(service);
    }

    /**
     * Legacy advertising (31 bytes at most) with the record's data and connectable flag.
     */
    public void startServer(AdvertisingObj obj) {
        // The server and its first queued service are set up before advertising begins, so a peer
        // that connects at once finds the server open.
        openServer();
        // A timeout of 0 keeps advertising running until stopServer; the interval is mapped onto
        // the three legacy modes by advertiseMode.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(advertiseMode(advInterval))
                .setConnectable(obj.isConnectable)
                .setTimeout(0)
                .build();
        getAdvertiser().startAdvertising(settings, buildAdvertiseData(obj.adv_data), advertiseCallback);
    }

    /**
     * An advertising set: interval, legacy or extended, PHYs from the settings, connectable from
     * the record. Each set callback reaches onAdvertiseSet with its type number.
     */
    public void startServerO(AdvertisingObj obj) {
        openServer();
        // No scan response, periodic parameters or periodic data are passed; only the main
        // advertising data and the set callback reach the stack.
        AdvertisingSetParameters parameters = new AdvertisingSetParameters.Builder()
                .setInterval(advInterval)
                .setLegacyMode(!advExtended)
                // legacy connectable advertising must be scannable, extended connectable must not
                .setScannable(!advExtended)
                .setConnectable(obj.isConnectable)
                // the primary channel carries LE 1M or LE Coded only
                .setPrimaryPhy(advPrimaryPhy == BluetoothDevice.PHY_LE_CODED ?
                        BluetoothDevice.PHY_LE_CODED : BluetoothDevice.PHY_LE_1M)
                .setSecondaryPhy(advSecondaryPhy)
                .build();
        // The same static builder as the legacy path turns the raw AD structures into
        // AdvertiseData.
        getAdvertiser().startAdvertisingSet(parameters, buildAdvertiseData(obj.adv_data),
                null, null, null, advertisingSetCallback);
    }

    public void stopServer() {
        // Advertising is stopped before the GATT server is closed, so no new peer is invited to a
        // server that is going away.
        getAdvertiser().stopAdvertising(advertiseCallback);
        closeServer();
    }

    public void stopServerO() {
        getAdvertiser().stopAdvertisingSet(advertisingSetCallback);
        closeServer();
    }

    private BluetoothLeAdvertiser getAdvertiser() {
        // Looked up on every call instead of cached, so it reflects the adapter as it is when
        // start or stop runs.
        return bluetoothManager.getAdapter().getBluetoothLeAdvertiser();
    }

    private void openServer() {
        // The server must be assigned before addNextService, which adds through this field; the
        // queue is refilled from services so a restart publishes them all again.
        gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
        pendingServices.clear();
        pendingServices.addAll(services);
        addNextService();
    }

    private void addNextService() {
        // A service may be added only after the previous one was reported by onServiceAdded.
        BluetoothGattService next = pendingServices.poll();
        if (next != null)
            gattServer.addService(next);
    }

    /**
     * Emptying the queue first means a late onServiceAdded finds nothing to add once the server is
     * gone.
     */
    private void closeServer() {
        pendingServices.clear();
        if (gattServer != null) {
            gattServer.close();
            gattServer = null;
        }
    }

    /**
     * Thresholds come from the advertising-set interval constants; for example 1600 (1 s) is above
     * INTERVAL_MEDIUM and gives LOW_POWER, while 0, the unset default, gives LOW_LATENCY.
     */
    private static int advertiseMode(int interval) {
        if (interval <= AdvertisingSetParameters.INTERVAL_LOW)
            return AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
        if (interval <= AdvertisingSetParameters.INTERVAL_MEDIUM)
            return AdvertiseSettings.ADVERTISE_MODE_BALANCED;
        return AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
    }

    /**
     * Rebuilds advertising data from raw AD structures (length, type, data): service UUID lists
     * (16, 32 and 128-bit), service data, manufacturer data, and the local name and TX power
     * level when the record carries them. Flags are left to the stack.
     */
    public static AdvertiseData buildAdvertiseData(byte[] adv) {
        // Each AD structure is one length byte counting the type byte and data, then those bytes;
        // for 02 01 06 the length is 2, type 0x01 and data 06, and pos moves by 3.
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        int pos = 0;
        while (adv != null && pos < adv.length) {
            int len = adv[pos] & 0xFF;
            // A zero length ends the significant part, and a structure that would run past the
            // array is treated as truncated, so parsing stops there and keeps what was read
            // before.
            if (len == 0 || pos + 1 + len > adv.length)
                break;
            int type = adv[pos + 1] & 0xFF;
            // Holds len minus 1 bytes, so a structure with length 1 gives empty data, which the
            // loops and length checks below then skip.
            byte[] data = Arrays.copyOfRange(adv, pos + 2, pos + 1 + len);
            switch (type) {
                case 0x02: // incomplete / complete list of 16-bit UUIDs
                case 0x03:
                    // Trailing bytes that do not fill a whole UUID are ignored; three bytes give
                    // one 16-bit UUID.
                    for (int i = 0; i + 2 <= data.length; i += 2)
                        builder.addServiceUuid(uuidFrom(data, i, 2));
                    break;
                case 0x04: // 32-bit UUIDs
                case 0x05:
                    for (int i = 0; i + 4 <= data.length; i += 4)
                        builder.addServiceUuid(uuidFrom(data, i, 4));
                    break;
                case 0x06: // 128-bit UUIDs
                case 0x07:
                    for (int i = 0; i + 16 <= data.length; i += 16)
                        builder.addServiceUuid(uuidFrom(data, i, 16));
                    break;
                case 0x08: // shortened / complete local name
                case 0x09:
                    // The record's name bytes are not copied: the flag makes the stack advertise
                    // this device's own name instead.
                    builder.setIncludeDeviceName(true);
                    break;
                case 0x0A:
                    // Likewise the stack inserts its own TX power level, not the value stored in
                    // the record.
                    builder.setIncludeTxPowerLevel(true);
                    break;
                case 0x16: // service data with 16, 32 and 128-bit UUIDs
                    addServiceData(builder, data, 2);
                    break;
                case 0x20:
                    addServiceData(builder, data, 4);
                    break;
                case 0x21:
                    addServiceData(builder, data, 16);
                    break;
                case 0xFF:
                    // The first two bytes are the company ID, little-endian; 4C 00 gives 0x004C,
                    // and the remaining bytes become the payload.
                    if (data.length >= 2)
                        builder.addManufacturerData((data[0] & 0xFF) | ((data[1] & 0xFF) << 8),
                                Arrays.copyOfRange(data, 2, data.length));
                    break;
            }
            pos += 1 + len;
        }
        return builder.build();
    }

    private static void addServiceData(AdvertiseData.Builder builder, byte[] data, int uuidLen) {
        // Data shorter than the UUID is dropped; data exactly as long as the UUID gives service
        // data with an empty payload.
        if (data.length >= uuidLen)
            builder.addServiceData(uuidFrom(data, 0, uuidLen), Arrays.copyOfRange(data, uuidLen, data.length));
    }

    /**
     * Little-endian 16, 32 or 128-bit UUID; the short forms sit on the Bluetooth base UUID.
     */
    private static ParcelUuid uuidFrom(byte[] data, int offset, int len) {
        // The buffer reads only the window from offset for len bytes, in little-endian order.
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, len).order(ByteOrder.LITTLE_ENDIAN);
        if (len == 16) {
            // Reading two little-endian longs reverses all sixteen bytes: the first eight on air
            // form the low half, the last eight the high half.
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long value = (len == 2) ? (buffer.getShort() & 0xFFFFL) : (buffer.getInt() & 0xFFFFFFFFL);
        // The short value fills the top 32 bits; bytes 0D 18 give 0x180D and thus
        // 0000180d-0000-1000-8000-00805f9b34fb.
        return new ParcelUuid(new UUID((value << 32) | 0x1000L, 0x800000805F9B34FBL));
    }

    /**
     * A null value counts as empty; offset equal to the length gives an empty array, which ends a
     * long read.
     */
    private static byte[] valueFrom(byte[] value, int offset) {
        if (value == null)
            value = new byte[0];
        return Arrays.copyOfRange(value, offset, value.length);
    }

    private static byte[] writeAt(byte[] old, int offset, byte[] value) {
        // A write at offset 0 replaces the whole value, so a shorter write shortens it; with no
        // old value the bytes are stored from the start even for a non-zero offset.
        if (offset == 0 || old == null)
            return value;
        // Old 5 bytes, offset 3, value 4 bytes gives 7 bytes with the first 3 kept; an offset past
        // the old end leaves zero bytes in the gap.
        byte[] merged = Arrays.copyOf(old, Math.max(old.length, offset + value.length));
        System.arraycopy(value, 0, merged, offset, value.length);
        return merged;
    }

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            delegate.onAdvertise(AdvertiseError.SUCCESS);
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "advertising failed: " + errorCode);
            // The failure code indexes the enum directly, so code 3 gives ALREADY_STARTED; 0,
            // negative or 6 and above fall back to INTERNAL_ERROR.
            delegate.onAdvertise(errorCode > 0 && errorCode < AdvertiseError.values().length ?
                    AdvertiseError.values()[errorCode] : AdvertiseError.INTERNAL_ERROR);
        }
    };

    private final AdvertisingSetCallback advertisingSetCallback = new AdvertisingSetCallback() {
        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            delegate.onAdvertiseSet(1, advertisingSet, status);
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            delegate.onAdvertiseSet(2, advertisingSet, 0);
        }

        @Override
        public void onAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enable, int status) {
            delegate.onAdvertiseSet(3, advertisingSet, status);
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            delegate.onAdvertiseSet(4, advertisingSet, status);
        }

        @Override
        public void onPeriodicAdvertisingParametersUpdated(AdvertisingSet advertisingSet, int status) {
            delegate.onAdvertiseSet(5, advertisingSet, status);
        }

        @Override
        public void onPeriodicAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            delegate.onAdvertiseSet(6, advertisingSet, status);
        }

        @Override
        public void onPeriodicAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enable, int status) {
            delegate.onAdvertiseSet(7, advertisingSet, status);
        }

        @Override
        public void onScanResponseDataSet(AdvertisingSet advertisingSet, int status) {
            delegate.onAdvertiseSet(8, advertisingSet, status);
        }

        @Override
        public void onAdvertisingParametersUpdated(AdvertisingSet advertisingSet, int txPower, int status) {
            delegate.onAdvertiseSet(9, advertisingSet, status);
        }
    };

    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Connecting and disconnecting states are not reported; only the settled states reach
            // the delegate.
            if (newState == BluetoothProfile.STATE_CONNECTED)
                delegate.onDeviceConnected(device);
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                delegate.onDeviceDisconnected(device);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            // The status is not checked, so a service that failed to add still lets the next one
            // be added.
            addNextService();
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // Reads are answered with the bytes from offset onward; a 30-byte value read at offset
            // 22 returns 8 bytes.
            byte[] value = characteristic.getValue();
            // An offset beyond the end gets GATT_INVALID_OFFSET, while an offset equal to the
            // length still succeeds with no bytes.
            if (value != null && offset > value.length)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
            else
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, valueFrom(value, offset));
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            // The value is updated before the response and the delegate call, so the delegate
            // always sees the merged value.
            characteristic.setValue(writeAt(characteristic.getValue(), offset, value));
            if (responseNeeded)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            delegate.onCharacteristicChangedServer(characteristic);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
            byte[] value = descriptor.getValue();
            if (value != null && offset > value.length)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
            else
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, valueFrom(value, offset));
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {
            // Descriptor writes, client configuration descriptors included, are stored the same
            // way as characteristic writes, with no special handling.
            descriptor.setValue(writeAt(descriptor.getValue(), offset, value));
            if (responseNeeded)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            delegate.onDescriptorChanged(descriptor);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            // prepared writes were stored as they came
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }
    };
}
