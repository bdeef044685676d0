/*
 * Shows one blood pressure reading and the battery level for a connected device by parsing the
 * printable text of GATT results. The host must call start_BPM_application after onCreateView has
 * bound the views. That method stores the service, GATT handle and command manager, lets init_gatt
 * queue subscription requests, then starts the queue. Later results go to update_BPM_application,
 * which routes each one by characteristic UUID, either to the regex parser that fills the reading
 * views or straight to the battery view.
 */
package tw.com.jalvibex.debugger.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.BleCmdManager;
import tw.com.jalvibex.debugger.utility.MyGattResult;
import tw.com.jalvibex.debugger.utility.Request;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;

public class APP_BPM_Fragment extends Fragment {
    private static String TAG = "XXX";

    /**
     * Both stay null until start_BPM_application assigns them, and init_gatt dereferences the GATT
     * handle, so nothing touching the device can run before that call.
     */
    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGatt mBluetoothGatt = null;

    private BluetoothGattCharacteristic mBloodpressureChar;
    BluetoothGattService mBpmService;

    private BleCmdManager mBleCmdManager;

    private View fragView;

    public TextView deviceView;
    public TextView systolicValueView;
    public TextView systolicUnitView;
    public TextView diastolicValueView;
    public TextView diastolicUnitView;
    public TextView meanapValueView;
    public TextView meanapUnitView;
    public TextView pulseValueView;
    public TextView timeValueView;
    public TextView batteryView;

    SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "app_bpm.onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.app_bpm, container, false);

        // These lookups must happen before start_BPM_application or update_BPM_application, since
        // both write to these views without null checks.
        deviceView       = (TextView) fragView.findViewById(R.id.bpm_device_name);
        systolicValueView   = (TextView) fragView.findViewById(R.id.systolic);
        systolicUnitView    = (TextView) fragView.findViewById(R.id.systolic_unit);
        diastolicValueView  = (TextView) fragView.findViewById(R.id.diastolic);
        diastolicUnitView   = (TextView) fragView.findViewById(R.id.diastolic_unit);
        meanapValueView     = (TextView) fragView.findViewById(R.id.mean_ap);
        meanapUnitView      = (TextView) fragView.findViewById(R.id.mean_ap_unit);
        pulseValueView      = (TextView) fragView.findViewById(R.id.pulse);
        timeValueView       = (TextView) fragView.findViewById(R.id.timestamp);
        batteryView         = (TextView) fragView.findViewById(R.id.battery);

        Log.d(TAG, "app_bpm.onCreateView");
        return fragView;
    }

    public static APP_BPM_Fragment newInstance() {
        return new APP_BPM_Fragment();
    }

    /**
     * Each label is matched on its own against the whole text, so a missing label leaves that
     * view's earlier value in place. Views are written directly here, so results must arrive on
     * the UI thread. Example: "Systolic: 120 mmHg Diastolic: 80 Mean AP: 93.3 Pulse: 72" sets 120,
     * mmHg on all three unit views, 80, 93.3 and 72, and leaves the time view unchanged.
     */
    private void update_UI_data(String rawdata) {
        Pattern systolic_p   = Pattern.compile("Systolic:\\s*([0-9.]+)\\s+(\\S+)");
        Pattern diastolic_p  = Pattern.compile("Diastolic:\\s*([0-9.]+)\\s*");
        Pattern meanap_p     = Pattern.compile("Mean AP:\\s*([0-9.]+)\\s*");
        // Captures two whitespace-separated tokens after the label, such as a date part and a time
        // part.
        Pattern timestamp_p  = Pattern.compile("Timestamp:\\s*(\\S+\\s+\\S+)");
        Pattern pulse_p      = Pattern.compile("Pulse:\\s*(\\S+)");
        Pattern userid_p     = Pattern.compile("ID:\\s*(\\S+)");

        Matcher systolic_m  = systolic_p.matcher(rawdata);
        Matcher diastolic_m = diastolic_p.matcher(rawdata);
        Matcher meanap_m    = meanap_p.matcher(rawdata);
        Matcher timestamp_m = timestamp_p.matcher(rawdata);
        Matcher pulse_m     = pulse_p.matcher(rawdata);
        Matcher userid_m    = userid_p.matcher(rawdata);

        userid_m.find();
        if (systolic_m.find() && systolic_m.group(1) != null) {
            systolicValueView.setText(systolic_m.group(1));
        }
        // find(0) resets the matcher and rescans from the start, so it finds the same first
        // systolic match again. Its group 2, the unit token (mmHg in "Systolic: 120 mmHg"), is
        // copied to all three unit views, because the diastolic and mean patterns capture no unit
        // of their own.
        if (systolic_m.find(0) && systolic_m.group(2) != null) {
            systolicUnitView.setText(systolic_m.group(2));
            diastolicUnitView.setText(systolic_m.group(2));
            meanapUnitView.setText(systolic_m.group(2));
        }
        if (diastolic_m.find() && diastolic_m.group(1) != null) {
            diastolicValueView.setText(diastolic_m.group(1));
        }
        if (meanap_m.find() && meanap_m.group(1) != null) {
            meanapValueView.setText(meanap_m.group(1));
        }
        if (timestamp_m.find() && timestamp_m.group(1) != null) {
            timeValueView.setText(timestamp_m.group(1));
        }
        if (pulse_m.find() && pulse_m.group(1) != null) {
            pulseValueView.setText(pulse_m.group(1));
        }
    }

    private void init_gatt() {
        // Assumes the device exposes the blood pressure service, because BluetoothGatt.getService
        // returns null when the service is absent and the next line would then throw
        // NullPointerException.
        mBpmService      = mBluetoothGatt.getService(SampleGattAttributes.UUID_BLOOD_PRESSURE_SERVICE);
        mBloodpressureChar = mBpmService.getCharacteristic(SampleGattAttributes.UUID_BLOOD_PRESSURE_MSMNT_CHARACTERISTIC);

        // check preference
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference reads as true when it was never set. When it is false, nothing is queued
        // here, so this fragment requests neither measurement indications nor battery
        // notifications.
        if (sp.getBoolean("key_enable_app_auto", true) == true) {
            mBleCmdManager.addCmd(Request.newEnableIndicationsRequest(mBloodpressureChar));
            mBleCmdManager.addCmd(Request.newEnableBatteryLevelNotificationsRequest());
        }
    }


    /**
     * Must be called after onCreateView, since deviceView is used directly. init_gatt runs before
     * nextRequest so its requests are already queued when the queue is started.
     */
    public void start_BPM_application(String name, BluetoothLeService service, BleCmdManager manager) {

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
     * Results for any other characteristic are ignored. Battery text is shown exactly as the
     * result prints it.
     */
    public void update_BPM_application(MyGattResult result) {
        String pdata = result.getPrintableValue();
        UUID   uuid  = result.getCharUuid();

        if (uuid.equals(SampleGattAttributes.UUID_BLOOD_PRESSURE_MSMNT_CHARACTERISTIC)) {
            update_UI_data(pdata);
        }

        if (uuid.equals(SampleGattAttributes.UUID_BATTERY_CHAR)) {
            batteryView.setText(pdata);
        }
    }
}
