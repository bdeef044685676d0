/*
 * Shows a scrolling list of timestamped debug messages and can save that list to a text file.
 * onCreateView builds the list, its adapter and the view, and both printMessage variants append an
 * entry, scroll to it and refresh the view. saveLogFile writes each entry as time, a tab and the
 * message, one line each, to a timestamped file in the public Documents folder. printMessage uses
 * the views made in onCreateView, so it must run after that on the UI thread.
 */
package tw.com.jalvibex.debugger.utility;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import tw.com.jalvibex.debugger.R;

public class DebugFragment extends Fragment {

    private static String TAG="XXX";

    private View fragView;

    private ListView messageListView;
    /**
     * Shared by reference with the adapter, so each add must be followed by notifyDataSetChanged.
     */
    private ArrayList<MesgItem> mesgList;
    private MesgAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_debug, container, false);

        messageListView=(ListView) fragView.findViewById(R.id.debugMessageView);
        // Recreated on each onCreateView, so messages from an earlier view are lost when the view
        // is rebuilt.
        mesgList = new ArrayList<MesgItem>();
        listAdapter = new MesgAdapter(getActivity(), mesgList);
        messageListView.setAdapter(listAdapter);
        Log.d(TAG, "debug.onCreateView");

        return fragView;
    }

    public static DebugFragment newInstance(){
        return new DebugFragment();
    }

    public void printMessage(String mesg) {
        // Uses the default locale's time style; the result is wrapped in brackets.
        String timeStr= DateFormat.getTimeInstance().format(new Date());
        Log.d(TAG,"printMessage="+mesg);
        mesgList.add(new MesgItem("["+timeStr+"]", mesg));

        // getCount()-1 already points at the new entry, because it was added to the shared list
        // just above.
        messageListView.smoothScrollToPosition(listAdapter.getCount()-1);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Same as printMessage, but with a caller-chosen text color instead of the default black.
     */
    public void printMessage(int color, String mesg) {
        String timeStr= DateFormat.getTimeInstance().format(new Date());
        Log.d(TAG,"printMessage="+mesg);
        mesgList.add(new MesgItem("["+timeStr+"]", mesg, color));

        messageListView.smoothScrollToPosition(listAdapter.getCount()-1);
        listAdapter.notifyDataSetChanged();
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means the storage can be both read and written.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the file's canonical path, or null when storage is not mounted or any step throws;
     * the name is "ble_" plus a yyyyMMdd_HHmmss timestamp.
     */
    public String saveLogFile(){
        if(isExternalStorageWritable()){
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String timeStamp=sdf.format(Calendar.getInstance().getTime());
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File file = new File(path, "ble_"+timeStamp+".txt");
                if (!path.exists()) {
                    path.mkdirs();
                }
                // try-with-resources closes the stream before the path is returned; strings are
                // encoded in the platform default charset.
                try (FileOutputStream out=new FileOutputStream(file)) {
                    for(int i=0;i<mesgList.size();i++) {
                        out.write(mesgList.get(i).timeStamp.getBytes());
                        out.write("\t".getBytes());
                        out.write(mesgList.get(i).mesg.getBytes());
                        out.write("\n".getBytes());
                    }
                }
                return file.getCanonicalPath();
            } catch (Exception e) {
                Log.e("DebugFrame","exception",e);
            }
        }
        return null;
    }

    /*Adapter for holding the debug messages.*/
    private class MesgAdapter extends BaseAdapter {

        Context context;
        ArrayList<MesgItem> infoList;
        LayoutInflater inflater;

        public MesgAdapter(Context context,  ArrayList<MesgItem> infoList) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.infoList = infoList;
        }

        @Override
        public int getCount() {
            return infoList.size();
        }

        @Override
        public Object getItem(int position) {
            return infoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MesgItem item = (MesgItem)getItem(position);
            ViewGroup vg;

            // Reuses a recycled row when the ListView offers one and inflates a new row only
            // otherwise.
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.debug_message_item, null);
            }

            TextView timeView = (TextView)vg.findViewById(R.id.timeView);
            TextView mesgView = (TextView)vg.findViewById(R.id.mesgView);

            timeView.setText(item.timeStamp);
            mesgView.setText(item.mesg);
            // The color is set on every bind, because a recycled row would otherwise keep the
            // color of its previous message.
            mesgView.setTextColor(item.color);

            return vg;
        }
    }

    /**
     * One log entry; the two-argument constructor gives black text.
     */
    private class MesgItem {

        public String timeStamp;
        public String mesg;
        public int color;

        public MesgItem(String time,String msg)
        {
            timeStamp=time;
            mesg=msg;
            color=Color.BLACK;
        }

        public MesgItem(String time,String msg,int textColor)
        {
            timeStamp=time;
            mesg=msg;
            color=textColor;
        }
    }

}
