/*
 * Starts MainActivity under Robolectric with the PhoneHost stub and checks the launcher's tab bar:
 * exactly four tabs, titled in order.
 */
package tw.com.jalvibex.debugger;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.jalvibex.debugger.scan.MainActivity;
import tw.com.jalvibex.debugger.stubs.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsItsFourTabs() {
        // Runs before the build, because setup() takes the activity through onCreate and onResume.
        PhoneHost.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The count is checked first, so getTabAt in the loop cannot return null.
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"SCANNER", "RSSI", "BONDED", "GATT SERVER"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
    }
}
