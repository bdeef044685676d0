package tw.com.jalvibex.debugger.scan;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Scanner;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.advertising.GattServerFragment;
import tw.com.jalvibex.debugger.drawer.DeviceInfoActivity;
import tw.com.jalvibex.debugger.drawer.SlideShowActivity;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;

/**
 * The launcher: SCANNER, RSSI, BONDED and GATT SERVER pages under one toolbar whose menu starts and
 * stops the scan and opens device information, the tutorial and the settings.
 */
public class MainActivity extends AppCompatActivity {
    private static final String[] PAGE_TITLES = {"SCANNER", "RSSI", "BONDED", "GATT SERVER"};

    public static BluetoothAdapter mBluetoothAdapter;
    /** Set before the pages exist: RssiFragment reads its deviceList when it builds its view. */
    public static ScanFragment mScanFragment;
    private RssiFragment mRssiFragment;
    private BondFragment mBondFragment;
    private final Handler mHandler = new Handler();

    /** Adds one RSSI point per device each second while the scan runs. */
    private final Runnable mRssiTick = new Runnable() {
        @Override
        public void run() {
            if (mScanFragment.mScanning) {
                mRssiFragment.addEntry();
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBondFragment.refreshBondList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragments are restored: the pages are always the new ones the fields name.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        loadAttributeNames();

        mScanFragment = new ScanFragment();
        mRssiFragment = RssiFragment.newInstance();
        mBondFragment = BondFragment.newInstance();
        final Fragment[] pages = {mScanFragment, mRssiFragment, mBondFragment, GattServerFragment.newInstance()};

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return PAGE_TITLES[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // location for scanning, storage for the saved log and profile files
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * Fills the UUID to name map once per process from res/raw/gatt_attributes.txt, whose lines
     * hold a 16-bit UUID in hex (on the Bluetooth base UUID) or a whole UUID, a space and the name.
     */
    private void loadAttributeNames() {
        HashMap<String, String> names = SampleGattAttributes.get_attributes();
        if (!names.isEmpty())
            return;
        Scanner lines = new Scanner(getResources().openRawResource(R.raw.gatt_attributes), "UTF-8");
        while (lines.hasNextLine()) {
            String[] fields = lines.nextLine().split(" ", 2);
            if (fields.length == 2)
                names.put(fields[0].length() == 4 ? "0000" + fields[0] + "-0000-1000-8000-00805f9b34fb" : fields[0],
                        fields[1]);
        }
        lines.close();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mRssiTick);
        unregisterReceiver(mBondReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_scan).setTitle(mScanFragment.mScanning ? "STOP" : "SCAN");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                if (mScanFragment.mScanning) {
                    mScanFragment.scanLeDevice(false);
                } else {
                    // the new scan starts an empty list, so the chart starts over too
                    mRssiFragment.reset();
                    mScanFragment.scanLeDevice(true);
                    mHandler.removeCallbacks(mRssiTick);
                    mHandler.postDelayed(mRssiTick, 1000);
                }
                return true;
            case R.id.menu_device_info:
                startActivity(new Intent(this, DeviceInfoActivity.class));
                return true;
            case R.id.menu_tutorial:
                startActivity(new Intent(this, SlideShowActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
