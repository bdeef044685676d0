/*
 * Shows temperature readings and battery level from a connected Bluetooth LE thermometer.
 * onCreateView finds the labels first. start_HTS_application then takes the GATT handle, looks up
 * the temperature measurement characteristic and queues requests on the shared BleCmdManager. Each
 * result comes back through update_HTS_application, which routes it by characteristic UUID.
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

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.BleCmdManager;
import tw.com.jalvibex.debugger.utility.MyGattResult;
import tw.com.jalvibex.debugger.utility.Request;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;

public class APP_HTS_Fragment extends Fragment {

    private static String TAG = "XXX";
    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGatt mBluetoothGatt = null;
    BluetoothGattService mHtsService;
    private View fragView;

    SharedPreferences sp;
    public TextView deviceView;
    public TextView htsValueView;
    public TextView htsUnitView;
    public TextView batteryView;
    private BluetoothGattCharacteristic mMeasurementChar;

    private BleCmdManager mBleCmdManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "app_hts.onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.app_hts, container, false);
        deviceView = fragView.findViewById(R.id.hts_device_name);
        htsValueView = (TextView) fragView.findViewById(R.id.text_hts_value);
        htsUnitView = (TextView) fragView.findViewById(R.id.text_hts_unit);
        batteryView = fragView.findViewById(R.id.battery);
        Log.d(TAG, "app_hts.onCreateView");

        return fragView;
    }

    public static APP_HTS_Fragment newInstance() {
        return new APP_HTS_Fragment();
    }

    /**
     * Needs mBluetoothGatt and mBleCmdManager set by start_HTS_application, and the device must
     * offer the thermometer service because the result of getService is used directly. Unless
     * "key_enable_app_auto" is false (it defaults to true), it queues measurement indications
     * before battery notifications.
     */
    private void init_gatt() {

        mHtsService = mBluetoothGatt.getService(SampleGattAttributes.UUID_HEALTH_THERMAL_SERVICE);
        mMeasurementChar = mHtsService.getCharacteristic(SampleGattAttributes.UUID_TEMPERATURE_MSMNT_CHAR);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean mAutoEnable = sp.getBoolean("key_enable_app_auto", true);
        if (mAutoEnable) {
            mBleCmdManager.addCmd(Request.newEnableIndicationsRequest(mMeasurementChar));
            mBleCmdManager.addCmd(Request.newEnableBatteryLevelNotificationsRequest());
        }
    }

    /**
     * The fields are set before init_gatt reads them, and nextRequest follows so the queued
     * commands can start.
     */
    public void start_HTS_application(String mDeviceName, BluetoothLeService service, BleCmdManager bcm) {

        deviceView.setText(mDeviceName);
        mBluetoothLeService = service;
        mBluetoothGatt = mBluetoothLeService.getmBluetoothGatt();
        mBleCmdManager = bcm;
        init_gatt();
        mBleCmdManager.nextRequest();
    }

    /**
     * Splits the printable value at the degree sign, so "36.8°C" gives ["36.8", "C"] and shows
     * 36.8 with the unit °C. Any text after the sign that contains F gives °F, and anything else
     * gives °C. The text must contain the degree sign followed by something, because parts[1] is
     * read.
     */
    public void update_HTS_application(MyGattResult mgr) {

        String mVal = mgr.getPrintableValue();
        UUID uuid = mgr.getCharUuid();

        if (uuid.equals(SampleGattAttributes.UUID_TEMPERATURE_MSMNT_CHAR)) {
            String[] parts = mVal.split("°");
            String unit = ((parts[1].contains("F")) ? "°F" : "°C");

            htsUnitView.setText(unit);
            htsValueView.setText(parts[0]);
        }

        if (uuid.equals(SampleGattAttributes.UUID_BATTERY_CHAR)) {
            batteryView.setText(mVal);
        }
    }
}
