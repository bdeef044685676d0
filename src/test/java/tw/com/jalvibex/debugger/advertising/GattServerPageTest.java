/*
 * Robolectric tests of the GATT-server page, reached through the GattServerPage helper that setUp
 * builds fresh for each test, with one cloned heart-rate record as group 0. The helper exposes the
 * list, the activity, row views from group() and child(), capture(name), which writes the record's
 * profile and returns its XML text, and file()/read() for checking what was written. Most tests
 * act on a row view, run posted work with PhoneHost.idle, then check the list, the files or the
 * started Intent. The switch tests go further: they drive the shadowed BluetoothGattServer
 * callbacks as a connected phone would, then stop advertising.
 */
package tw.com.jalvibex.debugger.advertising;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.scan.AdvertisingObj;
import tw.com.jalvibex.debugger.service.ServiceActivity;
import tw.com.jalvibex.debugger.stubs.PhoneHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of MainActivity's GATT-server page on a cloned heart-rate sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class GattServerPageTest {
    /**
     * Standard 16-bit characteristic UUIDs on the Bluetooth base UUID; they pick out the
     * characteristics the simulated central writes and reads.
     */
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    private GattServerPage page;

    @Before
    public void setUp() {
        // A new page per test, so group 0 is always the single cloned record the helper sets up.
        page = new GattServerPage();
    }

    /**
     * Reads a row's TextView by id; the cast fails with ClassCastException if the id names some
     * other kind of view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The detail row showing the advertised local name. */
    private int nameRow() {
        // Walks the child rows from index 0 and returns the first whose heading starts with
        // "Complete Local Name"; the loop has no bound of its own.
        for (int i = 0; ; i++)
            if (text(page.child(0, i), R.id.info_head).startsWith("Complete Local Name"))
                return i;
    }

    @Test
    public void clonedRecordIsListedWithServicesRssiColourAndConnectable() {
        View row = page.group(0);
        assertEquals("\u2606 Stub HRM [HRS]", text(row, R.id.device_name));
        assertEquals("-55", text(row, R.id.rssi));
        // The RSSI badge of a -55 dBm record is tinted darkgreen with SRC_IN, so only the badge's
        // own shape takes the colour.
        int green = page.activity.getResources().getColor(R.color.darkgreen);
        assertEquals(new PorterDuffColorFilter(green, PorterDuff.Mode.SRC_IN),
                row.findViewById(R.id.rssi).getBackground().getColorFilter());
        assertEquals("CONNECTABLE", text(row, R.id.connectable));
        assertEquals("\u2194 0 ms", text(row, R.id.timeoffset));
        assertEquals(View.VISIBLE, row.findViewById(R.id.advswitch).getVisibility());
    }

    @Test
    public void pickingHexOnTheNameRowShowsItsBytes() {
        int name = nameRow();
        assertEquals("Stub HRM", text(page.child(0, name), R.id.info_content));

        // Expanding group 0 makes flat positions map to its children: position 0 is the group
        // header and child i sits at 1 + i, so a name row at child 4 is clicked at position 5.
        page.list.expandGroup(0);
        page.list.performItemClick(null, 1 + name, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the format dialog picks hex; idle runs the posted work that closes the dialog
        // and rebinds the row.
        dialog.getListView().performItemClick(null, 0, 0);
        PhoneHost.idle();

        assertFalse(dialog.isShowing());
        // The hex form is "0x" and then two uppercase digits per byte, sixteen digits for the
        // eight characters of the name.
        assertEquals("0x537475622048524D", text(page.child(0, name), R.id.info_content));
    }

    @Test
    public void cloneMakesASecondRecordWithItsOwnFiles() throws Exception {
        // The returned XML is the text the clone's copy must match.
        String xml = page.capture("Stub HRM");
        // On this page edit1_btn on the last child row of group 0 clones the record; idle lets the
        // new group be added.
        page.lastChild(0).findViewById(R.id.edit1_btn).performClick();
        PhoneHost.idle();

        assertEquals(2, page.list.getExpandableListAdapter().getGroupCount());
        // The clone takes a "_2" suffix, so its files "Stub HRM_2.advobj" and "Stub HRM_2.xml" sit
        // beside the original's instead of replacing them.
        assertEquals("\u2606 Stub HRM_2 [HRS]", text(page.group(1), R.id.device_name));
        assertTrue(page.file("Stub HRM_2.advobj").isFile());
        assertEquals(xml, GattServerPage.read(page.file("Stub HRM_2.xml")));
    }

    @Test
    public void longPressDeletesTheRecordAndBothFiles() throws Exception {
        page.capture("Stub HRM");
        assertTrue(page.file("Stub HRM.advobj").isFile());

        // The listener is called directly at flat position 0, the header of group 0, so no touch
        // timing is involved.
        page.list.getOnItemLongClickListener().onItemLongClick(page.list, null, 0, 0);

        assertEquals(0, page.list.getExpandableListAdapter().getGroupCount());
        assertFalse(page.file("Stub HRM.advobj").exists());
        assertFalse(page.file("Stub HRM.xml").exists());
    }

    @Test
    public void ghostButtonOpensTheServiceScreenInCaptureMode() {
        page.group(0).findViewById(R.id.ghostBtn).performClick();

        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), intent.getComponent().getClassName());
        // FILE_UUID carries the record's file name, "Stub HRM", and DEVICE_ADDRESS carries the
        // cloned sensor's address.
        assertEquals("Stub HRM", intent.getStringExtra("FILE_UUID"));
        assertEquals(page.hrm.address(), intent.getStringExtra("DEVICE_ADDRESS"));
    }

    private ShadowBluetoothLeAdvertiser advertiser() {
        // The shadow of the default adapter's LE advertiser counts the legacy advertisements and
        // advertising sets that are running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    @Test
    public void switchAdvertisesTheCapturedServicesAndStops() throws Exception {
        page.capture("Stub HRM");
        Switch advSwitch = (Switch) page.group(0).findViewById(R.id.advswitch);
        advSwitch.performClick();
        PhoneHost.idle();

        // One legacy advertisement is running once the start callback has shown its toast.
        assertEquals("Advertise result SUCCESS", ShadowToast.getTextOfLatestToast());
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        // a row bound again shows the switch on while the server runs, a recycled one off once stopped
        View row = page.group(0);
        assertTrue(((Switch) row.findViewById(R.id.advswitch)).isChecked());
        AdvertiseData data = advertiser().getLastAdvertisingData();
        assertEquals(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"), data.getServiceUuids().get(0));
        assertTrue(data.getIncludeDeviceName());

        // the services are added one after another, as the stack reports each
        BluetoothGattServer server = ReflectionHelpers.getField(page.fragment().server, "gattServer");
        ShadowBluetoothGattServer shadowServer = shadowOf(server);
        BluetoothGattServerCallback callback = shadowServer.getGattServerCallback();
        String[] services = {"1800", "180d", "180f", "180a"};
        // Before the first callback only 0x1800 is on the server (size 1). Reporting it added lets
        // the page add 0x180D (size 2), and so on up to 0x180A (size 4). If all four were added at
        // once, the check at i = 0 would see 4 and fail.
        for (int i = 0; i < services.length; i++) {
            assertEquals(i + 1, server.getServices().size());
            callback.onServiceAdded(0, server.getService(UUID.fromString("0000" + services[i] + "-0000-1000-8000-00805f9b34fb")));
        }

        // a phone connects, reads the name from offset 5 and writes the battery level
        BluetoothDevice central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(central).setName("Central");
        shadowServer.notifyConnection(central);
        assertEquals("Central connected", ShadowToast.getTextOfLatestToast());
        BluetoothGattService gap = server.getService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"));
        // Request id 1 at offset 5: "Stub " is five characters, so reading the name from there
        // answers "HRM".
        callback.onCharacteristicReadRequest(central, 1, 5, gap.getCharacteristic(DEVICE_NAME));
        assertArrayEquals("HRM".getBytes(), shadowServer.getResponses().get(0));
        BluetoothGattCharacteristic battery = server.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(BATTERY_LEVEL);
        // The arguments are preparedWrite false, responseNeeded true and offset 0. The byte is
        // stored in the characteristic and a second response is sent, which makes two responses
        // together with the read's.
        callback.onCharacteristicWriteRequest(central, 2, battery, false, true, 0, new byte[]{0x20});
        assertArrayEquals(new byte[]{0x20}, battery.getValue());
        assertEquals(2, shadowServer.getResponses().size());

        // A second click stops advertising and closes the GATT server.
        advSwitch.performClick();
        PhoneHost.idle();
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        assertTrue(shadowServer.isClosed());
        // Passing the old row as convertView binds it again as a recycled view; its switch has to
        // follow the stopped state rather than keep its checked look.
        row = page.list.getExpandableListAdapter().getGroupView(0, false, row, page.list);
        assertFalse(((Switch) row.findViewById(R.id.advswitch)).isChecked());
    }

    @Test
    public void withExtendedModeTheSwitchUsesAnAdvertisingSet() throws Exception {
        // key_adv_mode true selects the advertising-set path; commit writes the preference
        // synchronously before the switch is pressed.
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit().putBoolean("key_adv_mode", true).commit();
        page.capture("Stub HRM");
        Switch advSwitch = (Switch) page.group(0).findViewById(R.id.advswitch);
        advSwitch.performClick();
        PhoneHost.idle();

        // The set's callback reports status 0, and no legacy advertisement is started beside it.
        assertEquals("onAdvertiseSet result: 0", ShadowToast.getTextOfLatestToast());
        assertEquals(1, advertiser().getAdvertisingSetRequestCount());
        assertEquals(0, advertiser().getAdvertisementRequestCount());

        advSwitch.performClick();
        PhoneHost.idle();
        // Stopping removes the advertising set.
        assertEquals(0, advertiser().getAdvertisingSetRequestCount());
    }
}
