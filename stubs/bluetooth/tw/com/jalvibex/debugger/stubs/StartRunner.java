// The start: runs the app's main screen on Robolectric, the stand-in for the phone, with the
// stand-in BLE peripheral devices of stubs/devices/ advertising, and prints what the screen shows.
// Run it with: mvn -B test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
// Test code only; not part of the app.
package tw.com.jalvibex.debugger.stubs;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.scan.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    // Time between a device's two advertising packets.
    private static final long ADVERTISING_INTERVAL_MS = 100;

    @Test
    public void start() {
        PhoneHost.setUp();
        File[] files = StubPeripheral.devicesFolder().listFiles((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(files);
        List<StubPeripheral> devices = new ArrayList<>();
        for (File file : files) {
            devices.add(StubPeripheral.load(file.getName()));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhoneHost.idle();

        // The user taps the scan action of the main screen's menu.
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        PhoneHost.idle();

        // Every device advertises twice, ADVERTISING_INTERVAL_MS apart on the host's clock (which
        // also moves while the screen redraws, so the list shows a little more).
        for (StubPeripheral device : devices) {
            device.advertise();
        }
        PhoneHost.idleFor(ADVERTISING_INTERVAL_MS);
        for (StubPeripheral device : devices) {
            device.advertise();
        }
        PhoneHost.idle();

        printScreen(activity);
    }

    private static void printScreen(Activity activity) {
        System.out.println("==== " + activity.getTitle() + " ====");
        TabLayout tabs = find(activity.getWindow().getDecorView(), TabLayout.class);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            titles.append(i == tabs.getSelectedTabPosition() ? " [" : " ")
                    .append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        System.out.println(titles);

        ExpandableListView list = (ExpandableListView) MainActivity.mScanFragment.getView()
                .findViewById(R.id.scanListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        System.out.println("Scan list: " + adapter.getGroupCount() + " devices");
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            View row = adapter.getGroupView(group, true, null, list);
            System.out.println();
            System.out.println(text(row, R.id.device_name));
            System.out.println("  RSSI " + text(row, R.id.rssi) + "  " + text(row, R.id.connectable)
                    + "  " + text(row, R.id.timeoffset));
            int children = adapter.getChildrenCount(group);
            for (int child = 0; child < children; child++) {
                View detail = adapter.getChildView(group, child, child == children - 1, null, list);
                System.out.println("  " + text(detail, R.id.info_head) + ": "
                        + text(detail, R.id.info_content).replace("\n", "\n    "));
            }
        }
        System.out.println("====");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
