/*
 * Lists a Bluetooth LE device's GATT services, characteristics and descriptors in an expandable
 * list, and sends reads, writes, notification toggles and MTU, PHY, priority and RSSI requests
 * through a shared BleCmdManager. startService binds BluetoothLeService and registers a receiver.
 * Once the service is bound it connects, and the receiver turns connect, disconnect, discovery and
 * operation-done broadcasts into UI updates. Discovery rebuilds three collections that the adapter
 * shares, then either reads every attribute (when the file UUID is non-empty) or starts a matching
 * profile fragment. Each completed operation advances the command manager and stores its value in
 * the row found by a concatenated UUID key, and the stored values can be exported as an XML
 * profile.
 */
package tw.com.jalvibex.debugger.service;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.BleCmdManager;
import tw.com.jalvibex.debugger.utility.MyGattResult;
import tw.com.jalvibex.debugger.utility.Request;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;
import tw.com.jalvibex.debugger.utility.Utility;
import tw.com.jalvibex.debugger.utility.parser.ParserUtils;

/**
 * The fragment keeps three linked views of the discovered profile. mGattServiceList holds the
 * adapter's groups, mGattCharacteristics holds the children for each group, and
 * mGattCharacteristicItems is a lookup by UUID key. All three are filled together in
 * displayGattServices.
 */
public class ServiceFragment extends Fragment
{
    /**
     * Keys of the extras read from the host activity's intent in onCreate. Whether the file UUID
     * extra is empty decides which path discovery takes.
     */
    public static final String EXTRA_DEVICE_NAME =      "DEVICE_NAME";
    public static final String EXTRA_DEVICE_ADDRESS =   "DEVICE_ADDRESS";
    public static final String EXTRA_FILE_UUID =        "FILE_UUID";
    public static final String TAG = "SERVICE_XXX";
    private View fragView;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Empty means the live path: services are recognized, a profile fragment is shown and values
     * are parsed with ParserUtils.parse. Non-empty means every attribute is read after discovery,
     * values are stored with parse2, a CCCD defaults to "0000", and dumpXML names its output after
     * this string.
     */
    private String mFileName;
    /**
     * For each service, its characteristic items, each followed by that characteristic's
     * descriptor items, in the order childPos numbers them. The adapter reads this same list
     * object, so it is cleared and refilled but never replaced.
     */
    ArrayList<ArrayList<CharacteristicItem>> mGattCharacteristics;
    ArrayList<BluetoothGattService> mGattServiceList;
    SharedPreferences sp;
    /**
     * Maps the concatenated UUID key from getKey to its row item, so results arriving from the
     * service can find the row to update.
     */
    HashMap<String, CharacteristicItem> mGattCharacteristicItems;
    private ExpandableAdapter servicesAdapter;
    private BleCmdManager mBleCmdManager;
    /**
     * Bytes from the last accepted write dialog. doPropertyOperation reads this field, so it must
     * be set before a write request is added.
     */
    byte[] writeValue;
    /**
     * Typed handles to the app fragment chosen in replaceAppFragment. Only the handle matching
     * mAPP_Fragment's class is set, and update_APP_View and the DFU notifications go through these
     * handles.
     */
    public APP_HTS_Fragment mAPP_HTS_Fragment = null;
    public APP_HRS_Fragment mAPP_HRS_Fragment = null;
    public APP_BPM_Fragment mAPP_BPM_Fragment = null;
    public APP_CSC_Fragment mAPP_CSC_Fragment = null;
    public APP_RSC_Fragment mAPP_RSC_Fragment = null;
    public APP_DFU_Fragment mAPP_DFU_Fragment = null;
    public APP_CGM_Fragment mAPP_CGM_Fragment = null;
    public Fragment mAPP_Fragment = null;
    /**
     * Read from preferences in onCreateView. When true, a row shows its printable value if one is
     * stored; otherwise it shows the raw value.
     */
    boolean mParseKnowValue = false;

    /**
     * Set when the bound service connects and cleared in onServiceDisconnected and onDestroy.
     * gattConnect returns early while it is null.
     */
    private BluetoothLeService mBluetoothLeService = null;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // If initialize fails, the host activity is finished and no connection is attempted.
            // Otherwise the connect call is the first request to the device, and its outcome
            // arrives later as a broadcast to mGattUpdateReceiver.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
            if (!mBluetoothLeService.initialize())
            {
                Log.e(TAG, "Unable to initialize Bluetooth");
                getActivity().finish();
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Android calls this only when the service is lost unexpectedly, not on unbindService.
            // The progress bar is hidden so the UI does not stay in its busy state.
            printMessage("onServiceDisconnected");
            mBluetoothLeService = null;
            ServiceActivity.mProgressbar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * The MTU last requested in request_mtu, 23 until then. The onMtuChanged result in displayData
     * is compared against it.
     */
    private int specifiedMtuSize = 23;
    /**
     * Preferred PHY bit masks and coded option. They are kept between dialogs so that
     * set_prefered_phy can pre-check its boxes with the last choice.
     */
    private int txPhy = BluetoothDevice.PHY_LE_1M_MASK;
    private int rxPhy = BluetoothDevice.PHY_LE_1M_MASK;
    private int phyOpt = BluetoothDevice.PHY_OPTION_NO_PREFERRED;
    /**
     * Set by recognize_services during discovery when a known service and its required
     * characteristics are present. createNewAppFragment and update_APP_View test the health, heart
     * rate, blood pressure, CSC, RSC, DFU and CGM flags in the same order, so both pick the same
     * profile.
     */
    private boolean hasHealthService = false;
    private boolean hasBatteryService = false;
    private boolean hasHeartRateService = false;
    private boolean hasBloodPressureService = false;
    private boolean hasCSCService = false;
    private boolean hasRSCService = false;
    private boolean hasDFUService = false;
    private boolean hasCGMService = false;

    // Handles various events fired by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action handled here carries a MyGattResult under the same extra key. Its
            // status decides whether a success line or an error line is printed.
            final String action = intent.getAction();
            final MyGattResult gr = intent.getExtras().getParcelable("com.example.bluetooth.le.EXTRA_GATT_RESULT");

            // mConnected is 1 when connected and 0 when disconnected; gattConnect sets it to 2
            // while a connect is in progress.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
            {
                ServiceActivity.mConnected = 1;
                ServiceActivity.mServiceBtn.setText("Disconnect");
                ServiceActivity.mProgressbar.setVisibility(View.INVISIBLE);
                if (gr.getStatus() == BluetoothGatt.GATT_SUCCESS)
                {
                    printMessage("Connected to " + mDeviceAddress);
                }
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
            {
                ServiceActivity.mConnected = 0;
                ServiceActivity.mServiceBtn.setText("Connect");
                // A DFU app fragment, if one was started, is told that the link was lost.
                if (mAPP_DFU_Fragment != null)
                {
                    mAPP_DFU_Fragment.notify_disconnect();
                }
                ServiceActivity.mProgressbar.setVisibility(View.INVISIBLE);
                if (gr.getStatus() == BluetoothGatt.GATT_SUCCESS)
                {
                    printMessage("Gatt Disconnected");
                }
                else
                {
                    // A non-success status on disconnect is printed in red with its code and the
                    // name SampleGattAttributes gives it, followed by the plain disconnect line.
                    printMessage(Color.RED,
                            "Error " + gr.getStatus() + ": " + SampleGattAttributes.getErrorName(gr.getStatus()));
                    printMessage("Gatt Disconnected");
                }
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                // The command manager receives the current BluetoothGatt here, before any request
                // for this connection is added, so every request made after discovery runs against
                // it.
                mBleCmdManager.setGatt(mBluetoothLeService.getmBluetoothGatt(), ServiceActivity.mDebugFragment);
                if (gr.getStatus() == BluetoothGatt.GATT_SUCCESS)
                {
                    printMessage("Services Discovered");
                    // The rows are rebuilt before read_all_characteristics is posted, so the items
                    // that its results update already exist in mGattCharacteristicItems.
                    displayGattServices();
                    if (mFileName.length() != 0)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                read_all_characteristics();
                            }
                        });
                    }
                }
            }
            else if ("com.example.bluetooth.le.ACTION_OPER_DONE".equals(action))
            {
                // A completed operation triggers mBleCmdManager.nextRequest. The methods below add
                // several commands but call nextRequest only once, so after that first call, any
                // further nextRequest calls come from here.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mBleCmdManager.nextRequest();
                    }
                });
                displayData(intent);
            }
        }
    };

    public static ServiceFragment newInstance()
    {
        return new ServiceFragment();
    }

    /**
     * Registers for exactly the four actions that onReceive handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_OPER_DONE");
        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The address, name and file UUID come from the activity's intent, not from fragment
        // arguments. They are set here, before the view is built and before any broadcast can use
        // them.
        final Intent intent = getActivity().getIntent();
        mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
        mFileName = intent.getStringExtra(EXTRA_FILE_UUID);
        Log.d("GGG", "mFileName =" + mFileName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // populateList looks up the list view inside fragView, so inflation must come first.
        fragView = inflater.inflate(R.layout.fragment_service, container, false);
        populateList();
        mParseKnowValue = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("key_parse_know_characteristic", true);
        Log.d(TAG, "1.onCreateView");
        return fragView;
    }

    /**
     * Both overloads post to the UI thread, so they can be called from any thread. The text goes
     * to the debug fragment's message area and to the log.
     */
    private void printMessage(final String message)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ServiceActivity.mDebugFragment.printMessage(message);
                Log.d(TAG, message);
            }
        });
    }

    private void printMessage(final int color, final String message)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ServiceActivity.mDebugFragment.printMessage(color, message);
                Log.d(TAG, message);
            }
        });
    }

    /**
     * Keys are plain concatenations of UUID strings with no separator: service plus characteristic
     * for a characteristic, and service plus characteristic plus descriptor for a descriptor. With
     * 36-character UUID strings, a characteristic key is 72 characters long and a descriptor key
     * 108. getKeyFromGattResult builds the same strings from a result, so the two must stay in
     * step.
     */
    public String getKey(final BluetoothGattDescriptor ggd)
    {
        return
                ggd.getCharacteristic().getService().getUuid().toString() +
                        ggd.getCharacteristic().getUuid().toString() +
                        ggd.getUuid().toString();
    }

    public String getKey(final BluetoothGattCharacteristic ggc)
    {
        return
                ggc.getService().getUuid().toString() +
                        ggc.getUuid().toString();
    }

    /**
     * The OK button gets a null listener in the builder and is rewired in onShow, so the dialog
     * stays open on bad input instead of closing on any tap. Values from 23 to 256 inclusive are
     * accepted. "247" is sent as an MTU request, while "300", "abc" or an empty entry only show a
     * toast and leave specifiedMtuSize unchanged.
     */
    public void request_mtu()
    {
        final EditText myinput = new EditText(getActivity());
        final AlertDialog mydialog = new AlertDialog.Builder(getActivity())
                .setTitle("Set Maximum Transfer Unit")
                .setMessage("Input a decimal value (23 - 256):")
                .setView(myinput)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                    }
                })
                .create();
        mydialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button button = mydialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        int temp;
                        boolean isAllGood = false;
                        String strValue = myinput.getText().toString().trim();
                        try
                        {
                            // parseInt throws on non-numeric text. The catch swallows the
                            // exception and leaves isAllGood false, which leads to the toast
                            // below.
                            temp = Integer.parseInt(strValue);
                            if (temp >= 23 && temp <= 256)
                            {
                                specifiedMtuSize = temp;
                                isAllGood = true;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        if (isAllGood)
                        {
                            // specifiedMtuSize is updated before the request is added, so the
                            // later onMtuChanged check compares against this value.
                            mBleCmdManager.addCmd(Request.newMtuRequest(specifiedMtuSize));
                            mBleCmdManager.nextRequest();
                            mydialog.dismiss();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Invalid input data, please revise it.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        mydialog.show();
    }

    /**
     * Uses the same deferred OK-button wiring as request_mtu. The checkboxes start from txPhy and
     * rxPhy, and the radio group starts from phyOpt.
     */
    public void set_prefered_phy()
    {
        final View myview = getLayoutInflater().inflate(R.layout.dialog_pref_phy,null);
        final AlertDialog mydialog = new AlertDialog.Builder(getActivity())
                .setTitle("Set preferred PHY")
                .setView(myview)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                    }
                })
                .create();
        mydialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                final CheckBox cbt1m = (CheckBox) myview.findViewById(R.id.checkbox_tx_phy_1m);
                final CheckBox cbt2m = (CheckBox) myview.findViewById(R.id.checkbox_tx_phy_2m);
                final CheckBox cbtco = (CheckBox) myview.findViewById(R.id.checkbox_tx_phy_coded);
                final CheckBox cbr1m = (CheckBox) myview.findViewById(R.id.checkbox_rx_phy_1m);
                final CheckBox cbr2m = (CheckBox) myview.findViewById(R.id.checkbox_rx_phy_2m);
                final CheckBox cbrco = (CheckBox) myview.findViewById(R.id.checkbox_rx_phy_coded);
                final RadioGroup mrg = (RadioGroup) myview.findViewById(R.id.radiogroup_coded_preferred_method);
                final RadioButton rbs2 = (RadioButton) myview.findViewById(R.id.radiobutton_coded_preferred_s2);
                final RadioButton rbs8 = (RadioButton) myview.findViewById(R.id.radiobutton_coded_preferred_s8);
                final RadioButton rbNa = (RadioButton) myview.findViewById(R.id.radiobutton_coded_preferred_na);

                // Each box reflects one bit of the stored mask. For example, txPhy =
                // PHY_LE_1M_MASK | PHY_LE_2M_MASK checks the 1M and 2M transmit boxes and clears
                // the coded one.
                if ((txPhy & BluetoothDevice.PHY_LE_1M_MASK) > 0) cbt1m.setChecked(true); else cbt1m.setChecked(false);
                if ((txPhy & BluetoothDevice.PHY_LE_2M_MASK) > 0) cbt2m.setChecked(true); else cbt2m.setChecked(false);
                if ((txPhy & BluetoothDevice.PHY_LE_CODED_MASK) > 0) cbtco.setChecked(true); else cbtco.setChecked(false);
                if ((rxPhy & BluetoothDevice.PHY_LE_1M_MASK) > 0) cbr1m.setChecked(true); else cbr1m.setChecked(false);
                if ((rxPhy & BluetoothDevice.PHY_LE_2M_MASK) > 0) cbr2m.setChecked(true); else cbr2m.setChecked(false);
                if ((rxPhy & BluetoothDevice.PHY_LE_CODED_MASK) > 0) cbrco.setChecked(true); else cbrco.setChecked(false);
                if (phyOpt == BluetoothDevice.PHY_OPTION_S2) rbs2.setChecked(true);
                else if (phyOpt == BluetoothDevice.PHY_OPTION_S8) rbs8.setChecked(true);
                else rbNa.setChecked(true);

                Button button = mydialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Each mask is rebuilt by OR-ing the bits of its checked boxes. A
                        // direction with no box checked falls back to PHY_LE_1M_MASK, so a zero
                        // mask is never sent. Checking only coded for receive gives rxPhy =
                        // PHY_LE_CODED_MASK.
                        int temp = 0;
                        if (cbt1m.isChecked()) temp|=BluetoothDevice.PHY_LE_1M_MASK;
                        if (cbt2m.isChecked()) temp|=BluetoothDevice.PHY_LE_2M_MASK;
                        if (cbtco.isChecked()) temp|=BluetoothDevice.PHY_LE_CODED_MASK;
                        if (temp!=0) txPhy = temp; else txPhy = BluetoothDevice.PHY_LE_1M_MASK;
                        temp = 0;
                        if (cbr1m.isChecked()) temp|=BluetoothDevice.PHY_LE_1M_MASK;
                        if (cbr2m.isChecked()) temp|=BluetoothDevice.PHY_LE_2M_MASK;
                        if (cbrco.isChecked()) temp|=BluetoothDevice.PHY_LE_CODED_MASK;
                        if (temp!=0) rxPhy = temp; else rxPhy = BluetoothDevice.PHY_LE_1M_MASK;
                        // Any radio state other than S2 or S8, the N/A button included, maps to
                        // PHY_OPTION_NO_PREFERRED.
                        if (rbs2.isChecked()) phyOpt = BluetoothDevice.PHY_OPTION_S2;
                        else if (rbs8.isChecked()) phyOpt = BluetoothDevice.PHY_OPTION_S8;
                        else phyOpt = BluetoothDevice.PHY_OPTION_NO_PREFERRED;
                        mBleCmdManager.addCmd(Request.newSetPreferedPHY(txPhy, rxPhy, phyOpt));
                        mBleCmdManager.nextRequest();
                        mydialog.dismiss();
                    }
                });
            }
        });
        mydialog.show();
    }

    /**
     * Adds a single command and calls nextRequest at once. The result comes back through
     * ACTION_OPER_DONE and is printed in displayData.
     */
    public void read_phy()
    {
        mBleCmdManager.addCmd(Request.newReadPHY());
        mBleCmdManager.nextRequest();
    }

    /**
     * priority is passed straight into the request with no range check here; the result is
     * reported through the onConnectionUpdated case in displayData.
     */
    public void request_connection_priority(final int priority)
    {
        mBleCmdManager.addCmd(Request.newConnectionPriorityRequest(priority));
        mBleCmdManager.nextRequest();
    }

    public void read_remote_rssi()
    {
        mBleCmdManager.addCmd(Request.newReadRemoteRSSI());
        mBleCmdManager.nextRequest();
    }

    /**
     * Adds an enable request for every characteristic that can notify or indicate. A
     * characteristic with both properties gets only notifications, because the NOTIFY test comes
     * first. With no services, nothing is added and nextRequest is not called.
     */
    public void enable_services()
    {
        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();

        if (gattServices.size() == 0)
        {
            return;
        }

        for (BluetoothGattService gattService : gattServices)
        {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic characteristic : gattCharacteristics)
            {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                {
                    mBleCmdManager.addCmd(Request.newEnableNotificationsRequest(characteristic));
                }
                else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                {
                    mBleCmdManager.addCmd(Request.newEnableIndicationsRequest(characteristic));
                }
            }
        }
        mBleCmdManager.nextRequest();
    }

    /**
     * Adds a read for every characteristic, whatever its properties, and for each of its
     * descriptors, in discovery order, then starts the first one. It runs after discovery when
     * mFileName is non-empty, and displayData stores the results.
     */
    public void read_all_characteristics()
    {
        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();

        if (gattServices.size() == 0)
        {
            return;
        }

        for (BluetoothGattService gattService : gattServices)
        {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic characteristic : gattCharacteristics)
            {
                mBleCmdManager.addCmd(Request.newReadRequest(characteristic));
                List<BluetoothGattDescriptor> gattDescriptors = characteristic.getDescriptors();
                for (final BluetoothGattDescriptor gattDescriptor : gattDescriptors)
                {
                    mBleCmdManager.addCmd(Request.newReadRequest(gattDescriptor));
                }
            }
        }
        mBleCmdManager.nextRequest();
    }

    /*
    Demonstrates how to iterate through the supported GATT Services/Characteristics.
    In this sample, we populate the data structure that is bound to the ExpandableListView
    on the UI.
    */
    private void displayGattServices()
    {
        // The three collections are cleared in place rather than reassigned, because the adapter
        // holds references to the same list objects. notifyDataSetChanged after the refill makes
        // the list show the new contents.
        mGattCharacteristics.clear();
        mGattCharacteristicItems.clear();
        mGattServiceList.clear();
        // groupPos counts services. childPos restarts at zero for each service and counts
        // characteristics and descriptors alike. A service with characteristic A, which has two
        // descriptors, followed by characteristic B gives A = 0, its descriptors 1 and 2, and B =
        // 3.
        int groupPos = 0;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : mBluetoothLeService.getSupportedGattServices())
        {
            int childPos = 0;
            mGattServiceList.add(gattService);
            // Profile recognition runs only when mFileName is empty, so no app fragment is set up
            // on the other path.
            if (mFileName.length()==0) recognize_services(gattService);
            ArrayList<CharacteristicItem> gattCharacteristics = new ArrayList<CharacteristicItem>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic :
                    gattService.getCharacteristics())
            {
                CharacteristicItem mItem = new CharacteristicItem(gattCharacteristic, groupPos, childPos++);
                gattCharacteristics.add(mItem);
                mGattCharacteristicItems.put(getKey(gattCharacteristic), mItem);
                List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                for (final BluetoothGattDescriptor gattDescriptor : gattDescriptors)
                {
                    CharacteristicItem mItem2 =
                            new CharacteristicItem(gattDescriptor, groupPos, childPos++, mFileName.length()!=0);
                    gattCharacteristics.add(mItem2);
                    // A CCCD descriptor is linked back to its characteristic item; alaraming reads
                    // that link to tell whether notifications or indications are on.
                    if (mItem2.isCCD()) mItem.setCcdItem(mItem2);
                    mGattCharacteristicItems.put(getKey(gattDescriptor), mItem2);
                }
            }
            mGattCharacteristics.add(gattCharacteristics);
            groupPos++;
        }
        servicesAdapter.notifyDataSetChanged();

        // Show the application view on the UI thread
        if (mFileName.length()==0)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    replaceAppFragment();
                }
            });
        }
    }

    /*
    Prints response data to the Debug Message Area.
    */
    private void printResponseData(final MyGattResult gr)
    {
        // Result types other than onCharacteristicChanged are labelled as read responses. For a
        // change, the NOTIFY bit of the reported property selects "Notification", and otherwise
        // "Indication" is used. A non-empty printable value is printed again, in quotes, in opaque
        // green (ARGB 0xff008000).
        String msgDesc;
        int property;
        switch (gr.getOperType()) {
            case MyGattResult.onCharacteristicChanged:
                property = gr.getProperty();
                if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    msgDesc = "Notification";
                else
                    msgDesc = "Indication";
                break;
            default:
                msgDesc = "Read response";
                break;
        }
        printMessage(msgDesc + " received from " + gr.getCharUuid().toString() +
                ", value: " + ParserUtils.parse(gr.getValue(), true));
        if (gr.getPrintableValue().length()!=0)
        {
            printMessage(0xff008000, '"' + gr.getPrintableValue() + '"' + " received");
        }
    }

    private String getKeyFromGattResult(final MyGattResult gr)
    {
        // Builds the same string as getKey from the UUIDs in a result and skips any null part. A
        // characteristic result with no descriptor UUID gives service plus characteristic, which
        // matches that characteristic's map entry.
        String key = "";
        if (gr.getServiceUuid()!=null) key += gr.getServiceUuid().toString();
        if (gr.getCharUuid()!=null) key += gr.getCharUuid().toString();
        if (gr.getDescriptorUuid()!=null) key += gr.getDescriptorUuid().toString();
        return key;
    }

    private void displayData(Intent intent)
    {
        final MyGattResult gattResult = intent.getExtras().getParcelable("com.example.bluetooth.le.EXTRA_GATT_RESULT");
        // Any non-success status is printed in red and ends processing here, so failed operations
        // never touch the stored values. Successful results are split by operation type; reads and
        // characteristic changes fall through to the default branch, which updates the matching
        // row.
        if (gattResult.getStatus() != BluetoothGatt.GATT_SUCCESS)
        {
            printMessage(Color.RED,
                    "Error " + gattResult.getStatus() + ": " + SampleGattAttributes.getErrorName(gattResult.getStatus()));
            return;
        }

        switch (gattResult.getOperType())
        {
            case MyGattResult.onPhyRead:
            case MyGattResult.onPhyUpdate:
                printMessage(gattResult.getPrintableValue());
                break;
            case MyGattResult.onConnectionUpdated:
                printMessage(gattResult.getPrintableValue());
                Toast.makeText(getActivity(), gattResult.getPrintableValue(), Toast.LENGTH_SHORT).show();
                break;
            // Checks the negotiated size against specifiedMtuSize. Bytes {0xF7, 0x00} give 247,
            // which is printed normally if 247 was requested. Any other size, such as 185 after
            // asking for 247, is printed in red.
            case MyGattResult.onMtuChanged:
                // The reported MTU is two bytes, little-endian
                if (((gattResult.getValue()[0] & 0xFF) | ((gattResult.getValue()[1] & 0xFF) << 8)) != specifiedMtuSize)
                {
                    printMessage(Color.RED, "Requested MTU not supported." + gattResult.getPrintableValue());
                }
                else
                {
                    printMessage(gattResult.getPrintableValue());
                }
                break;
            case MyGattResult.onReadRemoteRssi:
                printMessage(gattResult.getPrintableValue());
                Toast.makeText(getActivity(), gattResult.getPrintableValue(), Toast.LENGTH_SHORT).show();
                break;
            case MyGattResult.onCharacteristicWrite:
                // Write completions are only forwarded to a started DFU fragment; no message is
                // printed for them here.
                if (mAPP_DFU_Fragment != null)
                {
                    mAPP_DFU_Fragment.notify_status(gattResult);
                }
                break;
            case MyGattResult.onReliableWriteCompleted:
                // Nothing is shown for this operation
                break;
            default:
                // This branch ignores results that carry no value bytes.
                if (gattResult.getValue() != null) {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            printResponseData(gattResult);
                        }
                    });
                    // The key lookup relies on displayGattServices having registered every
                    // characteristic and descriptor of the current discovery under the same key
                    // format.
                    String key = getKeyFromGattResult(gattResult);
                    CharacteristicItem mItem = mGattCharacteristicItems.get(key);
                    // On the live path, a characteristic result also stores its printable form and
                    // is forwarded to the active profile fragment. A descriptor result only
                    // updates its own row.
                    if (gattResult.getDescriptorUuid() == null)
                    {
                        if (mFileName.length()==0)
                        {
                            mItem.setValue(ParserUtils.parse(gattResult.getValue(), true));
                            mItem.setPrintableValue(gattResult.getPrintableValue());
                            getActivity().runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    update_APP_View(gattResult);
                                }
                            });
                        }
                        else
                        {
                            // On the non-empty mFileName path, the parse2 form is stored, and
                            // dumpProfileXML later writes it into the XML.
                            mItem.value = ParserUtils.parse2(gattResult.getValue());
                        }
                    }
                    else
                    {
                        if (mFileName.length()==0)
                        {
                            mItem.setValue(ParserUtils.parse(gattResult.getValue(), true));
                            mItem.setPrintableValue(gattResult.getPrintableValue());
                        }
                        else
                        {
                            mItem.setValue(ParserUtils.parse2(gattResult.getValue()));
                        }
                    }
                    // Refreshes the list so the new value appears in its row.
                    servicesAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * A connect request is ignored while mConnected is 1 or 2, so repeated taps do not start a
     * second attempt. The value 2 marks the attempt until the connected or disconnected broadcast
     * sets 1 or 0. Disconnect changes the button label and asks the service to disconnect; the
     * resulting state change comes back as a broadcast.
     */
    public void gattConnect(boolean enable)
    {
        if (mBluetoothLeService == null) return;
        if (enable)
        {
            if (ServiceActivity.mConnected >= 1) return;
            ServiceActivity.mServiceBtn.setText("Connecting");
            ServiceActivity.mProgressbar.setVisibility(View.VISIBLE);
            ServiceActivity.mConnected = 2;
            boolean result = mBluetoothLeService.connect(mDeviceAddress);
            printMessage("Re-Connect to : " + mDeviceAddress +"(" + result + ")");
            Log.d(TAG, "Connect request result=" + result);
        }
        else
        {
            ServiceActivity.mServiceBtn.setText("Disconnecting");
            mBluetoothLeService.disconnect();
        }
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "1.onPause");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "1.onResume");
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "1.onDestroy");
        super.onDestroy();
        // Both calls share one try block because Android throws if the receiver was never
        // registered or the service never bound, for example when startService did not run. The
        // exception is only logged. The bound service is then stopped and the reference dropped.
        try
        {
            getActivity().unregisterReceiver(mGattUpdateReceiver);
            getActivity().unbindService(mServiceConnection);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.stopSelf();
            mBluetoothLeService = null;
        }
    }

    /**
     * Creates the command manager and the three collections that displayGattServices fills, and
     * gives the adapter those same list objects. It must therefore run before any discovery
     * broadcast arrives.
     */
    public void populateList()
    {
        mBleCmdManager = new BleCmdManager().newInstance();
        mGattServiceList = new ArrayList<BluetoothGattService>();
        mGattCharacteristics = new ArrayList<>();
        mGattCharacteristicItems = new HashMap<String, CharacteristicItem>();
        final ExpandableListView elv = (ExpandableListView) fragView.findViewById(R.id.serviceListView);
        // Keep only one group expanded at a time.
        elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition)
            {
                // Expanding one group collapses every other index, so at most one service is open
                // at a time.
                for (int i=0; i < elv.getCount(); i++)
                    if (groupPosition != i)
                        elv.collapseGroup(i);
            }

        });

        servicesAdapter = new ExpandableAdapter(getActivity(), mGattServiceList, mGattCharacteristics);
        elv.setAdapter(servicesAdapter);
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then
     * initializes it and connects. The receiver is registered in this same call, and Android
     * delivers the bind callback later on the main thread, so the receiver is in place before the
     * connect request is made.
     */
    public void startService()
    {
        printMessage("startService");
        Intent gattServiceIntent = new Intent(this.getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        ServiceActivity.mProgressbar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a comma-separated list of the property names whose bits are set, in a fixed order;
     * the flag tracks whether a separator is needed. READ | NOTIFY gives "Read, Notify", and a
     * mask with none of these bits gives an empty string.
     */
    private String getProperty(final BluetoothGattCharacteristic btGattChar)
    {
        String result = "";
        boolean emtpyFlag = true;
        int charaProp = btGattChar.getProperties();

        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0)
        {
            result += "Broadcast";
            emtpyFlag = false;
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0)
        {
            if (!emtpyFlag) result += ", " + "Read";
            else result += "Read";
            emtpyFlag = false;
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
        {
            if (!emtpyFlag) result += ", " + "Write No Response";
            else result += "Write No Response";
            emtpyFlag = false;
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
        {
            if (!emtpyFlag) result += ", " + "Write";
            else result += "Write";
            emtpyFlag = false;
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
        {
            if (!emtpyFlag) result += ", " + "Notify";
            else result += "Notify";
            emtpyFlag = false;
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)
        {
            if (!emtpyFlag) result += ", " + "Indicate";
            else result += "Indicate";
            emtpyFlag = false;
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0)
        {
            if (!emtpyFlag) result += ", " + "Signed Write";
            else result += "Signed Write";
            emtpyFlag = false;
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0)
        {
            if (!emtpyFlag) result += ", " + "Extended Props";
            else result += "Extended Props";
        }

        return result;
    }

    /**
     * Descriptor rows support only a read, which is added and started at once; any other property
     * value does nothing.
     */
    private void doDescriptorOperation(CharacteristicItem charItem, int property)
    {
        if (mGattCharacteristics == null) return;

        final BluetoothGattCharacteristic characteristic = charItem.gattCharacteristic;

        if (property == BluetoothGattCharacteristic.PERMISSION_READ)
        {
            Log.d(TAG, "2.PROPERTY_READ");
            mBleCmdManager.addCmd(Request.newReadRequest(charItem.getGattDescriptor()));
            mBleCmdManager.nextRequest();
        }
    }

    /**
     * Dispatches on the single property value chosen in getChildView, and a zero value matches no
     * branch. A write sends the current writeValue field, so the write dialog must fill it first.
     * Notify and indicate toggle: if the linked CCCD shows a non-zero value a disable request is
     * sent, and otherwise an enable request.
     */
    private void doPropertyOperation(CharacteristicItem charItem, int property)
    {
        if (mGattCharacteristics == null) return;

        final BluetoothGattCharacteristic characteristic = charItem.gattCharacteristic;

        if (property == BluetoothGattCharacteristic.PROPERTY_READ)
        {
            Log.d(TAG, "PROPERTY_READ");
            mBleCmdManager.addCmd(Request.newReadRequest(characteristic));
            mBleCmdManager.nextRequest();
        } else if ((property & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) > 0) {
            Log.d(TAG, "PROPERTY_WRITE");
            mBleCmdManager.addCmd(Request.newWriteRequest(characteristic, writeValue));
            mBleCmdManager.nextRequest();
        }
        else if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        {
            Log.d(TAG, "PROPERTY_NOTIFY");
            if (charItem.alaraming())
            { mBleCmdManager.addCmd(Request.newDisableNotificationsRequest(characteristic)); }
            else
            { mBleCmdManager.addCmd(Request.newEnableNotificationsRequest(characteristic)); }
            mBleCmdManager.nextRequest();
        }
        else if (property == BluetoothGattCharacteristic.PROPERTY_INDICATE)
        {
            Log.d(TAG, "PROPERTY_INDICATE");
            if (charItem.alaraming())
            { mBleCmdManager.addCmd(Request.newDisableIndicationsRequest(characteristic)); }
            else
            { mBleCmdManager.addCmd(Request.newEnableIndicationsRequest(characteristic)); }
            mBleCmdManager.nextRequest();
        }
    }

    /**
     * Uses the builder's OK listener, so the dialog closes even when the input is refused; only
     * the toast reports the refusal. On success the row shows the tokens joined by single spaces,
     * so "aa   55" becomes "aa 55", and then the write is sent.
     */
    private void showMyDialog(final CharacteristicItem charItem, final int property)
    {
        final EditText input = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle("Write Value")
                .setMessage("Input hex value and Separate byte using space\nEx :aa 55 ff").setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The input is split on runs of whitespace, and each token must be hex.
                        // The cast keeps the low 8 bits, so "aa 55 ff" gives {0xAA, 0x55, 0xFF}
                        // and "1ff" gives 0xFF. Empty input yields one empty token, which is
                        // refused like any other non-hex token and nothing is written.
                        String[] strArray = input.getText().toString().trim().split("\\s+");
                        writeValue = new byte[strArray.length];
                        try
                        {
                            for (int i=0; i<strArray.length; i++)
                            {
                                int n = Integer.valueOf(strArray[i], 16);
                                writeValue[i] = (byte) n;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            Toast.makeText(getActivity(), "Invalid input data, please revise it.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The row shows the value as typed, in hex tokens, rather than a value
                        // read back from the device.
                        charItem.value = TextUtils.join(" ", strArray);
                        servicesAdapter.notifyDataSetChanged();
                        doPropertyOperation(charItem, property);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .show();
    }

    /**
     * A known service counts only when its required characteristics are present. Heart rate needs
     * both the measurement and body sensor location characteristics. DFU needs command, RX and TX.
     * CGM needs the measurement, ops control point and record access control point
     * characteristics.
     */
    private void recognize_services(BluetoothGattService mBluetoothGattService)
    {
        if (mBluetoothGattService.getUuid().equals(SampleGattAttributes.UUID_HEALTH_THERMAL_SERVICE))
        {
            if (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_TEMPERATURE_MSMNT_CHAR) != null)
            {
                hasHealthService = true;
            }
        }
        else if (mBluetoothGattService.getUuid().equals(SampleGattAttributes.UUID_BATTERY_SERVICE))
        {
            if (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_BATTERY_CHAR) != null)
            {
                hasBatteryService = true;
            }
        }
        else if (mBluetoothGattService.getUuid().equals(SampleGattAttributes.UUID_HEART_RATE_SERVICE))
        {
            if ((mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_HR_MSRMT_CHAR) != null) &&
                    (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_BODY_SENSOR_LOC_CHAR) != null))
            {
                hasHeartRateService = true;
            }
        }
        else if (mBluetoothGattService.getUuid().equals(SampleGattAttributes.UUID_BLOOD_PRESSURE_SERVICE))
        {
            if (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_BLOOD_PRESSURE_MSMNT_CHARACTERISTIC) != null)
            {
                hasBloodPressureService = true;
            }
        }
        else if (mBluetoothGattService.getUuid().equals(SampleGattAttributes.UUID_CYCLING_SPEED_AND_CADENCE_SERVICE))
        {
            if (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_CSC_MSRMT_CHAR) != null)
            {
                hasCSCService = true;
            }
        }
        else if (mBluetoothGattService.getUuid().equals(SampleGattAttributes.UUID_RUNNING_SPEED_AND_CADENCE_SERVICE))
        {
            if (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_RSC_MSRMT_CHAR) != null)
            {
                hasRSCService = true;
            }
        }
        else if (mBluetoothGattService.getUuid().equals(SampleGattAttributes.UUID_DFU_SERVICE))
        {
            if ((mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_DFU_CMD_CHAR) != null) &&
                (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_DFU_RX_CHAR) != null) &&
                    (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_DFU_TX_CHAR) != null))
            {
                hasDFUService = true;
            }
        }
        else if (mBluetoothGattService.getUuid().equals(SampleGattAttributes.UUID_CGM_SERVICE))
        {
            if ((mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_CGM_MSRMT_CHAR) != null) &&
                (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_CGM_OPS_CONTROLPOINT_CHAR) != null) &&
                (mBluetoothGattService.getCharacteristic(SampleGattAttributes.UUID_RECORD_ACCESS_CONTROL_POINT) != null))
            {
                hasCGMService = true;
            }
        }
    }

    /**
     * Picks one profile fragment from the first set flag in the chain, so a device with both heart
     * rate and CSC gets the heart rate view. The transaction is executed at once so the fragment
     * is attached before replaceAppFragment starts it. The second tab is renamed to the device
     * name, and it is selected only when the auto-view preference is true (default true). Returns
     * false when no flag matched.
     */
    private boolean createNewAppFragment()
    {
        if (hasHealthService)
        {
            mAPP_Fragment = APP_HTS_Fragment.newInstance();
        }
        else if (hasHeartRateService)
        {
            mAPP_Fragment = APP_HRS_Fragment.newInstance();
        }
        else if (hasBloodPressureService)
        {
            mAPP_Fragment = APP_BPM_Fragment.newInstance();
        }
        else if (hasCSCService)
        {
            mAPP_Fragment = APP_CSC_Fragment.newInstance();
        }
        else if (hasRSCService)
        {
            mAPP_Fragment = APP_RSC_Fragment.newInstance();
        }
        else if (hasDFUService)
        {
            mAPP_Fragment = APP_DFU_Fragment.newInstance();
        }
        else if (hasCGMService)
        {
            mAPP_Fragment = APP_CGM_Fragment.newInstance();
        }
        if (mAPP_Fragment != null)
        {
            FragmentTransaction fragmentTransaction =
                    this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.root_frame, mAPP_Fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
            this.getFragmentManager().executePendingTransactions();
            boolean mAutoView = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean("key_enable_app_auto", true);
            if (mAutoView)
            {
                ServiceActivity.tabLayout.getTabAt(1).setText(mDeviceName).select();
            }
            else
            {
                ServiceActivity.tabLayout.getTabAt(1).setText(mDeviceName);
            }
            return true;
        }
        return false;
    }

    private void replaceAppFragment()
    {
        // An existing app fragment is reused, so a later discovery restarts that fragment instead
        // of adding another. Creation is tried only when no app fragment exists.
        if ((mAPP_Fragment == null) && (!createNewAppFragment())) return;

        // The typed field is set before the start call so update_APP_View and the DFU callbacks
        // can reach the fragment. Each start call receives the device name, the bound service and
        // the shared command manager.
        if (mAPP_Fragment instanceof APP_HTS_Fragment)
        {
            mAPP_HTS_Fragment = (APP_HTS_Fragment) mAPP_Fragment;
            mAPP_HTS_Fragment.start_HTS_application(mDeviceName, mBluetoothLeService, mBleCmdManager);
        }
        else if (mAPP_Fragment instanceof APP_HRS_Fragment)
        {
            mAPP_HRS_Fragment = (APP_HRS_Fragment)mAPP_Fragment;
            mAPP_HRS_Fragment.start_HRS_application(mDeviceName, mBluetoothLeService, mBleCmdManager);
        }
        else if (mAPP_Fragment instanceof APP_BPM_Fragment)
        {
            mAPP_BPM_Fragment = (APP_BPM_Fragment) mAPP_Fragment;
            mAPP_BPM_Fragment.start_BPM_application(mDeviceName, mBluetoothLeService, mBleCmdManager);
        }
        else if (mAPP_Fragment instanceof APP_CSC_Fragment)
        {
            mAPP_CSC_Fragment = (APP_CSC_Fragment) mAPP_Fragment;
            mAPP_CSC_Fragment.start_CSC_application(mDeviceName, mBluetoothLeService, mBleCmdManager);
        }
        else if (mAPP_Fragment instanceof APP_RSC_Fragment)
        {
            mAPP_RSC_Fragment = (APP_RSC_Fragment) mAPP_Fragment;
            mAPP_RSC_Fragment.start_RSC_application(mDeviceName, mBluetoothLeService, mBleCmdManager);
        }
        else if (mAPP_Fragment instanceof APP_DFU_Fragment)
        {
            mAPP_DFU_Fragment = (APP_DFU_Fragment) mAPP_Fragment;
            mAPP_DFU_Fragment.start_DFU_application(mDeviceName, mBluetoothLeService, mBleCmdManager);
        }
        else if (mAPP_Fragment instanceof APP_CGM_Fragment)
        {
            mAPP_CGM_Fragment = (APP_CGM_Fragment) mAPP_Fragment;
            mAPP_CGM_Fragment.start_CGM_application(mDeviceName, mBluetoothLeService, mBleCmdManager);
        }
    }

    /**
     * Forwards a characteristic result to the fragment of the first set flag. It uses the same
     * order as createNewAppFragment, so the result reaches the fragment that replaceAppFragment
     * started.
     */
    private void update_APP_View(MyGattResult gattResult)
    {
        if (hasHealthService)
            mAPP_HTS_Fragment.update_HTS_application(gattResult);
        else if (hasHeartRateService)
            mAPP_HRS_Fragment.update_HRS_application(gattResult);
        else if (hasBloodPressureService)
            mAPP_BPM_Fragment.update_BPM_application(gattResult);
        else if (hasCSCService)
            mAPP_CSC_Fragment.update_CSC_application(gattResult);
        else if (hasRSCService)
            mAPP_RSC_Fragment.update_RSC_application(gattResult);
        else if (hasDFUService)
            mAPP_DFU_Fragment.update_DFU_application(gattResult);
        else if (hasCGMService)
            mAPP_CGM_Fragment.update_CGM_application(gattResult);
    }

    /**
     * Writes the discovered profile as nested service, characteristic and descriptor elements. A
     * characteristic element carries its property mask in decimal and a permission that Utility
     * derives from that mask, and an empty stored value is written as FFFFFFFF. A descriptor
     * element always gets READ | WRITE permission and its stored value unchanged.
     */
    public String dumpProfileXML()
    {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<profile>\n";
        BluetoothGattService ggs = null;
        BluetoothGattCharacteristic ggc = null;
        BluetoothGattDescriptor ggd = null;
        CharacteristicItem mItem;
        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();

        if (gattServices.size() == 0) { return xml; }

        Iterator<BluetoothGattService> serviceIterator = gattServices.iterator();
        while (serviceIterator.hasNext())
        {
            ggs = serviceIterator.next();
            xml += "<service uuid=\"" + ggs.getUuid() + "\">\n";

            List<BluetoothGattCharacteristic> gattCharacteristics = ggs.getCharacteristics();
            Iterator<BluetoothGattCharacteristic> charIterator = gattCharacteristics.iterator();
            while (charIterator.hasNext())
            {
                ggc = charIterator.next();
                // Rows are looked up by the same getKey strings that displayGattServices stored.
                mItem = mGattCharacteristicItems.get(getKey(ggc));
                xml += "<characteristic uuid=\"" + ggc.getUuid() +
                        "\" property=\"" + Integer.toString(ggc.getProperties()) +
                        "\" permission=\"" +
                        Integer.toString(Utility.getPermissionFromProperty(ggc.getProperties())) + "\">";
                xml += ((mItem.value.length() == 0) ? "FFFFFFFF" : mItem.value) + "</characteristic>\n";

                List<BluetoothGattDescriptor> gattDescriptors = ggc.getDescriptors();
                Iterator<BluetoothGattDescriptor> descIterator = gattDescriptors.iterator();
                while (descIterator.hasNext())
                {
                    ggd = descIterator.next();
                    mItem = mGattCharacteristicItems.get(getKey(ggd));
                    xml += "<descriptor uuid=\"" + ggd.getUuid() +
                            "\" permission=\"" + Integer.toString(BluetoothGattDescriptor.PERMISSION_READ |
                            BluetoothGattDescriptor.PERMISSION_WRITE) + "\">";
                    xml += mItem.value + "</descriptor>\n";
                }
            }
            xml += "</service>\n";
        }

        xml += "</profile>\n";
        return xml;
    }

    /**
     * Saves the XML in the app's private files directory as mFileName plus ".xml", replacing any
     * file of that name. A failure is logged with its stack trace and reported in a toast.
     */
    public void dumpXML()
    {
        String xml = dumpProfileXML();
        String mFileXML = mFileName + ".xml";
        try
        {
            FileOutputStream fos = getContext().openFileOutput(mFileXML, Context.MODE_PRIVATE);
            fos.write(xml.getBytes());
            fos.close();
            Log.d("GGG", "Save XML successful");
        }
        catch (Exception e)
        {
            Log.e("GGG", Log.getStackTraceString(e));
            Toast.makeText(getActivity(),"Save XML fail",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One list row, holding either a characteristic (gattDescriptor is null) or one of its
     * descriptors. value is what the row shows by default and what the XML export writes.
     * printableValue is shown instead when it is set and mParseKnowValue is on. groupPos and
     * childPos record where displayGattServices placed the row.
     */
    public class CharacteristicItem
    {
        private BluetoothGattService gattService;
        private BluetoothGattCharacteristic gattCharacteristic;
        private BluetoothGattDescriptor gattDescriptor;
        private CharacteristicItem ccdItem;
        private int groupPos;
        private int childPos;
        private boolean isCCD;
        private String value;
        private String printableValue;

        public CharacteristicItem(BluetoothGattCharacteristic gattCharacteristic, int groupPos, int childPos)
        {
            this.gattCharacteristic = gattCharacteristic;
            this.gattService = gattCharacteristic.getService();
            this.gattDescriptor = null;
            this.ccdItem = null;
            this.groupPos = groupPos;
            this.childPos = childPos;
            this.isCCD = false;
            this.value = "";
            this.printableValue = "";
        }

        /**
         * A CCCD starts with an all-zero value in one of two formats: "0000" when isFromFile is
         * true, and "(0x) 00-00" otherwise. alaraming treats both as off. Other descriptors start
         * with an empty value.
         */
        public CharacteristicItem(BluetoothGattDescriptor gattDescriptor, int groupPos, int childPos, boolean isFromFile)
        {
            this.gattDescriptor = gattDescriptor;
            this.gattCharacteristic = gattDescriptor.getCharacteristic();
            this.gattService = gattCharacteristic.getService();
            this.groupPos = groupPos;
            this.childPos = childPos;
            this.value = "";
            this.printableValue = "";
            if (SampleGattAttributes.UUID_CCCD.equals(gattDescriptor.getUuid()))
            {
                this.isCCD = true;
                this.value = isFromFile ? "0000" : "(0x) 00-00";
            }
            this.ccdItem = null;
        }

        public String getPrintableValue() { return printableValue; }
        public void setPrintableValue(String printableValue) { this.printableValue = printableValue; }
        public BluetoothGattService getGattService() { return gattService; }
        public void setGattService(BluetoothGattService gattService) { this.gattService = gattService; }
        public BluetoothGattCharacteristic getGattCharacteristic() { return gattCharacteristic; }
        public void setGattCharacteristic(BluetoothGattCharacteristic gattCharacteristic) { this.gattCharacteristic = gattCharacteristic; }
        public BluetoothGattDescriptor getGattDescriptor() { return gattDescriptor; }
        public void setGattDescriptor(BluetoothGattDescriptor gattDescriptor) { this.gattDescriptor = gattDescriptor; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
        public int getGroupPos() { return groupPos; }
        public void setGroupPos(int groupPos) { this.groupPos = groupPos; }
        public int getChildPos() { return childPos; }
        public void setChildPos(int childPos) { this.childPos = childPos; }
        public CharacteristicItem getCcdItem() { return ccdItem; }
        public void setCcdItem(CharacteristicItem ccdItem) { this.ccdItem = ccdItem; }
        /**
         * True only when a CCCD is linked and its value matches neither off format. For a
         * characteristic without a CCCD it is always false, so the notify button then always
         * offers to enable.
         */
        public boolean alaraming()
        {
            if (ccdItem == null) return false;
            return !((ccdItem.getValue().equals("(0x) 00-00"))||
                    (ccdItem.getValue().equals("0000")));
        }
        public boolean isCCD() { return isCCD; }
        public void setCCD(boolean CCD) { isCCD = CCD; }
    }

    /**
     * Groups are services and children are CharacteristicItem rows. Both lists are the fragment's
     * own objects, read directly, so their contents change only through displayGattServices
     * followed by notifyDataSetChanged.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter
    {
        /**
         * Reassigned on every getChildView call; the touch listeners created there use the values
         * they captured instead of this field.
         */
        ViewHolder holder;
        Button btConfirm;

        ArrayList<BluetoothGattService> groups ;
        ArrayList<ArrayList<CharacteristicItem>> childs ;
        private Context context;

        private class ViewHolderItem
        {
            TextView ServiceName;
            TextView ServiceUuid;
            TextView ServiceType;
        }

        public ExpandableAdapter(Context context, ArrayList<BluetoothGattService> groups, ArrayList<ArrayList<CharacteristicItem>> childs)
        {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }

        public Object getChild(int groupPosition, int childPosition)
        {
            return childs.get(groupPosition).get(childPosition);
        }

        /**
         * Reuses convertView through the ViewHolder tag. Descriptor rows show only a read button,
         * while characteristic rows show the property text and one button for each supported bit
         * group. The read, write and notify values are captured in finals, so each listener,
         * rebuilt on every bind, acts on this row's item.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            View v = convertView;
            final CharacteristicItem charItem = (CharacteristicItem) getChild(groupPosition, childPosition);
            int charaProp = 0;
            final int readProp;
            final int writeProp;
            final int notifyProp;

            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.characteristic_layout, null);
                holder = new ViewHolder();
                holder.txtChar = (TextView) v.findViewById(R.id.CharName);
                holder.txtChar.setTypeface(holder.txtChar.getTypeface(), Typeface.BOLD);
                holder.txtUuid = (TextView) v.findViewById(R.id.CharUuid);
                holder.txtProperty = (TextView) v.findViewById(R.id.CharProp);
                holder.propertyView = v.findViewById(R.id.propertyView);
                holder.CharValue = (TextView) v.findViewById(R.id.CharValue);
                holder.ReadPropertyBtn = (ImageButton) v.findViewById(R.id.ReadPropertyBtn);
                holder.WritePropertyBtn = (ImageButton) v.findViewById(R.id.WritePropertyBtn);
                holder.NotiIndiPropertyBtn = (ImageButton) v.findViewById(R.id.NotiIndiPropertyBtn);
                holder.descriptors_header = (TextView) v.findViewById(R.id.descriptors_header);
                holder.char_seperator_line = v.findViewById(R.id.char_seperator_line);
                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) v.getTag();
            }
            String tempUUID;
            if (charItem.getGattDescriptor() != null)
            {
                tempUUID = charItem.getGattDescriptor().getUuid().toString();
                holder.txtChar.setText(SampleGattAttributes.findDescriptorUUID_NAME(tempUUID));
            }
            else
            {
                tempUUID = charItem.getGattCharacteristic().getUuid().toString();
                holder.txtChar.setText(SampleGattAttributes.findCharacteristicUUID_NAME(tempUUID));
            }
            holder.txtUuid.setText(SampleGattAttributes.toShortName(tempUUID));

            if (charItem.getGattDescriptor() != null)
            {
                // Each descriptor follows its characteristic, so a descriptor is never at child
                // position 0 and the previous row exists. The header appears only above the first
                // descriptor of a characteristic.
                CharacteristicItem PreviousChildItem = (CharacteristicItem) getChild(groupPosition, childPosition - 1);
                if (PreviousChildItem.getGattDescriptor() == null)
                {
                    holder.descriptors_header.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.descriptors_header.setVisibility(View.GONE);
                }
                holder.WritePropertyBtn.setVisibility(View.GONE);
                holder.NotiIndiPropertyBtn.setVisibility(View.GONE);
                holder.propertyView.setVisibility(View.GONE);
                holder.ReadPropertyBtn.setVisibility(View.VISIBLE);
                writeProp = 0;
                readProp = 0;
                notifyProp = 0;
            }
            else
            {
                holder.descriptors_header.setVisibility(View.GONE);
                holder.propertyView.setVisibility(View.VISIBLE);
                tempUUID = getProperty(charItem.getGattCharacteristic());
                holder.txtProperty.setText(tempUUID);
                charaProp = charItem.getGattCharacteristic().getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0)
                {
                    holder.ReadPropertyBtn.setVisibility(View.VISIBLE);
                    readProp = BluetoothGattCharacteristic.PROPERTY_READ;
                }
                else
                {
                    holder.ReadPropertyBtn.setVisibility(View.GONE);
                    readProp = 0;
                }

                if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE |
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE |
                        BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) > 0)
                {
                    // When several write bits are set, one is chosen in the order no-response,
                    // write, signed. For example, WRITE | WRITE_NO_RESPONSE sends a write without
                    // response.
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                    { writeProp = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE; }
                    else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                    { writeProp = BluetoothGattCharacteristic.PROPERTY_WRITE; }
                    else
                    { writeProp = BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE; }
                    holder.WritePropertyBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.WritePropertyBtn.setVisibility(View.GONE);
                    writeProp = 0;
                }
                if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_NOTIFY |
                        BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0)
                {
                    holder.NotiIndiPropertyBtn.setVisibility(View.VISIBLE);
                    // When both notify and indicate are set, notify is chosen, as in
                    // enable_services. The icon switches to its alarm variant when alaraming
                    // reports the CCCD as on.
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                    {
                        notifyProp = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                        if (charItem.alaraming())
                            holder.NotiIndiPropertyBtn.setImageResource(R.drawable.notification_alarm);
                        else
                            holder.NotiIndiPropertyBtn.setImageResource(R.drawable.notification);
                    }
                    else
                    {
                        notifyProp = BluetoothGattCharacteristic.PROPERTY_INDICATE;
                        if (charItem.alaraming())
                            holder.NotiIndiPropertyBtn.setImageResource(R.drawable.indication_alarm);
                        else
                            holder.NotiIndiPropertyBtn.setImageResource(R.drawable.indication);
                    }
                }
                else
                {
                    holder.NotiIndiPropertyBtn.setVisibility(View.GONE);
                    notifyProp = 0;
                }
            }

            holder.ReadPropertyBtn.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    // ACTION_DOWN returns false so the button can still show its pressed state.
                    // The action runs only on ACTION_UP. Other events, ACTION_CANCEL among them,
                    // are passed on.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        return false;
                    } else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (charItem.getGattDescriptor() != null)
                    {
                        doDescriptorOperation(charItem, BluetoothGattDescriptor.PERMISSION_READ);
                    }
                    else
                    {
                        doPropertyOperation(charItem, readProp);
                    }
                    return true;
                }
            });

            // Uses the same touch filtering as the read button; a tap toggles the subscription
            // through doPropertyOperation.
            holder.NotiIndiPropertyBtn.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        return false;
                    } else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    doPropertyOperation(charItem, notifyProp);
                    return true;
                }
            });

            // The write button only opens the hex input dialog. The write itself is sent from the
            // dialog's OK handler.
            holder.WritePropertyBtn.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        return false;
                    } else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    showMyDialog(charItem, writeProp);
                    return true;
                }
            });

            // The printable value is shown when mParseKnowValue is on and a printable value is
            // stored. Otherwise the raw value is shown, which for a fresh CCCD is its default off
            // string.
            if (mParseKnowValue && (charItem.getPrintableValue().length() != 0))
                holder.CharValue.setText(charItem.getPrintableValue());
            else
                holder.CharValue.setText(charItem.getValue());

            // The separator appears only under the last child of a service, marking the end of the
            // group.
            if (childPosition == getChildrenCount(groupPosition)-1)
            {
                holder.char_seperator_line.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.char_seperator_line.setVisibility(View.INVISIBLE);
            }
            return v;
        }

        public int getChildrenCount(int groupPosition)
        {
            return childs.get(groupPosition).size();
        }

        public Object getGroup(int groupPosition)
        {
            return groups.get(groupPosition);
        }

        public int getGroupCount()
        {
            return groups.size();
        }

        /**
         * A group row shows the service name from SampleGattAttributes, the short form of its
         * UUID, and "Secondary Service" or "Primary Service" according to the service type.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            View v = convertView;
            final ViewHolderItem viewHolder;
            BluetoothGattService serviceItem = (BluetoothGattService) getGroup(groupPosition);
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.service_layout, null);
                viewHolder = new ViewHolderItem();
                viewHolder.ServiceName = (TextView) v.findViewById(R.id.ServiceName);
                viewHolder.ServiceUuid = (TextView) v.findViewById(R.id.ServiceUuid);
                viewHolder.ServiceType = (TextView) v.findViewById(R.id.ServiceType);
                v.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolderItem) v.getTag();
            }
            String tempUUID = serviceItem.getUuid().toString();
            viewHolder.ServiceName.setText(SampleGattAttributes.findServiceUUID_NAME(tempUUID));
            viewHolder.ServiceUuid.setText(SampleGattAttributes.toShortName(tempUUID));
            tempUUID = (serviceItem.getType()==BluetoothGattService.SERVICE_TYPE_SECONDARY) ? "Secondary Service" : "Primary Service";
            viewHolder.ServiceType.setText(tempUUID);
            return v;
        }

        /**
         * Ids are plain positions and hasStableIds is false, so the list does not keep ids across
         * rebuilds.
         */
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        public boolean hasStableIds()
        {
            return false;
        }

        /**
         * Child rows cannot be selected; all interaction goes through the row's buttons.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }


    }

    /**
     * Caches a child row's views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder
    {
        TextView txtChar;
        TextView txtUuid;
        TextView txtProperty;
        View propertyView;
        TextView CharValue;
        ImageButton ReadPropertyBtn;
        ImageButton WritePropertyBtn;
        ImageButton NotiIndiPropertyBtn;
        TextView descriptors_header;
        View char_seperator_line;
    }
}
