/*
 * Runs a low-latency BLE scan and turns each advertisement into one row per device address, with
 * detail rows parsed from its advertising data. Scan results enter through mScanCallback into
 * addScanResult. That method updates deviceList and childs at the same position. Every change,
 * from a new result or from an edit to the filter widgets, ends in the adapter's
 * notifyDataSetChanged, which rebuilds shownDevices and shownChilds from those lists through
 * matches. The list view reads only the shown lists, so its group and child positions index them,
 * not deviceList. Starting a scan uses the adapter, so onCreateView must have run first; onDestroy
 * stops the scan.
 */
package tw.com.jalvibex.debugger.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.advertising.GattServerFragment;
import tw.com.jalvibex.debugger.service.ServiceActivity;
import tw.com.jalvibex.debugger.utility.parser.ParserUtils;

/**
 * The SCANNER page: one row per advertising device, updated by every scan result, with its
 * advertising details as child rows. A row connects to the device (ServiceActivity) or clones its
 * advertisement to the GATT-server page. The filter area above the list narrows what is shown.
 */
public class ScanFragment extends Fragment implements ExpandableListView.OnChildClickListener,
        TextWatcher, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * One entry per device address, in the order first seen. RssiFragment charts this same list.
     */
    public ArrayList<AdvertisingObj> deviceList = new ArrayList<>();
    /** The detail rows of deviceList's devices, at the same positions. */
    private final List<List<AdvertisingObj.ADVSUB_ITEM>> childs = new ArrayList<>();
    /** The devices of deviceList that match the filter, and their detail rows: what the list shows. */
    private final List<AdvertisingObj> shownDevices = new ArrayList<>();
    /**
     * Positions here match shownDevices. onChildClick, isChildSelectable and the view methods read
     * these lists because the list view's positions count only the shown devices.
     */
    private final List<List<AdvertisingObj.ADVSUB_ITEM>> shownChilds = new ArrayList<>();
    private ScanAdapter deviceAdapter;
    private TextView filterHeader;
    private EditText filterName;
    private EditText filterAddress;
    private Spinner filterBeacon;
    /** Progress 0..100 stands for -100..0 dBm. */
    private SeekBar filterRssiLow;
    private SeekBar filterRssiHigh;
    /** Read by MainActivity for the menu title and the RSSI chart timer. */
    boolean mScanning;

    /**
     * The same instance is given to startScan and stopScan, which is how the scanner knows which
     * scan to stop. Only single results are handled, and each goes straight to addScanResult.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_scan, container, false);
        // Final so the header's click lambda can reach it; each tap flips the area between visible
        // and gone.
        final View filterArea = fragView.findViewById(R.id.filterArea);
        filterHeader = (TextView) fragView.findViewById(R.id.filterHeader);
        filterHeader.setOnClickListener(v -> filterArea.setVisibility(
                filterArea.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        filterName = (EditText) fragView.findViewById(R.id.filterName);
        // Both text fields share this fragment as their TextWatcher, so an edit in either one
        // reruns the whole filter.
        filterName.addTextChangedListener(this);
        filterAddress = (EditText) fragView.findViewById(R.id.filterAddress);
        filterAddress.addTextChangedListener(this);
        filterBeacon = (Spinner) fragView.findViewById(R.id.filterBeacon);
        filterBeacon.setOnItemSelectedListener(this);
        filterRssiLow = (SeekBar) fragView.findViewById(R.id.filterRssiLow);
        filterRssiLow.setOnSeekBarChangeListener(this);
        filterRssiHigh = (SeekBar) fragView.findViewById(R.id.filterRssiHigh);
        filterRssiHigh.setOnSeekBarChangeListener(this);
        ExpandableListView elv = (ExpandableListView) fragView.findViewById(R.id.scanListView);
        deviceAdapter = new ScanAdapter(getActivity());
        elv.setAdapter(deviceAdapter);
        elv.setEmptyView(fragView.findViewById(R.id.scanEmptyView));
        elv.setChildIndicator(null);
        elv.setOnChildClickListener(this);
        // Runs once here so the header text and the shown lists reflect the widgets' starting
        // values and any devices kept in deviceList from before the view was rebuilt.
        filterChanged();
        return fragView;
    }

    /** Shows what the filter holds in its top line and applies it to the list. */
    private void filterChanged() {
        // Collects one label per active filter. For example, name "ab" with the RSSI sliders at 30
        // and 100 gives "Filter: name: ab  RSSI -70…0".
        List<String> set = new ArrayList<>();
        if (filterName.length() != 0)
            set.add("name: " + filterName.getText());
        if (filterAddress.length() != 0)
            set.add("address: " + filterAddress.getText());
        // Position 0 of the beacon spinner means any type, so only a later choice counts as a
        // filter.
        if (filterBeacon.getSelectedItemPosition() > 0)
            set.add(filterBeacon.getSelectedItem().toString());
        // The RSSI label appears only when a slider has left its end; progress 20 and 90 read as
        // -80 and -10 dBm.
        if (filterRssiLow.getProgress() > 0 || filterRssiHigh.getProgress() < 100)
            set.add("RSSI " + (filterRssiLow.getProgress() - 100) + "\u2026" + (filterRssiHigh.getProgress() - 100));
        filterHeader.setText("Filter: " + (set.isEmpty() ? "No filter" : TextUtils.join("  ", set)));
        // This goes through ScanAdapter's override, which refilters deviceList before the list
        // redraws.
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Name and address hold the filter's text in any case; the beacon type is the start of beaconName().
     * A slider at its end leaves that side of the RSSI range open.
     */
    private boolean matches(AdvertisingObj adv) {
        // An empty text field matches every device, because every string contains the empty
        // string. Example: a device at -75 dBm with the low slider at 30 fails, because -75 is
        // below 30 - 100 = -70.
        return adv.localName.toLowerCase().contains(filterName.getText().toString().toLowerCase())
                && adv.deviceAddress.toLowerCase().contains(filterAddress.getText().toString().toLowerCase())
                && (filterBeacon.getSelectedItemPosition() == 0
                        || adv.beaconName().startsWith(filterBeacon.getSelectedItem().toString()))
                && (filterRssiLow.getProgress() == 0 || adv.rssi >= filterRssiLow.getProgress() - 100)
                && (filterRssiHigh.getProgress() == 100 || adv.rssi <= filterRssiHigh.getProgress() - 100);
    }

    /**
     * Called after either text field changes; the other two TextWatcher methods are left empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
        filterChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any beacon choice, including a switch back to position 0, reapplies the filter.
        filterChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both sliders share this listener, and any change to either one reapplies the filter,
        // whether or not the user made it.
        filterChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onDestroy() {
        // Stops the scan before the fragment goes, so the scanner no longer reports to
        // mScanCallback.
        scanLeDevice(false);
        super.onDestroy();
    }

    /**
     * Starting clears the list and scans until stopped; on Android O and later the scan also
     * reports extended advertising on every supported PHY.
     */
    public void scanLeDevice(boolean enable) {
        BluetoothLeScanner scanner = MainActivity.mBluetoothAdapter.getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off.
        if (mScanning && scanner != null)
            scanner.stopScan(mScanCallback);
        // A start request while Bluetooth is off leaves mScanning false, so the menu shows the
        // scan as stopped.
        mScanning = enable && scanner != null;
        if (mScanning) {
            // deviceList and childs are cleared together so their positions stay aligned.
            deviceList.clear();
            childs.clear();
            deviceAdapter.notifyDataSetChanged();
            ScanSettings.Builder settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                settings.setLegacy(false).setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
            // A null filter list asks the scanner for every advertisement; narrowing happens only
            // in matches.
            scanner.startScan(null, settings.build(), mScanCallback);
        }
        // Lets MainActivity rebuild its menu from the new value of mScanning.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Finds the device by a linear search over addresses. position ends equal to the list size
     * when the address is new.
     */
    private void addScanResult(ScanResult result) {
        String address = result.getDevice().getAddress();
        int position = 0;
        while (position < deviceList.size() && !deviceList.get(position).deviceAddress.equals(address))
            position++;
        AdvertisingObj obj;
        if (position == deviceList.size()) {
            obj = new AdvertisingObj();
            deviceList.add(obj);
            // A null placeholder keeps childs the same length as deviceList and makes the check
            // below build this device's rows.
            childs.add(null);
        } else {
            obj = deviceList.get(position);
            // Time since this device's previous result, in nanoseconds. Results 1,499,999 ns apart
            // show as 1 ms in the row, because the row divides by 1,000,000 with integer division.
            obj.timeInterval = result.getTimestampNanos() - obj.timestampNanos;
        }
        obj.timestampNanos = result.getTimestampNanos();
        obj.device = result.getDevice();
        obj.deviceAddress = address;
        // The name in the advertisement wins and the device's cached name is the fallback. When
        // both are empty, localName keeps its earlier value.
        String name = result.getScanRecord().getDeviceName();
        if (TextUtils.isEmpty(name))
            name = obj.device.getName();
        if (!TextUtils.isEmpty(name))
            obj.localName = name;
        obj.rssi = result.getRssi();
        obj.deviceType = obj.device.getType();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These ScanResult getters exist only from Android O, hence the branch.
            obj.isConnectable = result.isConnectable();
            obj.isLegacy = result.isLegacy();
            obj.sid = result.getAdvertisingSid();
            obj.primary_phy = result.getPrimaryPhy();
            obj.secondary_phy = result.getSecondaryPhy();
            obj.data_status = result.getDataStatus();
            obj.txpower = result.getTxPower();
        } else {
            // before O a scan reports legacy advertising on LE 1M only, and not whether it is
            // connectable
            obj.isConnectable = true;
            obj.isLegacy = true;
            obj.sid = ScanResult.SID_NOT_PRESENT;
            obj.primary_phy = BluetoothDevice.PHY_LE_1M;
            obj.secondary_phy = ScanResult.PHY_UNUSED;
            obj.txpower = ScanResult.TX_POWER_NOT_PRESENT;
        }
        byte[] advData = result.getScanRecord().getBytes();
        // The detail rows (and the user's hex/text choices in them) are rebuilt only when the
        // advertising data changes.
        if (childs.get(position) == null || !Arrays.equals(advData, obj.adv_data)) {
            // The bytes are stored on the object before it is parsed and turned into rows, so the
            // rows come from this result's data.
            obj.adv_data = advData;
            obj.parseAdvertisingDetail();
            childs.set(position, obj.toADVSUM_ITEMS());
        }
        // Refilters on every result, so a device can drop out of the shown list, or return to it,
        // as its RSSI moves across the slider range.
        deviceAdapter.notifyDataSetChanged();
    }

    private void connectToServiceActivity(AdvertisingObj adv) {
        // The scan is stopped before the device page opens.
        scanLeDevice(false);
        Intent intent = new Intent(getContext(), ServiceActivity.class);
        intent.putExtra(BondFragment.EXTRA_DEVICE_ADDRESS, adv.deviceAddress);
        intent.putExtra(BondFragment.EXTRA_DEVICE_NAME, adv.localName);
        intent.putExtra(BondFragment.EXTRA_FILE_UUID, "");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** The BONDED page's connect popup, for this device. */
    private void showConnectOptions(View v, AdvertisingObj adv) {
        // Works only while a BondFragment is attached to the same fragment manager; with none
        // attached, the tap does nothing.
        for (Fragment f : getFragmentManager().getFragments())
            if (f instanceof BondFragment)
                ((BondFragment) f).showMenu(v, adv.device);
    }

    /** The device's whole advertising record in hex, then one line per AD structure. */
    private void showRaw(AdvertisingObj adv) {
        StringBuilder raw = new StringBuilder("0x" + ParserUtils.parse2(adv.adv_data));
        for (ScanAdvItem item : adv.advItems)
            raw.append("\nLen ").append(item.Len).append("  Type ").append(item.AD).append("  Value 0x").append(item.Data);
        new AlertDialog.Builder(getActivity())
                .setTitle("RAW data")
                .setMessage(raw)
                .setPositiveButton("OK", null)
                .show();
    }

    /** Hands the device to the main screen's GATT-server page, which saves it as a clone. */
    private void cloneToGattServer(AdvertisingObj adv) {
        // With no GattServerFragment attached, the clone is handed nowhere.
        for (Fragment f : getFragmentManager().getFragments())
            if (f instanceof GattServerFragment)
                ((GattServerFragment) f).addClonedDevice(adv);
    }

    /** Lets the user show a catlog-1 detail row as hex or as text. */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // groupPosition counts shown devices, so the item comes from shownChilds. It is the same
        // object held in childs, so the chosen format survives refiltering.
        final AdvertisingObj.ADVSUB_ITEM item = shownChilds.get(groupPosition).get(childPosition);
        new AlertDialog.Builder(getActivity())
                .setTitle("Select data format")
                .setSingleChoiceItems(new CharSequence[]{"Hex Data ", "Text "}, item.isText ? 1 : 0,
                        (dialog, which) -> {
                            // Index 1 is Text and index 0 is Hex, matching the order of the two
                            // choices.
                            item.isText = which == 1;
                            deviceAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        })
                .show();
        // Returning true marks the click as handled.
        return true;
    }

    private class ScanAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;

        ScanAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /** Keeps to the devices that match the filter; deviceList itself keeps every device. */
        @Override
        public void notifyDataSetChanged() {
            // Both shown lists are cleared and refilled together so their positions stay aligned;
            // shownChilds receives the same row lists that childs holds.
            shownDevices.clear();
            shownChilds.clear();
            for (int i = 0; i < deviceList.size(); i++) {
                if (matches(deviceList.get(i))) {
                    shownDevices.add(deviceList.get(i));
                    shownChilds.add(childs.get(i));
                }
            }
            // The list view redraws only after the shown lists are rebuilt.
            super.notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return shownDevices.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Never null: addScanResult replaces a new device's null placeholder before it
            // notifies.
            return shownChilds.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return shownDevices.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return shownChilds.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, which shift when the filter changes; hasStableIds returning
            // false tells the list view so.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Only catlog 1 rows are enabled, so only they reach onChildClick.
            return shownChilds.get(groupPosition).get(childPosition).catlog == 1;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.adv_group_layout, parent, false);
            // Views are recycled, so every text, colour and listener below is set on each call,
            // for whichever device now holds this position.
            final AdvertisingObj adv = shownDevices.get(groupPosition);

            // beacon name in round brackets, else the known services in square ones
            String beacon = adv.beaconName();
            // The beacon name takes precedence, so known services show in brackets only for
            // devices that are not beacons.
            String detail = beacon.length() != 0 ? "  (" + beacon + ")"
                    : adv.service_supported.length() != 0 ? "  [" + adv.service_supported + "]" : "";
            // The star marks any device with known services, beacon or not. The name is
            // HTML-escaped before Html.fromHtml, so a name holding characters such as < shows as
            // text.
            String star = adv.service_supported.length() != 0 ? "\u2606 " : "";
            ((TextView) convertView.findViewById(R.id.device_name)).setText(Html.fromHtml(
                    "<font color ='#000000'>" + star + TextUtils.htmlEncode(adv.localName) + "</font>"
                            + "<font color ='#FF888888'>" + detail + "</font>"));
            ((TextView) convertView.findViewById(R.id.timeoffset)).setText("\u2194 " + adv.timeInterval / 1000000 + " ms");

            TextView rssiView = (TextView) convertView.findViewById(R.id.rssi);
            rssiView.setText(adv.rssi + "");
            // Bands: -60 and above is dark green, -61 to -80 is navy, -81 to -100 is red, and
            // below that is black; -85 dBm gives red.
            int band = adv.rssi >= -60 ? R.color.darkgreen : adv.rssi >= -80 ? R.color.navyblue
                    : adv.rssi >= -100 ? R.color.red : R.color.black;
            // SRC_IN paints the band colour over the background while keeping the background's
            // shape.
            rssiView.getBackground().setColorFilter(getResources().getColor(band), PorterDuff.Mode.SRC_IN);

            TextView connectable = (TextView) convertView.findViewById(R.id.connectable);
            connectable.setText(adv.isConnectable ? "CONNECTABLE" : "UNCONNECTABLE");
            connectable.setTextColor(adv.isConnectable ? Color.BLACK : Color.GRAY);

            // the scan list has no advertising switch; the ghost button connects
            convertView.findViewById(R.id.advswitch).setVisibility(View.GONE);
            View ghostBtn = convertView.findViewById(R.id.ghostBtn);
            // The connect and options buttons appear only for connectable devices; the options
            // button copies the ghost button's visibility.
            ghostBtn.setVisibility(adv.isConnectable ? View.VISIBLE : View.GONE);
            // adv is final, so each lambda keeps the device this row was bound to.
            ghostBtn.setOnClickListener(v -> connectToServiceActivity(adv));
            View optionBtn = convertView.findViewById(R.id.connectOptionBtn);
            optionBtn.setVisibility(ghostBtn.getVisibility());
            optionBtn.setOnClickListener(v -> showConnectOptions(v, adv));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.adv_child_layout, parent, false);
            final AdvertisingObj.ADVSUB_ITEM item = shownChilds.get(groupPosition).get(childPosition);

            TextView head = (TextView) convertView.findViewById(R.id.info_head);
            // catlog 2 headers are blue; every other catlog is gray.
            head.setTextColor(item.catlog == 2 ? 0xFF138BD1 : Color.GRAY);
            head.setText(Html.fromHtml(item.info_head));
            ((TextView) convertView.findViewById(R.id.info_content)).setText(Html.fromHtml(item.getInfo_content()));

            // the last row of a device carries its CLONE and RAW buttons
            convertView.findViewById(R.id.child_commnad_view).setVisibility(isLastChild ? View.VISIBLE : View.GONE);
            // item.adv leads back to the row's device. The listeners are set on every row, even
            // though only the last row shows the buttons.
            convertView.findViewById(R.id.edit1_btn).setOnClickListener(v -> cloneToGattServer(item.adv));
            TextView rawBtn = (TextView) convertView.findViewById(R.id.edit2_btn);
            // The layout's second button is relabelled RAW here.
            rawBtn.setText("RAW");
            rawBtn.setOnClickListener(v -> showRaw(item.adv));
            return convertView;
        }
    }
}
