/*
 * Displays a saved GATT profile as an expandable list of services, each holding its
 * characteristics and descriptors, lets the user edit one entry at a time in a dialog, and writes
 * the profile back as XML. onCreate takes the file base name from the host activity's intent.
 * onCreateView builds the adapter over two lists, and onStart loads the model once from that file
 * and flattens it into those lists. Each time the edit dialog is shown, it rebinds shared
 * checkbox, radio and text fields, and its OK handler copies them back into the chosen entry.
 * Saving writes the in-memory model to internal storage, while export and share copy that saved
 * file to the public Documents folder and attach it to an email intent.
 */
package tw.com.jalvibex.debugger.advertising;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.MyGattService;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;
import tw.com.jalvibex.debugger.utility.Utility;

public class ServiceEditFragment extends Fragment {

    /**
     * Intent extra holding the profile's base file name; ".xml" is appended for both the internal
     * and the exported copy.
     */
    public static final String EXTRA_FILE_UUID = "FILE_UUID";
    public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "DEVICE_NAME";

    public static final String TAG = "SERVICE_XXX";

    private View fragView;

    private String mFileName;
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Root view of the edit dialog currently open; it is replaced by each call to
     * doPropertyOperation, and init_dialog looks up all dialog controls inside it.
     */
    View dialoglayout;

    private ExpandableAdapter servicesAdapter;

    /**
     * In-memory profile model loaded from the XML file; edits change these objects directly, and
     * dumpProfileXML serialises them.
     */
    ArrayList<MyGattService> mMyServices;

    /**
     * Backing lists handed to the adapter by reference, so displayGattServices clears and refills
     * these same instances instead of creating new ones.
     */
    ArrayList<MyGattService>          mGattServiceList;
    /**
     * One list per service, holding each characteristic followed directly by its own descriptors,
     * in model order.
     */
    ArrayList<ArrayList <MyGattService.CharDes> > mGattCharacteristics;

    /**
     * Collapse flags for the two checkbox groups; init_dialog sets both to true, so the first tap
     * on a toggle button takes the "show all" branch.
     */
    boolean mPropertyHided;
    boolean mPermissionHided;

    /**
     * Checkbox index matches bit position: property box i stands for bit 1<<i, and permission
     * boxes map as shown in update_record_data.
     */
    CheckBox[] propertyCheckBox    = new CheckBox[8];
    CheckBox[] permissionCheckBox  = new CheckBox[8];
    /**
     * Index 0 is Empty, 1 is Text, 2 is Hex; switchRadioActoin and update_record_data rely on this
     * order.
     */
    RadioButton[] radioButtons     = new RadioButton[3];

    EditText editor_iTextValue;
    EditText editor_ihexValue;

    ImageButton editor_propertyHide;
    ImageButton editor_permissionHide;

    RadioButton radiobutton_iEmpty;
    RadioButton radiobutton_iText;
    RadioButton radiobutton_ihexText;

    byte[] writeValue;

    /**
     * Caches the child row's view lookups in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView CharValue;
        TextView txtChar;
        TextView txtProperty;
        TextView txtUuid;
        View editor_propertyView;
        TextView descriptors_header;
        View seperator;
        ImageButton modifyBtn;
    }

    public static ServiceEditFragment newInstance() {
        return new ServiceEditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras come from the hosting activity's intent rather than fragment arguments; a
        // missing file extra makes every file name below "null.xml" through string concatenation.
        final Intent intent = getActivity().getIntent();
        mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
        mFileName = intent.getStringExtra(EXTRA_FILE_UUID);
        Log.d("GGG", "mFileName =" + mFileName );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // populateList must run here, before onStart, because displayGattServices uses the lists
        // and the adapter it creates.
        fragView = inflater.inflate(R.layout.fragment_service_edit, container, false);
        populateList();
        return fragView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read from File once, so coming back to the screen keeps the unsaved edits
        if (mMyServices == null)
            mMyServices = Utility.readXml(getContext(), mFileName);
        // Display this file
        displayGattServices();
    }

    private void displayGattServices() {
        // Both lists are cleared first so that calling this again after onStart shows each service
        // once, not appended twice.
        mGattCharacteristics.clear();
        mGattServiceList.clear();

        for( MyGattService mService : mMyServices ){
            mGattServiceList.add( mService );
            ArrayList<MyGattService.CharDes> chars = new ArrayList<>();
            // Flattens the two-level model into a single child list per service. For example,
            // characteristic C1 with descriptors D1 and D2, then C2, becomes [C1, D1, D2, C2].
            for( MyGattService.CharDes mCharacteristic : mService.getItems() ){
                chars.add(mCharacteristic);
                for( MyGattService.CharDes child : mCharacteristic.getItems() ){
                    chars.add( child );
                }
            }
            mGattCharacteristics.add( chars );
        }
        // The adapter holds these same list objects, so one notify is enough for the view to see
        // the new contents.
        servicesAdapter.notifyDataSetChanged();
        return;
    }

    public void gattSave(){
        // Only writes the internal file; gattShare and gattExport later pick up whatever this last
        // saved, not unsaved edits.
        dumpXML();
    }

    public void gattShare(){
        // Get the Uri for corresponding XML file
        final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        final File file = new File(root, mFileName+ ".xml");
        // if not readable, copy the XML file from internal storage to external storage
        if(!file.canRead()){
            // Export copies the internally saved file; if nothing was saved yet there is no
            // source, and the check below stops the share.
            gattExport();
        }
        // Nothing to attach when the export did not succeed.
        if(!file.canRead()){
            return;
        }
        Uri uri = Uri.fromFile(file);
        // Prepare email client
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The intent carries the exported file as a file URI stream, with a fixed recipient,
        // subject and body, and the user picks the sending app in a chooser.
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "XML from BLE Debugger");
        // Define the message
        emailIntent.putExtra(Intent.EXTRA_TEXT, "XML file was enclosed for reference.");
        try {
            startActivity(Intent.createChooser(emailIntent, "Send email through..."));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getContext(), "There is no share client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; a read-only mount or no media returns false, and
        // gattExport then does nothing.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public void gattExport(){
        // Export is silent when storage is not mounted, and also when the internal file is missing
        // or unreadable: no toast in those cases.
        if(isExternalStorageWritable()) {
            try {
                final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                // The return value of mkdirs is ignored. If creation fails, the copy below throws
                // and the failure is shown.
                if(!root.exists()){
                    root.mkdirs();
                }
                // The source is the file dumpXML writes with openFileOutput, which lives in
                // getFilesDir under the same name.
                File sFile = new File(getContext().getFilesDir().toString(), mFileName + ".xml");
                final File dFile = new File(root, mFileName + ".xml");

                if(sFile.isFile() && sFile.canRead()) {
                    try {
                        Utility.copyFile(sFile, dFile);
                        Toast.makeText(getActivity(),
                                "Export XML success: " + dFile.getCanonicalFile(),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e("Bill", Log.getStackTraceString(e));
                        Toast.makeText(getActivity(), "Export XML fail",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.e("Bill", Log.getStackTraceString(e) );
            }
        }
    }

    //
    // Private Class for Service expandable list view
    //
    private class ExpandableAdapter extends BaseExpandableListAdapter {

        private Context context;
        ArrayList<MyGattService> groups;
        ArrayList<ArrayList<MyGattService.CharDes> > childs;
        Button btConfirm;
        ViewHolder holder;

        /**
         * Keeps references to the fragment's lists rather than copies, so refilling them there and
         * calling notifyDataSetChanged updates the view.
         */
        public ExpandableAdapter(Context context, ArrayList<MyGattService> groups,
                                 ArrayList<ArrayList<MyGattService.CharDes> > childs ) {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are plain positions, and hasStableIds returns false, so ids need not
            // survive data changes.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            final MyGattService.CharDes gattchar = (MyGattService.CharDes) getChild(groupPosition, childPosition);

            View v = convertView;
            if (v == null) {

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.edit_characteristic_layout, null);

                // The holder field is overwritten for each row; the listener below captures
                // gattchar, not the holder, so a reused holder does not change which entry a
                // button edits.
                holder = new ViewHolder();
                holder.txtChar = (TextView) v.findViewById(R.id.CharName);
                holder.txtChar.setTypeface(holder.txtChar.getTypeface(), Typeface.BOLD);
                holder.txtUuid = (TextView) v.findViewById(R.id.CharUuid);
                holder.txtProperty = (TextView)v.findViewById(R.id.CharProp);
                holder.editor_propertyView = v.findViewById(R.id.editor_propertyView);
                holder.CharValue = (TextView)v.findViewById(R.id.CharValue);

                holder.modifyBtn = (ImageButton) v.findViewById(R.id.modifyBtn);
                holder.descriptors_header = (TextView) v.findViewById(R.id.descriptors_header);

                holder.seperator = v.findViewById(R.id.char_seperator_line);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            String uuid = gattchar.getUuid();
            holder.txtUuid.setText(SampleGattAttributes.toShortName(uuid));

            // Descriptors get the "Descriptors" header only when the previous child is not a
            // descriptor. For [C1, D1, D2, C2] the header shows above D1 but not D2, and
            // descriptor rows hide the property line.
            if ( gattchar.isDescriptor() ) {
                MyGattService.CharDes prevChild = (MyGattService.CharDes) getChild(groupPosition, childPosition-1);
                if( prevChild.isDescriptor() ){
                    holder.descriptors_header.setVisibility( View.GONE );
                }else{
                    holder.descriptors_header.setVisibility( View.VISIBLE );
                }
                holder.editor_propertyView.setVisibility( View.GONE );
                holder.txtChar.setText(SampleGattAttributes.findDescriptorUUID_NAME(uuid));
            }
            else {
                holder.descriptors_header.setVisibility( View.GONE );
                holder.editor_propertyView.setVisibility( View.VISIBLE );
                String strProperty = getProperty( gattchar );
                holder.txtProperty.setText(strProperty);
                holder.txtChar.setText(SampleGattAttributes.findCharacteristicUUID_NAME(uuid));
            }

            holder.CharValue.setText( gattchar.getPrintableValue() );
            // Returning false on ACTION_DOWN leaves the press to the button's own handling, so it
            // keeps receiving the gesture. The editor opens on ACTION_UP or ACTION_CANCEL, and
            // those events are consumed.
            holder.modifyBtn.setOnTouchListener(
                    new View.OnTouchListener(){
                        @Override
                        public boolean onTouch(View view, MotionEvent event){
                            if( event.getAction()==MotionEvent.ACTION_DOWN ){
                                return false ;
                            }else if ( event.getAction()==MotionEvent.ACTION_UP ||
                                    event.getAction()==MotionEvent.ACTION_CANCEL ){
                                // Open the editor once the touch is released
                                doPropertyOperation( gattchar );
                                return true ;
                            }
                            return false ;
                        }
                    }
            );

            // Only the last child of a group shows its separator; other rows use INVISIBLE, which
            // keeps the row height the same.
            if( childPosition == ( getChildrenCount(groupPosition) - 1 )){
                holder.seperator.setVisibility( View.VISIBLE );
            }else{
                holder.seperator.setVisibility( View.INVISIBLE );
            }
            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childs.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            View v = convertView;
            ViewHolderItem holderItem;

            final MyGattService service = groups.get(groupPosition);

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.service_layout, null);
                holderItem = new ViewHolderItem();
                holderItem.ServiceName = (TextView) v.findViewById(R.id.ServiceName);
                holderItem.ServiceUuid = (TextView) v.findViewById(R.id.ServiceUuid);
                holderItem.ServiceType = (TextView) v.findViewById(R.id.ServiceType);
                v.setTag(holderItem);
            } else {
                holderItem = (ViewHolderItem) v.getTag();
            }

            String uuid = service.getUuid();
            holderItem.ServiceName.setText(SampleGattAttributes.findServiceUUID_NAME(uuid));
            holderItem.ServiceUuid.setText(SampleGattAttributes.toShortName(uuid));
            // Every group row is labelled as a primary service; the model's type is not consulted
            // here.
            holderItem.ServiceType.setText( "Primary Service" );

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        private class ViewHolderItem {
            TextView ServiceName;
            TextView ServiceUuid;
            TextView ServiceType;
        }
    }

    public void populateList(){
        mGattServiceList = new ArrayList<MyGattService>();
        mGattCharacteristics = new ArrayList<ArrayList <MyGattService.CharDes> >();

        final ExpandableListView elv = (ExpandableListView) fragView.findViewById(R.id.serviceListView);
        // Expanding a group collapses every other position, so only the newly opened service stays
        // expanded.
        elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // getCount counts flat list items, groups plus expanded children, so it is at
                // least the group count and the loop reaches every group.
                for( int i =0; i < elv.getCount(); i++) {
                    if( groupPosition != i) {
                        elv.collapseGroup(i);
                    }
                }
            }
        });

        //
        // The adapter takes the context of the activity, the list of services
        // and the list of characteristics/descriptors per service.
        //
        servicesAdapter = new ExpandableAdapter(getActivity(), mGattServiceList, mGattCharacteristics);
        elv.setAdapter(servicesAdapter);
    }

    /**
     * Builds a comma-separated label from the property bit mask in a fixed order, adding a
     * separator only after the first match. For example, property 10 (Read 2 + Write 8) gives
     * "Read, Write", and 0 gives an empty string.
     */
    private String getProperty( MyGattService.CharDes gattchar ){
        int property = 0;
        String strProperty = "";
        int itemCnt = 0;

        property = gattchar.getProperty();
        if( (property & BluetoothGattCharacteristic.PROPERTY_BROADCAST ) > 0 ){
            itemCnt++;
            strProperty += "Broadcast";
        }

        if( (property & BluetoothGattCharacteristic.PROPERTY_READ) > 0 ){
            if( itemCnt > 0 ) strProperty += ", ";
            itemCnt++;
            strProperty += "Read";
        }

        if( (property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ){
            if( itemCnt > 0 ) strProperty += ", ";
            itemCnt++;
            strProperty += "Write No Response";
        }

        if( (property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ){
            if( itemCnt > 0 ) strProperty += ", ";
            itemCnt++;
            strProperty += "Write";
        }

        if( (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ){
            if( itemCnt > 0 ) strProperty += ", ";
            itemCnt++;
            strProperty += "Notify";
        }

        if( (property & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0 ){
            if( itemCnt > 0 ) strProperty += ", ";
            itemCnt++;
            strProperty += "Indicate";
        }

        if( (property & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0 ){
            if( itemCnt > 0 ) strProperty += ", ";
            itemCnt++;
            strProperty += "Signed Write";
        }

        if( (property & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0 ){
            if( itemCnt > 0 ) strProperty += ", ";
            itemCnt++;
            strProperty += "Extended Props";
        }

        return strProperty;
    }

    //
    // Editor Dialog
    //
    private void deal_property_hide(){
        int itor;
        if( mPropertyHided ){
            // Show All
            mPropertyHided = false;
            for(itor=2; itor<8; itor++){
                propertyCheckBox[itor].setVisibility(View.VISIBLE);
            }
            editor_propertyHide.setImageResource( R.drawable.up_icon );
        }
        else{
            // Hide non-editable
            mPropertyHided = true;
            for(itor=2; itor<8; itor++){
                propertyCheckBox[itor].setVisibility(View.GONE);
            }
            editor_propertyHide.setImageResource( R.drawable.down_icon );
        }
    }

    /**
     * Same scheme as deal_property_hide, applied to the permission boxes; the first two (Read and
     * Read Encrypted) stay visible.
     */
    private void deal_permission_hide(){
        int itor;
        if( mPermissionHided ){
            // Show All
            mPermissionHided = false;
            for(itor=2; itor<8; itor++){
                permissionCheckBox[itor].setVisibility(View.VISIBLE);
            }
                editor_permissionHide.setImageResource( R.drawable.up_icon );
        }
        else{
            // Hide non-editable
            mPermissionHided = true;
            for(itor=2; itor<8; itor++){
                permissionCheckBox[itor].setVisibility( View.GONE );
            }
            editor_permissionHide.setImageResource( R.drawable.down_icon );
        }
    }

    /**
     * Enforces single selection by hand: the chosen index is checked and the other two are
     * cleared.
     */
    private void switchRadioActoin( int optionId ){
        for( int itor = 0; itor < 3; itor++  ){
            if( itor == optionId ){
                radioButtons[itor].setChecked(true);
            }else {
                radioButtons[itor].setChecked(false);
            }
        }
    }

    /**
     * Runs from the dialog's show listener, so the controls exist in dialoglayout; it rebinds the
     * shared control fields to this dialog, and update_record_data later reads them.
     */
    private void init_dialog( final MyGattService.CharDes gattchar ){
        // Hide secondary property control

        mPropertyHided   = true;
        mPermissionHided = true;

        final EditText uuidEt = (EditText)dialoglayout.findViewById(R.id.editor_uuid);
        final EditText uuiNameEt = (EditText)dialoglayout.findViewById(R.id.editor_uuidName);
        // Initialize the value of Characteristic UUID and Name
        uuidEt.setText( gattchar.getUuid()  );
        // Fills the name field with the known name for the UUID, looking in the descriptor table
        // or the characteristic table depending on the entry type.
        if( gattchar.isDescriptor() ){
            uuiNameEt.setText( SampleGattAttributes.findDescriptorUUID_NAME(gattchar.getUuid())  );
        }
        else{
            uuiNameEt.setText( SampleGattAttributes.findCharacteristicUUID_NAME(gattchar.getUuid()) );
        }

        // Property Items
        editor_propertyHide = (ImageButton)dialoglayout.findViewById(R.id.editor_propertyHide);
        propertyCheckBox[0] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_pBroadcast);
        propertyCheckBox[1] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_pRead);
        propertyCheckBox[2] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_pWriteWoResponse);
        propertyCheckBox[3] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_pWrite);
        propertyCheckBox[4] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_pNotify);
        propertyCheckBox[5] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_pIndicate);
        propertyCheckBox[6] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_pSignedWrite);
        propertyCheckBox[7] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_pExtendedProperty);

        // Descriptors have no properties, so the property section and all eight boxes are hidden;
        // their checked state is left as the layout sets it.
        if( gattchar.isDescriptor() ){
            // This is descriptor
            dialoglayout.findViewById(R.id.editpropertyView).setVisibility( View.GONE);
            for(int itor=0; itor<8; itor++){
                propertyCheckBox[itor].setVisibility(View.GONE);
            }
        }else{
            // This is characteristic, init its property
            int property = 0;
            property = gattchar.getProperty();
            // Each box reflects one property bit, in the same order as the 1<<i mapping in
            // update_record_data, so opening and pressing OK keeps the same mask.
            propertyCheckBox[0].setChecked( ( ( property & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0 ) );
            propertyCheckBox[1].setChecked( ( ( property & BluetoothGattCharacteristic.PROPERTY_READ) > 0 ) );
            propertyCheckBox[2].setChecked( ( ( property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ) );
            propertyCheckBox[3].setChecked( ( ( property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ) );
            propertyCheckBox[4].setChecked( ( ( property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ) );
            propertyCheckBox[5].setChecked( ( ( property & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0 ) );
            propertyCheckBox[6].setChecked( ( ( property & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0 ) );
            propertyCheckBox[7].setChecked( ( ( property & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0 ) );
        }

        // Permission Items
        editor_permissionHide = (ImageButton)dialoglayout.findViewById(R.id.editor_permissionHide);
        permissionCheckBox[0] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_mRead);
        permissionCheckBox[1] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_mReadEncrypted);
        permissionCheckBox[2] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_mReadEncryptedMITM);
        permissionCheckBox[3] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_mWrite);
        permissionCheckBox[4] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_mWriteEncrypted);
        permissionCheckBox[5] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_mWriteEncryptedMITM);
        permissionCheckBox[6] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_mWriteSigned);
        permissionCheckBox[7] = (CheckBox)dialoglayout.findViewById(R.id.checkbox_mWriteSignedMITM);

        int permission = 0;
        permission = gattchar.getPermission();
        // Permission boxes follow the platform's permission bits, which skip one value between the
        // read bits (1, 2, 4) and the write bits (16 to 256).
        permissionCheckBox[0].setChecked( ( ( permission & BluetoothGattCharacteristic.PERMISSION_READ) > 0 ) );
        permissionCheckBox[1].setChecked( ( ( permission & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) > 0 ) );
        permissionCheckBox[2].setChecked( ( ( permission & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) > 0 ) );
        permissionCheckBox[3].setChecked( ( ( permission & BluetoothGattCharacteristic.PERMISSION_WRITE) > 0 ) );
        permissionCheckBox[4].setChecked( ( ( permission & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) > 0 ) );
        permissionCheckBox[5].setChecked( ( ( permission & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) > 0 ) );
        permissionCheckBox[6].setChecked( ( ( permission & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) > 0 ) );
        permissionCheckBox[7].setChecked( ( ( permission & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) > 0 ) );

        radioButtons[0] = (RadioButton)dialoglayout.findViewById(R.id.radiobutton_iEmpty);
        radioButtons[1] = (RadioButton)dialoglayout.findViewById(R.id.radiobutton_iText);
        radioButtons[2] = (RadioButton)dialoglayout.findViewById(R.id.radiobutton_ihexText);

        editor_iTextValue = (EditText)dialoglayout.findViewById(R.id.editor_iTextValue);
        editor_ihexValue = (EditText)dialoglayout.findViewById(R.id.editor_ihexValue);
        final ImageButton editor_iTextValueCancel = (ImageButton) dialoglayout.findViewById(R.id.editor_iTextValueCancel);
        final ImageButton editor_ihexValueCancel = (ImageButton) dialoglayout.findViewById(R.id.editor_ihexValueCancel);

        // The clear buttons empty their text field only; the selected radio stays as it is.
        editor_iTextValueCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor_iTextValue.setText("");
            }
        });

        editor_ihexValueCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor_ihexValue.setText("");
            }
        });

        // Initilize the value
        if( gattchar.getValue().length() == 0 ){
            // No value exists
            switchRadioActoin(0);
        }else{
            // Has value, choose ihexText
            switchRadioActoin(2);
            editor_ihexValue.setText(gattchar.getValue());
            editor_iTextValue.setText(gattchar.getTextValue());
        }

        // buttonId is copied into a final local so each listener keeps its own index for
        // switchRadioActoin.
        for(int itor=0; itor<3; itor++){
            final int buttonId=itor;
            radioButtons[itor].setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchRadioActoin(buttonId);
                }
            });
        }

        editor_propertyHide.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deal_property_hide();
            }
        });
        editor_permissionHide.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deal_permission_hide();
            }
        });
    }

    /**
     * Copies the dialog's current control state back into the entry when OK is pressed; the change
     * stays in memory until gattSave writes the file.
     */
    private void update_record_data( MyGattService.CharDes gattchar ){
        int itor;
        int property=0;
        // Property box i sets bit 1<<i. For example, Read (box 1) plus Notify (box 4) gives 2|16 =
        // 18.
        for(itor=0; itor<8; itor++){
            if( propertyCheckBox[itor].isChecked() ) {
                property |= ( ( 1 << itor ) );
            }
        }
        // Characteristic property
        gattchar.setProperty( property );

        int permission=0;
        for(itor=0; itor<8; itor++){
            if( permissionCheckBox[itor].isChecked() ) {
                // Boxes 0 to 2 map to bits 0 to 2, and boxes 3 to 7 shift one further to skip bit
                // 3. For example, Write (box 3) becomes 1<<4 = 16 and Write Signed MITM (box 7)
                // becomes 1<<8 = 256.
                if( itor < 3 ){
                    permission |= ( 1 << itor );
                }else{
                    permission |= ( 1 << (itor+1) );
                }
            }
        }
        // Characteristic permission
        gattchar.setPermission( permission );

        // Characteristic Value
        if( radioButtons[0].isChecked() ){
            gattchar.setValue("");
        }else if( radioButtons[1].isChecked() ){
            gattchar.setValueText( editor_iTextValue.getText().toString() );
        }else {
            gattchar.setValue( editor_ihexValue.getText().toString() );
        }

        // Refreshes the list so the edited row shows its new property label and value.
        servicesAdapter.notifyDataSetChanged();
    }

    private void doPropertyOperation( final MyGattService.CharDes gattchar ){
        Log.d("GGG", gattchar.getProperty() + "," + gattchar.getPermission() );

        // A new layout is inflated for each dialog, so controls from an earlier dialog are never
        // reused.
        dialoglayout = getLayoutInflater().inflate( R.layout.dialog_service_editor, null);
        // Title of the popup message
        String str_title = "Write ";
        if( gattchar.isDescriptor() ){
            str_title += "Descriptor";
        }else{
            str_title += "Characteristic";
        }

        // Cancel does nothing beyond dismissing, so the entry stays unchanged unless OK is
        // pressed.
        AlertDialog dialogBuilder = new AlertDialog.Builder( getActivity() )
                .setTitle( str_title )
                .setView(dialoglayout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // UI control to Characteristic's property
                        update_record_data( gattchar );
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        // The controls are initialised when the dialog is shown, so the shared fields point at
        // this dialog's views before any listener in it can fire.
        dialogBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                init_dialog( gattchar );
                // Initialize Checkbox/Radio length, etc
            }
        });

        dialogBuilder.show();
    }

    /**
     * Builds the profile of all services in XML format.
     */
    public String dumpProfileXML() {

        String xmlStr = "";

        // If not services  exists, skip dumping
        if( mMyServices.size() == 0 ){
            return xmlStr;
        }

        xmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        xmlStr += "<profile>\n";

        // Output all contents of services
        for( MyGattService mService : mMyServices ){
            xmlStr += "<service uuid=\"" + mService.getUuid() + "\">\n";

            for( MyGattService.CharDes mCharacteristic : mService.getItems() ){
                xmlStr += "<characteristic uuid=\"" + mCharacteristic.getUuid() + "\" property=\"" + Integer.toString( mCharacteristic.getProperty() ) + "\" permission=\"" + Integer.toString( mCharacteristic.getPermission() ) + "\">";
                xmlStr += mCharacteristic.getValue();
                xmlStr += "</characteristic>\n";

                for( MyGattService.CharDes child : mCharacteristic.getItems() ){
                    xmlStr += "<descriptor uuid=\"" + child.getUuid() + "\" permission=\"" + Integer.toString( child.getPermission() ) + "\">";
                    xmlStr += child.getValue();
                    xmlStr += "</descriptor>\n";
                }
            }

            xmlStr += "</service>\n";
        }

        xmlStr += "</profile>\n";
        return xmlStr;
    }

    public void dumpXML(){
        String xmlStr;

        // Get XML
        xmlStr = dumpProfileXML();
        // The name matches the one gattExport copies from, so export picks up the last save.
        String xmlFileName = mFileName + ".xml";

        // Save it to internal storage
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier file of the same name instead of appending.
            fos = getContext().openFileOutput(xmlFileName, Context.MODE_PRIVATE);
            fos.write( xmlStr.getBytes() );
            fos.close();
            Log.d("GGG", "Save XML successful");

        } catch (Exception e) {
            Log.e("GGG", Log.getStackTraceString( e ) );
            Toast.makeText(getActivity(), "Save XML fail",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void displayData() {

    }
}
