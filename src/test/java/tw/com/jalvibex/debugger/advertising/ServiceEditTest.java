/*
 * Robolectric tests of the service editor for the captured "Stub HRM" profile. setUp captures the
 * profile, presses the record's edit2_btn on the GATT-server page, checks the Intent it starts and
 * builds ServiceEditActivity from it. modify opens one characteristic's editor dialog and ok
 * confirms it. save presses the toolbar's save action, and saved() is the profile XML that the
 * edits must reach. The tests check that an unchanged save, dialog edits, edits made after
 * recreation, export and share all write or hand over the expected XML.
 */
package tw.com.jalvibex.debugger.advertising;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.stubs.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service editor, opened with the edit button of a cloned record on the GATT-server page.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEditTest {
    private GattServerPage page;
    /**
     * The XML text that capture returned, compared with what the editor saves or exports.
     */
    private String captured;
    private ActivityController<ServiceEditActivity> controller;
    private ServiceEditActivity editor;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        page = new GattServerPage();
        captured = page.capture("Stub HRM");
        // edit2_btn on the last child row opens the editor; the Intent's FILE_UUID is the file
        // name "Stub HRM".
        page.lastChild(0).findViewById(R.id.edit2_btn).performClick();
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(ServiceEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Stub HRM", intent.getStringExtra("FILE_UUID"));
        // setup() takes the activity through create, start and resume; idle then lets its posted
        // loading of the services finish before the list is read.
        controller = Robolectric.buildActivity(ServiceEditActivity.class, intent).setup();
        editor = controller.get();
        PhoneHost.idle();
        list = (ExpandableListView) editor.findViewById(R.id.serviceListView);
    }

    /**
     * The save item is an action view, so its view is clicked, not the menu item.
     */
    private void save() {
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_editservice)
                .getActionView().performClick();
    }

    private File saved() {
        return page.file("Stub HRM.xml");
    }

    /** Opens the editor dialog of one row: the modify button is released. */
    private AlertDialog modify(int group, int child) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        adapter.getChildView(group, child, false, null, list).findViewById(R.id.modifyBtn)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        PhoneHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
    }

    @Test
    public void savingUnchangedWritesTheCapturedProfileBack() throws Exception {
        // The file is deleted first, so equal text can only come from the save writing it again.
        saved().delete();
        save();
        assertEquals(captured, GattServerPage.read(saved()));
    }

    @Test
    public void editedPropertiesPermissionsAndValuesAreSaved() throws Exception {
        // battery level (service 0x180F): may be written too, value as text
        AlertDialog dialog = modify(2, 0);
        ((CheckBox) dialog.findViewById(R.id.checkbox_pWrite)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkbox_mWrite)).setChecked(true);
        // Text mode stores the typed characters as hex, so "hi" is saved as 6869.
        dialog.findViewById(R.id.radiobutton_iText).performClick();
        ((EditText) dialog.findViewById(R.id.editor_iTextValue)).setText("hi");
        ok(dialog);
        // body sensor location (0x180D): emptied
        dialog = modify(1, 2);
        dialog.findViewById(R.id.radiobutton_iEmpty).performClick();
        ok(dialog);
        // model number (0x180A): hex
        dialog = modify(3, 1);
        ((EditText) dialog.findViewById(R.id.editor_ihexValue)).setText("0A0B");
        ok(dialog);
        save();

        String xml = GattServerPage.read(saved());
        // property 26 is READ 2 + WRITE 8 + NOTIFY 16 and permission 17 is PERMISSION_READ 1 +
        // PERMISSION_WRITE 16, both from BluetoothGattCharacteristic; the two ticked boxes
        // supplied the WRITE parts.
        assertTrue(xml.contains("<characteristic uuid=\"00002a19-0000-1000-8000-00805f9b34fb\" property=\"26\" permission=\"17\">6869</characteristic>"));
        // Choosing empty leaves the element's value blank while property and permission keep their
        // read-only values 2 and 1.
        assertTrue(xml.contains("<characteristic uuid=\"00002a38-0000-1000-8000-00805f9b34fb\" property=\"2\" permission=\"1\"></characteristic>"));
        assertTrue(xml.contains("<characteristic uuid=\"00002a24-0000-1000-8000-00805f9b34fb\" property=\"2\" permission=\"1\">0A0B</characteristic>"));
    }

    @Test
    public void afterRecreationEditsSurviveLeavingTheScreenAndAreSaved() throws Exception {
        // recreate builds a new activity instance, so the list is looked up again before editing.
        editor = controller.recreate().get();
        PhoneHost.idle();
        list = (ExpandableListView) editor.findViewById(R.id.serviceListView);
        AlertDialog dialog = modify(3, 1);
        ((EditText) dialog.findViewById(R.id.editor_ihexValue)).setText("0A0B");
        ok(dialog);
        // Leaving the screen and coming back must not lose the edit made after recreation.
        controller.pause().stop().restart().start().resume();
        save();

        assertTrue(GattServerPage.read(saved()).contains("property=\"2\" permission=\"1\">0A0B</characteristic>"));
    }

    private File documents() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Stub HRM.xml");
    }

    @Test
    public void exportCopiesTheFileToDocuments() throws Exception {
        shadowOf(editor).clickMenuItem(R.id.action_service_export);

        // Export copies the profile to the public Documents directory under the same file name.
        assertEquals(captured, GattServerPage.read(documents()));
    }

    @Test
    public void shareOffersTheExportedFileToAMailApp() throws Exception {
        shadowOf(editor).clickMenuItem(R.id.action_service_share);

        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND with the email MIME type whose stream is the Documents
        // copy; sharing also writes that copy.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("vnd.android.cursor.dir/email", mail.getType());
        assertEquals(Uri.fromFile(documents()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(captured, GattServerPage.read(documents()));
    }
}
