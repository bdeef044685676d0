package tw.com.jalvibex.debugger.utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Utility {
    private static final String TAG = "Utility";

    /**
     * File path of a picked document: a file: URI gives its path, a primary external-storage
     * document its place on external storage, other content URIs their _data column.
     * Null when none of these is known.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // document ids look like "primary:Download/fw.bin"
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("primary".equalsIgnoreCase(split[0]) && split.length == 2)
                return Environment.getExternalStorageDirectory() + "/" + split[1];
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return cursor.getString(0);
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so it can sit inside a
     * scrolling parent. Returns false, changing nothing, while the list has no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return false;
        int numberOfItems = listAdapter.getCount();
        int totalItemsHeight = 0;
        for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
            View item = listAdapter.getView(itemPos, null, listView);
            item.measure(0, 0);
            totalItemsHeight += item.getMeasuredHeight();
        }
        int totalDividersHeight = listView.getDividerHeight() * Math.max(0, numberOfItems - 1);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalItemsHeight + totalDividersHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
        return true;
    }

    /**
     * GATT server permission for a characteristic property: read gives PERMISSION_READ, write
     * and write without response give PERMISSION_WRITE, signed write PERMISSION_WRITE_SIGNED.
     */
    public static int getPermissionFromProperty(int property) {
        int permission = 0;
        if ((property & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
            permission |= BluetoothGattCharacteristic.PERMISSION_READ;
        if ((property & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
            permission |= BluetoothGattCharacteristic.PERMISSION_WRITE;
        if ((property & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)
            permission |= BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED;
        return permission;
    }

    /**
     * Reads filesDir/&lt;fileUuid&gt;.xml in the profile form dumpProfileXML writes:
     * &lt;service uuid&gt; holding &lt;characteristic uuid property permission&gt;HEX, each followed by
     * its &lt;descriptor uuid permission&gt;HEX. Empty values are "". Null when the file cannot be
     * read or parsed.
     */
    public static ArrayList<MyGattService> readXml(Context context, String fileUuid) {
        ArrayList<MyGattService> services = new ArrayList<>();
        File file = new File(context.getFilesDir(), fileUuid + ".xml");
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            MyGattService service = null;
            MyGattService.CharDes characteristic = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                String tag = parser.getName();
                if ("service".equals(tag)) {
                    service = new MyGattService();
                    service.setUuid(parser.getAttributeValue(null, "uuid"));
                    services.add(service);
                } else if ("characteristic".equals(tag)) {
                    characteristic = new MyGattService.CharDes();
                    characteristic.setUuid(parser.getAttributeValue(null, "uuid"));
                    characteristic.setProperty(parser.getAttributeValue(null, "property"));
                    characteristic.setPermission(parser.getAttributeValue(null, "permission"));
                    characteristic.setValue(parser.nextText().trim());
                    service.addItem(characteristic);
                } else if ("descriptor".equals(tag)) {
                    MyGattService.CharDes descriptor = new MyGattService.CharDes();
                    descriptor.setUuid(parser.getAttributeValue(null, "uuid"));
                    descriptor.setPermission(parser.getAttributeValue(null, "permission"));
                    descriptor.setValue(parser.nextText().trim());
                    characteristic.addItem(descriptor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readXml " + file + ": " + e);
            return null;
        }
        return services;
    }

    /**
     * name, or name_2, name_3, ... : the first that no "&lt;prefix&gt;.advobj" in dir uses.
     */
    public static String getUniqueFilePrefix(String dir, String name) {
        String prefix = name;
        for (int n = 2; new File(dir, prefix + ".advobj").exists(); n++)
            prefix = name + "_" + n;
        return prefix;
    }

    public static void copyFile(File source, File dest) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
    }
}
