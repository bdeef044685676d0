/*
 * Queues BLE GATT operations for one BluetoothGatt connection and runs them one at a time, logging
 * each step to a DebugFragment. setGatt must run first: it stores the connection and the log
 * target and caches the battery-level and service-changed descriptors. addCmd appends a Request
 * and, for types 0 to 7, a follow-up read of the affected CCCD. nextRequest peeks at the head,
 * dispatches it by type to an internal helper that returns 1 (started), 0 (not started) or -1
 * (failed), and then retries it after 100 ms on 0, drops it and moves on at once on -1, or drops
 * it and waits for the next nextRequest call on 1. The queue exists only on managers built by
 * newInstance.
 */
package tw.com.jalvibex.debugger.utility;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import tw.com.jalvibex.debugger.utility.parser.ParserUtils;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static android.bluetooth.BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
import static android.bluetooth.BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
import static android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

public class BleCmdManager {
    private final String TAG = "BleCmdManager";

    /**
     * Client Characteristic Configuration descriptor; writing it turns notifications or
     * indications on or off on the remote side, and it is looked up on every characteristic this
     * class configures.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Battery service and level characteristic, resolved once in setGatt and again on each call of
     * the battery helpers.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Generic Attribute service and its Service Changed characteristic, used by setGatt and
     * ensureServiceChangedEnabled.
     */
    private static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_CHANGED_CHARACTERISTIC = UUID.fromString("00002A05-0000-1000-8000-00805f9b34fb");

    /**
     * Set by setGatt; every internal helper returns -1 while it is null, so requests fail rather
     * than run.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Pending requests in FIFO order; created only in newInstance, so managers that queue commands
     * must come from there.
     */
    private Queue<Request> mInitQueue;

    /**
     * Makes nextRequest return at once while set; it is set before dispatch and cleared before the
     * result is handled, and the delayed connection-priority task also clears it.
     */
    private boolean mOperationInProgress = false;

    private BluetoothGattService mBatteryService = null;
    private BluetoothGattCharacteristic mBatteryLevelChar = null;
    /**
     * Stays null when the battery service, its level characteristic or that characteristic's CCCD
     * is absent, and addCmd then queues no read-back for battery requests.
     */
    private BluetoothGattDescriptor mBatteryCCCD = null;

    private BluetoothGattService mAttributeService = null;
    private BluetoothGattCharacteristic mServiceChangedChar = null;
    /**
     * Same rule as the battery CCCD, for the Service Changed characteristic.
     */
    private BluetoothGattDescriptor mServiceChangedCCCD = null;

    /**
     * Receives every log line; the CCCD helpers call it without a null check, so setGatt must run
     * before any request is processed.
     */
    private DebugFragment mDebugFragment=null;
    private boolean mConnectionPriorityOperationInProgress = false;
    /**
     * Runs the 100 ms retry and pacing tasks on the Looper of the thread that built this manager.
     */
    private final Handler mHandler = new Handler();


    /**
     * Each lookup runs only if the previous one found something, so the descriptors depend on the
     * gatt already holding its discovered services.
     */
    public void setGatt(final BluetoothGatt bluetoothGatt, final DebugFragment debugFragment){
        mBluetoothGatt = bluetoothGatt;
        mDebugFragment=debugFragment;

        mBatteryService = mBluetoothGatt.getService(BATTERY_SERVICE);
        if (mBatteryService != null) {
            mBatteryLevelChar = mBatteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
            if(mBatteryLevelChar!=null){
                mBatteryCCCD=mBatteryLevelChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            }
        }

        mAttributeService = mBluetoothGatt.getService(GENERIC_ATTRIBUTE_SERVICE);
        if (mAttributeService != null) {
            mServiceChangedChar = mAttributeService.getCharacteristic(SERVICE_CHANGED_CHARACTERISTIC);
            if(mServiceChangedChar!=null){
                mServiceChangedCCCD=mServiceChangedChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            }
        }
    }

    /**
     * Builds a separate manager with an empty queue; the receiver is left unchanged and the new
     * one still needs setGatt.
     */
    public BleCmdManager newInstance(){
        BleCmdManager bleCmdManager = new BleCmdManager();
        bleCmdManager.mInitQueue = new LinkedList<>();
        return bleCmdManager;
    }

    /*
     * ----------------------------------------------------------------------------------------------
     * Write types
     */
    protected String getWriteType(final int type) {
        // Maps the write-type constants to labels; a value such as 3 matches no case and gives
        // "UNKNOWN: 3".
        switch (type) {
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "WRITE COMMAND";
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return "WRITE REQUEST";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "WRITE SIGNED";
            default:
                return "UNKNOWN: " + type;
        }
    }

    /*
     * ----------------------------------------------------------------------------------------------
     * Read characteristic
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalReadCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // All internal helpers share this contract: -1 makes nextRequest drop the request, 0 keeps
        // it at the head for a retry, 1 means the stack accepted it.
        if (mBluetoothGatt == null || characteristic == null)
            return -1;

        final int properties = characteristic.getProperties();
        // A characteristic without the READ property fails here without touching the Bluetooth
        // stack.
        if ((properties & PROPERTY_READ) == 0)
            return -1;

        // readCharacteristic returns false when the stack cannot start the read now, which becomes
        // 0 and a retry 100 ms later.
        if(mBluetoothGatt.readCharacteristic(characteristic))
            return 1;
        else
            return 0;
    }

    /*
     * ----------------------------------------------------------------------------------------------
     * Write characteristic
     */
    private int internalWriteCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null)
            return -1;

        final int properties = characteristic.getProperties();
        // Any of the three write properties is enough; the write type set on the characteristic is
        // not checked against them.
        if ((properties & (PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE | PROPERTY_SIGNED_WRITE)) == 0)
            return -1;

        if(mBluetoothGatt.writeCharacteristic(characteristic))
            return 1;
        else
            return 0;
    }

    /** Send read request
     *  @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalReadDescriptor(final BluetoothGattDescriptor descriptor) {
        if (mBluetoothGatt == null || descriptor == null)
            return -1;

        if (mBluetoothGatt.readDescriptor(descriptor))
            return 1;
        else
            return 0;
    }

    /**
     * Sets the parent characteristic's write type to default for the descriptor write and then
     * restores it, so a no-response type left by an earlier WRITE request stays in place on the
     * characteristic.
     */
    private int internalWriteDescriptorWorkaround(final BluetoothGattDescriptor descriptor) {
        if (mBluetoothGatt == null || descriptor == null)
            return -1;

        // Assumes the descriptor belongs to a characteristic, since its write type is read and
        // changed unconditionally.
        final BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
        final int writeType = parentCharacteristic.getWriteType();
        parentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        boolean ret = mBluetoothGatt.writeDescriptor(descriptor);
        parentCharacteristic.setWriteType(writeType);

        if (ret)
            return 1;
        else
            return 0;
    }
    /**
     * Sends a write request to the given descriptor
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalWriteDescriptor(final BluetoothGattDescriptor descriptor) {
        if (mBluetoothGatt == null || descriptor == null)
            return -1;

        // Descriptor writes pass straight to the write-type-preserving helper.
        return internalWriteDescriptorWorkaround(descriptor);
    }

    /**
     * Enables or disables notifications for the given characteristic.
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalEnableNotifications(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        if (mBluetoothGatt == null || characteristic == null)
            return -1;

        final int properties = characteristic.getProperties();
        // Only the NOTIFY property is accepted; a characteristic that supports only indications
        // fails here and needs the indication path.
        if ((properties & PROPERTY_NOTIFY) == 0)
            return -1;

        // Enable local notifications
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        // Enable remote notifications
        final BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (cccd != null) {
            // The log text shows the bytes of the chosen constant, 01-00 to enable and 00-00 to
            // disable.
            cccd.setValue(enable ? ENABLE_NOTIFICATION_VALUE : DISABLE_NOTIFICATION_VALUE);
            mDebugFragment.printMessage("Data written to " + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + ", " + (enable ? "value=0x(01-00)" : "value=0x(00-00"));
            return internalWriteDescriptorWorkaround(cccd);
        }
        // Without a CCCD the request counts as failed, even though the local setting above has
        // already changed.
        return -1;
    }

    /**
     * Enables or disables indications for the given characteristic.
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalEnableIndications(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        if (mBluetoothGatt == null || characteristic == null)
            return -1;

        final int properties = characteristic.getProperties();
        if ((properties & PROPERTY_INDICATE) == 0)
            return -1;

        // Enable local notifications
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        // Enable remote notifications
        final BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (cccd != null) {
            // Disabling writes the all-zero value, which turns off both notifications and
            // indications.
            cccd.setValue(enable ? ENABLE_INDICATION_VALUE : DISABLE_NOTIFICATION_VALUE);
            mDebugFragment.printMessage("Data written to " + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + ", " + (enable ? "value=0x(02-00)" : "value=0x(00-00"));
            return internalWriteDescriptorWorkaround(cccd);
        }

        return -1;
    }

    /**
     * Read the Battery Level characteristic
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalReadBatteryLevel() {
        if (mBluetoothGatt == null)
            return -1;

        // Looks the service up from the gatt on every call instead of using the fields cached by
        // setGatt.
        final BluetoothGattService batteryService = mBluetoothGatt.getService(BATTERY_SERVICE);
        if (batteryService == null)
            return -1;

        final BluetoothGattCharacteristic batteryLevelChar = batteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
        if (batteryLevelChar == null)
            return -1;

        final int properties = batteryLevelChar.getProperties();
        if ((properties & PROPERTY_READ) == 0)
            return -1;

        return internalReadCharacteristic(batteryLevelChar);
    }

    /**
     * Enables or disables Battery Level notifications, if the notification descriptor is set.
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalSetBatteryNotifications(final boolean enable) {
        if (mBluetoothGatt == null)
            return -1;

        final BluetoothGattService batteryService = mBluetoothGatt.getService(BATTERY_SERVICE);
        if (batteryService == null)
            return -1;

        final BluetoothGattCharacteristic batteryLevelChar = batteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
        if (batteryLevelChar == null)
            return -1;

        // Check characteristic property
        final int properties = batteryLevelChar.getProperties();
        // Battery notifications need the NOTIFY property; a battery level that only supports reads
        // fails here.
        if ((properties & PROPERTY_NOTIFY) == 0)
            return -1;

        // Enable notifications for Battery Level Measurement
        mBluetoothGatt.setCharacteristicNotification(batteryLevelChar, enable);
        // Enable remote notifications
        final BluetoothGattDescriptor descriptor = batteryLevelChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null) {
            if (enable)
                descriptor.setValue(ENABLE_NOTIFICATION_VALUE);
            else
                descriptor.setValue(DISABLE_NOTIFICATION_VALUE);
            mDebugFragment.printMessage("Data written to " + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + ", " + (enable ? "value=0x(01-00)" : "value=0x(00-00"));
            return internalWriteDescriptorWorkaround(descriptor);
        }
        return -1;
    }

    /**
     * Enabled or disables indications on the Services Changed characteristic.
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int ensureServiceChangedEnabled(final boolean enable) {
        // Despite the name, this enables or disables according to the flag, through the indication
        // path, so the characteristic needs INDICATE.
        if (mBluetoothGatt == null)
            return -1;

        final BluetoothGattService attributeService = mBluetoothGatt.getService(GENERIC_ATTRIBUTE_SERVICE);
        if (attributeService == null)
            return -1;

        final BluetoothGattCharacteristic serviceChangedCharacteristic = attributeService.getCharacteristic(SERVICE_CHANGED_CHARACTERISTIC);
        if (serviceChangedCharacteristic == null)
            return -1;

        return internalEnableIndications(serviceChangedCharacteristic, enable);
    }

    /**
     * Reads the RSSI signal
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalReadRemoteRSSI() {
        if (mBluetoothGatt == null)
            return -1;

        // The RSSI value arrives later in the gatt callback; 1 only means the read was started.
        if(mBluetoothGatt.readRemoteRssi())
            return 1;
        else
            return 0;
    }

    /**
     * Read the PHY
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalReadPHY(){
        if(mBluetoothGatt==null)
            return -1;
        // readPhy returns nothing, so on API 26 and above this always reports 1; on older versions
        // -1 drops the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBluetoothGatt.readPhy(); // this will cause onPhyRead callback called
            return 1;
        } else
            return -1;
    }

    private int internalSetPreferedPhy(final int txPhy,final int rxPhy,final int phyOptions){
        if(mBluetoothGatt==null)
            return -1;

        // Same as the PHY read: always 1 on API 26 and above, and the outcome is reported through
        // the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBluetoothGatt.setPreferredPhy(txPhy,rxPhy,phyOptions); // callback = onPhyUpdate()
            return 1;
        } else
            return -1;
    }

    /**
     * Request MTU
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalRequestMtu(final int mtu) {
        if (mBluetoothGatt == null)
            return -1;
        // requestMtu returning false becomes 0, so the same MTU request is retried after 100 ms.
        if(mBluetoothGatt.requestMtu(mtu))
            return 1;
        else
            return 0;
    }

    /**
     * Request a connection parameter update.
     * <p>
     * This function will send a connection parameter update request to the remote device.
     *
     * @param connectionPriority Request a specific connection priority. Must be one of {@link BluetoothGatt#CONNECTION_PRIORITY_BALANCED}, {@link BluetoothGatt#CONNECTION_PRIORITY_HIGH} or {@link BluetoothGatt#CONNECTION_PRIORITY_LOW_POWER}.
     * @return IN_PROGRESS=1; FAIL=-1; NOT_BEGIN=0
     */
    private int internalRequestConnectionPriority(final int connectionPriority) {
        if (mBluetoothGatt == null)
            return -1;
        // A rejected priority request becomes 0 and is retried.
        if(mBluetoothGatt.requestConnectionPriority(connectionPriority))
            return 1;
        else
            return 0;
    }

    /**
     * Always returns true; callers learn nothing from the result, and progress depends on the
     * retry, failure and callback paths below.
     */
    public boolean nextRequest() {
        if (mOperationInProgress)
            return true;

        Request nextRequest = null;
        // Get the next request from the queue
        while(!mInitQueue.isEmpty()) {
            // peek leaves the request at the head; it is removed only once its result is known, so
            // a 0 result can retry the same one.
            nextRequest = mInitQueue.peek();
            if (nextRequest != null)
                break;
        }
        // Empty queue: nothing to run.
        if (nextRequest == null)
            return true;

        mOperationInProgress = true;

        int ret;
        // Each case logs only when the result is not -1, so a request that was not started (0) is
        // still logged, and logged again on every retry.
        switch (nextRequest.type) {
            case Request.ENABLE_NOTIFICATIONS: // enable notifications
                ret = internalEnableNotifications(nextRequest.characteristic,true);
                if(ret!=-1)
                    mDebugFragment.printMessage("\"Notification enabled\" sent to "+nextRequest.characteristic.getUuid().toString());
                break;
            case Request.ENABLE_INDICATIONS: // enable indications
                ret = internalEnableIndications(nextRequest.characteristic,true);
                if(ret!=-1)
                    mDebugFragment.printMessage("\"Indication \"enabled\" sent to "+nextRequest.characteristic.getUuid().toString());
                break;
            case Request.DISABLE_NOTIFICATIONS: // disable notifications
                ret = internalEnableNotifications(nextRequest.characteristic, false);
                if (ret != -1)
                            mDebugFragment.printMessage("\"Notification disabled\" sent to " + nextRequest.characteristic.getUuid().toString());
                      break;
            case Request.DISABLE_INDICATIONS: // disable indications
                ret = internalEnableIndications(nextRequest.characteristic, false);
                if (ret != -1)
                    mDebugFragment.printMessage("\"Indication disabled\" sent to " + nextRequest.characteristic.getUuid().toString());
                break;
            case Request.ENABLE_BATTERY_LEVEL_NOTIFICATIONS: // enable battery notifications
                ret = internalSetBatteryNotifications(true);
                if (ret != -1)
                    mDebugFragment.printMessage("Battery \"Notification enabled\" sent");
                break;
            case Request.DISABLE_BATTERY_LEVEL_NOTIFICATIONS: // disable battery notifications
                ret = internalSetBatteryNotifications(false);
                if (ret != -1)
                    mDebugFragment.printMessage("Battery \"Notification disabled\" sent");
                break;
            case Request.ENABLE_SERVICE_CHANGED_INDICATIONS: // enable service changed indications
                ret = ensureServiceChangedEnabled(true);
                if (ret != -1)
                    mDebugFragment.printMessage("Service Changed \"Indication enabled\" sent");
                break;
            case Request.DISABLE_SERVICE_CHANGED_INDICATIONS: // disable service changed indications
                ret = ensureServiceChangedEnabled(false);
                if (ret != -1)
                    mDebugFragment.printMessage("Service Changed \"Indication disabled\" sent");
                break;
            // The value and write type are stored on the shared characteristic object before the
            // property check and stay there afterwards.
            case Request.WRITE: // write characteristic
                final BluetoothGattCharacteristic characteristic = nextRequest.characteristic;
                characteristic.setValue(nextRequest.data);
                characteristic.setWriteType(nextRequest.writeType);
                ret = internalWriteCharacteristic(characteristic);
                if (ret != -1) {
                    // ParserUtils.parse formats the payload bytes for the log line.
                    mDebugFragment.printMessage("Data written to "+characteristic.getUuid().toString()+", value" + ParserUtils.parse(nextRequest.data, true));
                }
                break;
            case Request.READ: // read characteristic
                ret = internalReadCharacteristic(nextRequest.characteristic);
                break;
            case Request.WRITE_DESCRIPTOR: // write descriptor
                final BluetoothGattDescriptor descriptor = nextRequest.descriptor;
                // The descriptor's value is replaced even if the write later fails.
                descriptor.setValue(nextRequest.data);
                ret=internalWriteDescriptor(descriptor);
                if (ret!= -1) {
                    mDebugFragment.printMessage("Data written to "+descriptor.getUuid().toString()+", value" + ParserUtils.parse(nextRequest.data, true));
                }
                break;
            case Request.READ_DESCRIPTOR: // read descriptor
                ret = internalReadDescriptor(nextRequest.descriptor);
                break;
            case Request.READ_BATTERY_LEVEL: // read battery level
                ret = internalReadBatteryLevel();
                break;
            case Request.REQUEST_MTU: // request MTU
                // Below Lollipop there is no MTU request, so it fails and the next one goes on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ret = internalRequestMtu(nextRequest.value);

                } else
                    ret=-1;
                break;
            // On API 26 and above a started priority request waits for an outside nextRequest call
            // like any other; on API 21 to 25 a started request schedules its own next step after
            // 100 ms.
            case Request.REQUEST_CONNECTION_PRIORITY: // request connection priority
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mConnectionPriorityOperationInProgress = true;
                    ret=internalRequestConnectionPriority(nextRequest.value);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ret=internalRequestConnectionPriority(nextRequest.value);
                        if(ret==1){
                            mHandler.postDelayed(() -> {
                                // Clears the guard before resuming, because by then this request
                                // has already been polled.
                                mOperationInProgress = false;
                                nextRequest();
                            }, 100);
                        }
                    } else
                        ret=-1;
                }
                break;
            case Request.READ_REMOTE_RSSI: // read RSSI
                ret= internalReadRemoteRSSI();
                break;
            case Request.READ_PHY: // read PHY
                ret=internalReadPHY();
                break;
            case Request.SET_PREFERED_PHY: // set preferred PHY
                ret=internalSetPreferedPhy(nextRequest.value,nextRequest.value2,nextRequest.value3);
                break;
            // An unknown type returns 0 and so stays at the head, retried every 100 ms.
            default:
                ret=0;
                break;
        }
        // End the current operation
        mOperationInProgress = false;
        // The count is logged before polling, so it includes the current request.
        if (nextRequest.characteristic == null)
            Log.d("GGG", "Remaing cmds = " + mInitQueue.size() + ", Type=" + nextRequest.type + "," + ret);
        else
            Log.d("GGG", "Remaing cmds = " + mInitQueue.size() + "," + nextRequest.characteristic.getUuid().toString() + "," + ret);

        // For example, with the queue [A, B]: if A returns 0, A stays and runs again after 100 ms;
        // if -1, A is removed and B runs at once through recursion; if 1, A is removed and B waits
        // for the next nextRequest call.
        if(ret==0){
            // not started, try the same cmd again later
            mHandler.postDelayed(() -> nextRequest(),100);
        }else {
            mInitQueue.poll(); // remove this cmd
            if(ret==-1){
                // failed, go on with the next cmd
                nextRequest();
            }
        }

        return true;
    }

    /**
     * For example, an ENABLE_NOTIFICATIONS request on characteristic X queues [enable X, read X's
     * CCCD], so the value the device now holds is read back after the write.
     */
    public void addCmd(final Request request){
        mInitQueue.add(request);
        // Request types above 7 get no follow-up read.
        if (request.type <= 7) { // only for 0~7, enable or disable descriptor of characteristics
            if (request.type == Request.ENABLE_BATTERY_LEVEL_NOTIFICATIONS || request.type == Request.DISABLE_BATTERY_LEVEL_NOTIFICATIONS) {
                if (mBatteryCCCD != null)
                    mInitQueue.add(Request.newReadRequest(mBatteryCCCD));
            } else if (request.type == Request.ENABLE_SERVICE_CHANGED_INDICATIONS || request.type == Request.DISABLE_SERVICE_CHANGED_INDICATIONS) {
                if (mServiceChangedCCCD != null)
                    mInitQueue.add(Request.newReadRequest(mServiceChangedCCCD));
            } else {
                // Uses the CCCD UUID from SampleGattAttributes for any other characteristic.
                mInitQueue.add(Request.newReadRequest(request.characteristic.getDescriptor(SampleGattAttributes.UUID_CCCD)));
            }
        }
    }

    /**
     * A started request is polled at once, so this can return true while its gatt callback is
     * still outstanding.
     */
    public boolean isEmpty(){
        if(mInitQueue.isEmpty())
            return true;
        else
            return false;
    }

}
