/*
 * Stand-in for the Bluetooth devices (RestOn, SleepDot, Nox2 B, NoxSA B, mattress Bluetooth set-up), not the devices:
 * one device on Robolectric's Bluetooth simulation. It advertises its id as its complete local name, offers the
 * serial-over-BLE GATT service (the public Nordic UART UUIDs: the phone writes to RX, the device notifies on TX after
 * the phone has written "enable notifications" to TX's client configuration descriptor), and runs on a thread of its
 * own as a device's radio would: the bytes the phone writes are handed to that thread, and what the device sends goes
 * back as notifications of at most 20 bytes. The protocol of each kind is in its subclass.
 */
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One simulated device. The object's monitor guards gatt, app, tx, linkUp and notifying. Calls
 * into the phone are made outside it.
 */
public abstract class BleStandIn {

    /** Serial-over-BLE service and its characteristics (Nordic UART) */
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Bytes of one notification (ATT MTU 23) */
    private static final int NOTIFY_SIZE = 20;
    /** Between connectGatt and the link coming up */
    private static final int CONNECT_DELAY_MS = 100;
    /** A phone gives up a direct connection to a device out of reach with GATT error 133 */
    private static final int CONNECT_FAIL_MS = 5000;
    private static final int GATT_ERROR = 133;

    public final BleDevices.Kind kind;
    public final String id;
    public final String address;
    final BluetoothDevice bluetoothDevice;
    final ScanResult scanResult;
    /** The device's own thread: reads what the phone writes, sends, and keeps its timers */
    final ScheduledExecutorService radio;
    /**
     * Seeded from the id, so the same id gives the same RSSI and the same made-up data when the
     * calls come in the same order.
     */
    final Random random;

    /** Battery, 0-100 */
    volatile int battery = 86;
    volatile boolean charging;
    /** Whether the device can be reached (switched on and near) */
    private volatile boolean reachable = true;
    /** Stored records, oldest first */
    final List<Night> nights = new CopyOnWriteArrayList<>();
    /** Time zone last given by the phone (seconds east of UTC) */
    volatile int timezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCallback app;
    private boolean linkUp;
    private boolean notifying;

    BleStandIn(BleDevices.Kind kind, String id, String address) {
        this.kind = kind;
        this.id = id;
        this.address = address;
        this.random = new Random(id.hashCode());
        // A single thread keeps receive, send and timers in one order. It is a daemon thread so a
        // device never shut down does not keep the JVM alive.
        this.radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-ble-" + id);
            t.setDaemon(true);
            return t;
        });
        // getRemoteDevice takes only an uppercase colon-separated address, which is what
        // BleDevices.address produces.
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(bluetoothDevice);
        shadow.setName(id);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Every connectGatt to this device ends up in onConnectGatt.
        shadow.setGattConnectionInterceptor(this::onConnectGatt);
        scanResult = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(advertisement(id)),
                -50 - random.nextInt(30), System.nanoTime());
    }

    /** Advertising data: flags (LE general discoverable, no BR/EDR) and the complete local name */
    private static byte[] advertisement(String name) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each AD structure is a length byte (counting type and data), a type and the data. 0x06
        // sets LE General Discoverable (0x02) and BR/EDR Not Supported (0x04). For a 13-character
        // id the data is 3 + 2 + 13 = 18 bytes.
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- what the kinds do

    /** Bytes the phone wrote to RX, in order, on the radio thread */
    abstract void receive(byte[] data);

    /** The phone disconnected or the link was lost: end what belongs to the connection */
    void onLinkDown() {
    }

    // ---------------------------------------------------------------- state for tests and the start

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery, boolean charging) {
        // Clamped, so 120 is stored as 100 and -5 as 0.
        this.battery = Math.max(0, Math.min(100, battery));
        this.charging = charging;
    }

    /** The stored records, oldest first */
    public List<Night> getNights() {
        return nights;
    }

    /** Stores a record of minutes one-minute points from startTime (seconds), made up as the device measures */
    public Night addNight(int startTime, int minutes) {
        Night night = Night.madeUp(random.nextLong(), startTime, minutes, Night.STOP_BY_APP);
        store(night);
        return night;
    }

    /** Stores a record in the order of start times */
    synchronized void store(Night night) {
        // The search starts from the end, so nights added in time order are appended without
        // shifting. A night with the same start as one already stored goes after it.
        int i = nights.size();
        while (i > 0 && nights.get(i - 1).startTime > night.startTime) {
            i--;
        }
        nights.add(i, night);
    }

    /** The three last nights that ended before now: to bed between 22:30 and 24:00, 6.5 to 8.5 hours */
    void madeUpNights(byte stopMode) {
        int now = now();
        // now + timezone is local time. floorMod gives the seconds since local midnight, and stays
        // non-negative for zones west of UTC. For example, with UTC+2 at 10:00 UTC, 43200 is
        // subtracted, which gives 22:00 UTC the previous day.
        int midnight = now - Math.floorMod(now + timezone, 86400);
        // There are four candidates because the newest may not have ended yet, for example early
        // in the morning. d = 1 goes to bed 1 to 90 minutes before the last local midnight.
        for (int d = 4; d >= 1; d--) {
            int start = midnight - (d - 1) * 86400 - 60 * (1 + random.nextInt(90));
            // 390 to 509 minutes.
            int minutes = 390 + random.nextInt(120);
            if (start + minutes * 60 <= now) {
                store(Night.madeUp(random.nextLong(), start, minutes, stopMode));
            }
        }
        // Keeps the newest three. Nights stored earlier, including those from addNight, count
        // toward the three.
        while (nights.size() > 3) {
            nights.remove(0);
        }
    }

    /** Whether the phone holds a connection to the device now */
    public synchronized boolean isConnected() {
        return linkUp;
    }

    boolean isReachable() {
        return reachable;
    }

    /** Out of reach: no longer advertises or answers a connection; a connection held drops */
    void goOutOfReach() {
        // Set first, so a connectGatt arriving before the drop runs already gets the failing
        // answer.
        reachable = false;
        onRadio(this::dropLink);
    }

    void comeBack() {
        reachable = true;
    }

    void shutdown() {
        reachable = false;
        try {
            // Waits up to two seconds so the phone sees the disconnection before the thread stops.
            // shutdownNow then cancels pending link-ups and Wi-Fi joins.
            radio.submit(this::dropLink).get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // the radio is going away anyway
        }
        radio.shutdownNow();
    }

    /** Seconds now, the device's clock */
    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    // ---------------------------------------------------------------- the GATT server side

    private void onConnectGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattCallback phone = shadow.getGattCallback();
        // A fresh service and characteristics are built for each connection, and a Link wraps the
        // phone's callback so the device sees its writes.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(newGatt, phone, notify));
        try {
            // Reachability is read when connectGatt is called, not when the link would come up.
            if (reachable) {
                radio.schedule(() -> linkUp(newGatt, phone, notify), CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
            } else {
                // The connection never comes up, so no Link state changes. The phone only gets the
                // 133 disconnection after five seconds.
                radio.schedule(() -> phoneSafe(() -> phone.onConnectionStateChange(newGatt, GATT_ERROR,
                        BluetoothProfile.STATE_DISCONNECTED)), CONNECT_FAIL_MS, TimeUnit.MILLISECONDS);
            }
        } catch (RejectedExecutionException e) {
            // switched off for good: nothing answers
        }
    }

    private void linkUp(BluetoothGatt newGatt, BluetoothGattCallback phone, BluetoothGattCharacteristic notify) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        // The phone closed this gatt within the 100 ms, so no link is made.
        if (shadow.isClosed()) {
            return;
        }
        // A new connection replaces the old one, and the old gatt is told of its disconnection
        // first.
        dropLink();
        synchronized (this) {
            gatt = newGatt;
            app = phone;
            tx = notify;
            linkUp = true;
            // Notifications must be enabled again on every connection before send delivers
            // anything.
            notifying = false;
        }
        phoneSafe(() -> shadow.notifyConnection(address));
    }

    /** Ends the connection from the device's side */
    void dropLink() {
        BluetoothGatt old;
        synchronized (this) {
            old = linkUp ? gatt : null;
        }
        if (old != null) {
            ShadowBluetoothGatt shadow = Shadow.extract(old);
            // If the shadow reports this through Link, the linkDown that Link queues then finds
            // the link already ended and returns.
            phoneSafe(() -> shadow.notifyDisconnection(address));
            linkDown(old);
        }
    }

    private void linkDown(BluetoothGatt which) {
        synchronized (this) {
            // A late disconnection of an older gatt leaves a newer link alone, and onLinkDown runs
            // once per link.
            if (!linkUp || gatt != which) {
                return;
            }
            linkUp = false;
            notifying = false;
            gatt = null;
            app = null;
            tx = null;
        }
        onLinkDown();
    }

    /**
     * Sends a packet to the phone as notifications of at most 20 bytes; the last 4 bytes (a packet's tail or
     * checksum) always go in one notification. Radio thread only.
     */
    void send(byte[] packet) {
        BluetoothGatt g;
        BluetoothGattCallback phone;
        BluetoothGattCharacteristic c;
        synchronized (this) {
            // While not connected, or before the phone has enabled notifications, the packet is
            // dropped, not queued.
            if (!linkUp || !notifying) {
                return;
            }
            g = gatt;
            phone = app;
            c = tx;
        }
        int offset = 0;
        while (offset < packet.length) {
            int len = Math.min(NOTIFY_SIZE, packet.length - offset);
            int left = packet.length - offset - len;
            // The split keeps at least 4 bytes for the last piece. A 43-byte packet goes as 20, 19
            // and 4; a 22-byte packet as 18 and 4.
            if (left > 0 && left < 4) {
                len -= 4 - left;
            }
            byte[] piece = Arrays.copyOfRange(packet, offset, offset + len);
            offset += len;
            // The value is set on the shared characteristic and the callback is called
            // synchronously. The phone has to read it inside the callback, because the next piece
            // overwrites it.
            c.setValue(piece);
            phoneSafe(() -> phone.onCharacteristicChanged(g, c));
        }
    }

    /** Runs a call into the phone's code; what it throws is the phone's, the radio keeps going */
    private void phoneSafe(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            System.err.println("standin.ble " + id + ": the phone's callback threw " + e);
            e.printStackTrace();
        }
    }

    /** Hands work to the radio thread; a device switched off takes none */
    private void onRadio(Runnable job) {
        try {
            radio.execute(job);
        } catch (RejectedExecutionException e) {
            // switched off
        }
    }

    /** Schedules a repeating job of the device on its radio thread */
    ScheduledFuture<?> every(long periodMs, Runnable job) {
        // A periodic job that throws would never run again under scheduleAtFixedRate, so its
        // exceptions are caught and printed.
        return radio.scheduleAtFixedRate(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Stands between the phone's GATT client and its callback: sees what the phone writes (RX, the client
     * configuration descriptor of TX) and the link going down, and passes every callback on to the phone.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt own;
        private final BluetoothGattCallback phone;
        private final BluetoothGattCharacteristic notify;

        Link(BluetoothGatt own, BluetoothGattCallback phone, BluetoothGattCharacteristic notify) {
            this.own = own;
            this.phone = phone;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Queued on the radio thread, so writes already queued for this link are handled,
                // or dropped by their own check, first.
                onRadio(() -> linkDown(own));
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            if (RX.equals(c.getUuid()) && value != null) {
                // Copied because the phone may set a new value on the characteristic before the
                // radio thread runs.
                byte[] data = value.clone();
                onRadio(() -> {
                    synchronized (BleStandIn.this) {
                        // Writes made through a gatt that is no longer the current link are
                        // dropped.
                        if (!linkUp || gatt != own) {
                            return;
                        }
                    }
                    try {
                        receive(data);
                    } catch (RuntimeException e) {
                        // An exception from a subclass's receive is printed, and later writes are
                        // still handled.
                        e.printStackTrace();
                    }
                });
            }
            // The phone learns the write finished only after the bytes are queued to the device.
            phone.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCC.equals(d.getUuid()) && d.getCharacteristic() == notify) {
                // Any value other than enable, disable included, turns notifications off.
                boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                synchronized (BleStandIn.this) {
                    // Only the current link counts. A descriptor write before the link is up (gatt
                    // still null) is lost, so the phone must enable notifications after it is
                    // connected.
                    if (gatt == own) {
                        notifying = on;
                    }
                }
            }
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            phone.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            phone.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorRead(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            phone.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            phone.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            phone.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            phone.onConnectionUpdated(g, interval, latency, timeout, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            phone.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            phone.onPhyRead(g, txPhy, rxPhy, status);
        }
    }
}
