// Stand-in for the phone's host part: what the Android system of a phone does for the app and
// Robolectric leaves out (runtime permissions granted, Bluetooth adapter switched on with a name
// and an address, external storage mounted, the app's bound BluetoothLeService). Test code only;
// not part of the app.
package tw.com.jalvibex.debugger.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tw.com.jalvibex.debugger.service.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;

public class PhoneHost {
    // What the phone calls itself and its own Bluetooth address (short enough for advertising
    // with the device name included).
    private static final String PHONE_NAME = "Phone";
    private static final String PHONE_ADDRESS = "02:00:00:00:00:01";

    /**
     * Call at the start of a test, before building an activity.
     */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();

        // The user says yes to every runtime permission the app asks for.
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);

        // Bluetooth is switched on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
        shadowAdapter.setAddress(PHONE_ADDRESS);
        adapter.setName(PHONE_NAME);

        // The phone's shared storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The system creates the service when the app binds it; as on Android, unbinding does not
        // call the app's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /** Runs everything posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms milliseconds pass on the main looper, running what falls due. */
    public static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
