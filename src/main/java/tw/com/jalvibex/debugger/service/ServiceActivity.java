/*
 * Reads the connection extras into the statics, builds the three pages in a fixed order (services,
 * profile root, log) and shows them in a tabbed pager. ServiceFragment.startService is held back
 * until all three pages have views, by a layout listener that runs once. The action-bar connect
 * button and the menu items pass their work to the service fragment. Save log goes to the debug
 * fragment. When the activity finishes and a file UUID was passed, onPause has the service
 * fragment write the profile.
 */
package tw.com.jalvibex.debugger.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.DebugFragment;

/**
 * The connected-device screen: the service list, the profile page and the log in a pager. The
 * statics are shared with ServiceFragment and the profile fragments and are set again by each
 * onCreate.
 */
public class ServiceActivity extends AppCompatActivity {
    /**
     * Log tag for this screen.
     */
    public static final String TAG = "SERVICE_ACT";
    /** Connection options of the intent: autoConnect, and the preferred PHYs as a PHY_LE_*_MASK. */
    public static final String EXTRA_AUTO_CONNECT = "AUTO_CONNECT";
    public static final String EXTRA_PHY = "PHY";

    /**
     * 0 disconnected, 1 connected, 2 while gattConnect is connecting.
     */
    public static int mConnected = 0;
    /**
     * Assigned only in onCreateOptionsMenu and never cleared, so before the menu is built it is
     * null or still the button of an earlier instance.
     */
    public static AppCompatButton mServiceBtn;
    public static ProgressBar mProgressbar;
    /**
     * A new log page on each onCreate; the save-log menu item also goes through it.
     */
    public static DebugFragment mDebugFragment;
    public static TabLayout tabLayout;
    /** Read by BluetoothLeService.connect: no autoConnect and LE 1M unless the intent asks otherwise. */
    public static boolean mAutoConnect;
    public static int mPhy;

    /**
     * Page 0; the connect button and almost every menu item call into it.
     */
    private ServiceFragment mServiceFragment;
    private APP_ROOT_Fragment mRootFragment;
    private ViewPager mViewPager;
    /**
     * File UUID from the intent; null or empty means onPause writes no profile.
     */
    private String mFileName;
    /**
     * Makes sure the layout listener starts the service at most once.
     */
    private boolean mServiceStarted = false;

    /**
     * Page titles by position; these must stay in the same order and count as mFragments, since
     * getPageTitle indexes this array with the pager position.
     */
    private final String[] mTitles = {"SERVICES", "PROFILE", "LOG"};
    /**
     * Page order: 0 services, 1 profile root, 2 log.
     */
    List<Fragment> mFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        mFileName = getIntent().getStringExtra(ServiceFragment.EXTRA_FILE_UUID);
        // The static would otherwise keep the last screen's state, so each new screen starts out
        // disconnected.
        mConnected = 0;
        mAutoConnect = getIntent().getBooleanExtra(EXTRA_AUTO_CONNECT, false);
        mPhy = getIntent().getIntExtra(EXTRA_PHY, BluetoothDevice.PHY_LE_1M_MASK);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra(ServiceFragment.EXTRA_DEVICE_NAME));
        // The up arrow is routed to onSupportNavigateUp, which acts like back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mProgressbar = (ProgressBar) findViewById(R.id.service_progressbar);

        // Adding in this order fixes the pages' positions, and mTitles follows the same order.
        mFragments = new Vector<Fragment>();
        mServiceFragment = ServiceFragment.newInstance();
        mRootFragment = new APP_ROOT_Fragment();
        mDebugFragment = DebugFragment.newInstance();
        mFragments.add(mServiceFragment);
        mFragments.add(mRootFragment);
        mFragments.add(mDebugFragment);

        mViewPager = (ViewPager) findViewById(R.id.service_pager);
        // All three pages stay alive, so the log and the profile page keep receiving while
        // another page is shown.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        tabLayout = (TabLayout) findViewById(R.id.service_tabs);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        // ServiceFragment.startService logs to the debug page and the profile fragment goes into
        // the root page, so the service starts only once all three page views exist.
        mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout events can still arrive after the start, so the flag stops a
                // second start.
                if (mServiceStarted) return;
                // A fragment's getView stays null until its onCreateView has run, so this waits
                // for all three pages.
                if (mServiceFragment.getView() == null || mRootFragment.getView() == null
                        || mDebugFragment.getView() == null) return;
                // The flag and the listener removal come before startService, so a layout pass
                // started by the service cannot start it again.
                mServiceStarted = true;
                mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mServiceFragment.startService();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The default back action finishes the activity, so finish() below plays its slide-out
        // animation.
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        // In ghost capture the profile is written while the service fragment still holds the
        // connection and the values read.
        if (isFinishing() && mFileName != null && mFileName.length() != 0) {
            mServiceFragment.dumpXML();
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.service_menu, menu);

        MenuItem btn_connect = menu.findItem(R.id.action_connect);
        if (btn_connect != null) {
            // The item's action view must be an AppCompatButton in the menu resource, or this cast
            // fails.
            mServiceBtn = (AppCompatButton) btn_connect.getActionView();
            // The label is fixed when the menu is built, so state 2 (connecting) shows "Connect".
            mServiceBtn.setText(mConnected == 1 ? "Disconnect" : "Connect");
            mServiceBtn.setBackgroundColor(Color.TRANSPARENT);
            mServiceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 0 (disconnected) passes true to connect; 1 or 2 passes false.
                    mServiceFragment.gattConnect(mConnected == 0);
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case hands the request to the service fragment and returns true, so the item counts
        // as handled.
        switch (item.getItemId()) {
            case R.id.action_request_mtu:
                mServiceFragment.request_mtu();
                return true;
            case R.id.action_set_prefered_phy:
                mServiceFragment.set_prefered_phy();
                return true;
            case R.id.action_read_phy:
                mServiceFragment.read_phy();
                return true;
            case R.id.action_priority_balanced:
                mServiceFragment.request_connection_priority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                return true;
            case R.id.action_priority_high:
                mServiceFragment.request_connection_priority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                return true;
            case R.id.action_priority_low_power:
                mServiceFragment.request_connection_priority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                return true;
            case R.id.action_read_remote_rssi:
                mServiceFragment.read_remote_rssi();
                return true;
            case R.id.action_enable_services:
                mServiceFragment.enable_services();
                return true;
            case R.id.action_read_all_characteristics:
                mServiceFragment.read_all_characteristics();
                return true;
            case R.id.action_save_log:
                // saveLogFile gives the saved path, or null on failure, which picks the toast
                // text.
                String path = mDebugFragment.saveLogFile();
                Toast.makeText(this, (path != null) ? "Log saved to " + path : "Save log fail",
                        Toast.LENGTH_LONG).show();
                return true;
            default:
                // Items not listed here go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish");
        super.finish();
        // The slide runs when the activity closes, so this is called after super.finish().
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Keeps the prebuilt fragments, so the pages are the same instances the menu and the
     * statics refer to.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position runs from 0 to 2 and returns the instances built in onCreate, never new
            // ones.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same position as getItem, so titles and pages match.
            return mTitles[position];
        }
    }
}
