// Stand-in for the Bluetooth LE weather glass, on Robolectric's Bluetooth shadows. It advertises
// into the running scan, accepts the app's GATT connection, offers the glass's service, calls the
// app's callback back later on the main looper as Android's stack would, sends its readings and
// answers the app's commands from its own state. It sends nothing once the app has closed the gatt.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays the glass through Robolectric's shadows: accept swaps itself in as the gatt's callback,
 * every result then reaches the app through deliver, and the shared handler token pending lets
 * dropConnection cancel all queued results and readings at once.
 */
public class WeatherGlass {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long ADVERTISING_INTERVAL_MS = 500;
    static final long READING_INTERVAL_MS = 1000;

    public final BluetoothDevice device;
    /** Settings as the glass reports them: power (1 = LED on), mode (1 linear, 2 dotted), pressure only. */
    public int power = 1;
    public int mode = 1;
    public int pressureOnly = 0;
    /** Whether the glass offers its service, answers service discovery, and "!Q" polls with its settings. */
    public boolean offersService = true;
    public boolean answersDiscovery = true;
    public boolean answersPolls = true;
    public final List<String> commands = new ArrayList<>();

    private final String name;
    private final List<String> readings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object pending = new Object();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private int nextReading;
    private boolean busy;

    public WeatherGlass(String name, String address, String... readings) {
        this.name = name;
        this.readings = Arrays.asList(readings);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(advertising);
    }

    /** The gatt the app holds now, or null. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /** Drops the link: GATT results still on their way never come, the app is told it is disconnected. */
    public void dropConnection() {
        if (gatt != null && shadowOf(gatt).isConnected()) {
            handler.removeCallbacksAndMessages(pending);
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null && !connected()) {
                byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                byte[] advertisement = new byte[nameBytes.length + 2];
                advertisement[0] = (byte) (nameBytes.length + 1);
                advertisement[1] = 0x09; // complete local name
                System.arraycopy(nameBytes, 0, advertisement, 2, nameBytes.length);
                // The signal strength is always -60 dBm here, whereas a real scan reports what it
                // measured, which varies from one result to the next.
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        busy = false;
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(newGatt));
        BluetoothGattService service = new BluetoothGattService(offersService ? SERVICE : UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(rx);
        shadowOf(newGatt).notifyConnection(device.getAddress());
    }

    /** Hands a result to the app's callback later, as long as the app has not closed this gatt. */
    private void deliver(final BluetoothGatt from, final Runnable call, long delayMs) {
        // Results always run on the main looper, whereas Android's stack, when connectGatt was
        // given no Handler, calls the app's callback on a binder thread.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (!shadowOf(from).isClosed()) call.run();
            }
        }, pending, SystemClock.uptimeMillis() + delayMs);
    }

    private void notifyApp(final BluetoothGatt from, final byte[] value, long delayMs) {
        deliver(from, new Runnable() {
            @Override
            public void run() {
                rx.setValue(value);
                app.onCharacteristicChanged(from, rx);
            }
        }, delayMs);
    }

    private final Runnable sendReading = new Runnable() {
        @Override
        public void run() {
            if (!connected() || readings.isEmpty()) return;
            String reading = readings.get(Math.min(nextReading++, readings.size() - 1));
            notifyApp(gatt, reading.getBytes(StandardCharsets.UTF_8), 0);
            handler.postAtTime(this, pending, SystemClock.uptimeMillis() + READING_INTERVAL_MS);
        }
    };

    private void receive(BluetoothGatt from, String command) {
        commands.add(command);
        if (command.startsWith("!Q") && answersPolls) {
            notifyApp(from, new byte[] {'!', 'A', (byte) power, (byte) mode, (byte) pressureOnly}, 0);
        } else if (command.startsWith("!M")) {
            mode = command.charAt(2) - '0';
            pressureOnly = 0;
        } else if (command.startsWith("!B")) {
            pressureOnly = 1;
        } else if (command.startsWith("!L")) {
            power = 1;
        }
    }

    /** What the app's gatt calls: each answer goes back to the app on its own turn of the looper. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt link;

        Link(BluetoothGatt link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) handler.removeCallbacks(sendReading);
            deliver(link, () -> app.onConnectionStateChange(g, status, newState), 0);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            if (answersDiscovery) deliver(link, () -> app.onServicesDiscovered(g, status), 0);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            busy = true;
            deliver(link, () -> { busy = false; app.onDescriptorWrite(g, descriptor, status); }, 0);
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                nextReading = 0;
                handler.postAtTime(sendReading, pending, SystemClock.uptimeMillis() + READING_INTERVAL_MS);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            if (busy) return; // Android's stack takes one operation at a time: this write is lost
            busy = true;
            String command = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            deliver(link, () -> { busy = false; app.onCharacteristicWrite(g, characteristic, status); }, 0);
            receive(link, command);
        }
    }
}
