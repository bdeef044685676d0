/*
 * Builds a flat list of label and value rows describing the OS build, the Bluetooth LE
 * capabilities of the default adapter and the screen size, then shows them in a ListView. onCreate
 * fetches the adapter into the static field, leaves at once if there is none, sets up the toolbar,
 * calls getHardwareInformation, attaches a HardwareAdapter and finally sizes the list.
 * getHardwareInformation reads the static adapter, so it must only run after that field has been
 * assigned and null-checked. HardwareAdapter styles each row from its label and value text, so
 * header, spacer and YES/NO rows are told apart only by those strings.
 */
package tw.com.jalvibex.debugger.drawer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.Utility;

public class DeviceInfoActivity extends AppCompatActivity  {
    /**
     * Static, so it outlives this activity instance and is replaced by each new onCreate;
     * getHardwareInformation reads it without a null check of its own.
     */
    public static BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceinfo_main);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device with no Bluetooth hardware, which the check below
        // handles.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Finishing and returning here keeps every later adapter query from dereferencing null.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed as the support action bar first, or the
        // getSupportActionBar calls below return null.
        setSupportActionBar(toolbar);

        // show the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Built only after the adapter check, because several rows query the adapter.
        List<HardwareObject> hardwareObjects = getHardwareInformation();

        ListView hardwareList = (ListView) findViewById(R.id.android_hardware);

        HardwareAdapter hardwareAdapter = new HardwareAdapter(this, hardwareObjects);
        // The adapter keeps this same list, so row order on screen is the order of the adds in
        // getHardwareInformation.
        hardwareList.setAdapter(hardwareAdapter);
        // The height is summed from the adapter's rows, so it is set once the adapter is attached.
        Utility.setListViewHeightBasedOnItems(hardwareList);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the system back key; returning true marks the event as
        // handled.
        this.onBackPressed();
        return true;
    }

    /**
     * One row: a label and a value; header rows have an empty value, and spacer rows have both
     * strings empty.
     */
    private class HardwareObject {
        public String name;
        public String meaning;

        HardwareObject(String name, String meaning) {
            this.name = name;
            this.meaning = meaning;
        }
        public String getHardware() { return name; }
        public String getHardwareMeaning() { return meaning; }
    }

    /**
     * Row order here is display order. Three labels, "System", "Bluetooth Low Energy" and
     * "Screen", must match the strings getView checks, or those rows lose their header styling.
     */
    private List<HardwareObject> getHardwareInformation() {
        List<HardwareObject> hardwareObjects = new ArrayList<>();

        // Header row: an empty value, drawn larger and in black with a separator line by getView.
        hardwareObjects.add(new HardwareObject("System", ""));

        hardwareObjects.add(new HardwareObject("Android SDK", String.valueOf(Build.VERSION.SDK_INT)));
        hardwareObjects.add(new HardwareObject("Android Version", Build.VERSION.RELEASE));
        hardwareObjects.add(new HardwareObject("Android Brand", Build.BRAND));
        hardwareObjects.add(new HardwareObject("Manufacturer", Build.MANUFACTURER));
        hardwareObjects.add(new HardwareObject("Android Model", Build.MODEL));
        hardwareObjects.add(new HardwareObject("Device", Build.DEVICE));
        hardwareObjects.add(new HardwareObject("Hardware", Build.HARDWARE));

        // Spacer row: empty label and value, which renders as a blank line between sections.
        hardwareObjects.add(new HardwareObject("", ""));

        hardwareObjects.add(new HardwareObject("Bluetooth Low Energy", ""));
        // These three rows carry fixed "YES" strings rather than values queried from the adapter.
        hardwareObjects.add(new HardwareObject("Low Energy", "YES"));

        hardwareObjects.add(new HardwareObject("Native HID", "YES"));

        // Check low energy scanning
        hardwareObjects.add(new HardwareObject("Lollipop scanner API", "YES"));

        // Check for offloaded filtering
        hardwareObjects.add(new HardwareObject("Offloaded filtering",
                mBluetoothAdapter.isOffloadedFilteringSupported() ? "YES" : "NO"));

        // Check for offloaded scan batching
        hardwareObjects.add(new HardwareObject("Offloaded scan batching",
                mBluetoothAdapter.isOffloadedScanBatchingSupported() ? "YES" : "NO"));

        // Check LE advertising
        hardwareObjects.add(new HardwareObject("Perpherial mode",
                mBluetoothAdapter.getBluetoothLeAdvertiser() != null ? "YES" : "NO"));

        // Check multiple advertisement
        hardwareObjects.add(new HardwareObject("Multiple advertisement",
                mBluetoothAdapter.isMultipleAdvertisementSupported() ? "YES" : "NO"));

        // The PHY, periodic and extended advertising queries exist only from API 26 (O). Below it
        // the rows are filled with fixed "NO" values and 31 as the length, so the label set is the
        // same on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            hardwareObjects.add(new HardwareObject("High speed (PHY 2M)", "NO"));
            hardwareObjects.add(new HardwareObject("Long range (PHY Coded)", "NO"));
            hardwareObjects.add(new HardwareObject("Periodic ADV supported", "NO"));
            hardwareObjects.add(new HardwareObject("Extended ADV supported", "NO"));
            hardwareObjects.add(new HardwareObject("Maximum ADV data length", String.valueOf(
                    31)));
        }
        else {
            // high speed
            hardwareObjects.add(new HardwareObject("High speed (PHY 2M)",
                    mBluetoothAdapter.isLe2MPhySupported() ? "YES" : "NO"));

            // long range
            hardwareObjects.add(new HardwareObject("Long range (PHY Coded)",
                    mBluetoothAdapter.isLeCodedPhySupported() ? "YES" : "NO"));

            // Periodic ADV supported
            hardwareObjects.add(new HardwareObject("Periodic ADV supported",
                    mBluetoothAdapter.isLePeriodicAdvertisingSupported() ? "YES" : "NO"));

            // Extended ADV supported
            hardwareObjects.add(new HardwareObject("Extended ADV supported",
                    mBluetoothAdapter.isLeExtendedAdvertisingSupported() ? "YES" : "NO"));

            // Maximum advertising data length
            hardwareObjects.add(new HardwareObject("Maximum ADV data length", String.valueOf(
                    mBluetoothAdapter.getLeMaximumAdvertisingDataLength())));
        }

        hardwareObjects.add(new HardwareObject("", ""));
        // getMetrics fills this object in place with the default display's width, height and
        // density.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        hardwareObjects.add(new HardwareObject("Screen", ""));
        hardwareObjects.add(new HardwareObject("Width (px)", String.valueOf(metrics.widthPixels)));
        hardwareObjects.add(new HardwareObject("Height (px)", String.valueOf(metrics.heightPixels)));
        hardwareObjects.add(new HardwareObject("Density dpi", String.valueOf(metrics.densityDpi)));

        return hardwareObjects;
    }

    /**
     * Binds the row list to views. getView reads listStorage directly, so getItem's return value
     * does not affect what is drawn.
     */
    public class HardwareAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private List<HardwareObject> listStorage;

        public HardwareAdapter(Context context, List<HardwareObject> customizedListView) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listStorage = customizedListView;
        }

        @Override
        public int getCount() {
            // One view per row, headers and spacers included.
            return listStorage.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position, not the row object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps the styling of whatever row it showed last, so getView sets
            // every property in both branches below.
            ViewHolder listViewHolder;

            // Inflates a new row and caches its three child views in a tag only when no recycled
            // view is offered; otherwise it reuses the cached lookups.
            if (convertView == null) {
                listViewHolder = new ViewHolder();
                // attachToRoot is false because the ListView attaches the returned view itself.
                convertView = layoutInflater.inflate(R.layout.deviceinfo_item, parent, false);

                listViewHolder.hardware = (TextView) convertView.findViewById(R.id.header);
                listViewHolder.hardwareMeaning = (TextView) convertView.findViewById(R.id.header_value);
                listViewHolder.seperator_line = convertView.findViewById(R.id.seperator_line);

                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ViewHolder) convertView.getTag();
            }

            String hardware = listStorage.get(position).getHardware();
            // Headers are recognized only by these exact label strings; for example "Screen" gets
            // black 16 sp text and a visible line, while "Width (px)" gets gray 14 sp text and a
            // hidden line.
            if (hardware.equals("System") || hardware.equals("Bluetooth Low Energy") || hardware.equals("Screen")) {
                listViewHolder.hardware.setTextColor(Color.BLACK);
                listViewHolder.hardware.setTextSize(16);
                listViewHolder.seperator_line.setVisibility(View.VISIBLE);
            }
            else {
                listViewHolder.hardware.setTextColor(Color.GRAY);
                listViewHolder.hardware.setTextSize(14);
                // INVISIBLE rather than GONE keeps the line's space, so header and plain rows keep
                // the same layout.
                listViewHolder.seperator_line.setVisibility(View.INVISIBLE);
            }

            listViewHolder.hardware.setText(hardware);

            String hardwareMeaning = listStorage.get(position).getHardwareMeaning();
            // Exact, case-sensitive matches: "YES" is blue, "NO" is red, and anything else, such
            // as "31", a version string or an empty value, is black.
            if (hardwareMeaning.equals("YES")) {
                listViewHolder.hardwareMeaning.setTextColor(Color.BLUE);
            }
            else if (hardwareMeaning.equals("NO")) {
                listViewHolder.hardwareMeaning.setTextColor(Color.RED);
            }
            else {
                listViewHolder.hardwareMeaning.setTextColor(Color.BLACK);
            }
            listViewHolder.hardwareMeaning.setText(hardwareMeaning);

            return convertView;
        }

        /**
         * Caches the row's child views so rebinding skips findViewById.
         */
        private class ViewHolder {
            TextView hardware;
            TextView hardwareMeaning;
            View seperator_line;
        }
    }
}
