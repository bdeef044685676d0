/*
 * Exercises the generic connected-device screen through ServiceScreen: each test loads a device
 * file, lets the app connect and discover, then presses row buttons, answers dialogs or picks menu
 * items. It checks the results in the stub peripheral's values, the expandable service list and
 * the log page. Rows are fetched again after each action, because ServiceScreen draws a fresh view
 * from the adapter each time and an old view would not show new values. Ghost capture opens the
 * screen from the GATT server page with a fileUuid and checks the XML present once the screen is
 * torn down.
 */
package tw.com.jalvibex.debugger.service;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.stubs.PhoneHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.debugger.service.ServiceScreen.press;
import static tw.com.jalvibex.debugger.service.ServiceScreen.text;

/**
 * The connected-device screen against stand-in devices: browsing, reading, writing, notifying,
 * the menu, the saved log and ghost capture.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreenTest {
    /**
     * Assigned numbers built on the Bluetooth base UUID; 2902 is the client characteristic
     * configuration descriptor, where a first byte of 0x01 enables notifications.
     */
    private static final UUID HEART_RATE = uuid16("180d");
    private static final UUID HR_MEASUREMENT = uuid16("2a37");
    private static final UUID BODY_LOCATION = uuid16("2a38");
    private static final UUID BATTERY = uuid16("180f");
    private static final UUID BATTERY_LEVEL = uuid16("2a19");
    private static final UUID DEVICE_INFORMATION = uuid16("180a");
    private static final UUID CCCD = uuid16("2902");
    private static final UUID CGM = uuid16("181f");
    private static final UUID CGM_OPS_CONTROL_POINT = uuid16("2aac");

    /**
     * Same expansion as in ProfileScreensTest: "180d" becomes
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void connectsAndListsServicesCharacteristicsAndDescriptorsByName() {
        ServiceScreen s = ServiceScreen.open("hrm.xml");

        // While connected, the toolbar button offers the opposite action.
        assertEquals("Disconnect", ServiceActivity.mServiceBtn.getText().toString());
        // The two messages are adjacent, so discovery is logged right after the connection.
        assertTrue(s.log().contains("Connected to C2:4E:9A:10:0D:01\nServices Discovered"));
        // The names come from the UUID table that MainActivity loads before the screen opens.
        assertEquals("Generic Access", text(s.group(uuid16("1800")), R.id.ServiceName));
        assertEquals("Heart Rate", text(s.group(HEART_RATE), R.id.ServiceName));
        assertEquals("Battery Service", text(s.group(BATTERY), R.id.ServiceName));
        assertEquals("Device Information", text(s.group(DEVICE_INFORMATION), R.id.ServiceName));
        // The descriptor argument tells a characteristic row from its CCCD row; null picks the
        // characteristic itself.
        assertEquals("Heart Rate Measurement", text(s.row(HEART_RATE, HR_MEASUREMENT, null), R.id.CharName));
        assertEquals("Notify", text(s.row(HEART_RATE, HR_MEASUREMENT, null), R.id.CharProp));
        assertEquals("Client Characteristic Configuration", text(s.row(HEART_RATE, HR_MEASUREMENT, CCCD), R.id.CharName));
        assertEquals("Body Sensor Location", text(s.row(HEART_RATE, BODY_LOCATION, null), R.id.CharName));
        // the heart rate profile page opened, named after the device
        assertEquals("Stub HRM", ServiceActivity.tabLayout.getTabAt(1).getText().toString());
    }

    @Test
    public void readsACharacteristicAndADescriptor() {
        ServiceScreen s = ServiceScreen.open("hrm.xml");
        // Values are set on the peripheral's own characteristic and descriptor, so the read
        // requests return them.
        s.device.characteristic(BODY_LOCATION).setValue(new byte[]{0x02});
        s.device.characteristic(HR_MEASUREMENT).getDescriptor(CCCD).setValue(new byte[]{0x00, 0x00});

        // press sends ACTION_UP, which the row buttons act on, then idles so the read response
        // arrives.
        press(s.row(HEART_RATE, BODY_LOCATION, null), R.id.ReadPropertyBtn);
        press(s.row(HEART_RATE, HR_MEASUREMENT, CCCD), R.id.ReadPropertyBtn);

        // Value 0x02 is shown by name; the log keeps both the raw hex and the named value.
        assertEquals("Wrist", text(s.row(HEART_RATE, BODY_LOCATION, null), R.id.CharValue));
        assertTrue(s.log().contains("Read response received from " + BODY_LOCATION + ", value: (0x) 02\n\"Wrist\" received"));
        // The descriptor value appears only in hex form.
        assertEquals("(0x) 00-00", text(s.row(HEART_RATE, HR_MEASUREMENT, CCCD), R.id.CharValue));
    }

    @Test
    public void writesAHexValue() {
        ServiceScreen s = ServiceScreen.open("cgm.xml");

        // blank or non-hex input is refused and nothing is written
        for (String bad : new String[]{"", "1a zz"}) {
            press(s.row(CGM, CGM_OPS_CONTROL_POINT, null), R.id.WritePropertyBtn);
            ServiceScreen.answerDialog(bad);
            assertEquals("Invalid input data, please revise it.", ShadowToast.getTextOfLatestToast());
            // lastWritten stays null, so no write at all reached the device, not even an empty
            // one.
            assertNull(s.device.lastWritten(CGM_OPS_CONTROL_POINT));
        }

        press(s.row(CGM, CGM_OPS_CONTROL_POINT, null), R.id.WritePropertyBtn);
        ServiceScreen.answerDialog("1a 05");

        // "1a 05" is read as space-separated hex bytes, 0x1A then 0x05.
        assertArrayEquals(new byte[]{0x1A, 0x05}, s.device.lastWritten(CGM_OPS_CONTROL_POINT));
        // The row shows the text as typed, not reformatted from the bytes.
        assertEquals("1a 05", text(s.row(CGM, CGM_OPS_CONTROL_POINT, null), R.id.CharValue));
    }

    @Test
    public void aCancelledTouchOnARowButtonDoesNothing() {
        ServiceScreen s = ServiceScreen.open("cgm.xml");
        String log = s.log();

        // Read, notify and write buttons on both the characteristic row and its CCCD row: six
        // cancelled touches.
        for (int id : new int[]{R.id.ReadPropertyBtn, R.id.NotiIndiPropertyBtn, R.id.WritePropertyBtn})
            for (View row : new View[]{s.row(CGM, CGM_OPS_CONTROL_POINT, null), s.row(CGM, CGM_OPS_CONTROL_POINT, CCCD)}) {
                // ACTION_CANCEL in place of the ACTION_UP that press sends.
                row.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
                PhoneHost.idle();
            }

        // An unchanged log means no request went out, and no dialog means the write dialog never
        // opened.
        assertEquals(log, s.log());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void togglesNotificationsAndLogsThem() {
        ServiceScreen s = ServiceScreen.open("hrm.xml");
        BluetoothGattCharacteristic hr = s.device.characteristic(HR_MEASUREMENT);
        // the heart rate page switched the measurement on
        assertArrayEquals(new byte[]{0x01, 0x00}, hr.getDescriptor(CCCD).getValue());

        // Each press flips the descriptor: off writes 0x00, 0x00, then on writes 0x01, 0x00 again.
        press(s.row(HEART_RATE, HR_MEASUREMENT, null), R.id.NotiIndiPropertyBtn);
        assertArrayEquals(new byte[]{0x00, 0x00}, hr.getDescriptor(CCCD).getValue());
        press(s.row(HEART_RATE, HR_MEASUREMENT, null), R.id.NotiIndiPropertyBtn);
        assertArrayEquals(new byte[]{0x01, 0x00}, hr.getDescriptor(CCCD).getValue());
        // Flags 0x00 and rate 0x54 = 84; the log shows the hex and then the decoded line.
        s.device.notify(HR_MEASUREMENT, new byte[]{0x00, 0x54});
        PhoneHost.idle();

        String log = s.log();
        assertTrue(log.contains("\"Notification disabled\" sent to " + HR_MEASUREMENT));
        assertTrue(log.contains("\"Notification enabled\" sent to " + HR_MEASUREMENT));
        assertTrue(log.contains("Notification received from " + HR_MEASUREMENT + ", value: (0x) 00-54\n"
                + "\"Heart Rate Measurement: 84 bpm\" received"));
    }

    @Test
    public void eachMenuActionReachesTheDeviceAndShowsItsResult() {
        // Committed before the screen is opened, so the value is in place when the activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_enable_app_auto", false).commit();
        ServiceScreen s = ServiceScreen.open("hrm.xml");
        // A reconnect adds a new BluetoothGatt to this list, so the last entry is the connection
        // in use.
        List<BluetoothGatt> gatts = shadowOf(s.device.device()).getBluetoothGatts();
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));

        s.menu(R.id.action_request_mtu);
        ServiceScreen.answerDialog("185");
        s.menu(R.id.action_set_prefered_phy);
        // Moves TX from 1M to coded and adds 2M to RX; answerDialog(null) presses OK without
        // touching a text field.
        AlertDialog phy = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) phy.findViewById(R.id.checkbox_tx_phy_1m)).setChecked(false);
        ((CheckBox) phy.findViewById(R.id.checkbox_tx_phy_coded)).setChecked(true);
        ((CheckBox) phy.findViewById(R.id.checkbox_rx_phy_2m)).setChecked(true);
        ServiceScreen.answerDialog(null);
        s.menu(R.id.action_read_phy);
        s.menu(R.id.action_priority_high);
        // Each priority is read back from the shadow right after its menu item.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, gatt.getConnectionPriority());
        s.menu(R.id.action_priority_low_power);
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, gatt.getConnectionPriority());
        s.menu(R.id.action_priority_balanced);
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, gatt.getConnectionPriority());
        s.menu(R.id.action_read_remote_rssi);
        assertEquals("RSSI: -55 dBm", ShadowToast.getTextOfLatestToast());
        s.menu(R.id.action_enable_services);
        s.device.characteristic(BATTERY_LEVEL).setValue(new byte[]{0x50});
        s.menu(R.id.action_read_all_characteristics);

        String log = s.log();
        assertTrue(log.contains("MTU: 185\n"));
        // the device picked one PHY a direction from the masks, and Read PHY reports the same
        assertEquals(2, log.split("TX PHY: LE Coded, RX PHY: LE 2M\n", -1).length - 1);
        // The three priority changes each log a different set of connection parameters.
        assertTrue(log.contains("Connection interval: 15.00 ms, latency: 0, supervision timeout: 5000 ms\n"));
        assertTrue(log.contains("Connection interval: 120.00 ms, latency: 2, supervision timeout: 5000 ms\n"));
        assertTrue(log.contains("Connection interval: 45.00 ms, latency: 0, supervision timeout: 5000 ms\n"));
        // Enable services wrote 0x01, 0x00 to the CCCD of both notifying characteristics.
        assertArrayEquals(new byte[]{0x01, 0x00}, s.device.characteristic(HR_MEASUREMENT).getDescriptor(CCCD).getValue());
        assertArrayEquals(new byte[]{0x01, 0x00}, s.device.characteristic(BATTERY_LEVEL).getDescriptor(CCCD).getValue());
        // The value is set after enable services and picked up by read all: 0x50 = 80.
        assertEquals("80%", text(s.row(BATTERY, BATTERY_LEVEL, null), R.id.CharValue));
        // Read all also fills readable characteristics of other services, here the 2a29 string.
        assertEquals("Stub Devices", text(s.row(DEVICE_INFORMATION, uuid16("2a29"), null), R.id.CharValue));

        // the Connect/Disconnect button of the toolbar
        ServiceActivity.mServiceBtn.performClick();
        PhoneHost.idle();
        assertEquals("Connect", ServiceActivity.mServiceBtn.getText().toString());
        // Disconnecting logs this as the last line and flips the button to "Connect".
        assertTrue(s.log().endsWith("Gatt Disconnected\n"));
        ServiceActivity.mServiceBtn.performClick();
        PhoneHost.idle();
        assertEquals("Disconnect", ServiceActivity.mServiceBtn.getText().toString());
        // Reconnecting opens a second GATT connection rather than reusing the first.
        assertEquals(2, shadowOf(s.device.device()).getBluetoothGatts().size());
    }

    @Test
    public void savesTheLogToAFile() throws Exception {
        ServiceScreen s = ServiceScreen.open("hrm.xml");

        s.menu(R.id.action_save_log);

        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Log saved to "));
        // "Log saved to " is 13 characters, so the rest of the toast is the file path.
        String saved = new String(Files.readAllBytes(new File(toast.substring(13)).toPath()), StandardCharsets.UTF_8);
        // Each saved line has a tab before the message text.
        assertTrue(saved.contains("\tServices Discovered\n"));
    }

    @Test
    public void ghostCaptureReadsEveryValueAndWritesTheProfile() throws Exception {
        // A fileUuid opens the screen from the GATT server page in ghost capture, and names the
        // output file "ghost-1.xml".
        ServiceScreen s = ServiceScreen.open("hrm.xml", "ghost-1");

        // The file is read only after back, the full pause-stop-destroy teardown and an idle that
        // lets queued work run.
        s.activity.onBackPressed();
        s.controller.pause().stop().destroy();
        PhoneHost.idle();

        String xml = new String(Files.readAllBytes(
                new File(s.activity.getFilesDir(), "ghost-1.xml").toPath()), StandardCharsets.UTF_8);
        // Services are taken from the first connection, the one the screen used.
        for (BluetoothGattService service : shadowOf(s.device.device()).getBluetoothGatts().get(0).getServices())
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                // Only readable characteristics are checked.
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) continue;
                StringBuilder hex = new StringBuilder();
                // Expected value as two uppercase hex digits per byte; the pattern ignores case
                // and allows other attributes between the uuid and the closing bracket.
                for (byte b : c.getValue()) hex.append(String.format("%02X", b));
                assertTrue(c.getUuid() + " in " + xml, Pattern.compile("<characteristic uuid=\"" + c.getUuid()
                        + "\"[^>]*>" + hex + "</characteristic>", Pattern.CASE_INSENSITIVE).matcher(xml).find());
            }
        // The CCCD is matched as exact text with its 0000 value.
        assertTrue(xml.contains("<descriptor uuid=\"" + CCCD + "\" permission=\"17\">0000</descriptor>"));
    }
}
