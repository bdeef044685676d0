/*
 * Draws a live line chart of received signal strength, one line per advertising device, on a fixed
 * axis from -100 to 0. The device list comes from MainActivity's scan fragment when the view is
 * built. Each addEntry call adds one point per device to that device's line, creating the line the
 * first time the device is seen. deviceTable maps each device to its data set and rssi_sets holds
 * the sets the chart data is built over, so the two must be cleared together, as reset does. Each
 * line's colour comes from one of three palettes, chosen by the RSSI the device had when its line
 * was created.
 */
package tw.com.jalvibex.debugger.scan;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import java.util.HashMap;

import tw.com.jalvibex.debugger.R;

public class RssiFragment extends Fragment implements OnChartValueSelectedListener {

    View fragView;
    /**
     * Each device's set is looked up here on every addEntry, so its colour and label stay fixed
     * after creation.
     */
    private HashMap<BluetoothDevice , ILineDataSet> deviceTable= new HashMap<BluetoothDevice , ILineDataSet>();
    /**
     * Static, and assigned the very list object the scan fragment holds, so new scan results
     * appear on the next addEntry without copying.
     */
    public static ArrayList<AdvertisingObj> deviceList;
    private static String TAG = "XXX";
    private LineChart mChart;
    private ArrayList<ILineDataSet> rssi_sets;
    private static int[] colorLevel0={Color.rgb(32,178,170),Color.rgb(0,100,0),Color.rgb(60,179,113),Color.rgb(0,128,0)};
    private static int[] colorLevel1={Color.rgb(0,0,255),Color.rgb(27,155,230),Color.rgb(30,144,255),Color.rgb(19,139,209)};
    private static int[] colorLevel2={Color.rgb(255,0,0),Color.rgb(255,0,255),Color.rgb(149,77,204),Color.rgb(255,165,0)};
    /**
     * Round-robin counters for the three colour bands; config_rssi_chart resets them to zero.
     */
    private int[] rssi_level=new int[]{
            0,
            0,
            0
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragView= inflater.inflate(R.layout.rssi_realtime_linechart, container, false);
        mChart = (LineChart) fragView.findViewById(R.id.chart1);
        mChart.setOnChartValueSelectedListener(this);

        deviceList= MainActivity.mScanFragment.deviceList;
        // A view built again keeps the sets deviceTable still hands out, at their indices.
        if (rssi_sets == null)
            rssi_sets = new ArrayList<ILineDataSet>();
        config_rssi_chart();
        return fragView;
    }

    public static RssiFragment newInstance() {
        RssiFragment fragment = new RssiFragment();
        return fragment;
    }

    public void config_rssi_chart()
    {
        mChart.getDescription().setEnabled(false);

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(false);
        mChart.setDrawGridBackground(false);

        mChart.setPinchZoom(true);

        // set an alternative background color
        mChart.setBackgroundColor(Color.WHITE);
        mChart.setExtraBottomOffset(10f);

        // The chart data is built over the rssi_sets list, which addEntry later appends new sets
        // to.
        LineData data = new LineData(rssi_sets);
        data.setValueTextColor(Color.BLACK);

        // add empty data
        mChart.setData(data);

        // get the legend (only possible after setting data)
        Legend l = mChart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.LINE);
        l.setTypeface(Typeface.DEFAULT);
        l.setTextColor(Color.BLACK);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setTextColor(Color.BLACK);
        l.setTextSize(15f);
        l.setDrawInside(true);

        XAxis xl = mChart.getXAxis();
        xl.setTypeface(Typeface.DEFAULT);
        xl.setTextColor(Color.BLACK);
        xl.setTextSize(15f);

        xl.setDrawGridLines(true);
        xl.setAvoidFirstLastClipping(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Starts with no forced labels; addEntry raises the count once data exists.
        xl.setLabelCount(0,true);
        xl.setGranularity(5f);
        xl.setGranularityEnabled(true);
        xl.setEnabled(true);


        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTypeface(Typeface.DEFAULT);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setTextSize(15f);

        // A fixed range of -100 to 0 with 11 forced labels puts a label every 10.
        leftAxis.setAxisMaximum(0f);
        leftAxis.setAxisMinimum(-100f);
        leftAxis.setLabelCount(11,true);
        leftAxis.setDrawGridLines(true);



        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        // Restarts the colour rotation, so a rebuilt chart hands out each palette from its first
        // colour again.
        rssi_level[0]=rssi_level[1]=rssi_level[2]=0;
    }
    public void addEntry() {
        LineData data = mChart.getData();
        if (data != null)
        {
            ILineDataSet set = data.getDataSetByIndex(0);
            if (set != null){
                int x=1;
                // The label count follows the first set's length: fewer than 10 points gives 1
                // label, and 10 or more gives 5.
                if(set.getEntryCount() >= 10){
                    x=5;
                }
                mChart.getXAxis().setLabelCount(x,true);
            }

            for( int i= 0; i< deviceList.size(); i++){
                // A device seen for the first time gets a new set, added to both rssi_sets and
                // deviceTable before its first point.
                set = deviceTable.get(deviceList.get(i).device);
                if (set == null) {
                    set = createSet(deviceList.get(i));
                    rssi_sets.add(set);
                    deviceTable.put(deviceList.get(i).device , set);
                }
                // x is the set's own point count, so each device's line advances by one per call.
                // For example, a set holding 3 points gets its next point at x = 3, with the
                // current RSSI as y.
                data.addEntry(new Entry(set.getEntryCount(), deviceList.get(i).rssi), i);
            }

            mChart.notifyDataSetChanged();

            // limit the number of visible entries

            mChart.setVisibleXRangeMaximum(45f);
            mChart.setVisibleXRangeMinimum(45f);
            // move to the latest entry
            mChart.moveViewToX(data.getEntryCount());
        }
    }


    private LineDataSet createSet(AdvertisingObj obj) {

        LineDataSet set = new LineDataSet(null, obj.localName);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setLineWidth(1.5f);

        // RSSI below -100 is clamped to -100, so the colour always comes from one of the three
        // bands and never from the black fallback.
        set.setColor(choose_rssi_color(obj.rssi>-100?obj.rssi:-100));
        set.setHighlightEnabled(false);
        set.setDrawCircles(false);
        set.setDrawValues(false);

        return set;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        Log.i("Entry selected", e.toString());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private int choose_rssi_color(int rssi){
        // The bands are -60 and above, -80 to -61, and -100 to -81, and each band cycles through
        // its four colours. Example: two devices at -70 get colorLevel1[0] and then
        // colorLevel1[1].
        if(rssi>=-60){
            return colorLevel0[(rssi_level[0]++)%4];
        }else if(rssi>=-80){
            return colorLevel1[(rssi_level[1]++)%4];
        }else if(rssi>=-100){
            return colorLevel2[(rssi_level[2]++)%4];
        }
        else return Color.BLACK;
    }
    /**
     * Drops every line and its device mapping, then reapplies the chart setup, which also restarts
     * the colour rotation.
     */
    public void reset(){
        deviceTable.clear();
        rssi_sets.clear();
        config_rssi_chart();
    }
}
