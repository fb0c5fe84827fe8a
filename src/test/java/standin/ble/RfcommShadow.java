/*
 * Stand-in for the Bluetooth devices (RestOn, SleepDot, Nox2 B, NoxSA B, mattress Bluetooth set-up), not the devices:
 * the classic-Bluetooth socket (RFCOMM) a phone opens to a paired device. Robolectric leaves
 * createInsecureRfcommSocketToServiceRecord to the framework, whose socket nothing answers; with this shadow a Nox2
 * stand-in of that address answers its object push service (OBEX, the firmware file of a Nox2 B). A test registers
 * it as its other shadows: @Config(shadows = RfcommShadow.class).
 */
package standin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class RfcommShadow extends ShadowBluetoothDevice {

    /** OBEX object push (Bluetooth assigned number 0x1105) */
    static final UUID OBJECT_PUSH = UUID.fromString("00001105-0000-1000-8000-00805f9b34fb");

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        for (BleStandIn d : BleDevices.all()) {
            if (d instanceof Nox2StandIn && d.address.equals(device.getAddress()) && d.isReachable()
                    && OBJECT_PUSH.equals(uuid)) {
                ((Nox2StandIn) d).acceptPush(Shadow.extract(socket));
            }
        }
        return socket;
    }
}
