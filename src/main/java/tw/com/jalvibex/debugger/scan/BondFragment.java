/*
 * Lists the phone's bonded Bluetooth devices and lets the user act on each one. A row's connect
 * button opens ServiceActivity straight away, while its option button opens a popup to bond,
 * remove a bond, connect with chosen PHYs or auto-connect. onCreateView must run first, since it
 * fills the static mBluetoothAdapter and the deviceList that the adapter reads; refreshBondList
 * later rebuilds that same list in place. Every connect path ends in one launcher, which calls
 * scanLeDevice(false) on MainActivity's scan fragment and passes the address, name, auto-connect
 * flag and PHY mask as intent extras.
 */
package tw.com.jalvibex.debugger.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.service.ServiceActivity;

public class BondFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    private static String TAG = "XXX";
    /**
     * Static, so it is shared by every instance and is set again each time a view is created here;
     * addBondedDevices reads it, so onCreateView must have run first.
     */
    public static BluetoothAdapter mBluetoothAdapter;

    /**
     * The device the open popup belongs to: showMenu sets it and onMenuItemClick reads it, so
     * opening a second popup replaces it.
     */
    private BluetoothDevice mSelectedDev;
    private List<BluetoothDevice> deviceList;
    private BondAdapter deviceAdapter;
    private View fragView;
    /**
     * Set in onAttach and used as the Intent's context when ServiceActivity is launched.
     */
    private Context context;

    /**
     * Keys under which connectToServiceActivity stores the device address, name and file UUID.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRA_FILE_UUID = "FILE_UUID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragView= inflater.inflate(R.layout.fragment_bond, container, false);

        final BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // Stored in the static field that addBondedDevices reads just below, so this assignment
        // must come before that call.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        deviceList = new ArrayList<BluetoothDevice>();
        addBondedDevices();
        ListView lv= (ListView) fragView.findViewById(R.id.bondListView);

        // The adapter holds this same list object, so refreshBondList can clear and refill it and
        // then only needs notifyDataSetChanged.
        deviceAdapter = new BondAdapter(getActivity() , deviceList);
        lv.setAdapter(deviceAdapter);
        // With no bonded devices the list stays empty and this layout is shown instead.
        lv.setEmptyView(fragView.findViewById(R.id.bondemptylayout));
        return fragView;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    public static BondFragment newInstance() {
        BondFragment fragment = new BondFragment();
        return fragment;
    }


    // update bond list
    private void addBondedDevices() {
        // Appends without clearing, so any caller other than onCreateView must clear deviceList
        // first, as refreshBondList does.
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (bondedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : bondedDevices) {
                deviceList.add(device);
            }
        }
    }

    /** Also shown by the scanner's rows, so both pages share this popup and its handling. */
    void showMenu(View v , BluetoothDevice device) {
        PopupMenu popup = new PopupMenu( getActivity() , v);
        mSelectedDev = device;
        // This fragment implements OnMenuItemClickListener
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.connect_popup);

        // Takes the third item of connect_popup as the bond entry; its title follows the device's
        // current bond state each time the popup opens.
        MenuItem bondItem = popup.getMenu().getItem(2);
        if(device.getBondState() == BluetoothDevice.BOND_BONDED){
            bondItem.setTitle("Delete bond information");
        }else{
            bondItem.setTitle("Bond");
        }

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.connect_bond:
                // A null selection does nothing but still reports the click as handled.
                if(mSelectedDev != null) {
                    // remove an existing bond (hidden API, via reflection), otherwise create one
                    if(mSelectedDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                        try {
                            // Any failure to find or invoke removeBond is caught below, logged,
                            // and reported to the user with a short toast.
                            Method m = mSelectedDev.getClass().getMethod("removeBond", (Class[]) null);
                            m.invoke(mSelectedDev, (Object[]) null);
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            Toast.makeText(getActivity(), "Delete bond information failed", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // The boolean result of createBond is not checked, so a refused request
                        // gives no feedback here.
                        mSelectedDev.createBond();
                    }
                }
                return true;

            case R.id.connect_phy:
                connectWithPreferredPhy(mSelectedDev);
                return true;

            case R.id.connect_auto:
                // Auto-connect always asks for LE 1M only.
                connectToServiceActivity(mSelectedDev, true, BluetoothDevice.PHY_LE_1M_MASK);
                return true;

            default:
                return false;
        }
    }

    /**
     * Works on the list passed in rather than its own copy, so changes to deviceList appear after
     * notifyDataSetChanged.
     */
    public class BondAdapter extends BaseAdapter {
        private List<BluetoothDevice> listStorage;
        private LayoutInflater layoutInflater;
        public BondAdapter(Context context, List<BluetoothDevice> customizedListView) {
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listStorage = customizedListView;
        }

        @Override
        public int getCount() {
            return listStorage.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches a row's views in the row's tag, so a recycled row skips findViewById.
         */
        private class ViewHolder {
            TextView devicename;
            TextView bdaddress;
            Button connectView;
            Button connectOptionView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            final BluetoothDevice dev = listStorage.get(position);

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.bond_item, parent, false);
                viewHolder.devicename = (TextView)convertView.findViewById(R.id.bond_device_name);
                viewHolder.bdaddress = (TextView)convertView.findViewById(R.id.bond_bdaddress);
                viewHolder.connectView =(Button) convertView.findViewById(R.id.bond_connect);
                viewHolder.connectOptionView = (Button)convertView.findViewById(R.id.bond_connectOption);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Listeners are set on every call, not only on inflation, because a recycled row may
            // now show a different device and must act on this position's dev.
            viewHolder.connectOptionView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    showMenu(v,dev);
                }
            });

            viewHolder.connectView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    connectToServiceActivity(dev);
                }
            });

            viewHolder.devicename.setText(listStorage.get(position).getName());
            viewHolder.bdaddress.setText(listStorage.get(position).getAddress());
            return convertView;
        }
    }

    /** The user ticks the preferred PHYs; with none ticked the connection asks for LE 1M. */
    private void connectWithPreferredPhy(final BluetoothDevice dev) {
        // Starts with only LE 1M ticked; the listener below keeps this array in step with the
        // ticks.
        final boolean[] checked = {true, false, false};
        new AlertDialog.Builder(getActivity())
                .setTitle("Preferred PHY")
                .setMultiChoiceItems(new CharSequence[]{"LE 1M", "LE 2M", "LE Coded"}, checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Connect", (dialog, which) -> {
                    // Example: with 1M unticked and 2M and Coded ticked, this gives 2 | 4 = 6.
                    // With nothing ticked it gives 0, which the next step replaces with the 1M
                    // mask.
                    int phy = (checked[0] ? BluetoothDevice.PHY_LE_1M_MASK : 0)
                            | (checked[1] ? BluetoothDevice.PHY_LE_2M_MASK : 0)
                            | (checked[2] ? BluetoothDevice.PHY_LE_CODED_MASK : 0);
                    connectToServiceActivity(dev, false, phy != 0 ? phy : BluetoothDevice.PHY_LE_1M_MASK);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Used by a row's connect button: no auto-connect, LE 1M.
     */
    public void connectToServiceActivity(BluetoothDevice dev){
        connectToServiceActivity(dev, false, BluetoothDevice.PHY_LE_1M_MASK);
    }

    private void connectToServiceActivity(BluetoothDevice dev, boolean autoConnect, int phy){
        final Intent intent = new Intent(context, ServiceActivity.class);
        // Calls scanLeDevice(false) on MainActivity's static scan fragment before launching, so
        // that fragment must already exist.
        MainActivity.mScanFragment.scanLeDevice(false);

        intent.putExtra(EXTRA_DEVICE_ADDRESS, dev.getAddress());
        intent.putExtra(EXTRA_DEVICE_NAME, dev.getName());
        intent.putExtra(EXTRA_FILE_UUID, "" );
        intent.putExtra(ServiceActivity.EXTRA_AUTO_CONNECT, autoConnect);
        intent.putExtra(ServiceActivity.EXTRA_PHY, phy);
        startActivity(intent);
        // Needs the fragment to be attached, because getActivity() is dereferenced here.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Clears first because addBondedDevices only appends; without this, every device would be
     * listed twice.
     */
    public void refreshBondList(){
        deviceList.clear();
        addBondedDevices();
        deviceAdapter.notifyDataSetChanged();
    }
}
