/*
 * Uploads a binary file picked by the user to a device over a DFU GATT service, showing progress
 * and battery level. The picked file is read into romCode and padded with 0xFF to whole 128-byte
 * packets. Pressing upload writes a 4-byte command carrying the padded length to the CMD
 * characteristic. notify_status handles each write result: a successful CMD write sends the first
 * slice to the RX characteristic, and failed writes are repeated. Each notification on the TX
 * characteristic reaches update_UI_data through update_DFU_application, moves the progress bar on
 * and sends the next slice. After the last slice it writes the reboot command, and remainedBytes,
 * numPacketSent and prev_value carry the transfer state between these callbacks.
 */
package tw.com.jalvibex.debugger.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.BleCmdManager;
import tw.com.jalvibex.debugger.utility.MyGattResult;
import tw.com.jalvibex.debugger.utility.Request;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;
import tw.com.jalvibex.debugger.utility.Utility;

public class APP_DFU_Fragment extends Fragment {
    private static String TAG = "XXX";
    /**
     * Request code for the file picker, matched in onActivityResult.
     */
    private static final int SELECT_FILE_REQ = 3;
    /**
     * Slice size for RX writes and the unit the file is padded to.
     */
    private static final int PACKET_LENGTH = 128;

    // GUI
    private View fragView;
    private TextView deviceView;
    private Button btnUpload;
    private TextView batteryView;
    private Button btnSelectFile;
    private TextView txtFileName;
    private TextView txtFileSize;
    private TextView txtFileStatus;

    private ProgressBar pbarUploadProgress;
    private TextView txtUploadProgress;

    // Rom code
    private byte[] romCode = null;

    /**
     * numPacketSent is the 1-based index of the slice being sent, so slice n starts at byte
     * (n-1)*PACKET_LENGTH. numPacketFailSent counts failed RX writes for the final report.
     */
    private int numPacketSent;
    private int numPacketFailSent;
    /**
     * Bytes of romCode not yet handed to a slice; sendCmd sends this value, and zero marks the
     * transfer as finished.
     */
    private int remainedBytes;
    /**
     * Copy of the last slice, written again when its RX write fails.
     */
    private byte[] prev_value = null;

    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGatt mBluetoothGatt = null;
    private BleCmdManager mBleCmdManager;

    BluetoothGattService mDfuService;
    private BluetoothGattCharacteristic mDfuTxChar;

    private double initTotalDistance = 0.0;

    @Override
    public void onCreate(Bundle state){
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        fragView = inflater.inflate(R.layout.app_dfu, parent, false);

        deviceView = (TextView) fragView.findViewById(R.id.dfu_device_name);

        btnUpload = (Button) fragView.findViewById(R.id.action_upload);

        batteryView = (TextView) fragView.findViewById(R.id.battery);

        btnSelectFile = (Button) fragView.findViewById(R.id.action_select_file);

        txtFileName = (TextView) fragView.findViewById(R.id.file_name);
        txtFileSize = (TextView) fragView.findViewById(R.id.file_size);
        txtFileStatus = (TextView) fragView.findViewById(R.id.file_status);

        pbarUploadProgress = (ProgressBar) fragView.findViewById(R.id.progressbar_file);
        txtUploadProgress = (TextView) fragView.findViewById(R.id.textviewProgress);

        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero means no file was loaded, since getBytesFromFile leaves romCode null when
                // the file is missing, unreadable or too big.
                remainedBytes = romCode != null ? romCode.length : 0;

                if (remainedBytes == 0) {
                    new AlertDialog.Builder(v.getContext())
                            .setTitle(Html.fromHtml("<font color='#009CDE'> Did you load bin file? </font>"))
                            .setIcon(R.drawable.ic_dfu_feature)
                            .setMessage("Please load file first!")
                            .setNegativeButton("OK", null)
                            .show();
                } else {
                    // Starts at 1 because notify_status sends the first slice without
                    // update_UI_data incrementing the count.
                    numPacketSent = 1;
                    numPacketFailSent = 0;

                    String currentDateTimeString = DateFormat.getTimeInstance().format(new Date());
                    printMessage("TX: uploading...");

                    // Stays disabled until update_UI_data finds no bytes remaining.
                    btnUpload.setEnabled(false);

                    // Only the command is written here; the first slice follows from notify_status
                    // once this CMD write succeeds.
                    sendCmd();
                }
            }
        });

        btnSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Start the Intent
                startActivityForResult(intent, SELECT_FILE_REQ);
            }
        });

        Log.d(TAG, "app_dfu.onCreateView");

        return fragView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case SELECT_FILE_REQ: {
                // A cancelled pick leaves the previously loaded romCode in place.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, data.getData().toString());

                    String filePath = Utility.getPath(getContext(), data.getData());
                    Log.d(TAG, filePath);

                    romCode = getBytesFromFile(filePath);
                }
                break;
            }
            default:
                Log.e(TAG, "wrong request code");
        }
    }

    /**
     * Returns a buffer padded to a whole number of packets, with the padding filled with 0xFF, or
     * null if reading throws.
     */
    public static byte[] readBytesFromFile(File file)
    {
        int fileSize;
        InputStream inputStream;
        byte returnValue[]={};

        fileSize = (int)file.length();

        // Create buffer for reading a file, padded to a whole number of packets
        if (0 != (fileSize % PACKET_LENGTH)) {
            // Example: a 300-byte file rounds up to (1 + 2) * 128 = 384 bytes; a 256-byte file
            // stays at 256.
            fileSize = (1 + (fileSize / PACKET_LENGTH)) * PACKET_LENGTH;
        }
        returnValue = new byte[fileSize];

        try {
            // Create input stream from file
            inputStream= new FileInputStream(file);

            // Read file into bytes[]
            inputStream.read(returnValue);

            inputStream.close();

            // Starts at the real file length so only the padding is overwritten, not the bytes
            // read from the file.
            for (int i = (int) file.length(); i < fileSize; ++i) {
                returnValue[i] = -1;
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            returnValue = null;
        }
        return returnValue;
    }

    /**
     * Returns null when the file does not exist, cannot be read or is so big that its padded size
     * does not fit the start command's 16-bit length (over 64 * 1024 - PACKET_LENGTH bytes), and
     * shows that status in the UI.
     */
    public byte[] getBytesFromFile (String filePath)
    {
        long length;
        byte returnValue[] = null;
        File file=null;

        file= new File(filePath);

        // Name and size are shown before the existence check; for a missing file File.length()
        // returns 0.
        txtFileName.setText(file.getName());
        txtFileSize.setText("" + file.length());

        if(file.exists())
        {
            length=file.length();
            boolean too_big = true;
            // The limit is 65536 - 128 = 65408 bytes, itself a multiple of 128, so padding never
            // pushes the size past 16 bits.
            if(length <= 64 * 1024 - PACKET_LENGTH) {
                returnValue = readBytesFromFile(file);

                too_big = false;

                txtFileStatus.setText(returnValue != null ? "File loaded" : "File not read");
            }

            if(too_big) {
                txtFileStatus.setText("File too big");
            }
        }
        else
        {
            txtFileStatus.setText("File not exists");
        }

        return returnValue;
    }

    private void sendCmd() {
        byte returnValue[];
        returnValue=new byte[4];

        returnValue[0]=(byte)0xAA;
        returnValue[1]=0;
        // Sending the packet length
        returnValue[2] = (byte)(remainedBytes >>>8);
        returnValue[3] = (byte)(remainedBytes);

        writeCMDCharacteristic(returnValue);
    }

    private void sendCmdReboot() {
        byte returnValue[];
        returnValue=new byte[4];

        returnValue[0]=(byte)0xBB;
        returnValue[1]=0;
        // Sending the packet length
        returnValue[2] = (byte)(remainedBytes>>>8);
        returnValue[3] = (byte)(remainedBytes);

        writeCMDCharacteristic(returnValue);
    }

    /**
     * With retransfer it rewrites prev_value unchanged. Otherwise it cuts the next slice at
     * (numPacketSent-1)*PACKET_LENGTH and lowers remainedBytes before writing. Example: with 384
     * bytes and numPacketSent 2, the slice is bytes 128..255 and remainedBytes becomes 128.
     */
    private void sendSliceData(boolean retransfer) {
        byte [] returnValue;
        int length;

        if(retransfer) {
            writeRXCharacteristic(prev_value);
            return;
        }

        if(remainedBytes == 0) return;

        if(PACKET_LENGTH <= remainedBytes) {
            length = PACKET_LENGTH;
            remainedBytes -= PACKET_LENGTH;
        } else {
            length = remainedBytes;
            remainedBytes = 0;
        }

        int idx = (numPacketSent-1) * PACKET_LENGTH;
        returnValue = Arrays.copyOfRange(romCode, idx, idx + length);

        // A separate copy, so a retry resends exactly these bytes.
        prev_value =  Arrays.copyOf(returnValue, returnValue.length);;

        writeRXCharacteristic(returnValue);
    }

    // Writes the CMD characteristic.
    public void writeCMDCharacteristic(byte[] value)
    {
        // The service and characteristic are looked up on every write; if either is absent the
        // value is dropped with no error and no queued request.
        BluetoothGattService dfuService = mBluetoothGatt.getService(SampleGattAttributes.UUID_DFU_SERVICE);
        if (dfuService == null) {
            return;
        }
        BluetoothGattCharacteristic cmdChar = dfuService.getCharacteristic(SampleGattAttributes.UUID_DFU_CMD_CHAR);
        if (cmdChar == null) {
            return;
        }

        mBleCmdManager.addCmd(Request.newWriteRequest(cmdChar, value));
        mBleCmdManager.nextRequest();
    }

    // Writes the RX characteristic.
    public void writeRXCharacteristic(byte[] value)
    {
        // Same lookup and silent drop as writeCMDCharacteristic, for the RX characteristic.
        BluetoothGattService dfuService = mBluetoothGatt.getService(SampleGattAttributes.UUID_DFU_SERVICE);
        if (dfuService == null) {
            return;
        }
        BluetoothGattCharacteristic rxChar = dfuService.getCharacteristic(SampleGattAttributes.UUID_DFU_RX_CHAR);
        if (rxChar == null) {
            return;
        }

        mBleCmdManager.addCmd(Request.newWriteRequest(rxChar, value));
        mBleCmdManager.nextRequest();
    }

    private void printMessage(final String msg)
    {
        // Posts to the UI thread before writing to the debug fragment's view, and logs the same
        // text.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run () {
                // Add text into the text view.
                ServiceActivity.mDebugFragment.printMessage(msg);
                Log.d(TAG, msg);
            }
        });
    }

    public static APP_DFU_Fragment newInstance() {
        return new APP_DFU_Fragment();
    }

    private void update_UI_data(final String sData) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run () {

                // Counts bytes already handed to sendSliceData: with 384 bytes and 256 remaining,
                // (384-256)/384*100 = 33.3, shown as 33%.
                Double percent = (double)(romCode.length - remainedBytes)/(double)romCode.length*100.0;
                pbarUploadProgress.setProgress(percent.intValue());
                txtUploadProgress.setText(percent.intValue() + "%");

            }
        });

        String currentDateTimeString;
        // A TX notification is what sends the next slice; once none remain, the reboot command is
        // written and the upload button is enabled again.
        if(remainedBytes > 0) {
            numPacketSent++;
            sendSliceData(false);
        } else {
            String rslt = "Packet Fail/Sent = " + numPacketFailSent + "/" + numPacketSent;

            currentDateTimeString = DateFormat.getTimeInstance().format(new Date());
            printMessage("TX Done: " + rslt + ", Rebooting...");

            btnUpload.setEnabled(true);

            sendCmdReboot();
        }
    }

    private void init_gatt() {

        // The upload moves past the first slice only through TX notifications, since
        // update_UI_data is reached only from them. Requests are only queued here;
        // start_DFU_application calls nextRequest afterwards.
        mDfuService = mBluetoothGatt.getService(SampleGattAttributes.UUID_DFU_SERVICE);
        mDfuTxChar = mDfuService.getCharacteristic(SampleGattAttributes.UUID_DFU_TX_CHAR);

        mBleCmdManager.addCmd(Request.newEnableNotificationsRequest(mDfuTxChar));
        mBleCmdManager.addCmd(Request.newEnableBatteryLevelNotificationsRequest());
    }

    /**
     * Must run after onCreateView, since it touches the views. The fields are set before init_gatt
     * reads them.
     */
    public void start_DFU_application(String name, BluetoothLeService bluetoothLe, BleCmdManager bleCmd) {

        btnUpload.setEnabled(true);
        pbarUploadProgress.setProgress(0);
        txtUploadProgress.setText("0%");

        deviceView.setText(name);

        mBluetoothLeService = bluetoothLe;
        mBluetoothGatt = mBluetoothLeService.getmBluetoothGatt();
        mBleCmdManager = bleCmd;

        init_gatt();

        mBleCmdManager.nextRequest();

    }

    public void update_DFU_application(MyGattResult myRes) {

        String sData = myRes.getPrintableValue();
        UUID myUUID = myRes.getCharUuid();

        // Handles battery and TX results; any other characteristic is ignored.
        if(myUUID.equals(SampleGattAttributes.UUID_BATTERY_CHAR)) {

            batteryView.setText(sData);

        } else if(myUUID.equals(SampleGattAttributes.UUID_DFU_TX_CHAR)) {

            update_UI_data(sData);

        }

    }

    public void notify_disconnect()
    {

        // Only resets the controls: romCode, remainedBytes and the packet counters keep their
        // values. The upload button stays disabled until start_DFU_application runs again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run () {

                btnUpload.setEnabled(false);
                pbarUploadProgress.setProgress(0);
                txtUploadProgress.setText("0%");

            }
        });

    }

    public void notify_status(MyGattResult myRes) {
        UUID myUUID = myRes.getCharUuid();
        int iStatus = myRes.getStatus();

        // On CMD success the first slice goes out if data remains, and after the reboot command
        // nothing follows because remainedBytes is then zero. On failure, remainedBytes decides
        // whether the length command or the reboot command is written again.
        if(myUUID.equals(SampleGattAttributes.UUID_DFU_CMD_CHAR)) {

            if(iStatus == BluetoothGatt.GATT_SUCCESS) {

                if(remainedBytes > 0) {
                    sendSliceData(false);
                }

            } else {

                if(remainedBytes > 0) {
                    sendCmd();
                } else {
                    sendCmdReboot();
                }

            }

        } else if(myUUID.equals(SampleGattAttributes.UUID_DFU_RX_CHAR)) {

            // A failed RX write is counted and the same bytes are resent from prev_value. Success
            // needs nothing here, since the next slice waits for the TX notification.
            if(iStatus != BluetoothGatt.GATT_SUCCESS) {
                numPacketFailSent++;
                sendSliceData(true);

            }
        } else {
            Log.d(TAG, "UUID:" + myUUID + "(" + iStatus + ")");
        }
    }

    /**
     * Big-endian split: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }

}
