/*
 * Shows running speed and cadence data from a connected Bluetooth LE sensor: speed, cadence, total
 * distance, distance and strides since the first reading, activity status and battery level.
 * start_RSC_application takes the GATT handle, finds the measurement characteristic and queues
 * requests on the shared BleCmdManager. Results come back through update_RSC_application, which
 * routes them by UUID. Measurement text is parsed field by field in update_UI_data, which keeps
 * the first total distance it sees as a baseline for the life of the fragment.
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

public class APP_RSC_Fragment extends Fragment {

    private static String TAG = "XXX";
    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGatt mBluetoothGatt = null;
    BluetoothGattService mRscService;
    private View fragView;

    SharedPreferences sp;
    public TextView deviceView;
    public TextView cadenceValueView;
    public TextView speedValueView;
    public TextView distanceValueView;
    public TextView stridesValueView;
    public TextView distancetotalValueView;
    public TextView activityValueView;
    public TextView batteryView;

    private BluetoothGattCharacteristic mMeasurementChar;
    /**
     * Baseline for the distance since start. 0 means unset, so the first nonzero total distance
     * reported becomes the baseline, and a device that keeps reporting 0 leaves it unset.
     */
    private double initTotalDistance = 0;
    private BleCmdManager mBleCmdManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "app_rsc.onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {

        fragView = inflater.inflate(R.layout.app_rsc, container, false);
        deviceView = fragView.findViewById(R.id.rsc_device_name);

        speedValueView = (TextView) fragView.findViewById(R.id.speed);
        cadenceValueView = (TextView) fragView.findViewById(R.id.cadence);
        distanceValueView = (TextView) fragView.findViewById(R.id.distance);
        distancetotalValueView = (TextView) fragView.findViewById(R.id.total_distance);
        stridesValueView = (TextView) fragView.findViewById(R.id.strides);
        activityValueView = (TextView) fragView.findViewById(R.id.activity);
        batteryView = fragView.findViewById(R.id.battery);

        Log.d(TAG, "app_rsc.onCreateView");

        return fragView;
    }

    public static APP_RSC_Fragment newInstance() {
        return new APP_RSC_Fragment();
    }

    /**
     * Each field is found independently in the printable text, so a field missing from one reading
     * leaves its label as it was.
     */
    private void update_UI_data(String mVal) {

        //Speed: 1.11 m/s
        //Cadence: 148.00 RPM
        //Stride Length: 0.83 m
        //Total Distance: 3612 m
        //Status: WALKING

        Pattern pxy1 = Pattern.compile("Speed:\\s*([0-9.]+)\\s*");
        Pattern pxy2 = Pattern.compile("Cadence:\\s*([0-9.]+)\\s*");
        Pattern pxy3 = Pattern.compile("Stride Length:\\s*([0-9.]+)\\s*");
        Pattern pxy4 = Pattern.compile("Total Distance:\\s*([0-9.]+)\\s*");
        // Captures only the first non-space token, so "WALKING" is kept whole but a status of
        // several words shows only its first word.
        Pattern pxy5 = Pattern.compile("Status:\\s*(\\S+)\\s*");

        Matcher m1 = pxy1.matcher(mVal);
        Matcher m2 = pxy2.matcher(mVal);
        Matcher m3 = pxy3.matcher(mVal);
        Matcher m4 = pxy4.matcher(mVal);
        Matcher m5 = pxy5.matcher(mVal);

        double r_speed = 0;
        double r_totalDistance = 0;
        double r_strideLen = 0;
        double r_meterTravel = 0;
        long r_strides = 0;

        if (m1.find() && m1.group(1) != null ) {
            // m/s to km/h
            r_speed = Double.parseDouble(m1.group(1)) * 3.6;
            speedValueView.setText(String.format("%.2f", r_speed));
        }

        if ((m2.find() && m2.group(1) != null )) {
            cadenceValueView.setText(m2.group(1));
        }

        // Distance and strides are updated only when both total distance and stride length are
        // present; total metres are shown as kilometres, so 3612 gives 3.61.
        if (m4.find() && m4.group(1) != null && m3.find() && m3.group(1) != null ) {

            r_totalDistance = Double.parseDouble(m4.group(1));
            r_strideLen = Double.parseDouble(m3.group(1));
            distancetotalValueView.setText(String.format("%.2f", r_totalDistance * 0.001));

            // the first total distance seen becomes the starting point
            if (initTotalDistance == 0) initTotalDistance = r_totalDistance;
            // For example, a baseline of 3500 and a total of 3612 give 112 m travelled; with a
            // stride of 0.83 that is 134.9, rounded to 135 strides. A stride length of 0 makes the
            // division infinite, and Math.round then returns Long.MAX_VALUE, or 0 if no distance
            // was travelled.
            r_meterTravel = r_totalDistance - initTotalDistance;
            r_strides = Math.round(r_meterTravel/r_strideLen);

            distanceValueView.setText(String.format("%.2f", r_meterTravel));
            stridesValueView.setText(String.format("%d", r_strides));
        }


        if ((m5.find() && m5.group(1) != null )) {
            activityValueView.setText(m5.group(1));
        }
    }

    /**
     * Needs mBluetoothGatt and mBleCmdManager set by start_RSC_application, and a device that
     * offers the running speed and cadence service. Unless "key_enable_app_auto" is false (it
     * defaults to true), it queues measurement notifications and then battery notifications.
     */
    private void init_gatt() {

        mRscService = mBluetoothGatt.getService(SampleGattAttributes.UUID_RUNNING_SPEED_AND_CADENCE_SERVICE);
        mMeasurementChar = mRscService.getCharacteristic(SampleGattAttributes.UUID_RSC_MSRMT_CHAR);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean mAutoEnable = sp.getBoolean("key_enable_app_auto", true);
        if (mAutoEnable) {
            mBleCmdManager.addCmd(Request.newEnableNotificationsRequest(mMeasurementChar));
            mBleCmdManager.addCmd(Request.newEnableBatteryLevelNotificationsRequest());
        }
    }

    /**
     * init_gatt must follow the field assignments, and nextRequest follows so the queued commands
     * can start.
     */
    public void start_RSC_application(String mDeviceName, BluetoothLeService service, BleCmdManager bcm) {

        deviceView.setText(mDeviceName);
        mBluetoothLeService = service;
        mBluetoothGatt = mBluetoothLeService.getmBluetoothGatt();
        mBleCmdManager = bcm;
        init_gatt();
        mBleCmdManager.nextRequest();
    }

    public void update_RSC_application(MyGattResult mgr) {

        String mVal = mgr.getPrintableValue();
        UUID uuid = mgr.getCharUuid();

        if (uuid.equals(SampleGattAttributes.UUID_RSC_MSRMT_CHAR)) {
             update_UI_data(mVal);
        }

        if (uuid.equals(SampleGattAttributes.UUID_BATTERY_CHAR)) {
            batteryView.setText(mVal);
        }
    }
}
