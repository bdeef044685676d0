package tw.com.jalvibex.debugger.service;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.advertising.GattServerFragment;
import tw.com.jalvibex.debugger.scan.AdvertisingObj;
import tw.com.jalvibex.debugger.scan.BondFragment;
import tw.com.jalvibex.debugger.scan.MainActivity;
import tw.com.jalvibex.debugger.stubs.PhoneHost;
import tw.com.jalvibex.debugger.stubs.StubPeripheral;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens ServiceActivity on a stand-in device the way the app does: MainActivity runs first (it
 * loads the UUID names), then the bond list (or, for ghost capture, the GATT server page) starts
 * the screen with its extras. Helpers read the screen's lists and press its buttons.
 */
class ServiceScreen {
    final StubPeripheral device;
    final ActivityController<ServiceActivity> controller;
    final ServiceActivity activity;

    private ServiceScreen(StubPeripheral device, Intent intent) {
        this.device = device;
        controller = Robolectric.buildActivity(ServiceActivity.class, intent).setup();
        activity = controller.get();
        PhoneHost.idle();
    }

    /** Connects to the device from the bond list. */
    static ServiceScreen open(String deviceFile) {
        return open(deviceFile, null);
    }

    /** With a fileUuid the screen is opened from the GATT server page in ghost capture. */
    static ServiceScreen open(String deviceFile, String fileUuid) {
        PhoneHost.setUp();
        StubPeripheral device = StubPeripheral.load(deviceFile);
        device.bond();
        device.acceptConnections();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhoneHost.idle();
        if (fileUuid == null) {
            page(main, BondFragment.class).connectToServiceActivity(device.device());
        } else {
            AdvertisingObj obj = new AdvertisingObj();
            obj.deviceAddress = device.address();
            obj.localName = device.name();
            obj.fileUuid = fileUuid;
            page(main, GattServerFragment.class).connectToServiceActivity(obj);
        }
        return new ServiceScreen(device, shadowOf(main).getNextStartedActivity());
    }

    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** All messages of the log page, one a line. */
    String log() {
        ListView list = ServiceActivity.mDebugFragment.getView().findViewById(R.id.debugMessageView);
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            sb.append(text(adapter.getView(i, null, list), R.id.mesgView)).append('\n');
        return sb.toString();
    }

    private ExpandableListView serviceList() {
        return page(activity, ServiceFragment.class).getView().findViewById(R.id.serviceListView);
    }

    /** The row of a service as the list draws it (discovery does not keep the device's order). */
    View group(UUID service) {
        ExpandableListView list = serviceList();
        return list.getExpandableListAdapter().getGroupView(groupIndex(list, service), false, null, list);
    }

    /** The row of a characteristic, or of its descriptor when one is named, as the list draws it. */
    View row(UUID service, UUID characteristic, UUID descriptor) {
        ExpandableListView list = serviceList();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int g = groupIndex(list, service);
        for (int c = 0; c < adapter.getChildrenCount(g); c++) {
            ServiceFragment.CharacteristicItem item = (ServiceFragment.CharacteristicItem) adapter.getChild(g, c);
            BluetoothGattDescriptor d = item.getGattDescriptor();
            if (item.getGattCharacteristic().getUuid().equals(characteristic)
                    && (d == null ? descriptor == null : d.getUuid().equals(descriptor)))
                return adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list);
        }
        throw new AssertionError("no row " + characteristic + " " + descriptor);
    }

    private static int groupIndex(ExpandableListView list, UUID service) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            if (((BluetoothGattService) adapter.getGroup(g)).getUuid().equals(service)) return g;
        throw new AssertionError("no service " + service);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lifts a finger off a button of a row (the rows act on ACTION_UP) and lets the answers arrive. */
    static void press(View row, int id) {
        row.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        PhoneHost.idle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        PhoneHost.idle();
    }

    /** Types into the open dialog's text field and presses OK. */
    static void answerDialog(String input) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (input != null)
            ((TextView) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
    }

    /** The profile fragment shown in the profile page. */
    <T extends Fragment> T profile(Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame));
    }

    String profileText(int id) {
        return text(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame).getView(), id);
    }
}
