/*
 * Stand-in for the Bluetooth devices (RestOn, SleepDot, Nox2 B, NoxSA B, mattress Bluetooth set-up), not the devices:
 * puts them on Robolectric's Bluetooth simulation. The start command and the job tests call it, never the app:
 *
 *     BleDevices.install(context);                                  // Bluetooth on, no devices
 *     RestonStandIn z1 = (RestonStandIn) BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000001");
 *
 * A device added advertises its id as its name (the id's prefix gives its kind, as BleDeviceNameUtil and the search
 * screens read it), so the app's scans find it as a phone's would, and it answers the GATT connection the app opens.
 * RestOn and mattress ids are 13 characters (the id field of their packets). Each device keeps its state (see its
 * class) and stored nights: three made-up nights before today for the monitors. remove(id) takes a device out of
 * reach: it is no longer found, a connection held drops, and a connection tried fails as a phone's would.
 */
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the devices in the simulation. Every public call locks the class, so adding,
 * removing and the address search never overlap. Devices stay in the order they were added.
 */
public final class BleDevices {

    /** The kinds, with the id prefix and device type the app reads from an id */
    public enum Kind {
        RESTON_Z1("Z1", 1),
        RESTON_Z2("Z2", 9),
        RESTON_Z4("Z4", 22),
        PILLOW("P1", 3),
        SLEEPDOT("B1", 10),
        SLEEPDOT2("B5", 16),
        SLEEPDOT2_T("B5T", 17),
        NOX2_B("N2", 11),
        NOX2_W("N2W", 12),
        NOXSA_B("SAB", 24),
        NOXSA_W("SAW", 23),
        MATTRESS_M5("M5", 6),
        MATTRESS_M6("M6", 8);

        public final String prefix;
        public final short deviceType;

        Kind(String prefix, int deviceType) {
            this.prefix = prefix;
            this.deviceType = (short) deviceType;
        }
    }

    /**
     * Keyed by id. A device taken out of reach stays here, so comeBack and get still find it with
     * its stored nights.
     */
    private static final Map<String, BleStandIn> DEVICES = new LinkedHashMap<>();

    private BleDevices() {
    }

    /** Switches the phone's Bluetooth on and starts with no devices (those of an earlier install are switched off) */
    public static synchronized void install(Context context) {
        // Shuts down the devices of an earlier install before Bluetooth is switched on again.
        uninstall();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        ShadowBluetoothAdapter adapter = Shadow.extract(manager.getAdapter());
        // shadowScanner needs a non-null LE scanner, and throws "Bluetooth is off" when there is
        // none.
        adapter.setEnabled(true);
    }

    /** Switches every device off */
    public static synchronized void uninstall() {
        for (BleStandIn d : DEVICES.values()) {
            d.shutdown();
            try {
                scanResults().remove(d.scanResult);
            } catch (RuntimeException e) {
                // Bluetooth already off or reset
            }
        }
        DEVICES.clear();
    }

    /** Adds a device of the kind with the id given; it advertises at once */
    public static synchronized BleStandIn add(Kind kind, String id) {
        // The id is both the key and the advertised name, so two devices may not share one.
        if (DEVICES.containsKey(id)) {
            throw new IllegalArgumentException("a device " + id + " is there already");
        }
        String address = address(id);
        BleStandIn device;
        switch (kind) {
            case RESTON_Z1:
            case RESTON_Z2:
            case RESTON_Z4:
            case PILLOW:
                device = new RestonStandIn(kind, id, address);
                break;
            case SLEEPDOT:
            case SLEEPDOT2:
            case SLEEPDOT2_T:
                device = new SleepDotStandIn(kind, id, address);
                break;
            case MATTRESS_M5:
            case MATTRESS_M6:
                device = new MattressStandIn(kind, id, address);
                break;
            // NOX2_B, NOX2_W, NOXSA_B and NOXSA_W land here. A new Kind not listed above also
            // becomes a Nox2StandIn.
            default:
                device = new Nox2StandIn(kind, id, address);
                break;
        }
        // Put in the map before advertising. A scan callback run on this thread that calls get(id)
        // then finds the device, because the lock is reentrant.
        DEVICES.put(id, device);
        advertise(device);
        return device;
    }

    /** The device of that id, null if none */
    public static synchronized BleStandIn get(String id) {
        return DEVICES.get(id);
    }

    public static synchronized List<BleStandIn> all() {
        // A copy, so the caller can iterate without holding the lock.
        return new ArrayList<>(DEVICES.values());
    }

    /** Takes the device out of reach (switched off or away) */
    public static synchronized void remove(String id) {
        BleStandIn device = DEVICES.get(id);
        if (device == null) {
            return;
        }
        // The link drops on the device's radio thread. The device itself stays registered.
        device.goOutOfReach();
        // Scans started later no longer see it. Scans already running keep whatever they were
        // handed.
        scanResults().remove(device.scanResult);
    }

    /** Brings a device taken out of reach back */
    public static synchronized void comeBack(String id) {
        BleStandIn device = DEVICES.get(id);
        // Only a device that is out of reach advertises again, so comeBack on a reachable device
        // does not hand its result to running scans a second time.
        if (device != null && !device.isReachable()) {
            device.comeBack();
            advertise(device);
        }
    }

    /** The device advertises: scans started from now on find it, and so do scans running */
    private static void advertise(BleStandIn device) {
        ShadowBluetoothLeScanner scanner = shadowScanner();
        scanner.addScanResult(device.scanResult);
        // Running scans get the result straight away, on the caller's thread.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.scanResult);
        }
    }

    private static ShadowBluetoothLeScanner shadowScanner() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("Bluetooth is off: call BleDevices.install first");
        }
        return Shadow.extract(scanner);
    }

    /** The advertisements Robolectric's scanner hands to each scan started (it has no call to take one back) */
    private static Set<?> scanResults() {
        // Read by reflection because the shadow offers no removal.
        return ReflectionHelpers.getField(shadowScanner(), "scanResults");
    }

    /** A random static address made from the id */
    private static String address(String id) {
        // The hash is taken as 32 unsigned bits, and they fill the last four bytes. For example, a
        // hash of 0x12345678 gives DC:5A:12:34:56:78. Because v stays below 2^36, the first byte
        // is DC, whose top two bits 11 mark a random static address.
        long h = id.hashCode() & 0xFFFFFFFFL;
        int salt = 0;
        String address;
        do {
            long v = h + salt++;
            address = String.format("D%X:%02X:%02X:%02X:%02X:%02X", 0xC | (int) (v >>> 36 & 0x3), 0x5A,
                    v >>> 24 & 0xFF, v >>> 16 & 0xFF, v >>> 8 & 0xFF, v & 0xFF);
        } while (containsAddress(address));
        return address;
    }

    private static boolean containsAddress(String address) {
        for (BleStandIn d : DEVICES.values()) {
            if (d.address.equals(address)) {
                return true;
            }
        }
        return false;
    }
}
