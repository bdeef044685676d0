// Stand-in for the phone's part in bonding, which Robolectric leaves out: Robolectric's device
// shadow, which on a successful createBond()/removeBond() also adds the device to or takes it off
// the adapter's bonded devices and broadcasts ACTION_BOND_STATE_CHANGED, as the phone does.
// Loaded for every test and the start by src/test/resources/robolectric.properties. Test code
// only; not part of the app.
package tw.com.jalvibex.debugger.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class PhoneBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        int previous = getBondState();
        boolean bonded = super.createBond();
        if (bonded) bondChanged(previous);
        return bonded;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        int previous = getBondState();
        boolean removed = super.removeBond();
        if (removed) bondChanged(previous);
        return removed;
    }

    /** The device joins or leaves the adapter's bonded devices. */
    static void setBonded(BluetoothDevice device, boolean isBonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        if (isBonded) bonded.add(device);
        else bonded.remove(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** The device's bond changed: the bonded devices follow, and the system says so. */
    private void bondChanged(int previous) {
        setBonded(device, getBondState() == BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, getBondState())
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
