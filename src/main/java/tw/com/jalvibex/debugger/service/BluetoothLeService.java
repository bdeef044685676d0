/*
 * Keeps one BLE GATT connection inside a bound service and reports its events as broadcasts. A
 * client binds, gets the instance from LocalBinder, calls initialize and then calls connect. From
 * then on, each GattCallback method packs its outcome into a MyGattResult through newResult,
 * characteristicResult or descriptorResult, and broadcastUpdate sends it under one of the four
 * action strings. mBluetoothGatt is the single shared connection: connect and onUnbind close it
 * first, while getSupportedGattServices and getmBluetoothGatt read it.
 */
package tw.com.jalvibex.debugger.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import tw.com.jalvibex.debugger.utility.MyGattResult;
import tw.com.jalvibex.debugger.utility.parser.GattValueParser;

/**
 * Owns the GATT connection to one device. Every callback is sent to ServiceFragment as a
 * broadcast carrying a MyGattResult: connection changes as CONNECTED or DISCONNECTED, discovery
 * as SERVICES_DISCOVERED and every other completed operation as OPER_DONE.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    /**
     * Receivers must register for these exact strings. EXTRA_GATT_RESULT is the key under which
     * every broadcast carries its MyGattResult.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_OPER_DONE = "com.example.bluetooth.le.ACTION_OPER_DONE";
    public final static String EXTRA_GATT_RESULT = "com.example.bluetooth.le.EXTRA_GATT_RESULT";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null when no connection is open; set by connect and cleared by close.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Hands out this service object itself, so clients call its methods directly.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The connection ends with the last client.
        close();
        return super.onUnbind(intent);
    }

    private final GattCallback mGattCallback = new GattCallback();

    /**
     * Declares the hidden onConnectionUpdated as a public method, so the stack's call reaches it.
     */
    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only CONNECTED and DISCONNECTED are broadcast, and other states pass silently. The
            // result carries just the operation type and the status.
            MyGattResult result = newResult(MyGattResult.onConnectionStateChange, status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED, result);
                // Discovery starts on its own after connecting, so SERVICES_DISCOVERED follows
                // without a client request. The logged boolean says whether the request was
                // accepted.
                Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED, result);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Sent whatever the status, so receivers must check the status before reading
            // services.
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, newResult(MyGattResult.onServicesDiscovered, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcastUpdate(ACTION_OPER_DONE, characteristicResult(MyGattResult.onCharacteristicRead, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcastUpdate(ACTION_OPER_DONE, characteristicResult(MyGattResult.onCharacteristicWrite, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This callback has no status, so GATT_SUCCESS is filled in.
            broadcastUpdate(ACTION_OPER_DONE,
                    characteristicResult(MyGattResult.onCharacteristicChanged, characteristic, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            broadcastUpdate(ACTION_OPER_DONE, descriptorResult(MyGattResult.onDescriptorRead, descriptor, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            broadcastUpdate(ACTION_OPER_DONE, descriptorResult(MyGattResult.onDescriptorWrite, descriptor, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            broadcastUpdate(ACTION_OPER_DONE, newResult(MyGattResult.onReliableWriteCompleted, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            MyGattResult result = newResult(MyGattResult.onReadRemoteRssi, status);
            // RSSI gets no byte value; only the printable text is set.
            result.setPrintableValue("RSSI: " + rssi + " dBm");
            broadcastUpdate(ACTION_OPER_DONE, result);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            MyGattResult result = newResult(MyGattResult.onMtuChanged, status);
            // Two little-endian bytes, as ServiceFragment.displayData reads them.
            result.setValue(new byte[]{(byte) (mtu & 0xFF), (byte) ((mtu >> 8) & 0xFF)});
            result.setPrintableValue("MTU: " + mtu);
            broadcastUpdate(ACTION_OPER_DONE, result);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            MyGattResult result = newResult(MyGattResult.onPhyRead, status);
            result.setPrintableValue("TX PHY: " + phyName(txPhy) + ", RX PHY: " + phyName(rxPhy));
            broadcastUpdate(ACTION_OPER_DONE, result);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            MyGattResult result = newResult(MyGattResult.onPhyUpdate, status);
            result.setPrintableValue("TX PHY: " + phyName(txPhy) + ", RX PHY: " + phyName(rxPhy));
            broadcastUpdate(ACTION_OPER_DONE, result);
        }

        /**
         * Hidden in BluetoothGattCallback. The interval is in 1.25 ms units and the supervision
         * timeout in 10 ms units.
         */
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            // Example: interval 24 and timeout 400 read as 30.00 ms and 4000 ms.
            MyGattResult result = newResult(MyGattResult.onConnectionUpdated, status);
            result.setPrintableValue(String.format(Locale.US,
                    "Connection interval: %.2f ms, latency: %d, supervision timeout: %d ms",
                    interval * 1.25, latency, timeout * 10));
            broadcastUpdate(ACTION_OPER_DONE, result);
        }
    }

    private static String phyName(int phy) {
        switch (phy) {
            case BluetoothDevice.PHY_LE_1M:
                return "LE 1M";
            case BluetoothDevice.PHY_LE_2M:
                return "LE 2M";
            case BluetoothDevice.PHY_LE_CODED:
                return "LE Coded";
            default:
                // Any value other than the three LE PHYs shows as its number.
                return "Unknown (" + phy + ")";
        }
    }

    /**
     * Every result starts here with its operation type and GATT status; the helpers below add the
     * values.
     */
    private static MyGattResult newResult(int operType, int status) {
        MyGattResult result = new MyGattResult();
        result.setOperType(operType);
        result.setStatus(status);
        return result;
    }

    /**
     * Carries the characteristic's UUID, properties and raw value, plus a readable form that
     * GattValueParser chooses by UUID.
     */
    private static MyGattResult characteristicResult(int operType, BluetoothGattCharacteristic c, int status) {
        MyGattResult result = newResult(operType, status);
        result.setCharUuid(c);
        result.setProperty(c.getProperties());
        result.setValue(c.getValue());
        result.setPrintableValue(GattValueParser.printable(c.getUuid(), c.getValue()));
        return result;
    }

    private static MyGattResult descriptorResult(int operType, BluetoothGattDescriptor d, int status) {
        MyGattResult result = newResult(operType, status);
        result.setDescriptorUuid(d);
        // Descriptors have no properties of their own, so the owning characteristic's properties
        // are reported.
        result.setProperty(d.getCharacteristic().getProperties());
        result.setValue(d.getValue());
        result.setPrintableValue(GattValueParser.printable(d.getUuid(), d.getValue()));
        return result;
    }

    private void broadcastUpdate(final String action, final MyGattResult result) {
        final Intent intent = new Intent(action);
        // Receivers read the result back under EXTRA_GATT_RESULT and tell the events apart by
        // action.
        intent.putExtra(EXTRA_GATT_RESULT, result);
        sendBroadcast(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // The manager is fetched once and kept; the adapter is fetched again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Opens a new LE connection with ServiceActivity's autoConnect and preferred PHY options. A GATT
     * left from an earlier connection is closed first, so nothing stale is reused. The outcome
     * arrives as a CONNECTED or DISCONNECTED broadcast.
     */
    public boolean connect(final String address) {
        // Without initialize or an address, nothing changes, including any open connection.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        close();
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // From Android O the connection also asks for ServiceActivity.mPhy; earlier versions
        // connect without a PHY preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mBluetoothGatt = device.connectGatt(this, ServiceActivity.mAutoConnect, mGattCallback,
                    BluetoothDevice.TRANSPORT_LE, ServiceActivity.mPhy);
        else
            mBluetoothGatt = device.connectGatt(this, ServiceActivity.mAutoConnect, mGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        Log.d(TAG, "Trying to create a new connection.");
        // True means only that the connection attempt started.
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt == null) return;
        // Keeps the GATT object; the DISCONNECTED broadcast comes later through
        // onConnectionStateChange.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.close();
        // After close, getmBluetoothGatt and getSupportedGattServices return null until the next
        // connect.
        mBluetoothGatt = null;
    }

    public BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Valid after SERVICES_DISCOVERED. Null when there is no connection.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }
}
