/*
 * Test fixture that drives MainActivity as a user would: PhoneHost setup, the "Stub HRM" device
 * loaded from hrm.xml, SCAN, the stub advertising, then CLONE on the last scan row. Then it holds
 * the advertising list. The helpers build group and child views from that list's adapter, find the
 * GattServerFragment, and locate files in the activity's files directory. capture writes a profile
 * file in the form Utility.readXml reads.
 */
package tw.com.jalvibex.debugger.advertising;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.scan.MainActivity;
import tw.com.jalvibex.debugger.stubs.PhoneHost;
import tw.com.jalvibex.debugger.stubs.StubPeripheral;

import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's GATT-server page holding the clone of the heart-rate sensor "Stub HRM", made
 * the way the user makes it: SCAN, then CLONE on the scan list.
 */
class GattServerPage {
    final StubPeripheral hrm;
    final MainActivity activity;
    final ExpandableListView list;

    GattServerPage() {
        PhoneHost.setUp();
        hrm = StubPeripheral.load("hrm.xml");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each user step is followed by PhoneHost.idle before the next step reads the views.
        PhoneHost.idle();
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        // The stub advertises only after SCAN has been clicked.
        hrm.advertise();
        PhoneHost.idle();
        ExpandableListView scanList = (ExpandableListView) activity.findViewById(R.id.scanListView);
        ExpandableListAdapter scans = scanList.getExpandableListAdapter();
        // Builds a fresh row view for the last child of group 0 and clicks its edit1_btn, the
        // CLONE button. Group 0 must have at least one child, or the index is -1.
        scans.getChildView(0, scans.getChildrenCount(0) - 1, true, null, scanList)
                .findViewById(R.id.edit1_btn).performClick();
        PhoneHost.idle();
        // Looked up only after the clone, on the activity's whole view tree.
        list = (ExpandableListView) activity.findViewById(R.id.advListView);
    }

    /**
     * First GattServerFragment the activity's fragment manager holds, or null if none is attached.
     */
    GattServerFragment fragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof GattServerFragment)
                return (GattServerFragment) f;
        return null;
    }

    /**
     * The adapter builds a new view with no convertView, not the row on screen. Clicks on it still
     * reach the adapter's listeners.
     */
    View group(int group) {
        return list.getExpandableListAdapter().getGroupView(group, false, null, list);
    }

    View child(int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    View lastChild(int group) {
        // For an empty group the index is -1.
        return child(group, list.getExpandableListAdapter().getChildrenCount(group) - 1);
    }

    File file(String name) {
        // The same directory and .xml naming Utility.readXml uses, so a file written here is what
        // the app reads back.
        return new File(activity.getFilesDir(), name);
    }

    /**
     * The profile a ghost capture of the device writes to &lt;fileUuid&gt;.xml (ServiceFragment's
     * dumpProfileXML form, as the device file holds it).
     */
    String capture(String fileUuid) throws IOException {
        // The path is relative to the directory the tests run in.
        String device = new String(Files.readAllBytes(new File("stubs/devices/hrm.xml").toPath()), StandardCharsets.UTF_8);
        // Keeps the text from <profile> up to its closing tag, adds the tag back and puts an XML
        // declaration in front. If either tag is missing, substring throws.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + device.substring(device.indexOf("<profile>"), device.indexOf("</profile>")) + "</profile>\n";
        // Replaces any earlier file of that name.
        try (FileOutputStream out = new FileOutputStream(file(fileUuid + ".xml"))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // The written text is returned, so a test can compare it with what the app later writes.
        return xml;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
