/*
 * Robolectric tests of the main screen, driven through MainActivity. PhoneHost.setUp prepares the
 * Bluetooth host before each test, and StubPeripheral devices loaded from XML advertise, bond or
 * accept connections on request. A test calls start to build the activity, scan to tap SCAN and
 * deliver one advertisement per device, and then checks the scan list, filter, raw dialog,
 * interval, RSSI chart, bond list, connect options, cloning to the GATT-server page, or the menu
 * screens. PhoneHost.idle and idleFor run posted work and advance the clock. That is how results,
 * timers and listener callbacks reach the views before any assertion.
 */
package tw.com.jalvibex.debugger.scan;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.drawer.DeviceInfoActivity;
import tw.com.jalvibex.debugger.drawer.SlideShowActivity;
import tw.com.jalvibex.debugger.service.ServiceActivity;
import tw.com.jalvibex.debugger.stubs.PhoneBluetoothDevice;
import tw.com.jalvibex.debugger.stubs.PhoneHost;
import tw.com.jalvibex.debugger.stubs.StubPeripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs, run through MainActivity with stand-in devices.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StubPeripheral hrm;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The host is set up before any device is loaded, because loading registers the device
        // with it.
        PhoneHost.setUp();
        hrm = StubPeripheral.load("hrm.xml");
    }

    private void start() {
        // setup() runs create, start and resume; idle then runs the work the activity posted while
        // starting.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        PhoneHost.idle();
    }

    /** The user taps SCAN and the devices advertise once. */
    private void scan(StubPeripheral... devices) {
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        // Each device advertises once; idle delivers the results to the scan list.
        for (StubPeripheral device : devices)
            device.advertise();
        PhoneHost.idle();
    }

    /**
     * Reads a row's TextView by id; the cast fails with ClassCastException if the id names another
     * view type.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void advertisingDeviceIsListedWithItsDetailsAndConnects() {
        start();
        scan(hrm);

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.scanListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        // A null convertView makes the adapter build a fresh header row.
        View row = adapter.getGroupView(0, false, null, list);
        assertEquals("\u2606 Stub HRM [HRS]", text(row, R.id.device_name));
        assertEquals("-55", text(row, R.id.rssi));
        assertEquals("CONNECTABLE", text(row, R.id.connectable));
        List<String> details = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View child = adapter.getChildView(0, i, false, null, list);
            details.add(text(child, R.id.info_head) + ": " + text(child, R.id.info_content));
        }
        assertTrue(details.contains("Device address: C2:4E:9A:10:0D:01"));
        assertTrue(details.contains("Complete List of 16-bit Service UUIDs (len 0x03, type 0x03): 0x180D Heart Rate"));
        assertTrue(details.contains("Complete Local Name (len 0x09, type 0x09): Stub HRM"));

        // The ghost button of a live scan result starts ServiceActivity with an empty FILE_UUID,
        // unlike a cloned record, which passes its file name. Scanning is stopped before it goes
        // on.
        row.findViewById(R.id.ghostBtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(hrm.address(), intent.getStringExtra("DEVICE_ADDRESS"));
        assertEquals("Stub HRM", intent.getStringExtra("DEVICE_NAME"));
        assertEquals("", intent.getStringExtra("FILE_UUID"));
        assertFalse(MainActivity.mScanFragment.mScanning);
    }

    /** The names of the devices the scan list shows. */
    private List<String> shownNames() {
        // The groups are AdvertisingObj records, read for their localName instead of parsing row
        // text.
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.scanListView)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++)
            names.add(((AdvertisingObj) adapter.getGroup(i)).localName);
        return names;
    }

    @Test
    public void filterNarrowsTheListByNameAddressBeaconAndRssi() {
        StubPeripheral csc = StubPeripheral.load("csc.xml");
        StubPeripheral hts = StubPeripheral.load("hts.xml");
        start();
        scan(hrm, csc, StubPeripheral.load("ibeacon.xml"), StubPeripheral.load("eddystone.xml"));
        TextView header = (TextView) activity.findViewById(R.id.filterHeader);
        // With no filter set, the header says so and every result is shown, including one below
        // -100 dBm.
        assertEquals("Filter: No filter", header.getText().toString());
        // the Eddystone beacon is weaker than -100 dBm: no filter set, so it is listed
        assertEquals(4, shownNames().size());
        header.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterArea).getVisibility());

        EditText name = (EditText) activity.findViewById(R.id.filterName);
        // The name filter ignores case, so "hR" matches "Stub HRM" only.
        name.setText("hR");
        assertEquals(Arrays.asList("Stub HRM"), shownNames());
        assertEquals("Filter: name: hR", header.getText().toString());
        // results keep coming: the list follows the filter, deviceList keeps every device
        hrm.advertise();
        hts.advertise();
        PhoneHost.idle();
        assertEquals(Arrays.asList("Stub HRM"), shownNames());
        assertEquals(5, MainActivity.mScanFragment.deviceList.size());
        name.setText("");

        EditText address = (EditText) activity.findViewById(R.id.filterAddress);
        // The address filter ignores case and matches part of the address.
        address.setText("9a:10:16");
        assertEquals(Arrays.asList("Stub CSC"), shownNames());
        address.setText("");

        Spinner beacon = (Spinner) activity.findViewById(R.id.filterBeacon);
        // Spinner index 1 is iBeacon and 2 is Eddystone; idle runs the posted selection callback
        // before the list is read.
        beacon.setSelection(1);
        PhoneHost.idle();
        assertEquals(Arrays.asList("Stub iBeacon"), shownNames());
        beacon.setSelection(2);
        PhoneHost.idle();
        assertEquals(Arrays.asList("Stub Eddystone"), shownNames());
        assertEquals("Filter: Eddystone", header.getText().toString());
        beacon.setSelection(0);
        PhoneHost.idle();

        SeekBar lowest = (SeekBar) activity.findViewById(R.id.filterRssiLow);
        SeekBar highest = (SeekBar) activity.findViewById(R.id.filterRssiHigh);
        // Each RSSI bound is progress minus 100. Progress 1 on the low bar with the high bar at
        // 100 means -99…0, which drops the beacon below -100.
        lowest.setProgress(1);
        assertFalse(shownNames().contains("Stub Eddystone"));
        assertEquals("Filter: RSSI -99\u20260", header.getText().toString());
        // 30 and 50 give -70…-50: HRM at -55 and HTS stay, and CSC at -48 is above the top bound.
        lowest.setProgress(30);
        highest.setProgress(50);
        assertEquals(Arrays.asList("Stub HRM", "Stub HTS"), shownNames());
        assertEquals("Filter: RSSI -70\u2026-50", header.getText().toString());
        // Both bars at their ends, 0 and 100, count as no RSSI filter, so all five devices show
        // again.
        lowest.setProgress(0);
        highest.setProgress(100);
        assertEquals(5, shownNames().size());
        assertEquals("Filter: No filter", header.getText().toString());
    }

    @Test
    public void rawShowsTheAdvertisedBytesAndEachAdStructure() {
        start();
        scan(hrm);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.scanListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // On the scan list edit2_btn of the last child row is the RAW button.
        View last = adapter.getChildView(0, adapter.getChildrenCount(0) - 1, true, null, list);
        assertEquals("RAW", text(last, R.id.edit2_btn));

        last.findViewById(R.id.edit2_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the whole advertisement in hex, then one line per AD structure with its
        // length, type and value.
        assertEquals("0x02010603030D180909537475622048524D\n"
                        + "Len 0x02  Type 0x01  Value 0x06\n"
                        + "Len 0x03  Type 0x03  Value 0x0D18\n"
                        + "Len 0x09  Type 0x09  Value 0x537475622048524D",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void intervalIsTheTimeBetweenTwoResultsOfOneDevice() {
        start();
        scan(hrm);
        // The clock moves 250 ms before the second result from the same device, which updates the
        // existing entry instead of adding one.
        PhoneHost.idleFor(250);
        hrm.advertise();
        PhoneHost.idle();

        assertEquals(1, MainActivity.mScanFragment.deviceList.size());
        // The interval is kept in nanoseconds (250 ms = 250_000_000 ns) and shown in milliseconds
        // on the row.
        assertEquals(250_000_000L, MainActivity.mScanFragment.deviceList.get(0).timeInterval);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.scanListView);
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("\u2194 250 ms", text(row, R.id.timeoffset));
    }

    @Test
    public void rssiPageGainsALinePerDeviceEverySecondWhileScanning() {
        start();
        scan(hrm, StubPeripheral.load("csc.xml"));
        // After one second each scanned device has one point, in scan order: HRM -55 and CSC -48,
        // and there is no third line.
        PhoneHost.idleFor(1000);

        LineData data = ((LineChart) activity.findViewById(R.id.chart1)).getData();
        assertEquals(-55f, data.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals(-48f, data.getDataSetByIndex(1).getEntryForIndex(0).getY(), 0f);
        assertNull(data.getDataSetByIndex(2));
        // the page's view is built again, as a pager may do: both lines go on in the new chart
        RssiFragment rssi = (RssiFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // Detaching and attaching the fragment rebuilds its view, so the chart is looked up again;
        // both lines must carry on there.
        activity.getSupportFragmentManager().beginTransaction().detach(rssi).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(rssi).commitNow();
        data = ((LineChart) activity.findViewById(R.id.chart1)).getData();
        PhoneHost.idleFor(1000);
        assertEquals(2, data.getDataSetByIndex(0).getEntryCount());
        assertEquals(2, data.getDataSetByIndex(1).getEntryCount());

        // A second SCAN tap stops scanning; after two more seconds no point has been added.
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        PhoneHost.idleFor(2000);
        assertEquals(2, data.getDataSetByIndex(0).getEntryCount());
    }

    /** Opens the row's connect options and returns the popup's list of items. */
    private static ListView popupOf(View row) {
        return popupOf(row, R.id.bond_connectOption);
    }

    /**
     * Clicks the button, runs posted work, and finds the ListView inside the latest popup's
     * content.
     */
    private static ListView popupOf(View row, int button) {
        row.findViewById(button).performClick();
        PhoneHost.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return find(popup.getContentView(), ListView.class);
    }

    /**
     * A depth-first search that returns the view itself or its first matching descendant, or null
     * if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void bondedDeviceIsListedAndItsPopupRemovesAndBonds() {
        // Bonded before start, so the bond list is filled when the activity is created.
        hrm.bond();
        start();
        ListView bonded = (ListView) activity.findViewById(R.id.bondListView);
        assertEquals(1, bonded.getAdapter().getCount());
        View row = bonded.getChildAt(0);
        assertEquals("Stub HRM", text(row, R.id.bond_device_name));

        ListView items = popupOf(row);
        assertEquals("Delete bond information", ((MenuItem) items.getAdapter().getItem(2)).getTitle().toString());
        // Item 2 deletes the bond: the state goes to BOND_NONE and the bond list empties.
        items.performItemClick(null, 2, 2);
        PhoneHost.idle();
        assertEquals(BluetoothDevice.BOND_NONE, hrm.device().getBondState());
        assertEquals(0, bonded.getAdapter().getCount());

        // the device accepts pairing again; the popup of the row just removed bonds it once more
        shadowOf(hrm.device()).setCreatedBond(true);
        items = popupOf(row);
        assertEquals("Bond", ((MenuItem) items.getAdapter().getItem(2)).getTitle().toString());
        items.performItemClick(null, 2, 2);
        PhoneHost.idle();
        assertEquals(BluetoothDevice.BOND_BONDED, hrm.device().getBondState());
        assertEquals(1, bonded.getAdapter().getCount());
    }

    /** The stand-in's device shadow, also noting the options of the app's last connectGatt. */
    @Implements(BluetoothDevice.class)
    public static class ConnectGattRecorder extends PhoneBluetoothDevice {
        static boolean autoConnect;
        static int phy;

        @Implementation
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                                            int transport, int phy) {
            ConnectGattRecorder.autoConnect = autoConnect;
            ConnectGattRecorder.phy = phy;
            return super.connectGatt(context, autoConnect, callback, transport, phy);
        }
    }

    /** Builds the connected-device screen the main screen started; returns its number of services. */
    private int servicesOfStartedScreen() {
        // Builds ServiceActivity from the Intent the main screen started and counts the services
        // it shows after discovery; the heart-rate device offers 4.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ServiceActivity screen = Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
        PhoneHost.idle();
        return ((ExpandableListView) screen.findViewById(R.id.serviceListView)).getExpandableListAdapter().getGroupCount();
    }

    @Test
    @Config(shadows = ConnectGattRecorder.class)
    public void bondedRowConnectsWithAutoConnectOrPreferredPhy() {
        hrm.bond();
        hrm.acceptConnections();
        start();
        View row = ((ListView) activity.findViewById(R.id.bondListView)).getChildAt(0);

        // Item 1 connects with autoConnect true on LE 1M.
        popupOf(row).performItemClick(null, 1, 1);
        assertEquals(4, servicesOfStartedScreen());
        assertTrue(ConnectGattRecorder.autoConnect);
        assertEquals(BluetoothDevice.PHY_LE_1M_MASK, ConnectGattRecorder.phy);

        // Item 0 opens a PHY dialog. List item 1 with OK connects without autoConnect using the 1M
        // | 2M mask.
        popupOf(row).performItemClick(null, 0, 0);
        AlertDialog phy = (AlertDialog) ShadowDialog.getLatestDialog();
        phy.getListView().performItemClick(null, 1, 1);
        phy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
        assertEquals(4, servicesOfStartedScreen());
        assertFalse(ConnectGattRecorder.autoConnect);
        assertEquals(BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK, ConnectGattRecorder.phy);

        // a plain CONNECT keeps no autoConnect and LE 1M
        row.findViewById(R.id.bond_connect).performClick();
        assertEquals(4, servicesOfStartedScreen());
        assertEquals(BluetoothDevice.PHY_LE_1M_MASK, ConnectGattRecorder.phy);
    }

    @Test
    public void scannerRowOffersTheConnectOptionsAndBonds() {
        shadowOf(hrm.device()).setCreatedBond(true);
        start();
        scan(hrm);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.scanListView);
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);

        ListView items = popupOf(row, R.id.connectOptionBtn);
        // The scan row's connect-option popup has the same items as the bond row's: autoConnect at
        // 1 and Bond at 2.
        assertEquals("Connect with autoConnect", ((MenuItem) items.getAdapter().getItem(1)).getTitle().toString());
        assertEquals("Bond", ((MenuItem) items.getAdapter().getItem(2)).getTitle().toString());
        items.performItemClick(null, 2, 2);
        PhoneHost.idle();
        // Bonding from the scan list also adds the device to the bond list.
        assertEquals(BluetoothDevice.BOND_BONDED, hrm.device().getBondState());
        ListView bonded = (ListView) activity.findViewById(R.id.bondListView);
        assertEquals(1, bonded.getAdapter().getCount());
        assertEquals("Stub HRM", text(bonded.getChildAt(0), R.id.bond_device_name));
    }

    @Test
    public void cloneGoesToTheGattServerPageAndIsRestoredOnTheNextStart() {
        start();
        scan(hrm);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.scanListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int last = adapter.getChildrenCount(0) - 1;
        // On the scan list edit1_btn of the last child row clones the device to the GATT-server
        // page.
        adapter.getChildView(0, last, true, null, list).findViewById(R.id.edit1_btn).performClick();

        ExpandableListAdapter servers = ((ExpandableListView) activity.findViewById(R.id.advListView)).getExpandableListAdapter();
        assertEquals(1, servers.getGroupCount());
        AdvertisingObj clone = (AdvertisingObj) servers.getGroup(0);
        assertEquals("Stub HRM", clone.localName);
        // Rows of cloned records hide the connect-option button.
        assertEquals(View.GONE, servers.getGroupView(0, false, null, list).findViewById(R.id.connectOptionBtn).getVisibility());
        // The clone is saved as a file named after its fileUuid with the .advobj extension.
        assertTrue(new File(activity.getFilesDir(), clone.fileUuid + ".advobj").isFile());

        // After the activity is destroyed and started again, the record is read back from its file
        // with the same identity, address, raw data and parsed services.
        controller.pause().stop().destroy();
        start();
        servers = ((ExpandableListView) activity.findViewById(R.id.advListView)).getExpandableListAdapter();
        assertEquals(1, servers.getGroupCount());
        AdvertisingObj restored = (AdvertisingObj) servers.getGroup(0);
        assertEquals(clone.fileUuid, restored.fileUuid);
        assertEquals(hrm.address(), restored.deviceAddress);
        assertArrayEquals(clone.adv_data, restored.adv_data);
        assertEquals("HRS", restored.service_supported);
    }

    /** Picks the menu item and starts the screen it asks for. */
    private <T extends Activity> T open(int menuId, Class<T> screen) {
        // Picks the item, checks which activity its Intent names and builds that activity from the
        // Intent.
        shadowOf(activity).clickMenuItem(menuId);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void deviceInformationAndTutorialScreensOpen() {
        start();
        ListView info = (ListView) open(R.id.menu_device_info, DeviceInfoActivity.class).findViewById(R.id.android_hardware);
        // Row 9 of the hardware list is the Bluetooth Low Energy entry, and the list has been
        // given a positive height.
        assertEquals("Bluetooth Low Energy", text(info.getAdapter().getView(9, null, info), R.id.header));
        assertTrue(info.getLayoutParams().height > 0);

        ViewPager slides = (ViewPager) open(R.id.menu_tutorial, SlideShowActivity.class).findViewById(R.id.container);
        // The tutorial pager has 12 slides.
        assertEquals(12, slides.getAdapter().getCount());
    }

    @Test
    public void settingsScreenShowsPrefMain() {
        start();
        SettingsActivity settings = open(R.id.menu_settings, SettingsActivity.class);
        // Two keys are checked to show that the settings screen loaded its preferences.
        assertNotNull(settings.findPreference("key_adv_interval"));
        assertNotNull(settings.findPreference("key_parse_know_characteristic"));
    }
}
