/*
 * Shows heart-rate data from a connected Bluetooth LE device as a number, a body-location label, a
 * battery label and a scrolling line chart. onCreateView must run first, because it finds the
 * labels and builds the chart data that later calls write into. The host then calls
 * start_HRS_application, which takes the GATT handle from the service, looks up the
 * characteristics and queues requests on the shared BleCmdManager. Each result comes back through
 * update_HRS_application, which routes it by characteristic UUID; measurement text is parsed,
 * shown and appended to the chart.
 */
package tw.com.jalvibex.debugger.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.BleCmdManager;
import tw.com.jalvibex.debugger.utility.MyGattResult;
import tw.com.jalvibex.debugger.utility.Request;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;

public class APP_HRS_Fragment extends Fragment implements OnChartValueSelectedListener {

    private static String TAG = "XXX";
    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGatt mBluetoothGatt = null;
    BluetoothGattService mHrsService;
    private View fragView;

    SharedPreferences sp;
    public TextView deviceView;
    public TextView hrsValueView;
    public TextView batteryView;
    public TextView posValueView;
    private BluetoothGattCharacteristic mMeasurementChar;
    private BluetoothGattCharacteristic mBodyLocationChar;

    private LineChart mChart;
    /**
     * Data set list given to the chart's LineData; addEntry adds the single heart-rate set here on
     * the first reading and from then on expects it at data-set index 0.
     */
    private ArrayList<ILineDataSet> hrs_sets;
    /**
     * Supplied by start_HRS_application and null before that, so init_gatt depends on that call
     * having run.
     */
    private BleCmdManager mBleCmdManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "app_hrs.onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {

        fragView = inflater.inflate(R.layout.app_hrs, container, false);

        deviceView = fragView.findViewById(R.id.hrs_device_name);
        hrsValueView = (TextView) fragView.findViewById(R.id.text_hrs_value);
        posValueView = (TextView) fragView.findViewById(R.id.text_hrs_position);
        batteryView = fragView.findViewById(R.id.battery);
        mChart = (LineChart) fragView.findViewById(R.id.chart_hrs);
        mChart.setOnChartValueSelectedListener(this);

        Log.d(TAG, "app_hrs.onCreateView");

        config_hrs_chart();

        return fragView;
    }

    /**
     * Starts a new empty set list each time it runs, so calling it again after readings have
     * arrived leaves the chart with no plotted points.
     */
    public void config_hrs_chart() {

        hrs_sets = new ArrayList<>();

        mChart.getDescription().setEnabled(false);

        mChart.setTouchEnabled(true);

        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(false);
        mChart.setDrawGridBackground(false);

        // enable pinch zoom to avoid scaling x and y axis separately
        mChart.setPinchZoom(true);

        // set an alternative background color
        mChart.setBackgroundColor(Color.WHITE);

        mChart.setExtraBottomOffset(10f); // give some space at the bottom of the chart

        // add data
        LineData data = new LineData(hrs_sets);
        data.setValueTextColor(Color.BLACK);

        // set data
        mChart.setData(data);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTypeface(Typeface.DEFAULT);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setTextSize(15f);
        xAxis.setDrawGridLines(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Starts with a forced label count of zero; addEntry raises it once readings exist, and
        // the granularity of 5 keeps labels at least five x units apart.
        xAxis.setLabelCount(0, true);
        xAxis.setGranularity(5f);
        xAxis.setGranularityEnabled(true);
        xAxis.setEnabled(true);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTypeface(Typeface.DEFAULT);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setTextSize(15f);
        // The value axis is fixed from 0 to 160 with 8 forced labels, so labels fall every 160/7,
        // about 22.9 units; readings above 160 lie outside the axis range.
        leftAxis.setAxisMaximum(160f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(8, true);
        leftAxis.setDrawGridLines(true);

        mChart.getAxisRight().setEnabled(false);

        // get the legend (only possible after setting data)
        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTypeface(Typeface.DEFAULT);
        l.setTextColor(Color.BLACK);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setTextColor(Color.BLACK);
        l.setTextSize(15f);
        l.setDrawInside(true);
    }

    /**
     * Plots one reading at an x value equal to the set's entry count before the add, so x counts
     * readings rather than time: the first reading sits at x=0 and the 60th at x=59. On the first
     * call the set is created instead of the labels being changed. With the minimum and maximum
     * visible range both 45, the view always spans 45 readings and is moved to the latest one.
     */
    public void addEntry(float p) {
        LineData data = mChart.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);

            if (set != null) {
                // The forced x label count is 1 while the set holds fewer than 10 entries, and 5
                // once it holds 10 or more.
                int skipCnt = set.getEntryCount() < 10 ? 1:5;
                mChart.getXAxis().setLabelCount(skipCnt, true);
            } else {
                set = createSet("HRS CHART");
                hrs_sets.add(set);
            }

            int x = set.getEntryCount();
            Entry ep = new Entry(x,p);

            data.addEntry(ep,0);

            // let the chart know it's data has changed
            mChart.notifyDataSetChanged();

            // limit the number of visible entries
            mChart.setVisibleXRangeMaximum(45);
            mChart.setVisibleXRangeMinimum(45);

            // move to the latest entry
            mChart.moveViewToX(data.getEntryCount());

        }

    }


    /**
     * Single-colour line bound to the left axis, so it uses the fixed 0 to 160 range; circles,
     * value labels and highlighting are off.
     */
    private LineDataSet createSet(String s) {

        LineDataSet set = new LineDataSet(null, s);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setLineWidth(1.5f);
        set.setColor(0xFF20B2AA);
        set.setHighlightEnabled(false);
        set.setDrawCircles(false);
        set.setDrawValues(false);

        return set;
    }

    public static APP_HRS_Fragment newInstance() {
        return new APP_HRS_Fragment();
    }

    /**
     * Takes the first whole number after "Measurement:" in the printable text, so "Measurement:
     * 84" gives 84, which is shown and plotted. A decimal such as 84.5 yields 84 because only
     * digits are captured, and text with no match changes nothing.
     */
    private void update_UI_data(String mVal) {
        //  Measurement: 84

        Pattern pxy = Pattern.compile("Measurement:\\s*(\\d+)\\s*");
        Matcher m1 = pxy.matcher(mVal);

        String r_hrs_val = "";

        if (m1.find() && m1.group(1) != null ) {
            r_hrs_val = m1.group(1);
            hrsValueView.setText(r_hrs_val);
            addEntry(Float.valueOf(r_hrs_val));
        }
    }

    /**
     * Needs mBluetoothGatt and mBleCmdManager already set, and the device must offer the
     * heart-rate service because the result of getService is used directly. Unless the
     * "key_enable_app_auto" preference is false (it defaults to true), it queues measurement
     * notifications, a body-location read and battery notifications, in that order.
     */
    private void init_gatt() {

        mHrsService = mBluetoothGatt.getService(SampleGattAttributes.UUID_HEART_RATE_SERVICE);
        mMeasurementChar = mHrsService.getCharacteristic(SampleGattAttributes.UUID_HR_MSRMT_CHAR);
        mBodyLocationChar = mHrsService.getCharacteristic(SampleGattAttributes.UUID_BODY_SENSOR_LOC_CHAR);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean mAutoEnable = sp.getBoolean("key_enable_app_auto", true);
        if (mAutoEnable) {
            mBleCmdManager.addCmd(Request.newEnableNotificationsRequest(mMeasurementChar));
            mBleCmdManager.addCmd(Request.newReadRequest(mBodyLocationChar));
            mBleCmdManager.addCmd(Request.newEnableBatteryLevelNotificationsRequest());
        }
    }

    /**
     * The fields are set before init_gatt, which reads them, and nextRequest comes last so the
     * commands just queued can start; with auto-enable off, nextRequest runs with nothing added
     * here.
     */
    public void start_HRS_application(String mDeviceName, BluetoothLeService service, BleCmdManager bcm) {

        deviceView.setText(mDeviceName);
        mBluetoothLeService = service;
        mBluetoothGatt = mBluetoothLeService.getmBluetoothGatt();
        mBleCmdManager = bcm;
        init_gatt();
        mBleCmdManager.nextRequest();
    }

    /**
     * Each UUID test is separate and unmatched UUIDs are ignored; battery and body-location text
     * is shown exactly as getPrintableValue returns it.
     */
    public void update_HRS_application(MyGattResult mgr) {

        String mVal = mgr.getPrintableValue();
        UUID uuid = mgr.getCharUuid();

        if (uuid.equals(SampleGattAttributes.UUID_HR_MSRMT_CHAR)) {
             update_UI_data(mVal);
        }

        if (uuid.equals(SampleGattAttributes.UUID_BATTERY_CHAR)) {
            batteryView.setText(mVal);
        }
        if (uuid.equals(SampleGattAttributes.UUID_BODY_SENSOR_LOC_CHAR)) {
            posValueView.setText(mVal);
        }
    }

    /**
     * No selection handling is done; createSet turns highlighting off.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
}
