/*
 * Drives each profile page of the service screen with bytes from a stub peripheral and checks the
 * text, chart or list the page then shows. Every test opens the screen through ServiceScreen.open
 * with a device file. send() delivers one notification and runs PhoneHost.idle(), so the page's
 * handlers have run before any assertion reads a view. The firmware tests answer the page's writes
 * through onWrite callbacks and record what it sends. The glucose test uses serveRecords to play
 * the device side of the record access control point, so requests and replies interleave within
 * one idle call.
 */
package tw.com.jalvibex.debugger.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.stubs.PhoneHost;
import tw.com.jalvibex.debugger.stubs.StubPeripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each profile page shows what its stand-in device sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    private static final UUID BATTERY_LEVEL = uuid16("2a19");
    /**
     * Full 128-bit identifiers used only by the firmware tests: the page writes slices to DFU_RX
     * and start/end commands to DFU_CMD, and the test answers each slice with a notification on
     * DFU_TX.
     */
    private static final UUID DFU_RX = UUID.fromString("fdeb2001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID DFU_TX = UUID.fromString("fdeb2002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID DFU_CMD = UUID.fromString("fdeb2003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CGM_MEASUREMENT = uuid16("2aa7");
    private static final UUID RACP = uuid16("2a52");

    /**
     * A fresh folder per test holds the firmware files that the picker result points at; JUnit
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Places a four-hex-digit assigned number into the Bluetooth base UUID, e.g. "2a19" becomes
     * 00002a19-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Narrows each int to a byte so payloads can be written as hex literals; values above 127
     * wrap, e.g. 0xDA becomes -38, which is the same bit pattern on the wire.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /**
     * Without the idle call the notification would still be queued and the views would show the
     * previous state.
     */
    private static void send(ServiceScreen s, String charId, int... value) {
        s.device.notify(uuid16(charId), bytes(value));
        PhoneHost.idle();
    }

    @Test
    public void thermometerShowsTemperatureUnitAndBattery() {
        ServiceScreen s = ServiceScreen.open("hts.xml");

        // Flags 0x01 select Fahrenheit; the next four bytes are a little-endian 32-bit float with
        // exponent 0xFF (-1) and mantissa 0x0003DA (986), so 986 x 10^-1 = 98.6.
        send(s, "2a1c", 0x01, 0xDA, 0x03, 0x00, 0xFF);   // 98.6 °F
        // 0x4B is 75, shown with a percent sign.
        send(s, "2a19", 0x4B);

        assertEquals("98.6", s.profileText(R.id.text_hts_value));
        assertEquals("°F", s.profileText(R.id.text_hts_unit));
        assertEquals("75%", s.profileText(R.id.battery));
    }

    @Test
    public void heartRateShowsRatePositionAndChart() {
        ServiceScreen s = ServiceScreen.open("hrm.xml");

        // Flags 0x00 mean an 8-bit rate, so 84 bpm.
        send(s, "2a37", 0x00, 84);
        // Flag bit 0 switches to a 16-bit little-endian rate: 90, 0x00 is 90.
        send(s, "2a37", 0x01, 90, 0x00);                 // 16-bit rate
        // With bit 0 set the rate needs two bytes; the chart count of two entries below proves
        // this packet added no point.
        send(s, "2a37", 0x01, 95);                       // cut short: no rate, skipped
        send(s, "2a19", 0x55);

        assertEquals("90", s.profileText(R.id.text_hrs_value));
        assertEquals("Chest", s.profileText(R.id.text_hrs_position));
        assertEquals("85%", s.profileText(R.id.battery));
        // The chart lives on the profile fragment's view; data set 0 holds one entry per accepted
        // measurement, in arrival order.
        LineChart chart = s.profile(APP_HRS_Fragment.class).getView().findViewById(R.id.chart_hrs);
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        assertEquals(2, set.getEntryCount());
        assertEquals(84f, set.getEntryForIndex(0).getY(), 0f);
        assertEquals(90f, set.getEntryForIndex(1).getY(), 0f);
    }

    @Test
    public void bloodPressureShowsPresentFieldsOnly() {
        ServiceScreen s = ServiceScreen.open("bpm.xml");

        // pulse, no time stamp
        send(s, "2a35", 0x04, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, 0x48, 0x00);
        // Flags 0x04 mark a pulse field and mmHg units; each value is little-endian 16-bit: 0x0078
        // = 120, 0x0050 = 80, 0x005D = 93, 0x0048 = 72.
        assertEquals("120", s.profileText(R.id.systolic));
        assertEquals("mmHg", s.profileText(R.id.diastolic_unit));
        assertEquals("80", s.profileText(R.id.diastolic));
        assertEquals("93", s.profileText(R.id.mean_ap));
        assertEquals("72", s.profileText(R.id.pulse));
        // time stamp, no pulse
        send(s, "2a35", 0x02, 0x82, 0x00, 0x55, 0x00, 0x64, 0x00, 0xE8, 0x07, 5, 20, 8, 30, 0);
        // Flags 0x02 drop the pulse and add a seven-byte time stamp after the three pressures
        // (year as two little-endian bytes, then month, day, hour, minute, second); 0x0082 = 130.
        assertEquals("130", s.profileText(R.id.systolic));
        assertEquals("2024-05-20 08:30:00", s.profileText(R.id.timestamp));
        // The second packet has no pulse field, so the page keeps the earlier value rather than
        // clearing it.
        assertEquals("72", s.profileText(R.id.pulse));
    }

    @Test
    public void cyclingShowsSpeedCadenceDistanceAndRatio() {
        ServiceScreen s = ServiceScreen.open("csc.xml");

        // Flags 0x01 carry only wheel data: a 32-bit revolution count (99) and a 16-bit event time
        // in 1/1024 s; this first count is the starting point for distance.
        send(s, "2a5b", 0x01, 99, 0, 0, 0, 0x00, 0x00);                     // wheel only
        // Flags 0x03 add crank data: 16-bit count 50 and event time 0x0400 = 1024 ticks, one
        // second.
        send(s, "2a5b", 0x03, 100, 0, 0, 0, 0x00, 0x04, 50, 0, 0x00, 0x04); // 1 s
        send(s, "2a5b", 0x03, 102, 0, 0, 0, 0x00, 0x08, 51, 0, 0x00, 0x08); // 2 s

        // Wheel 100 to 102 in 2048 - 1024 = 1024 ticks: 2 x 2.34 m / 1 s = 4.68 m/s, times 3.6 =
        // 16.848, shown to two decimals.
        assertEquals("16.85", s.profileText(R.id.speed));       // 2 x 2.34 m in 1 s, km/h
        // Crank 50 to 51 over 1024 ticks is 60 revolutions per minute.
        assertEquals("60.00", s.profileText(R.id.cadence));     // crank: 1 revolution in 1 s
        // Counted from the first packet's 99: (102 - 99) x 2.34 = 7.02 m.
        assertEquals("7.02", s.profileText(R.id.distance));     // 3 revolutions since the first
        // From the absolute count: 102 x 2.34 = 238.68 m, shown in kilometres as 0.24.
        assertEquals("0.24", s.profileText(R.id.distance_total));
        // Crank delta over wheel delta: 1 / 2 = 0.50.
        assertEquals("0.50", s.profileText(R.id.ratio));
    }

    @Test
    public void cyclingDeltasSpanTheCounterWrap() {
        ServiceScreen s = ServiceScreen.open("csc.xml");

        // Event time 0xFE00 = 65024 ticks is 63.5 s; the crank count is at its 16-bit maximum.
        send(s, "2a5b", 0x03, 100, 0, 0, 0, 0x00, 0xFE, 0xFF, 0xFF, 0x00, 0xFE); // 63.5 s, crank 65535
        // Both 16-bit fields have wrapped: (0x0200 - 0xFE00) mod 65536 = 0x0400 ticks and (0 -
        // 65535) mod 65536 = 1 revolution, so matching the previous test shows deltas are taken
        // modulo 2^16.
        send(s, "2a5b", 0x03, 102, 0, 0, 0, 0x00, 0x02, 0x00, 0x00, 0x00, 0x02); // 0.5 s, crank 0

        assertEquals("16.85", s.profileText(R.id.speed));       // 2 x 2.34 m in 1 s, km/h
        assertEquals("60.00", s.profileText(R.id.cadence));
        assertEquals("0.50", s.profileText(R.id.ratio));
    }

    @Test
    public void runningShowsSpeedDistanceStridesAndActivity() {
        ServiceScreen s = ServiceScreen.open("rsc.xml");

        // Speed is little-endian 16-bit in 1/256 m/s: 0x0180 = 384, 384 / 256 = 1.5 m/s, times 3.6
        // = 5.40 km/h; flag bit 2 clear means walking.
        send(s, "2a53", 0x00, 0x80, 0x01, 96);                                  // 1.5 m/s walking
        assertEquals("5.40", s.profileText(R.id.speed));
        assertEquals("96", s.profileText(R.id.cadence));
        assertEquals("WALKING", s.profileText(R.id.activity));
        // Flags 0x07 add a stride length (120 cm), a 32-bit total distance in decimetres (0x2710 =
        // 10000) and set the running bit; speed 0x0300 / 256 = 3 m/s.
        send(s, "2a53", 0x07, 0x00, 0x03, 170, 120, 0, 0x10, 0x27, 0, 0);      // 1000.0 m
        send(s, "2a53", 0x07, 0x00, 0x03, 170, 120, 0, 0x88, 0x27, 0, 0);      // 1012.0 m

        // 3 m/s times 3.6.
        assertEquals("10.80", s.profileText(R.id.speed));
        assertEquals("RUNNING", s.profileText(R.id.activity));
        // The latest absolute distance, 1012.0 m, in kilometres.
        assertEquals("1.01", s.profileText(R.id.total_distance));
        // Counted from the first packet that carried a total: 1012.0 - 1000.0 = 12.00 m.
        assertEquals("12.00", s.profileText(R.id.distance));
        // 12 m over a 1.20 m stride is 10 strides.
        assertEquals("10", s.profileText(R.id.strides));
    }

    @Test
    public void firmwareUploadSendsTheChosenFileInSlicesThenReboots() throws Exception {
        ServiceScreen s = ServiceScreen.open("dfu.xml");
        // 300 bytes is not a multiple of the 128-byte slice, so the upload has to pad it.
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        File file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), image);
        List<byte[]> commands = new ArrayList<>();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<Integer> sliceSizes = new ArrayList<>();
        // Command writes are kept in order; each slice write is recorded and answered at once with
        // a 0x01 notification on DFU_TX.
        s.device.onWrite(DFU_CMD, commands::add);
        s.device.onWrite(DFU_RX, v -> {
            sliceSizes.add(v.length);
            received.write(v, 0, v.length);
            s.device.notify(DFU_TX, bytes(0x01));
        });
        View page = s.profile(APP_DFU_Fragment.class).getView();

        // The page asks the system document picker for a file; Robolectric records the request and
        // receiveResult returns a file Uri as if the user had chosen it.
        page.findViewById(R.id.action_select_file).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(s.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("File loaded", s.profileText(R.id.file_status));
        page.findViewById(R.id.action_upload).performClick();
        PhoneHost.idle();

        // 300 bytes rounded up to a multiple of 128 is 384, sent as three full slices.
        assertEquals(Arrays.asList(128, 128, 128), sliceSizes);
        // Bytes 300 to 383 are the 0xFF padding.
        byte[] padded = Arrays.copyOf(image, 384);
        Arrays.fill(padded, 300, 384, (byte) 0xFF);
        assertArrayEquals(padded, received.toByteArray());
        assertEquals(2, commands.size());
        // The start command ends with 0x01, 0x80, the padded length 384; the end command follows
        // the last slice.
        assertArrayEquals(bytes(0xAA, 0x00, 0x01, 0x80), commands.get(0));
        assertArrayEquals(bytes(0xBB, 0x00, 0x00, 0x00), commands.get(1));
        assertEquals("100%", s.profileText(R.id.textviewProgress));
        // Three slices sent and none failed, since each got its 0x01 reply.
        assertTrue(s.log().contains("TX Done: Packet Fail/Sent = 0/3, Rebooting..."));
    }

    @Test
    public void firmwareTooBigForTheStartCommandIsNotLoaded() throws Exception {
        ServiceScreen s = ServiceScreen.open("dfu.xml");
        File file = folder.newFile("big.bin");
        // 65536 - 127 = 65409 bytes, which rounds up to 512 slices of 128, i.e. 65536; the page
        // rejects it as soon as it is loaded.
        Files.write(file.toPath(), new byte[64 * 1024 - 127]);  // padded to 65536
        s.profile(APP_DFU_Fragment.class).getView().findViewById(R.id.action_select_file).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(s.activity).getNextStartedActivityForResult();
        shadowOf(s.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals("File too big", s.profileText(R.id.file_status));
    }

    /**
     * The glucose monitor's record access control point: records are {mg/dL, minutes}; reports
     * send the matching records, then the response code (1 success, 6 no records found).
     */
    private static void serveRecords(StubPeripheral device, List<int[]> records) {
        // Each write is answered synchronously from this callback, so the page gets the records
        // and the response code in the same idle pass as its request.
        device.onWrite(RACP, cmd -> {
            int op = cmd[0];
            // Opcode 0x04 asks for the number of records; reply opcode 0x05 carries the count as a
            // little-endian 16-bit value with only its low byte filled, so the list must stay
            // under 256.
            if (op == 0x04) {
                device.notify(RACP, bytes(0x05, 0x00, records.size(), 0x00));
                return;
            }
            List<int[]> picked = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                int[] r = records.get(i);
                // Only opcode 0x01 selects records: operator 0x01 takes all, 0x05 the first, 0x06
                // the last, and 0x03 those whose minutes are at least the little-endian operand in
                // cmd[3..4]; cmd[2] is not checked.
                if (op == 0x01 && (cmd[1] == 0x01 || (cmd[1] == 0x05 && i == 0) || (cmd[1] == 0x06 && i == records.size() - 1)
                        || (cmd[1] == 0x03 && r[1] >= ((cmd[3] & 0xFF) | (cmd[4] & 0xFF) << 8)))) picked.add(r);
            }
            // Opcode 0x02 empties the list and picks nothing, so only the response follows.
            if (op == 0x02) records.clear();
            for (int[] r : picked)
                device.notify(CGM_MEASUREMENT, bytes(0x06, 0x00, r[0], 0x00, r[1], 0x00));
            // The response repeats the request opcode; only an empty report gets 6, every other
            // request, abort 0x03 included, gets 1.
            device.notify(RACP, bytes(0x06, 0x00, op, op == 0x01 && picked.isEmpty() ? 0x06 : 0x01));
        });
    }

    @Test
    public void glucoseRecordsComeThroughTheRecordAccessControlPoint() {
        ServiceScreen s = ServiceScreen.open("cgm.xml");
        // A modifiable list, because the test adds a record and the delete opcode clears it.
        List<int[]> records = new ArrayList<>(Arrays.asList(new int[]{100, 5}, new int[]{110, 10}, new int[]{120, 15}));
        serveRecords(s.device, records);
        APP_CGM_Fragment cgm = s.profile(APP_CGM_Fragment.class);
        View page = cgm.getView();
        ListView list = page.findViewById(R.id.list);

        // While a request runs, the page swaps its buttons for the abort control; idle lets the
        // reply arrive and the standard buttons return.
        page.findViewById(R.id.action_last).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cgms_control_abort).getVisibility());
        PhoneHost.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cgms_control_std).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // Operator "last" returns the record at 15 minutes, 120 mg/dL.
        assertEquals("120.0", ServiceScreen.text(list.getAdapter().getView(0, null, list), R.id.cgms_concentration));

        page.findViewById(R.id.action_all).performClick();
        PhoneHost.idle();
        // The count of 3 comes from the 0x05 reply, so the page asked for the number of records
        // before reporting them.
        assertEquals("Downloading 3 records", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());

        cgm.onMenuItemClick(new RoboMenuItem(R.id.action_first));
        PhoneHost.idle();
        // "First" replaces the list with the 5-minute record alone.
        assertEquals(1, list.getAdapter().getCount());
        records.add(new int[]{130, 20});
        cgm.onMenuItemClick(new RoboMenuItem(R.id.action_refresh));
        PhoneHost.idle();
        // Refresh asks for records at minute 6 or later, one past the 5 of the only record shown;
        // 10, 15 and the new 20 match and are appended.
        assertArrayEquals(bytes(0x01, 0x03, 0x01, 0x06, 0x00), s.device.lastWritten(RACP));
        assertEquals(4, list.getAdapter().getCount());   // 5, then 10, 15 and 20

        cgm.onMenuItemClick(new RoboMenuItem(R.id.action_delete_all));
        PhoneHost.idle();
        // The delete opcode emptied the served records, and the page cleared its list too.
        assertEquals(0, records.size());
        assertEquals(0, list.getAdapter().getCount());

        page.findViewById(R.id.action_last).performClick();
        // Abort is pressed before idle, while the "last" request is still pending, so the last
        // write is the abort command.
        page.findViewById(R.id.action_abort).performClick();
        PhoneHost.idle();
        assertArrayEquals(bytes(0x03, 0x00), s.device.lastWritten(RACP));
        assertEquals(View.VISIBLE, page.findViewById(R.id.cgms_control_std).getVisibility());
    }
}
