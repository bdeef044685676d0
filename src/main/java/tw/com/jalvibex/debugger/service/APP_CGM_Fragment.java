/*
 * Lists continuous glucose records downloaded from a device and drives the device's record access
 * control point from buttons and a popup menu. start_CGM_application binds the GATT handle and
 * command manager, and init_gatt queues subscriptions for measurement notifications, control point
 * indications and battery notifications. Each action queues a control point write on the shared
 * BleCmdManager and swaps the standard panel for the abort panel. update_CGM_application routes
 * incoming results by UUID: measurements become list rows, and control point responses become a
 * record-count toast or a return to the standard panel. The adapter and the session start time are
 * created in onCreateView, which must come before everything else.
 */
package tw.com.jalvibex.debugger.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.BleCmdManager;
import tw.com.jalvibex.debugger.utility.MyGattResult;
import tw.com.jalvibex.debugger.utility.Request;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;

public class APP_CGM_Fragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    private static String TAG = "XXX";

    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGatt mBluetoothGatt = null;

    private BluetoothGattCharacteristic mCGMMeasurementCharacteristic;
    private BluetoothGattCharacteristic mCGMOpsControlPointCharacteristic;
    private BluetoothGattCharacteristic mRecordAccessControlPointCharacteristic;
    BluetoothGattService mCgmService;

    private BleCmdManager mBleCmdManager;

    /**
     * Control point payloads that the action methods write unchanged. The newer-records base is
     * the exception: refreshRecords extends it with a two-byte sequence number.
     */
    private byte[] cmdGetAllRecord           = {0x01, 0x01};
    private byte[] cmdGetNewerRecordBase     = {0x01, 0x03, 0x01};       // need additional 2 bytes for seq
    private byte[] cmdGetFirstRecord         = {0x01, 0x05};
    private byte[] cmdGetLastRecord          = {0x01, 0x06};
    private byte[] cmdDelAllRecord           = {0x02, 0x01};
    private byte[] cmdAbort                  = {0x03, 0x00};
    private byte[] cmdReportNumberRecord     = {0x04, 0x01};


    private View fragView;

    public TextView deviceView;
    public TextView batteryView;

    private ListView mRecordsListView;
    private View mControlPanelStd, mControlPanelAbort;

    /**
     * gblNumberRecord holds the count from the latest count response. gblLastShownRecordSeq is the
     * highest sequence number added to the list, or -1 after a clear or before any record arrives,
     * and refreshRecords asks for records after it. mSessionStartTime, set in onCreateView, is the
     * base for every record timestamp.
     */
    private int gblNumberRecord;
    private int gblLastShownRecordSeq=-1;
    private long mSessionStartTime;

    SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "app_cgm.onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.app_cgms, container, false);
        setGUI();

        mCgmsRecordsAdapter = new CGMSRecordsAdapter(getActivity());
        mRecordsListView.setAdapter(mCgmsRecordsAdapter);
        // Record times are computed from this moment, so recreating the view changes the times
        // shown for the same sequence numbers.
        mSessionStartTime = System.currentTimeMillis();

        Log.d(TAG, "app_cgm.onCreateView");
        return fragView;
    }

    public static APP_CGM_Fragment newInstance() {
        return new APP_CGM_Fragment();
    }

    private void setGUI() {
        deviceView       = (TextView) fragView.findViewById(R.id.cgms_device_name);
        batteryView         = (TextView) fragView.findViewById(R.id.battery);

        mRecordsListView    = (ListView) fragView.findViewById(R.id.list);
        mControlPanelStd    = fragView.findViewById(R.id.cgms_control_std);
        mControlPanelAbort  = fragView.findViewById(R.id.cgms_control_abort);

        // The last and all actions clear the list first so rows from earlier requests do not mix
        // with the new download.
        fragView.findViewById(R.id.action_last).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearRecords();
                getLastRecord();
            }
        });
        fragView.findViewById(R.id.action_all).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearRecords();
                getRecords();
            }
        });
        fragView.findViewById(R.id.action_abort).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                abort();
            }
        });
        fragView.findViewById(R.id.action_more).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });
    }

    /**
     * Looks the panels up through getView(), so the fragment's view must exist. true shows only
     * the abort panel while a request is running, and false restores the standard buttons.
     */
    private void showAbort(boolean showAbort) {
        if (showAbort) {
            getView().findViewById(R.id.cgms_control_std).setVisibility(View.GONE);
            getView().findViewById(R.id.cgms_control_abort).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.cgms_control_std).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.cgms_control_abort).setVisibility(View.GONE);
        }
    }

    private void getLastRecord() {
        showAbort(true);

        mBleCmdManager.addCmd(Request.newWriteRequest(mRecordAccessControlPointCharacteristic, cmdGetLastRecord));
        mBleCmdManager.nextRequest();
    }

    /**
     * The count request is queued ahead of the download request, and its response is handled in
     * update_RACP_data as a toast.
     */
    private void getRecords() {
        showAbort(true);
        mBleCmdManager.addCmd(Request.newWriteRequest(mRecordAccessControlPointCharacteristic, cmdReportNumberRecord));
        mBleCmdManager.addCmd(Request.newWriteRequest(mRecordAccessControlPointCharacteristic, cmdGetAllRecord));
        mBleCmdManager.nextRequest();
    }

    /**
     * The standard panel is restored right after queueing, without waiting for the device's
     * response to the abort.
     */
    private void abort() {
        mBleCmdManager.addCmd(Request.newWriteRequest(mRecordAccessControlPointCharacteristic, cmdAbort));
        mBleCmdManager.nextRequest();
        showAbort(false);
    }

    /**
     * Does not clear the list, so the newer records are appended below the rows already shown.
     */
    private void refreshRecords() {
        showAbort(true);

        // request records newer than the last shown one (sequence number as 2 little-endian bytes)
        byte[] RAWCMD = cmdGetNewerRecordBase;
        byte[] CMD = new byte[RAWCMD.length + 2];
        System.arraycopy(RAWCMD, 0, CMD, 0, RAWCMD.length);
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        // Example: with gblLastShownRecordSeq at 41, putInt(42) gives bytes 2A 00 00 00. The first
        // two are copied, making CMD 01 03 01 2A 00. After a clear (-1), the request starts from
        // sequence 0. Only the low 16 bits are sent, so values above 65535 wrap.
        b.putInt(gblLastShownRecordSeq + 1);
        byte[] seq = b.array();
        // Offset 3 equals the base's length, so the sequence lands right after the three base
        // bytes.
        System.arraycopy(seq, 0, CMD, 3, 2);

        mBleCmdManager.addCmd(Request.newWriteRequest(mRecordAccessControlPointCharacteristic, CMD));
        mBleCmdManager.nextRequest();
    }

    private void getFirstRecord() {
        showAbort(true);
        mBleCmdManager.addCmd(Request.newWriteRequest(mRecordAccessControlPointCharacteristic, cmdGetFirstRecord));
        mBleCmdManager.nextRequest();
    }

    private void deleteAllRecords() {
        showAbort(true);
        mBleCmdManager.addCmd(Request.newWriteRequest(mRecordAccessControlPointCharacteristic, cmdDelAllRecord));
        mBleCmdManager.nextRequest();
    }

    private void showMenu(final View view) {
        final PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.setOnMenuItemClickListener(this);
        menu.inflate(R.menu.app_cgm_more);
        menu.show();
    }

    /**
     * Every item returns true, including ids not handled here. Refresh is the only menu action
     * that keeps the current rows.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                clearRecords();
                break;
            case R.id.action_first:
                clearRecords();
                getFirstRecord();
                break;
            case R.id.action_refresh:
                refreshRecords();
                break;
            case R.id.action_delete_all:
                clearRecords();
                deleteAllRecords();
                break;
        }
        return true;
    }


    /**
     * Null until onCreateView creates it, which is why clearRecords checks for null.
     */
    private CGMSRecordsAdapter mCgmsRecordsAdapter;
    private void loadAdapter(final SparseArray<CGMSRecord> records) {
        mCgmsRecordsAdapter.clear();

        for (int i=0; i<records.size(); i++) {
            mCgmsRecordsAdapter.addItem(records.valueAt(i));
        }
        mCgmsRecordsAdapter.notifyDataSetChanged();
    }

    /**
     * Resetting the last-shown sequence makes a later refresh request everything from sequence 0.
     * While the adapter is still null, the sequence is left unchanged.
     */
    private void clearRecords() {
        if (mCgmsRecordsAdapter != null) {
            mCgmsRecordsAdapter.clear();
            mCgmsRecordsAdapter.notifyDataSetChanged();

            gblLastShownRecordSeq = -1;
        }
    }



    /**
     * Posts to the UI thread because it changes the adapter. A row is added only when both glucose
     * concentration and sequence number are found. Each call appends, so a sequence number
     * received twice shows as two rows.
     */
    private void update_UI_data(final String rawdata) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Pattern glucose_p   = Pattern.compile("Glucose concentration:\\s*([0-9.]+)\\s+(\\S+)");
                // Like the glucose pattern, this one needs another whitespace-separated token
                // after the number to match.
                Pattern seq_p = Pattern.compile("Sequence number:\\s*([0-9.]+)\\s+(\\S+)");

                Matcher glucose_m  = glucose_p.matcher(rawdata);
                Matcher seq_m = seq_p.matcher(rawdata);

                if (glucose_m.find() && glucose_m.group(1) != null) {
                    if (seq_m.find() && seq_m.group(1) != null) {
                        int seqNo = Integer.valueOf(seq_m.group(1));

                        // one record per minute since the session start
                        long timestamp = mSessionStartTime + (seqNo * 60000L);
                        // Example: sequence 5 with session start T gives T + 300000 ms, which
                        // shows as five minutes after the view was created.
                        CGMSRecord record = new CGMSRecord(seqNo, Float.valueOf(glucose_m.group(1)), timestamp);

                        mCgmsRecordsAdapter.addItem(record);
                        mCgmsRecordsAdapter.notifyDataSetChanged();

                        // Keeps the highest sequence seen rather than the latest, so a record
                        // arriving out of order does not move the refresh starting point back.
                        if (seqNo > gblLastShownRecordSeq) gblLastShownRecordSeq = seqNo;
                    }

                }
            }
        });
    }

    /**
     * Runs on the calling thread and touches views and Toast, so results must arrive on the UI
     * thread. Only the first response-code line is checked, and the code in group 2 is not
     * inspected. A success or an error for any of the three named operations restores the standard
     * panel, while other operation names leave the abort panel showing.
     */
    private void update_RACP_data(String data) {
        Pattern response_p   = Pattern.compile("Number of stored records response:\\s*(\\d+)");
        Pattern codeResponse_p   = Pattern.compile("Response Code for (.*?):\\s*(\\w+)");

        Matcher response_m  = response_p.matcher(data);
        Matcher codeResponse_m  = codeResponse_p.matcher(data);

        // Example: "Number of stored records response: 12" sets gblNumberRecord to 12 and shows
        // "Downloading 12 records".
        if (response_m.find() && response_m.group(1) != null) {
            gblNumberRecord = Integer.parseInt(response_m.group(1));
            Toast.makeText(getActivity(), "Downloading " + gblNumberRecord + " records", Toast.LENGTH_SHORT).show();
        }

        if (codeResponse_m.find() && codeResponse_m.group(1) != null && codeResponse_m.group(2) != null) {
            if (codeResponse_m.group(1).equals("Report stored records")) showAbort(false);
            if (codeResponse_m.group(1).equals("Abort operation")) showAbort(false);
            if (codeResponse_m.group(1).equals("Delete stored records")) showAbort(false);
        }
    }

    /**
     * Needs the CGM service on the device, because getService returns null otherwise and the
     * lookups below then fail. The record access control point found here is the target of every
     * action method's write.
     */
    private void init_gatt() {
        mCgmService                   = mBluetoothGatt.getService(SampleGattAttributes.UUID_CGM_SERVICE);
        mCGMMeasurementCharacteristic = mCgmService.getCharacteristic(SampleGattAttributes.UUID_CGM_MSRMT_CHAR);
        mCGMOpsControlPointCharacteristic = mCgmService.getCharacteristic(SampleGattAttributes.UUID_CGM_OPS_CONTROLPOINT_CHAR);
        mRecordAccessControlPointCharacteristic = mCgmService.getCharacteristic(SampleGattAttributes.UUID_RECORD_ACCESS_CONTROL_POINT);

        // check preference
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("key_enable_app_auto", true) == true) {
            mBleCmdManager.addCmd(Request.newEnableNotificationsRequest(mCGMMeasurementCharacteristic));
            mBleCmdManager.addCmd(Request.newEnableIndicationsRequest(mRecordAccessControlPointCharacteristic));
            mBleCmdManager.addCmd(Request.newEnableBatteryLevelNotificationsRequest());
        }
    }


    /**
     * onCreateView must have run first for deviceView. This call must also precede any button or
     * menu action, since those use mBleCmdManager and the control point characteristic set here.
     */
    public void start_CGM_application(String name, BluetoothLeService service, BleCmdManager manager) {

        // update the UI information
        deviceView.setText(name);

        // retrieve mBluetoothLeService and mBluetoothGatt
        mBluetoothLeService = service;
        mBluetoothGatt      = mBluetoothLeService.getmBluetoothGatt();
        mBleCmdManager      = manager;

        // get all characteristics
        init_gatt();

        // enable all characteristics
        mBleCmdManager.nextRequest();
    }

    /**
     * The branches exclude each other, and results from any other characteristic are only written
     * to the log.
     */
    public void update_CGM_application(MyGattResult result) {
        String pdata = result.getPrintableValue();
        UUID   uuid  = result.getCharUuid();

        if (uuid.equals(SampleGattAttributes.UUID_CGM_MSRMT_CHAR)) {
            update_UI_data(pdata);
        } else if (uuid.equals(SampleGattAttributes.UUID_BATTERY_CHAR)) {
            batteryView.setText(pdata);
        } else if (uuid.equals(SampleGattAttributes.UUID_RECORD_ACCESS_CONTROL_POINT)) {
            update_RACP_data(pdata);
        } else {
            Log.d(TAG, "[" + uuid + "]: " + pdata);
        }
    }

    /**
     * Holds one list row. timestamp is in epoch milliseconds, computed in update_UI_data from the
     * sequence number rather than read from the device.
     */
    public class CGMSRecord {
        protected int sequenceNumber;
        protected float glucoseConcentration;
        protected long timestamp;

        protected CGMSRecord(final int seq, final float glucose, final long t) {
            sequenceNumber = seq;
            glucoseConcentration = glucose;
            timestamp = t;
        }
    }

    /**
     * Backs the list with an in-memory list kept in arrival order. Callers must call
     * notifyDataSetChanged after addItem or clear for the list view to update.
     */
    public class CGMSRecordsAdapter extends BaseAdapter {
        private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);

        private List<CGMSRecord> mRecords = new ArrayList<CGMSRecord>();
        private LayoutInflater mInflater;

        public CGMSRecordsAdapter(Context c) {
            super();
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mRecords.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever the list is cleared and
            // refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // General ListView optimization code.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.app_cgms_feature_item, parent, false);

                holder = new ViewHolder();
                holder.concentration = (TextView) convertView.findViewById(R.id.cgms_concentration);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.details = (TextView) convertView.findViewById(R.id.details);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CGMSRecord record = mRecords.get(position);
            holder.concentration.setText(String.valueOf(record.glucoseConcentration));
            holder.details.setText(String.format("Sequence number: %d", record.sequenceNumber));
            // Formats with the pattern dd.MM.yyyy HH:mm under Locale.US, so minutes and the date
            // show but seconds do not.
            holder.time.setText(mTimeFormat.format(new Date(record.timestamp)));

            return convertView;
        }

        public void addItem(final CGMSRecord record) {
            mRecords.add(record);
        }

        public void clear() {
            mRecords.clear();
        }

        private class ViewHolder {
            TextView concentration;
            TextView time;
            TextView details;
        }
    }
}
