/*
 * Carries the outcome of one GATT callback as a Parcelable so it can be passed between Android
 * components. It holds an operation code from the onXxx constants, a status, the service,
 * characteristic and descriptor UUIDs, property bits, a copy of the value bytes and a display
 * string. The characteristic and descriptor setter overloads fill in the enclosing UUIDs from the
 * platform objects. writeToParcel and the Parcel constructor must handle fields in the same order,
 * and len decides whether the value bytes are read back.
 */
package tw.com.jalvibex.debugger.utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.UUID;

public class MyGattResult implements Parcelable {
    /**
     * Operation codes stored in operType, each naming the GATT callback a result came from.
     */
    public static final int onPhyRead = 0;
    public static final int onPhyUpdate = 1;
    public static final int onConnectionUpdated = 2;
    public static final int onMtuChanged = 3;
    public static final int onReadRemoteRssi = 4;
    public static final int onCharacteristicRead = 5;
    public static final int onCharacteristicWrite = 6;
    public static final int onCharacteristicChanged = 7;
    public static final int onDescriptorRead = 8;
    public static final int onDescriptorWrite = 9;
    public static final int onServicesDiscovered = 10;
    public static final int onConnectionStateChange = 11;
    public static final int onReliableWriteCompleted = 12;


    private String printableValue;
    private UUID serviceUuid;
    private UUID charUuid;
    private UUID descriptorUuid;
    private int operType;
    private int status;
    private int property;
    private byte[] value;
    private int len;

    public String getPrintableValue() {
        return printableValue;
    }

    public void setPrintableValue(String printableValue) {
        this.printableValue = printableValue;
    }

    public UUID getCharUuid() {
        return charUuid;
    }

    public void setCharUuid(UUID charUuid) {
        this.charUuid = charUuid;
    }

    /**
     * Sets the characteristic's own UUID and also the UUID of its containing service, so one call
     * fills both levels.
     */
    public void setCharUuid(BluetoothGattCharacteristic c) {
        this.charUuid = c.getUuid();
        this.serviceUuid = c.getService().getUuid();
    }

    public UUID getDescriptorUuid() {
        return descriptorUuid;
    }

    public void setDescriptorUuid(UUID descriptorUuid) {
        this.descriptorUuid = descriptorUuid;
    }

    /**
     * Walks up from the descriptor to its characteristic and then to that characteristic's
     * service, setting all three UUIDs in one call.
     */
    public void setDescriptorUuid(BluetoothGattDescriptor d) {
        this.descriptorUuid = d.getUuid();
        this.charUuid = d.getCharacteristic().getUuid();
        this.serviceUuid = d.getCharacteristic().getService().getUuid();
    }


    public int getOperType() {
        return operType;
    }

    public void setOperType(int operType) {
        this.operType = operType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        // Null or empty input is ignored, leaving any earlier value and len in place. Otherwise
        // the array is copied, so later changes to the caller's array do not alter this result,
        // and len follows the copy's length.
        if (value == null || value.length == 0) return;
        this.value = Arrays.copyOf(value, value.length);
        this.len = value.length;
    }

    public int getProperty() {
        return property;
    }

    public void setProperty(int property) {
        this.property = property;
    }

    public MyGattResult() {
        printableValue = "";
        serviceUuid = null;
        charUuid = null;
        descriptorUuid = null;
        // -1 marks that no operation code has been set yet; status keeps Java's default of 0.
        operType = -1;
        property = BluetoothGattCharacteristic.PROPERTY_READ;
        value = null;
        len = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public MyGattResult(Parcel p) {
        printableValue = p.readString();
        serviceUuid = (UUID) p.readSerializable();
        charUuid = (UUID) p.readSerializable();
        descriptorUuid = (UUID) p.readSerializable();
        operType = p.readInt();
        status = p.readInt();
        property = p.readInt();
        len = p.readInt();
        // The bytes are read only when len is positive, so a result without a value comes back
        // with value null. Example: a 3-byte value is written as len 3 followed by the array and
        // is read back into a new 3-byte buffer.
        if (len > 0) {
            value = new byte[len];
            p.readByteArray(value);
        }
    }

    @Override
    public void writeToParcel(Parcel p, int flag) {
        p.writeString(printableValue);
        p.writeSerializable(serviceUuid);
        p.writeSerializable(charUuid);
        p.writeSerializable(descriptorUuid);
        p.writeInt(operType);
        p.writeInt(status);
        p.writeInt(property);
        p.writeInt(len);
        p.writeByteArray(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator that the Parcel framework calls to rebuild single instances and arrays from parcels.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MyGattResult createFromParcel(Parcel source) {
            return new MyGattResult(source);
        }

        @Override
        public MyGattResult[] newArray(int size) {
            return new MyGattResult[size];
        }
    };
}
