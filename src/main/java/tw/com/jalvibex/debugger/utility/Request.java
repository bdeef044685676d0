/*
 * Describes one GATT operation with a type code plus whichever characteristic, descriptor, data
 * bytes, write type or integer arguments that operation needs. Instances come only from the static
 * factory methods, which pick the private constructor that fits the operation and leave unused
 * fields null or zero. The write factories copy the requested slice of data, so the request keeps
 * its own bytes. value, value2 and value3 carry the MTU, connection priority or PHY arguments,
 * depending on type.
 */
package tw.com.jalvibex.debugger.utility;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class Request {
    /**
     * Type codes stored in type; each factory method below sets exactly one of them.
     */
    public static final int ENABLE_NOTIFICATIONS = 0;
    public static final int ENABLE_INDICATIONS = 1;
    public static final int DISABLE_NOTIFICATIONS = 2;
    public static final int DISABLE_INDICATIONS = 3;
    public static final int ENABLE_BATTERY_LEVEL_NOTIFICATIONS = 4;
    public static final int DISABLE_BATTERY_LEVEL_NOTIFICATIONS = 5;
    public static final int ENABLE_SERVICE_CHANGED_INDICATIONS = 6;
    public static final int DISABLE_SERVICE_CHANGED_INDICATIONS = 7;
    public static final int WRITE = 8;
    public static final int READ = 9;
    public static final int WRITE_DESCRIPTOR = 10;
    public static final int READ_DESCRIPTOR = 11;
    public static final int READ_BATTERY_LEVEL = 12;
    public static final int REQUEST_MTU = 13;
    public static final int REQUEST_CONNECTION_PRIORITY = 14;
    public static final int READ_REMOTE_RSSI = 15;
    public static final int READ_PHY = 16;
    public static final int SET_PREFERED_PHY = 17;

    public final int type;
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothGattDescriptor descriptor;
    public final byte[] data;
    /**
     * Holds the characteristic write type for WRITE requests, WRITE_TYPE_DEFAULT for descriptor
     * writes, and 0 for every other request.
     */
    public final int writeType;
    /**
     * Holds the MTU or connection priority for single-argument requests. For SET_PREFERED_PHY,
     * value, value2 and value3 hold the tx PHY, rx PHY and PHY options.
     */
    public final int value;
    public final int value2;
    public final int value3;

    private Request(final int type) {
        this.type = type;
        this.characteristic = null;
        this.descriptor = null;
        this.data = null;
        this.writeType = 0;
        this.value = 0;
        this.value2 = 0;
        this.value3 = 0;
    }

    private Request(final int type, final int value) {
        this.type = type;
        this.characteristic = null;
        this.descriptor = null;
        this.data = null;
        this.writeType = 0;
        this.value = value;
        this.value2 = 0;
        this.value3 = 0;
    }

    /**
     * Used only by newSetPreferedPHY, which maps tx, rx and options onto the three value fields in
     * order.
     */
    private Request(final int type, final int value, final int value2, final int value3) {
        this.type = type;
        this.characteristic = null;
        this.descriptor = null;
        this.data = null;
        this.writeType = 0;
        this.value = value;
        this.value2 = value2;
        this.value3 = value3;
    }

    private Request(final int type, final BluetoothGattCharacteristic characteristic) {
        this.type = type;
        this.characteristic = characteristic;
        this.descriptor = null;
        this.data = null;
        this.writeType = 0;
        this.value = 0;
        this.value2 = 0;
        this.value3 = 0;
    }

    private Request(final int type, final BluetoothGattCharacteristic characteristic,
                    final int writeType, final byte[] data, final int offset, final int length) {
        this.type = type;
        this.characteristic = characteristic;
        this.descriptor = null;
        // Copies length bytes starting at offset, capped to what the array holds, so later changes
        // to the caller's array do not reach the request.
        this.data = copy(data, offset, length);
        this.writeType = writeType;
        this.value = 0;
        this.value2 = 0;
        this.value3 = 0;
    }

    private Request(final int type, final BluetoothGattDescriptor descriptor) {
        this.type = type;
        this.characteristic = null;
        this.descriptor = descriptor;
        this.data = null;
        this.writeType = 0;
        this.value = 0;
        this.value2 = 0;
        this.value3 = 0;
    }

    private Request(final int type, final BluetoothGattDescriptor descriptor,
                    final byte[] data, final int offset, final int length) {
        this.type = type;
        this.characteristic = null;
        this.descriptor = descriptor;
        this.data = copy(data, offset, length);
        // Descriptor writes take no write type argument, so the default characteristic write type
        // is recorded.
        this.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        this.value = 0;
        this.value2 = 0;
        this.value3 = 0;
    }

    private static byte[] copy(final byte[] data, final int offset, final int length) {
        // Returns null for null data or an offset past the end; an offset equal to the length
        // gives an empty array.
        if (data == null || offset > data.length)
            return null;
        // Caps the count at the bytes remaining. With 10 bytes, offset 4 and length 20, 6 bytes
        // are copied.
        final byte[] copy = new byte[Math.min(data.length - offset, length)];
        System.arraycopy(data, offset, copy, 0, copy.length);
        return copy;
    }

    public static Request newSetPreferedPHY(final int txPhy, final int rxPhy, final int phyOptions) {
        return new Request(SET_PREFERED_PHY, txPhy, rxPhy, phyOptions);
    }

    public static Request newReadPHY() {
        return new Request(READ_PHY);
    }

    public static Request newReadRemoteRSSI() {
        return new Request(READ_REMOTE_RSSI);
    }

    public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
        return new Request(READ, characteristic);
    }

    public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] data) {

        // Uses the write type already set on the characteristic and copies the whole array. A null
        // array passes length 0, and copy then returns null.
        return new Request(WRITE, characteristic,
                characteristic.getWriteType(),
                data, 0, data != null ? data.length : 0);
    }

    public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic,
                                          final byte[] data, final int writeType) {
        // Same as the previous overload, except that the given write type replaces the
        // characteristic's own.
        return new Request(WRITE, characteristic, writeType,
                data, 0, data != null ? data.length : 0);
    }

    public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic,
                                          final byte[] data, final int offset, final int length) {
        // Writes only the offset and length slice, using the characteristic's current write type.
        return new Request(WRITE, characteristic,
                characteristic.getWriteType(),
                data, offset, length);
    }

    public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic,
                                          final byte[] data, final int offset, final int length, final int writeType) {
        return new Request(WRITE, characteristic, writeType,
                data, offset, length);
    }

    public static Request newReadRequest(final BluetoothGattDescriptor descriptor) {
        return new Request(READ_DESCRIPTOR, descriptor);
    }

    public static Request newWriteRequest(final BluetoothGattDescriptor descriptor, final byte[] data) {
        // Copies the whole array into a descriptor write; null data leaves the request's data
        // null.
        return new Request(WRITE_DESCRIPTOR, descriptor,
                data, 0, data != null ? data.length : 0);
    }

    public static Request newWriteRequest(final BluetoothGattDescriptor descriptor,
                                          final byte[] data, final int offset, final int length) {
        return new Request(WRITE_DESCRIPTOR, descriptor,
                data, offset, length);
    }

    public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
        // Notification and indication requests carry only the characteristic and no data bytes.
        return new Request(ENABLE_NOTIFICATIONS, characteristic);
    }

    public static Request newDisableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
        return new Request(DISABLE_NOTIFICATIONS, characteristic);
    }

    public static Request newEnableIndicationsRequest(final BluetoothGattCharacteristic characteristic) {
        return new Request(ENABLE_INDICATIONS, characteristic);
    }

    public static Request newDisableIndicationsRequest(final BluetoothGattCharacteristic characteristic) {
        return new Request(DISABLE_INDICATIONS, characteristic);
    }

    public static Request newReadBatteryLevelRequest() {
        // Battery level requests carry no characteristic or descriptor, so only the type code
        // identifies them.
        return new Request(READ_BATTERY_LEVEL);
    }

    public static Request newEnableBatteryLevelNotificationsRequest() {
        return new Request(ENABLE_BATTERY_LEVEL_NOTIFICATIONS);
    }

    public static Request newDisableBatteryLevelNotificationsRequest() {
        return new Request(DISABLE_BATTERY_LEVEL_NOTIFICATIONS);
    }

    /**
     * Private, so code outside this class cannot build service-changed indication requests.
     */
    private static Request newEnableServiceChangedIndicationsRequest() {
        return new Request(ENABLE_SERVICE_CHANGED_INDICATIONS);
    }

    private static Request newDisableServiceChangedIndicationsRequest() {
        return new Request(DISABLE_SERVICE_CHANGED_INDICATIONS);
    }

    public static Request newMtuRequest(int mtu) {
        // Clamp to the valid ATT MTU range
        if (mtu < 23)
            mtu = 23;
        if (mtu > 517)
            mtu = 517;
        // After clamping, 10 is sent as 23, 600 as 517, and 247 unchanged.
        return new Request(REQUEST_MTU, mtu);
    }

    public static Request newConnectionPriorityRequest(int priority) {
        // A priority outside 0 to 2 falls back to CONNECTION_PRIORITY_BALANCED, so 5 becomes
        // balanced while 2 passes through.
        if (priority < 0 || priority > 2)
            priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
        return new Request(REQUEST_CONNECTION_PRIORITY, priority);
    }
}
