/*
 * Lists saved advertising records in an expandable list and can start each as a GATT server that
 * advertises. Records are read from ".advobj" files in app storage, and each record shows as one
 * group whose child rows come from toADVSUM_ITEMS. Turning a group's switch on reads the record's
 * service XML, builds a BluetooheLeServer with those services and starts it; the server is kept in
 * mapServer under the record's fileUuid until it is stopped. deviceList and childs are parallel
 * lists that share an index, and devRecords holds the same child lists keyed by fileUuid.
 * onCreateView must run populateList before restoreClonedDevice, because restoring fills the
 * collections and the adapter that populateList creates.
 */
package tw.com.jalvibex.debugger.advertising;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.scan.AdvertisingObj;
import tw.com.jalvibex.debugger.scan.MainActivity;
import tw.com.jalvibex.debugger.service.ServiceActivity;
import tw.com.jalvibex.debugger.utility.MyGattService;
import tw.com.jalvibex.debugger.utility.Utility;

/**
 * Acts as the delegate for every server it creates, so advertise, connection and attribute
 * callbacks all arrive here and are shown as toasts.
 */
public class GattServerFragment  extends Fragment
        implements BluetooheLeServer.BLEServerDelegate, Values,
        ExpandableListView.OnChildClickListener {
    private static final String LOG_TAG = "Robin";
    public static final String EXTRA_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRA_FILE_UUID = "FILE_UUID";
    /**
     * Default shared preferences, assigned in onCreateView before the first updatePreferences
     * call, which reads every advertising setting from it.
     */
    SharedPreferences sp;

    /**
     * Kept in a field so the choice listener in onChildClick can dismiss the dialog that contains
     * it.
     */
    AlertDialog alertDialog1;
    /**
     * Radio labels for the format dialog: index 0 sets isText to false and index 1 sets it to
     * true, and the preselected index is taken from isText the same way.
     */
    final CharSequence[]values = {"Hex Data ", "Text "};
    // 紀錄目前所有啟作的service blebyte server
    private HashMap<String, BluetooheLeServer> mapServer;

    /**
     * Advertising settings loaded by updatePreferences and copied into each new server by
     * addLeServer, so a change only reaches servers created afterwards; each PHY value is 1, 2 or
     * 3.
     */
    private 	int 		ADV_INTERVAL;
    private 	boolean 	ADV_EXTENTION_ENABLED;
    private 	boolean     ADV_PERIODIC_ENABLED ;
    private 	int 		ADV_PRIMARY_PHY;
    private 	int 		ADV_SECONDARY_PHY;
    private 	int			PERIODIC_ADV_INTERVAL;
    /**
     * Group data for the adapter; the entry at index i belongs with childs.get(i), so every add or
     * remove must touch both lists at the same index.
     */
    public ArrayList<AdvertisingObj> deviceList;
    /**
     * The same child-list objects as in childs, keyed by fileUuid, so a lookup by file name and a
     * lookup by group position reach the same rows.
     */
    private Map<String, List<AdvertisingObj.ADVSUB_ITEM>> devRecords;
    /**
     * One child-row list per group, in the same order as deviceList.
     */
    private List<List<AdvertisingObj.ADVSUB_ITEM>> childs;
    /**
     * Built once in populateList over deviceList and childs; it must be notified after either list
     * changes.
     */
    private ExpandableAdapter deviceAdapter;

    /**
     * Taken from MainActivity in onCreateView; updatePreferences and onAdvertiseSet call it for
     * capability checks.
     */
    BluetoothAdapter 	mBluetoothAdapter;
    /**
     * The server most recently created by start_advertising; earlier servers are reached only
     * through mapServer.
     */
    BluetooheLeServer 	server ;
    /**
     * Scratch objects overwritten on each pass of the build loops in start_advertising.
     */
    BluetoothGattService service;
    BluetoothGattCharacteristic characteristic;
    BluetoothGattDescriptor descriptor;
    /**
     * Service definitions parsed from the XML of the record started last.
     */
    ArrayList<MyGattService> mMyServices;
    /**
     * Root view inflated in onCreateView; populateList finds the list and its empty view inside
     * it.
     */
    private View fragView;

    /**
     * Used by restoreClonedDevice so that only saved records are loaded; the ".xml" service files
     * in the same folder are skipped.
     */
    private class AdvObjFilter implements FilenameFilter {

        public boolean accept(File dir, String name) {
            return (name.endsWith(".advobj"));
        }
    }


    /**
     * Holds the fragment's own list objects rather than copies, so after deviceList or childs
     * change, notifyDataSetChanged redraws from them. As an inner class it also reads mapServer
     * and calls the fragment's start, stop and navigation methods.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter {
        private Context context;
        List<AdvertisingObj> groups;
        List<List<AdvertisingObj.ADVSUB_ITEM>> childs;

        public ExpandableAdapter(Context context,  List<AdvertisingObj> groups, final List<List<AdvertisingObj.ADVSUB_ITEM>> childs) {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Unique only within one group; hasStableIds returns false, so the list does not rely
            // on these ids.
            return childPosition; // 紀錄child object ID,
        }
        private class ViewHolderChild {
            TextView 	info_head;
            TextView 	info_content;
            Button 		edit1Btn;
            Button 		edit2Btn;
            View 		command_view;
        }
        /**
         * Binds one child row and reuses the holder kept in the view tag when the list passes a
         * recycled view.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final AdvertisingObj.ADVSUB_ITEM pAdvSubItem = (AdvertisingObj.ADVSUB_ITEM) getChild(groupPosition, childPosition);
            ViewHolderChild holder = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
                convertView = inflater.inflate(R.layout.adv_child_layout, null);
                holder = new ViewHolderChild();
                holder.info_head = (TextView) convertView.findViewById(R.id.info_head);
                holder.info_content = (TextView) convertView.findViewById(R.id.info_content);
                holder.command_view = convertView.findViewById(R.id.child_commnad_view);
                holder.edit1Btn = (Button) convertView.findViewById(R.id.edit1_btn);
                holder.edit2Btn = (Button) convertView.findViewById(R.id.edit2_btn);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolderChild)convertView.getTag();
            }

            // Rows whose catlog is 2 get the blue header; all others stay gray.
            int color = Color.GRAY;
            if( pAdvSubItem.catlog == 2)
                color = 0xFF138BD1;
            holder.info_head.setTextColor(color);
            // Both texts are parsed as HTML, so any markup inside the item strings is rendered
            // rather than shown as plain text.
            holder.info_head.setText(Html.fromHtml(pAdvSubItem.info_head));
            holder.info_content.setText(Html.fromHtml(pAdvSubItem.getInfo_content()));
            // 最後一個child 顯示 button or not
            if ( childPosition == getChildrenCount(groupPosition)-1) {
                holder.command_view.setVisibility(View.VISIBLE);
                holder.edit1Btn.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cloneToAnotherAdv(pAdvSubItem.adv);
                    }
                });
                holder.edit2Btn.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        connectToServiceEditActivity(pAdvSubItem.adv);
                    }
                });
            }else{
                // Hidden explicitly, because a recycled view may last have been a group's final
                // row with its buttons showing.
                holder.command_view.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Only catlog 1 rows are reported as selectable; onChildClick separately ignores catlog 0.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return ((AdvertisingObj.ADVSUB_ITEM) getChild(groupPosition, childPosition)).catlog == 1;
        }


        @Override
        public int getChildrenCount(int groupPosition) {
            return childs.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        private class ViewHolderGroup {
            TextView 	devicenameView;
            TextView 	timeoffsetView;
            TextView 	rssiView;
            TextView 	connectAbleView;
            Switch  	advswitch;
            ImageButton ghostBtn;
        }

        /**
         * Binds a group header from its AdvertisingObj, reusing the tagged holder for recycled
         * views.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final ViewHolderGroup viewHolder;
            final AdvertisingObj adv = (AdvertisingObj) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.adv_group_layout, null);
                viewHolder = new ViewHolderGroup();
                viewHolder.devicenameView = convertView.findViewById(R.id.device_name);
                viewHolder.rssiView = convertView.findViewById(R.id.rssi);
                viewHolder.connectAbleView = convertView.findViewById(R.id.connectable);
                viewHolder.advswitch = convertView.findViewById(R.id.advswitch);
                viewHolder.timeoffsetView = convertView.findViewById(R.id.timeoffset);
                viewHolder.ghostBtn = convertView.findViewById(R.id.ghostBtn);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolderGroup) convertView.getTag();
            }

            // The checked state comes from mapServer each time the row is bound, so it shows
            // whether a server for this record is actually registered.
            viewHolder.advswitch.setChecked(mapServer.containsKey(adv.fileUuid));
            // By the time onClick runs, the click has already toggled the switch, so isChecked
            // gives the state the user asked for.
            viewHolder.advswitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.advswitch.isChecked()) {
                        // Refuses only when more than six servers are already registered: with six
                        // in the map a seventh still starts, and with seven the switch is turned
                        // back off.
                        if (mapServer.size() > 6) {
                            viewHolder.advswitch.setChecked(false);
                        } else {
                            start_advertising(adv);
                        }
                    } else {
                        stop_advertising(adv);
                    }
                }

            });
            String android_name = adv.fileUuid;
            String beaconName = "<font color ='#FF888888'>  (" + adv.beaconName() + ")</font>";
            // Suffix choice: the beacon name in parentheses; if that is empty, the supported
            // services in brackets; if that is empty too, nothing.
            if( adv.beaconName().length() == 0) {// no beacon info, show supported services
                 beaconName = "<font color ='#FF888888'>  [" + adv.service_supported + "]</font>";
                if( adv.service_supported.length() == 0)
                    beaconName="";
            }
            String remote_star = "";
            // A star marks records that list services.
            if( adv.service_supported.length() != 0)  // 有service
                remote_star = "\u2606 ";
            String showName = "<font color ='#000000'>" + remote_star + android_name + "</font>" + beaconName;
            viewHolder.devicenameView.setText(Html.fromHtml(showName));
            // The interval is divided by 1,000,000 before the "ms" label, so 150,000,000 shows as
            // "150 ms"; integer division drops any remainder.
            viewHolder.timeoffsetView.setText("\u2194 " + adv.timeInterval/1000000 +" ms");
            int rssi = adv.rssi;
            viewHolder.rssiView.setText(rssi+"");
            // Colors the RSSI badge in bands: -60 and above green, -61 to -80 navy, -81 to -100
            // red, lower black. For example -85 gives red.
            Drawable drawable = viewHolder.rssiView.getBackground();
            if( rssi >= -60) {
                drawable.setColorFilter(getResources().getColor(R.color.darkgreen), PorterDuff.Mode.SRC_IN);
            }else if( rssi >= -80) {
                drawable.setColorFilter(getResources().getColor(R.color.navyblue), PorterDuff.Mode.SRC_IN);
            }else if( rssi >= -100) {
                drawable.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
            }else
                drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);

            if (adv.isConnectable) {
                viewHolder.connectAbleView.setText("CONNECTABLE");
                viewHolder.connectAbleView.setTextColor(Color.BLACK);
            } else {
                viewHolder.connectAbleView.setText("UNCONNECTABLE");
                viewHolder.connectAbleView.setTextColor(Color.GRAY);
            }
            // The ghost button opens ServiceActivity for this record.
            viewHolder.ghostBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectToServiceActivity(adv);
                }
            });


            // Non-connectable records get no switch, so they can never be started from the list.
            viewHolder.advswitch.setVisibility(adv.isConnectable?View.VISIBLE:View.GONE);

            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * Factory with no arguments; the fragment needs no setup before onCreateView.
     */
    public static GattServerFragment newInstance() {
        return new GattServerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragView = inflater.inflate(R.layout.gattserver_fragment, container, false);
        // Must be set before updatePreferences, which calls it on API 26 and above.
        mBluetoothAdapter = MainActivity.mBluetoothAdapter;
        // Creates the collections and adapter that restoreClonedDevice appends to below.
        populateList();
        // setting default value
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_main, true);


        // Default values are written just above with readAgain true, so the keys read in
        // updatePreferences are present.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        updatePreferences();
        // Runs last so the restored records go into the adapter that is already bound.
        restoreClonedDevice();
        return fragView;
    }
    /**
     * Reads the advertising settings, then on API 26+ lowers any the adapter cannot do. Numeric
     * settings are stored as strings; a stored value that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public void updatePreferences(){

        // Both interval defaults are the string "1600" when the key is missing.
        ADV_INTERVAL = Integer.parseInt( sp.getString("key_adv_interval", "1600")) ;
        ADV_PRIMARY_PHY = Integer.parseInt( sp.getString("key_primary_adv_phy_type", "1")) ;
        ADV_SECONDARY_PHY = Integer.parseInt( sp.getString("key_secondary_adv_phy_type", "1")) ;
        ADV_EXTENTION_ENABLED = sp.getBoolean("key_adv_mode", false);
        ADV_PERIODIC_ENABLED = sp.getBoolean("key_enable_periodic_adv", false);
        PERIODIC_ADV_INTERVAL = Integer.parseInt( sp.getString("key_padv_interval", "1600")) ;
        /*
         *  Select the PHYs you want to support
         *  Check capabilities
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Periodic and extended advertising are switched off when the controller reports no
            // support; below API 26 the values stay as read.
            if( !mBluetoothAdapter.isLePeriodicAdvertisingSupported())
                ADV_PERIODIC_ENABLED = false;
            if( !mBluetoothAdapter.isLeExtendedAdvertisingSupported())
                ADV_EXTENTION_ENABLED = false;

            // 1 = LE 1M, 2 = LE 2M, 3 = LE Coded
            if( ADV_PRIMARY_PHY == 2   && !mBluetoothAdapter.isLe2MPhySupported())
                ADV_PRIMARY_PHY = 1; // reset
            if( ADV_PRIMARY_PHY == 3   && !mBluetoothAdapter.isLeCodedPhySupported())
                ADV_PRIMARY_PHY = 1; // reset

            // The secondary PHY falls back the same way: a stored 3 on an adapter without LE Coded
            // becomes 1.
            if( ADV_SECONDARY_PHY == 2   && !mBluetoothAdapter.isLe2MPhySupported())
                ADV_SECONDARY_PHY = 1;
            if( ADV_SECONDARY_PHY == 3   && !mBluetoothAdapter.isLeCodedPhySupported())
                ADV_SECONDARY_PHY = 1;

        }
    }


    /**
     * Creates fresh, empty collections and binds the adapter to them. Anything that reads
     * mapServer, deviceList or childs must run after this.
     */
    private void populateList() {
        mapServer = new HashMap<>();
        devRecords = new HashMap<>();
        deviceList = new ArrayList<>();
        childs = new ArrayList<List<AdvertisingObj.ADVSUB_ITEM>>();

        final ExpandableListView elv = fragView.findViewById(R.id.advListView);
        // Keeps one group open at a time by collapsing every other index below elv.getCount()
        // whenever a group expands.
        elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                //parent ListView 關閉其他 Group
                for(int i =0 ; i < elv.getCount() ; i++){
                    if (groupPosition!= i)
                        elv.collapseGroup(i);
                }
            }
        });
        // Long press deletes a record. The flat position is turned into a group index, so a long
        // press on a child row deletes its whole group. Advertising is stopped first so no server
        // is left running for a record that no longer exists.
        elv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(elv.getExpandableListPosition(position));
                if (mapServer.containsKey(deviceList.get(groupPosition).fileUuid))
                    stop_advertising(deviceList.get(groupPosition));
                if( devRecords.containsKey( deviceList.get(groupPosition).fileUuid)) {
                    devRecords.remove(deviceList.get(groupPosition).fileUuid);
                }

                // Failures while deleting files are only logged; the record is still removed from
                // the list below.
                try {
                    File advfile = new File(getContext().getFilesDir().getCanonicalPath(),
                            deviceList.get(groupPosition).fileUuid+ ".advobj" );
                    File xmlfile = new File(getContext().getFilesDir().getCanonicalPath(),
                            deviceList.get(groupPosition).fileUuid+ ".xml" );
                    if(advfile.exists())  advfile.delete();
                    if(xmlfile.exists())  xmlfile.delete();
                }catch (Exception ex){
                    Log.e(LOG_TAG, Log.getStackTraceString(ex));
                }



                // Both parallel lists lose the same index so that the remaining groups keep their
                // own child rows.
                childs.remove(groupPosition);
                deviceList.remove(groupPosition);
                deviceAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(),
                        "Item and file removed successful.",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // The adapter shares these list objects, which is why later in-place edits show after a
        // notify.
        deviceAdapter = new ExpandableAdapter(getActivity(), deviceList, childs );
        elv.setAdapter(deviceAdapter);
        elv.setEmptyView(fragView.findViewById(R.id.serviceemptylayout));
        elv.setChildIndicator(null);
        // The transparent divider leaves no visible line between child rows.
        elv.setChildDivider(getResources().getDrawable(R.color.transparent));
        // Child taps go to onChildClick in this fragment.
        elv.setOnChildClickListener(this);
    }

    /**
     * Registers the server under fileUuid before any services are added or advertising starts, so
     * the group switch reads as on from this point even if the later steps fail.
     */
    private BluetooheLeServer  addLeServer(String fileUuid) {

        BluetooheLeServer blebyteServer = new BluetooheLeServer(getActivity(), this);
        blebyteServer.advExtentionSetting(ADV_INTERVAL, ADV_EXTENTION_ENABLED, ADV_PERIODIC_ENABLED, ADV_PRIMARY_PHY,
                ADV_SECONDARY_PHY, PERIODIC_ADV_INTERVAL);

        mapServer.put(fileUuid, blebyteServer);
        return blebyteServer;
    }

    /**
     * Starts a server for one record. It stops scanning and reloads preferences, then builds each
     * service from the record's XML (descriptors, then characteristics, then the service) and
     * starts advertising. If readXml returns null it returns before any server is created or
     * registered.
     */
    public void start_advertising(AdvertisingObj obj) {
        showToast("start_advertising");

        MainActivity.mScanFragment.scanLeDevice(false);
        // Reloaded here so that settings changed since the last start apply to this server.
        updatePreferences();
        mMyServices = Utility.readXml(getContext(), obj.fileUuid);
        if(mMyServices == null){
            return;
        }

        server = addLeServer(obj.fileUuid); // 設定advertising parameter & create server
        for (MyGattService s : mMyServices) {

            UUID serviceUuid = UUID.fromString(s.getUuid() );
            ArrayList<BluetoothGattCharacteristic> chars = new ArrayList<>();
            for (MyGattService.CharDes ch : s.getItems()) {
                UUID charUuid = UUID.fromString(ch.getUuid());
                ArrayList<BluetoothGattDescriptor> descs = new ArrayList<>();
                for (MyGattService.CharDes desc : ch.getItems()) {
                    UUID descId = UUID.fromString(desc.getUuid());
                    // Descriptors are built first because buildCharacteristic takes the finished
                    // descriptor list.
                    descriptor = server.buildDescriptor(descId, desc.getPermission());
                    descs.add(descriptor);
                    // The value is set after the descriptor is added to the list, which works
                    // because the list holds the same object.
                    descriptor.setValue(desc.getValueArray());
                }
                // Each characteristic gets its property and permission values from the XML entry,
                // together with the descriptors just built.
                characteristic = server.buildCharacteristic(charUuid, descs, ch.getProperty(), ch.getPermission());
                chars.add(characteristic);
                characteristic.setValue(ch.getValueArray());
            }

            //primary or secondary
            service = server.buildService(serviceUuid, BluetooheLeServer.ServiceType.Primary, chars);
            // Each parsed service is added to the same server before advertising starts below.
            server.addService(service);

        }
        // The extended start is used only on API 26+ with extension enabled; every other case uses
        // startServer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//  advertising set parameter reflect

            if (ADV_EXTENTION_ENABLED)
                // 以目前預設功能為主
                server.startServerO(obj);// 新增 "長廣播功能"
            else
                server.startServer(obj);
        }else
            server.startServer(obj);
    }

    /**
     * Stops and unregisters the server for one record; an unknown fileUuid does nothing. The stop
     * method is chosen from the current ADV_EXTENTION_ENABLED, so that flag must still hold the
     * value it had when this server was started.
     */
    public void stop_advertising(AdvertisingObj obj) {
        showToast("stop_advertising");
        BluetooheLeServer s= mapServer.get(obj.fileUuid);
        if( s != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ADV_EXTENTION_ENABLED)
                    s.stopServerO();// 給 8.0 使用
                else
                    s.stopServer();
            }else
                s.stopServer();
            // Removed only after stopping, so the switch shows off once the server has been told
            // to stop.
            mapServer.remove(obj.fileUuid);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every registered server gets stopServer, whatever start method it used, and then the map
        // is emptied.
        Iterator<Map.Entry<String, BluetooheLeServer>> iterator = mapServer.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, BluetooheLeServer> next = iterator.next();
            BluetooheLeServer s = next.getValue();
            s.stopServer();
        }
        mapServer.clear();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Posts the toast to the UI thread so that delegate callbacks arriving on other threads can
     * call it.
     */
    void showToast(final String strMsg) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), strMsg, Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    public void onAdvertise(final BluetooheLeServer.AdvertiseError advertiseError) {
        showToast("Advertise result "+advertiseError.name());
    }


    /**
     * The type code picks a step: 1 sets periodic parameters when the adapter supports it and the
     * setting is on, 5 sets periodic data, 6 enables periodic advertising, and any other code only
     * shows the toast.
     */
    @Override
    public void onAdvertiseSet(int type, final AdvertisingSet advertisingSet, int state) {
        showToast("onAdvertiseSet result: "+state);
        switch(type) {
            case 1:
                // check setting not null
                if (mBluetoothAdapter.isLePeriodicAdvertisingSupported() && ADV_PERIODIC_ENABLED ) {
                    advertisingSet.setPeriodicAdvertisingParameters(
                            new PeriodicAdvertisingParameters.Builder()
                                    .setIncludeTxPower(true)
                                    .setInterval(PERIODIC_ADV_INTERVAL)
                                    .build());
                }
                break;
            case 5:
                // The service data is put under a new random UUID on each call.
                advertisingSet.setPeriodicAdvertisingData( new AdvertiseData.Builder()
                        .addServiceData( new ParcelUuid(UUID.randomUUID()),
                                "Without disabling the advertiser first, you can set the data, if new data is less than 251 bytes long."
                                        .getBytes())
                        .build());
                break;
            case 6:
                advertisingSet.setPeriodicAdvertisingEnabled(true);
                break;
        }
    }


    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        showToast(device.getName() + " connected" );
    }
    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        showToast(device.getName()+  " disconnected" );
    }
    @Override
    public void onCharacteristicChangedServer(BluetoothGattCharacteristic characteristic) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    @Override
    public void onDescriptorChanged(final BluetoothGattDescriptor d) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Writes each byte as an unsigned decimal between brackets. For example {0x01, (byte)0xFF}
     * becomes "[1,255]". An empty array gives "[]", and for longer arrays the trailing comma is
     * cut before the closing bracket.
     */
    public String bytesToString(byte[] bytes) {
        int length = bytes.length;
        if (length == 0) {
            return "[]";
        }
        String string = "[";
        for (int i = 0; i < length; i++) {
            string = string + (bytes[i] & 0xFF);
            string = string + ",";
        }
        string = string.substring(0, string.length() - 1) + "]";
        return string;
    }


    /**
     * Rows whose catlog is 0 are left to the list (returns false). Any other row opens a dialog
     * that switches that item between hex and text display.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        final AdvertisingObj.ADVSUB_ITEM pAdvSubItem = childs.get(groupPosition).get(childPosition);
        if( pAdvSubItem.catlog == 0)
            return false;
        final AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
        //設定Dialog的標題
        builder.setTitle("Select data format");

        //設定Radio的項目為可選狀態(一維陣列要設定陣列長度)
        builder.setSingleChoiceItems(values,  pAdvSubItem.isText? 1:0, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // With only two labels, which is always 0 or 1.
                if( which == 0){
                    pAdvSubItem.isText = false;
                }else if(which ==1){
                    pAdvSubItem.isText = true;
                }
                // isText is changed on the shared item object, so a notify is enough to redraw the
                // row in the new format.
                deviceAdapter.notifyDataSetChanged();
                alertDialog1.dismiss();
            }
        });
        alertDialog1 = builder.create();
        alertDialog1.show();
        return true;
    }

    /**
     * Opens ServiceActivity with the record's address, name and fileUuid, then slides it in from
     * the right.
     */
    public void connectToServiceActivity(AdvertisingObj obj) {
            Intent intent = new Intent(getContext(), ServiceActivity.class);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, obj.deviceAddress);
            intent.putExtra(EXTRA_DEVICE_NAME, obj.localName);
            intent.putExtra(EXTRA_FILE_UUID, obj.fileUuid);

            startActivity(intent);
            getActivity().overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
            );

    }

    /**
     * Opens the service editor only when the record's XML exists and is readable in app storage;
     * otherwise it shows a toast instead.
     */
    public void connectToServiceEditActivity(AdvertisingObj obj) {
        File xmlFile = new File( getContext().getFilesDir().toString(), obj.fileUuid + ".xml");
        if( xmlFile.canRead()) {
            Intent intent = new Intent(getContext(), ServiceEditActivity.class);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, obj.deviceAddress);
            intent.putExtra(EXTRA_DEVICE_NAME, obj.localName);
            intent.putExtra(EXTRA_FILE_UUID, obj.fileUuid);

            startActivity(intent);
            getActivity().overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
            );
        }else{
            Toast.makeText(getActivity(), "GHOST service data first...", Toast.LENGTH_SHORT).show();
        }
    }
    // behavior of two buttons
    public void cloneToAnotherAdv(AdvertisingObj obj) {
        // Clones a record under a new unique file prefix. It adds the clone to the list, writes
        // its ".advobj" file and copies the source's service XML. The clone is shown even if the
        // save below fails.
        AdvertisingObj newObj = obj.Copy();
        String dirPath = getContext().getFilesDir().toString() ;
        // The prefix becomes both the file name stem and the clone's fileUuid, which later code
        // uses as the mapServer key and the XML name.
        String commFilePrefix = Utility.getUniqueFilePrefix(dirPath , newObj.localName);
        String commFileName = commFilePrefix + ".advobj";
        newObj.fileUuid = commFilePrefix;
        deviceList.add(newObj);
        List<AdvertisingObj.ADVSUB_ITEM>  childList = new ArrayList<>();
        for( AdvertisingObj.ADVSUB_ITEM item: newObj.toADVSUM_ITEMS())
            childList.add(item);

        childs.add(childList);
        devRecords.put( newObj.fileUuid , childList);
        deviceAdapter.notifyDataSetChanged();

        final String fileName = commFileName;
        // Field order here must match the read order in restoreClonedDevice and in addClonedDevice
        // exactly; a new field has to go in at the same position in all three.
        try (FileOutputStream fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeUTF(newObj.localName);
            os.writeUTF(newObj.deviceAddress);
            // The byte count is written before the bytes so the reader can size its array.
            os.writeInt(newObj.adv_data.length);
            for(int ii=0;ii<newObj.adv_data.length;ii++)
                os.writeByte(newObj.adv_data[ii]);
            os.writeInt(newObj.deviceType);
            os.writeInt(newObj.txpower);
            os.writeInt(newObj.rssi);
            os.writeBoolean(newObj.isConnectable);

            os.writeBoolean(newObj.isLegacy);
            os.writeInt(newObj.sid);
            os.writeInt(newObj.primary_phy);
            os.writeInt(newObj.secondary_phy);
            os.writeInt(newObj.data_status);
            os.flush();
            os.close();
            fos.flush();
            fos.close();
            Toast.makeText(getActivity(), "Save advobj success: "+ getContext().getFilesDir().getCanonicalFile().toString() + "/" + fileName,
                    Toast.LENGTH_SHORT).show();

        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, Log.getStackTraceString(ex));

            Toast.makeText( getActivity(), "Save fail", Toast.LENGTH_SHORT).show();
        }
        // 處理service XML
        File xmlsourceFile = new File( getContext().getFilesDir().toString(), obj.fileUuid + ".xml");
        File xmldestFile = new File( getContext().getFilesDir().toString(), newObj.fileUuid + ".xml");
        // The XML is copied only when the source exists and can be read; otherwise the clone has
        // no service file.
        if(xmlsourceFile.isFile() && xmlsourceFile.canRead()){
            try {
                Utility.copyFile( xmlsourceFile, // source
                        xmldestFile );
                Toast.makeText(getActivity(), "Copy XML success: "+
                        getContext().getFilesDir().getCanonicalFile().toString() + "/" + xmldestFile,
                        Toast.LENGTH_SHORT).show();
            }catch( Exception ex){
                Log.e(LOG_TAG, Log.getStackTraceString(ex));
            }
        }

    }
    /**
     * Adds a record from an outside AdvertisingObj and saves it in the same format as
     * cloneToAnotherAdv, but copies no service XML. An empty localName makes charAt(-1) throw
     * StringIndexOutOfBoundsException.
     */
    public void addClonedDevice(AdvertisingObj obj) {
        AdvertisingObj newObj = obj.Copy();
        // One trailing NUL is dropped for the file prefix only; "Beacon\0" gives "Beacon", while
        // the saved localName keeps the NUL.
        String android_name = newObj.localName.charAt(newObj.localName.length()-1)=='\0'?
                newObj.localName.substring(0, newObj.localName.length()-1) :
                newObj.localName;

        String dirPath = getContext().getFilesDir().toString() ;
        String commFilePrefix = Utility.getUniqueFilePrefix(dirPath , android_name);
        String commFileName = commFilePrefix + ".advobj";
        newObj.fileUuid = commFilePrefix;
        // Reset so the new record shows an interval of 0 ms.
        newObj.timeInterval = 0;

        deviceList.add(newObj);
        List<AdvertisingObj.ADVSUB_ITEM>  childList = new ArrayList<>();
        for( AdvertisingObj.ADVSUB_ITEM item: newObj.toADVSUM_ITEMS())
            childList.add(item);

        childs.add(childList);
        devRecords.put( newObj.fileUuid , childList);
        deviceAdapter.notifyDataSetChanged();

        final String fileName = commFileName;
        // Same field layout as cloneToAnotherAdv, so restoreClonedDevice can read either file.
        try (FileOutputStream fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeUTF(newObj.localName);
            os.writeUTF(newObj.deviceAddress);
            os.writeInt(newObj.adv_data.length);
            for(int ii=0;ii<newObj.adv_data.length;ii++)
                os.writeByte(newObj.adv_data[ii]);
            os.writeInt(newObj.deviceType);
            os.writeInt(newObj.txpower);
            os.writeInt(newObj.rssi);
            os.writeBoolean(newObj.isConnectable);

            os.writeBoolean(newObj.isLegacy);
            os.writeInt(newObj.sid);
            os.writeInt(newObj.primary_phy);
            os.writeInt(newObj.secondary_phy);
            os.writeInt(newObj.data_status);
            os.flush();
            os.close();
            fos.flush();
            fos.close();
            Toast.makeText(getActivity(), "Save successful",
                    Toast.LENGTH_SHORT).show();

        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, Log.getStackTraceString(ex));

            Toast.makeText( getActivity(), "Save fail: " + fileName, Toast.LENGTH_SHORT).show();

        }



    }
    /**
     * Loads every saved ".advobj" file, oldest first, into the list. A file that fails to read is
     * skipped with a toast, and the adapter is notified once after the loop.
     */
    public void restoreClonedDevice() {
        try {
            File[] files = getContext().getFilesDir().listFiles( new AdvObjFilter());
            if(files.length != 0) {
                Arrays.sort(files, new Comparator<File>()
                {
                    public int compare(File f1, File f2)
                    {
                        // Returns the sign of the time difference instead of casting a long
                        // difference to int.
                        long diff = f1.lastModified() - f2.lastModified();
                        return diff < 0 ? -1 : diff == 0 ? 0 :+ 1;
                    }
                });

                // Each file is read in its own try block: a file that fails to read is skipped,
                // and the user is told, while the later files are still loaded.
                for (File file : files) {

                    //  read original file
                    try (FileInputStream fis = new FileInputStream(file);
                         ObjectInputStream is = new ObjectInputStream(fis)) {
                        AdvertisingObj newObj = new AdvertisingObj();
                        // The fileUuid is the name without its extension, for example "abc.advobj"
                        // gives "abc", which matches the prefix chosen when the file was saved.
                        String fileUuid = file.getName().substring(0, file.getName().lastIndexOf('.'));
                        newObj.localName = is.readUTF();
                        newObj.deviceAddress = is.readUTF();
                        int ii;
                        int advDataCnt = is.readInt();
                        // A negative stored count throws NegativeArraySizeException, which the
                        // per-file catch handles.
                        byte[] advData = new byte[advDataCnt];
                        for (ii = 0; ii < advDataCnt; ii++)
                            advData[ii] = is.readByte();
                        // Same length as read, so this only copies the array.
                        newObj.adv_data = Arrays.copyOf(advData, advDataCnt);
                        newObj.deviceType = is.readInt();
                        newObj.txpower = is.readInt();
                        newObj.rssi = is.readInt();
                        newObj.isConnectable = is.readBoolean();

                        newObj.isLegacy = is.readBoolean();
                        newObj.sid = is.readInt();
                        newObj.primary_phy = is.readInt();
                        newObj.secondary_phy = is.readInt();
                        newObj.data_status = is.readInt();

                        // Set from the file name, not from the file contents, since that is where
                        // the id lives on disk.
                        newObj.fileUuid = fileUuid;
                        // parse  & setup
                        newObj.parseAdvertisingDetail();
                        // Added only after every field has been read, so a file that fails partway
                        // adds nothing to either list.
                        deviceList.add(newObj);
                        List<AdvertisingObj.ADVSUB_ITEM> childList = new ArrayList<>();
                        for (AdvertisingObj.ADVSUB_ITEM item : newObj.toADVSUM_ITEMS())
                            childList.add(item);

                        childs.add(childList);
                        devRecords.put(fileUuid, childList);
                        is.close();
                        fis.close();
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, Log.getStackTraceString(ex));
                        Toast.makeText(getActivity(), "Restore fail: " + file.getName(), Toast.LENGTH_SHORT).show();
                    }
                }
                // A single notify for the whole batch.
                deviceAdapter.notifyDataSetChanged();
            }
        }catch (Exception ex ) {
            // Covers failures in listing or sorting the files; in that case no record is loaded.
            Log.e(LOG_TAG, Log.getStackTraceString(ex));

        }

    }
}
