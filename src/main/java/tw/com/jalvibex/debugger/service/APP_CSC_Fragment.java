/*
 * Shows live speed, cadence, trip and total distance and a crank-to-wheel ratio from a cycling
 * speed and cadence sensor, plus the sensor's battery level. start_CSC_application takes the GATT
 * connection and command queue, and init_gatt queues notification requests on them before the
 * queue is started. Each result then comes in through update_CSC_application, which sends
 * measurement text to update_UI_data and battery text straight to its view. update_UI_data parses
 * four counters out of the printable text, keeps the previous and current value of each in fields,
 * and works out every displayed figure from their deltas.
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

public class APP_CSC_Fragment extends Fragment {
    private static String TAG = "XXX";

    // GUI
    private View fragView;
    public TextView speedValueView;
    public TextView cadenceValueView;
    public TextView deviceView;
    public TextView distanceValueView;
    public TextView distancetotalValueView;
    public TextView ratioValueView;
    public TextView batteryView;

    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGatt mBluetoothGatt = null;
    private BleCmdManager mBleCmdManager;

    BluetoothGattService mCscService;
    private BluetoothGattCharacteristic mMeasurementChar;

    SharedPreferences sp;

    /**
     * Wheel circumference in millimetres, used for speed and both distances; no code path changes
     * it.
     */
    private int calWheelCircumference = 2340; // unit: milli-meter

    /**
     * Each last/this pair holds the previous and newest value of one counter; a pair shifts only
     * when that counter is found in the incoming text.
     */
    private int lastWheelRev = 0;
    private int thisWheelRev = 0;

    private int lastCrankRev = 0;
    private int thisCrankRev = 0;

    private int lastWheelEvent = 0;
    private int thisWheelEvent = 0;

    private int lastCrankEvent = 0;
    private int thisCrankEvent = 0;

    private int diffWheelRev;
    private int diffCrankRev;

    private int diffWheelEvent;
    private int diffCrankEvent;

    /**
     * Trip baseline, taken from the first nonzero wheel count seen; trip distance is measured from
     * it.
     */
    private int initWheelRev = 0;

    @Override
    public void onCreate(Bundle state){
        super.onCreate(state);

        Log.d(TAG, "app_csc.onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        fragView = inflater.inflate(R.layout.app_csc, parent, false);

        deviceView = (TextView) fragView.findViewById(R.id.csc_device_name);
        speedValueView = (TextView) fragView.findViewById(R.id.speed);
        cadenceValueView = (TextView) fragView.findViewById(R.id.cadence);
        distanceValueView = (TextView) fragView.findViewById(R.id.distance);
        distancetotalValueView = (TextView) fragView.findViewById(R.id.distance_total);
        ratioValueView = (TextView) fragView.findViewById(R.id.ratio);

        batteryView = (TextView) fragView.findViewById(R.id.battery);

        Log.d(TAG, "app_csc.onCreateView");

        return fragView;
    }

    public static APP_CSC_Fragment newInstance() {
        return new APP_CSC_Fragment();
    }

    /**
     * Nothing is shown until every counter has a nonzero previous value, so the first measurement
     * after start only primes the fields. The patterns are case sensitive and expect text such as
     * "Wheel rev: 120" and "wheel event time: 5000". A digit run too long for an int makes
     * parseInt throw NumberFormatException.
     */
    private void update_UI_data(String sData) {

        Pattern patWheelRev = Pattern.compile("Wheel rev:\\s*(\\d+)\\s*");
        Pattern patWheelEvent = Pattern.compile("wheel event time:\\s*(\\d+)\\s*");
        Pattern patCrankRev = Pattern.compile("Crank rev:\\s*(\\d+)\\s*");
        Pattern patCrankEvent = Pattern.compile("crank event time:\\s*(\\d+)\\s*");

        Matcher matWheelRev = patWheelRev.matcher(sData);
        Matcher matWheelEvent = patWheelEvent.matcher(sData);
        Matcher matCrankRev = patCrankRev.matcher(sData);
        Matcher matCrankEvent = patCrankEvent.matcher(sData);

        if (matWheelRev.find() && matWheelRev.group(1) != null) {
            lastWheelRev = thisWheelRev;
            thisWheelRev = Integer.parseInt(matWheelRev.group(1));
        }

        if (matWheelEvent.find() && matWheelEvent.group(1) != null) {
            lastWheelEvent = thisWheelEvent;
            thisWheelEvent = Integer.parseInt(matWheelEvent.group(1));
        }

        if (matCrankRev.find() && matCrankRev.group(1) != null) {
            lastCrankRev = thisCrankRev;
            thisCrankRev = Integer.parseInt(matCrankRev.group(1));
        }

        if (matCrankEvent.find() && matCrankEvent.group(1) != null) {
            lastCrankEvent = thisCrankEvent;
            thisCrankEvent = Integer.parseInt(matCrankEvent.group(1));
        }

        // If the wheel count goes below the baseline, the baseline follows it down so trip
        // distance does not turn negative.
        if(initWheelRev == 0 && thisWheelRev != 0) {
            initWheelRev = thisWheelRev;
        } else if(initWheelRev > thisWheelRev){
            initWheelRev = thisWheelRev;
        }

        // A counter whose real value is zero also makes this check return.
        if(		lastWheelRev == 0 ||
                lastCrankRev == 0 ||
                lastWheelEvent == 0 ||
                lastCrankEvent == 0)	return;

        // The crank count is 16 bits and the event times (1/1024 s, given in ms) wrap every
        // 64000 ms, so a delta across the wrap is taken modulo these.
        diffWheelRev = thisWheelRev - lastWheelRev;
        diffCrankRev = (thisCrankRev - lastCrankRev + 65536) % 65536;
        diffWheelEvent = (thisWheelEvent - lastWheelEvent + 64000) % 64000;
        diffCrankEvent = (thisCrankEvent - lastCrankEvent + 64000) % 64000;

        // Millimetres per millisecond equals metres per second, and times 3.6 gives km/h. Example:
        // 2 wheel revs over 1000 ms gives 2*2340/1000 = 4.68 m/s, shown as 16.85. The wheel delta
        // gets no wrap correction, unlike the other three. A zero time delta gives Infinity or NaN
        // text, not an exception.
        speedValueView.setText(String.format("%.2f", ((double)diffWheelRev*(double)calWheelCircumference/(double)diffWheelEvent)*3.6));
        // Crank revolutions per minute from the crank deltas. Example: 1 rev over 1000 ms gives 60.00.
        cadenceValueView.setText(String.format("%.2f", (float)diffCrankRev*1000.0*60.0/(float)diffCrankEvent));

        // Trip distance in metres: 10 revs past the baseline gives 10*2340*0.001 = 23.40.
        distanceValueView.setText(String.format("%.2f",  (float)((thisWheelRev - initWheelRev)*calWheelCircumference)*0.001));
        // Total distance in kilometres from the raw counter: 1000 revs gives 1000*2340/1000000 =
        // 2.34.
        distancetotalValueView.setText(String.format("%.2f",  ((float)thisWheelRev*calWheelCircumference)/1000000.0));

        // Crank revolutions per wheel revolution, from the two rates per millisecond. Example: 1
        // crank rev and 2 wheel revs, each over 1000 ms, gives 0.001/0.002 = 0.50.
        ratioValueView.setText(String.format("%.2f", ((float)diffCrankRev/(float)diffCrankEvent)/((float)diffWheelRev/(float)diffWheelEvent) ));
    }

    /**
     * Needs mBluetoothGatt and mBleCmdManager set first, which start_CSC_application does.
     * Requests are only queued here.
     */
    private void init_gatt() {

        mCscService = mBluetoothGatt.getService(SampleGattAttributes.UUID_CYCLING_SPEED_AND_CADENCE_SERVICE);
        mMeasurementChar = mCscService.getCharacteristic(SampleGattAttributes.UUID_CSC_MSRMT_CHAR);

        //load preference file
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The preference defaults to true. Once it is switched off, nothing is queued here.
        boolean enableAdvance = sp.getBoolean("key_enable_app_auto", true);

        if(enableAdvance) {
            mBleCmdManager.addCmd(Request.newEnableNotificationsRequest(mMeasurementChar));
            mBleCmdManager.addCmd(Request.newEnableBatteryLevelNotificationsRequest());
        }

    }

    /**
     * Must run after onCreateView because it writes deviceView. The fields are assigned before
     * init_gatt reads them, and nextRequest runs after the requests are queued.
     */
    public void start_CSC_application(String name, BluetoothLeService bluetoothLe, BleCmdManager bleCmd) {

        deviceView.setText(name);

        mBluetoothLeService = bluetoothLe;
        mBluetoothGatt = mBluetoothLeService.getmBluetoothGatt();
        mBleCmdManager = bleCmd;

        init_gatt();

        mBleCmdManager.nextRequest();

    }

    public void update_CSC_application(MyGattResult myRes) {

        String sData = myRes.getPrintableValue();
        UUID myUUID = myRes.getCharUuid();

        // The two checks are independent; a result for any other characteristic is ignored.
        if(myUUID.equals(SampleGattAttributes.UUID_CSC_MSRMT_CHAR)) {

            update_UI_data(sData);

        }

        if(myUUID.equals(SampleGattAttributes.UUID_BATTERY_CHAR)) {

            batteryView.setText(sData);

        }

    }
}
