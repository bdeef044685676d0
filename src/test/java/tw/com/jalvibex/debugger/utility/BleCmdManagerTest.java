/*
 * Drives a BleCmdManager one step at a time with nextRequest against a Robolectric BluetoothGatt,
 * whose callback turns each finished operation into a text line in events, while a DebugFragment
 * collects the manager's printed text in messages. setUp builds two primary services with five
 * characteristics, two of them carrying a CCCD, makes them discoverable and runs discovery before
 * the gatt is handed to the manager. Each test queues requests with addCmd, steps the queue, and
 * then checks events, isEmpty and messages. The retry test advances the main looper by
 * milliseconds, and the last few tests check the Request factories' clamping and copying directly.
 */
package tw.com.jalvibex.debugger.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import tw.com.jalvibex.debugger.utility.parser.ParserUtils;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The command queue against Robolectric's BluetoothGatt, which answers every operation inside the
 * call: started requests leave the queue, impossible ones are dropped with the next one started at
 * once, refused ones are retried 100 ms later, and CCCD changes are followed by a read-back.
 */
@RunWith(RobolectricTestRunner.class)
public class BleCmdManagerTest {

    /**
     * A write-only characteristic, not a short-named attribute; the write test expects its full
     * UUID string in the printed message.
     */
    private static final UUID HR_CONTROL_POINT = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    /**
     * Serves as noRead: it is notify-only with no CCCD, so a read of it cannot be started.
     */
    private static final UUID SENSOR_CONTACT = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    /** What the peripheral saw, in order; descriptor entries are named after their characteristic. */
    private final List<String> events = new ArrayList<>();
    /**
     * Every printMessage text from the manager, in order; tests only check that a line is
     * contained, so extra lines do not fail them.
     */
    private final List<String> messages = new ArrayList<>();
    private BluetoothGatt gatt;
    private BleCmdManager manager;
    /**
     * measurement and battery carry a CCCD; location is readable and holds a value, controlPoint
     * is write-only, and noRead cannot be read.
     */
    private BluetoothGattCharacteristic measurement, location, controlPoint, noRead, battery;

    @Before
    public void setUp() {
        BluetoothGattService hrs = new BluetoothGattService(SampleGattAttributes.UUID_HEART_RATE_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = characteristic(hrs, SampleGattAttributes.UUID_HR_MSRMT_CHAR, PROPERTY_NOTIFY, true);
        location = characteristic(hrs, SampleGattAttributes.UUID_BODY_SENSOR_LOC_CHAR, PROPERTY_READ, false);
        // Given a value up front; compare the refusal test, where a descriptor read is refused
        // while the descriptor holds none.
        location.setValue(new byte[]{1});
        controlPoint = characteristic(hrs, HR_CONTROL_POINT, PROPERTY_WRITE, false);
        noRead = characteristic(hrs, SENSOR_CONTACT, PROPERTY_NOTIFY, false);
        BluetoothGattService bas = new BluetoothGattService(SampleGattAttributes.UUID_BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // READ | NOTIFY is 0x02 | 0x10 = 18, the same property the profile XML in UtilityTest
        // stores for this characteristic.
        battery = characteristic(bas, SampleGattAttributes.UUID_BATTERY_CHAR, PROPERTY_READ | PROPERTY_NOTIFY, true);

        // Write events end in the Android write type: 2 is WRITE_TYPE_DEFAULT and 1 is
        // WRITE_TYPE_NO_RESPONSE. Descriptor events take the write type of the parent
        // characteristic at the moment of the callback.
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
                    @Override
                    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        events.add("read " + SampleGattAttributes.toShortName(c.getUuid().toString()));
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        events.add("write " + SampleGattAttributes.toShortName(c.getUuid().toString())
                                + " " + ParserUtils.parse2(c.getValue()) + " type " + c.getWriteType());
                    }

                    @Override
                    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                        events.add("read cccd of " + name(d));
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                        events.add("write cccd of " + name(d) + " " + ParserUtils.parse2(d.getValue())
                                + " type " + d.getCharacteristic().getWriteType());
                    }

                    @Override
                    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                        events.add("mtu " + mtu);
                    }
                });
        // The services must be added before discoverServices, or discovery would expose none of
        // them.
        shadowOf(gatt).addDiscoverableService(hrs);
        shadowOf(gatt).addDiscoverableService(bas);
        gatt.discoverServices();

        manager = new BleCmdManager().newInstance();
        // Runs after discovery, so the manager is given a gatt that already has both services.
        manager.setGatt(gatt, new DebugFragment() {
            @Override
            public void printMessage(String mesg) {
                messages.add(mesg);
            }
        });
    }

    /**
     * Every characteristic gets read and write permission whatever its property; only withCccd
     * adds a CCCD, so cccd() returns null for the others.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid,
                                                              int property, boolean withCccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, property, PERMISSION_READ | PERMISSION_WRITE);
        if (withCccd)
            c.addDescriptor(new BluetoothGattDescriptor(SampleGattAttributes.UUID_CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Names a descriptor after its characteristic, giving entries such as "read cccd of 0x2A37".
     */
    private static String name(BluetoothGattDescriptor d) {
        return SampleGattAttributes.toShortName(d.getCharacteristic().getUuid().toString());
    }

    private static BluetoothGattDescriptor cccd(BluetoothGattCharacteristic c) {
        return c.getDescriptor(SampleGattAttributes.UUID_CCCD);
    }

    @Test
    public void enablingNotificationsWritesTheCccdAndThenReadsItBack() {
        // Enabling takes two steps: the first writes 0100 to the CCCD and leaves a read-back
        // queued, and the second runs the read-back and empties the queue.
        manager.addCmd(Request.newEnableNotificationsRequest(measurement));

        manager.nextRequest();
        assertEquals(Arrays.asList("write cccd of 0x2A37 0100 type 2"), events);
        assertFalse(manager.isEmpty());

        manager.nextRequest();
        assertEquals("read cccd of 0x2A37", events.get(1));
        assertTrue(manager.isEmpty());
        assertTrue(messages.contains("\"Notification enabled\" sent to " + SampleGattAttributes.GATT_HR_MSRMT_CHARACTERISTIC));
    }

    @Test
    public void batteryNotificationsReadBackTheBatteryCccdCachedBySetGatt() {
        // The factory takes no characteristic; the manager supplies the battery CCCD, and the
        // read-back here depends on setGatt having run before addCmd (compare the next test).
        manager.addCmd(Request.newEnableBatteryLevelNotificationsRequest());
        manager.nextRequest();
        manager.nextRequest();

        assertEquals(Arrays.asList("write cccd of 0x2A19 0100 type 2", "read cccd of 0x2A19"), events);
        assertTrue(manager.isEmpty());
    }

    @Test
    public void batteryRequestQueuedBeforeSetGattGetsNoReadBack() {
        // A second manager, with the request queued before setGatt: one step writes 0000 and
        // queues nothing after it, so events hold a single entry.
        BleCmdManager early = new BleCmdManager().newInstance();
        early.addCmd(Request.newDisableBatteryLevelNotificationsRequest());
        early.setGatt(gatt, new DebugFragment() {
            @Override
            public void printMessage(String mesg) {
            }
        });

        early.nextRequest();

        assertEquals(Arrays.asList("write cccd of 0x2A19 0000 type 2"), events);
        assertTrue(early.isEmpty());
    }

    @Test
    public void impossibleRequestIsDroppedAndTheNextOneStartsAtOnce() {
        // Because noRead lacks PROPERTY_READ, the single nextRequest drops it and starts the
        // location read within the same call.
        manager.addCmd(Request.newReadRequest(noRead));
        manager.addCmd(Request.newReadRequest(location));

        manager.nextRequest();

        assertEquals(Arrays.asList("read 0x2A38"), events);
        assertTrue(manager.isEmpty());
    }

    @Test
    public void refusedRequestStaysAtTheHeadAndIsRetriedAfter100ms() {
        // The stack refuses to read a descriptor that holds no value yet.
        manager.addCmd(Request.newReadRequest(cccd(battery)));
        // The refused read stays at the head, so nothing reaches the peripheral and the queue is
        // not empty.
        manager.nextRequest();
        assertTrue(events.isEmpty());
        assertFalse(manager.isEmpty());

        // The value arrives during the wait, so the retry is not refused again.
        cccd(battery).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Splitting the wait into 99 ms and then 1 ms pins the retry delay at exactly 100 ms:
        // nothing happens at 99 ms.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);

        assertEquals(Arrays.asList("read cccd of 0x2A19"), events);
        assertTrue(manager.isEmpty());
    }

    @Test
    public void writeUsesTheRequestWriteTypeAndGetsNoFollowUp() {
        // The request's WRITE_TYPE_NO_RESPONSE (1) shows in the event as "type 1".
        manager.addCmd(Request.newWriteRequest(controlPoint, new byte[]{0x01, 0x02},
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));

        manager.nextRequest();

        assertEquals(Arrays.asList("write 0x2A39 0102 type 1"), events);
        assertTrue(manager.isEmpty());
        // The message uses the full UUID and the dashed hex form without its prefix parenthesis
        // split off: "value(0x) 01-02".
        assertTrue(messages.contains("Data written to " + HR_CONTROL_POINT + ", value(0x) 01-02"));
    }

    @Test
    public void descriptorWriteGoesAsWriteRequestAndRestoresTheParentWriteType() {
        // The parent is set to NO_RESPONSE beforehand, yet the descriptor write is logged as type
        // 2, and afterwards the parent is back at NO_RESPONSE.
        measurement.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        manager.addCmd(Request.newWriteRequest(cccd(measurement), new byte[]{0x02, 0x00}));

        manager.nextRequest();

        assertEquals(Arrays.asList("write cccd of 0x2A37 0200 type 2"), events);
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, measurement.getWriteType());
        assertTrue(manager.isEmpty());
    }

    @Test
    public void mtuIsClampedToTheAttRange() {
        // 600 is lowered to 517 and, below, 10 is raised to 23: the range 23 to 517 bytes.
        manager.addCmd(Request.newMtuRequest(600));
        manager.nextRequest();

        assertEquals(Arrays.asList("mtu 517"), events);
        assertEquals(23, Request.newMtuRequest(10).value);
    }

    @Test
    public void unknownConnectionPriorityBecomesBalanced() {
        // 3 is mapped to BALANCED, while LOW_POWER passes through unchanged.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, Request.newConnectionPriorityRequest(3).value);
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER,
                Request.newConnectionPriorityRequest(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER).value);
    }

    @Test
    public void writeDataIsCopiedAndCappedToTheBytesLeft() {
        byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

        // Offset 4 of 10 bytes leaves 6, so the length of 10 is capped to 6; the later change to
        // data[4] does not show, so the bytes were copied.
        Request capped = Request.newWriteRequest(controlPoint, data, 4, 10);
        data[4] = 99;

        assertArrayEquals(new byte[]{4, 5, 6, 7, 8, 9}, capped.data);
        // An offset equal to the array length gives an empty array, and an offset past it gives
        // null.
        assertArrayEquals(new byte[0], Request.newWriteRequest(controlPoint, data, 10, 1).data);
        assertNull(Request.newWriteRequest(controlPoint, data, 11, 1).data);
    }
}
