/*
 * Runs a Bluetooth LE link to a nearby device as a state machine built on a BehaviorSubject of
 * ConnectionState. One subscriber on an io thread does each step: check the adapter, scan, save
 * the chosen address, connect. A second subscriber on the main thread swaps the fragment shown for
 * each state. Scan results are gathered into a set, and finishScan picks the saved device, the
 * only device, or hands the choice to the user. The GATT callback finds the service, enables
 * notifications with a descriptor write, and then pushes weather and settings readings into their
 * own subjects. Outgoing text commands pass through a FIFO queue and are sent one at a time, each
 * completed write starting the next.
 */
package ru.quavaro.android.meteoglass;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class MainActivity extends AppCompatActivity {

    /**
     * States pushed through connectionStateSubject. subscribeStateMachine acts on IDLE,
     * BLUETOOTH_ACTIVE, BLUETOOTH_SEARCH, DEVICE_CHOOSED, NO_DEVICES_FOUNDED and DEVICE_FOUND.
     * subscribeUi maps most of the rest to a fragment.
     */
    public enum ConnectionState{
        IDLE,
        BLUETOOTH_NOT_AVAILABLE,
        BLUETOOTH_NOT_ENABLED,
        BLUETOOTH_ACTIVE,
        BLUETOOTH_SEARCH,
        NO_DEVICES_IN_LIST,
        NO_DEVICES_FOUNDED,
        DEVICES_FOUNDED,
        DEVICE_CHOOSED,
        DEVICE_FOUND,
        DEVICE_NOT_BONDED,
        DEVICE_BONDED,
        CONNECTING,
        CONNECTED,
        CONNECTED_DATA_RECEIVED,
        CONNECTION_LOST,
        DISCONNECT
    }

    /**
     * Stage of the current GATT session. onConnectionStateChange reads it on a disconnect to
     * decide whether to close, remove the bond and rescan, or do nothing.
     */
    public enum GattConnectionState{
        IDLE,
        CONNECT_GATT,
        DISCOVER_SERVICES,
        READ_CHARACTERISTIC,
        FAILED,
        SUCCEEDED
    }

    /**
     * Last state handled by the state-machine subscriber, written on an io thread.
     */
    private ConnectionState connectionState = ConnectionState.IDLE;
    /**
     * Null until the first connectToDevice. A disconnect seen while it is still null sends the
     * flow straight back to scanning.
     */
    private GattConnectionState gattState;
    /**
     * Set by startScan and cleared by finishScan, so a scan starts only once and its finishing
     * steps run only once.
     */
    private boolean scanning;

    private BluetoothGatt bluetoothGatt;
    private BluetoothAdapter bluetoothAdapter;
    private static final String TAG = MainActivity.class.getSimpleName();
    private Context context = this;
    private IntentFilter pairingFilter;
    private SharedPreferences prefs;
    /**
     * Time the query command was last re-queued from onCharacteristicChanged, used to space
     * queries at least 2000 ms apart.
     */
    private Date lastDataTime = new Date();
    private Boolean pendingFlag = false;
    private Boolean ledStatus = true;
    /**
     * Address of the preferred device, loaded from preferences in onCreate and set to "" by
     * DeletePrefferedDevice.
     */
    private String selectedMacAddress;

    // Save characteristic
    private BluetoothGattCharacteristic txCharacteristic;

    /**
     * FIFO of commands for txCharacteristic. onCreate preloads one, so after the descriptor write
     * it goes out before the query queued in onDescriptorWrite.
     */
    private Queue<String> writeQueue = new LinkedList<>();
    /**
     * True while a descriptor or characteristic write is outstanding, so sendNextWrite issues only
     * one GATT write at a time.
     */
    private boolean writeInProgress = false;


    private BluetoothDevice selectedDevice;

    /**
     * True from onCreate or onResume until onPause, onStop or onDestroy. setFragmenttoroot commits
     * nothing while it is false.
     */
    private boolean visible = false;

    /**
     * A set, so a device reported in several one-second batches is kept once. BluetoothDevice
     * equality is by address.
     */
    private Set<BluetoothDevice> foundDevices = new HashSet<>();

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so fragments that
     * subscribe later get the current state at once.
     */
    private BehaviorSubject<ConnectionState> connectionStateSubject = BehaviorSubject.create();
    private BehaviorSubject<SettingsData> settingsSubject = BehaviorSubject.create();
    /**
     * Latest valid settings from an "!A" notification, replaced as each one arrives.
     */
    private SettingsData settingsData = new SettingsData();

    /**
     * Latest weather reading. The UI subscriber reads it when CONNECTED_DATA_RECEIVED arrives.
     */
    private WeatherData weatherData = new WeatherData();
    private BehaviorSubject<WeatherData> weatherSubject = BehaviorSubject.create();

    // Getter & Setters
    public Set<BluetoothDevice> getFoundDevices() {
        // Returns the live set, which the next startScan clears.
        return foundDevices;
    }

    public String getSelectedMacAddress(){ return selectedMacAddress; }

    public BehaviorSubject<ConnectionState> getConnectionStateSubject() {
        return connectionStateSubject;
    }

    public BehaviorSubject<SettingsData> getSettingsSubject() {
        return settingsSubject;
    }

    public SettingsData getCurSettingsData() {
        return settingsData;
    }

    public BehaviorSubject<WeatherData> getWeatherSubject() {
        return weatherSubject;
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public BluetoothDevice getSelectedDevice() {return selectedDevice; }

    public void setSelectedDevice(BluetoothDevice selectedDevice){
        this.selectedDevice = selectedDevice;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Re-emitting IDLE restarts the adapter checks each time the activity comes to the
        // foreground, for example after onStop has dropped the GATT link.
        connectionStateSubject.onNext(ConnectionState.IDLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        // The pairing receiver is registered on the application context with high priority.
        // onDestroy must unregister it through that same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pairingFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            pairingFilter.setPriority(999); // to be first
            getApplicationContext().registerReceiver(pairingReceiver, pairingFilter);
        }

        // Adapter on/off broadcasts feed bluetoothStateReceiver, which turns them into connection
        // states.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Set before the splash fragment is shown, because setFragmenttoroot ignores calls while
        // visible is false.
        visible = true;
        setFragmenttoroot(new SplashFragment(), false);

        prefs = getPreferences(Context.MODE_PRIVATE);
        // Returns "" when no device has been saved yet.
        selectedMacAddress = GetPrefValue(getResources().getString(R.string.settings_bl_mac_address),"");

        // Queued before any connection exists. It is sent first once notifications are enabled.
        writeQueue.add("!tXXXXXXXXXXXXXXXXX.");

        // On a new activity selectedDevice is still null, so IDLE is pushed and both subscribers
        // attach. The BehaviorSubject then replays IDLE to each of them.
        if (selectedDevice == null) {

            connectionStateSubject.onNext(ConnectionState.IDLE);
            subscribeStateMachine();
            subscribeUi();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // gattState is set to IDLE before disconnecting, so the later STATE_DISCONNECTED callback
        // matches no case and neither removes the bond nor restarts scanning.
        gattState = GattConnectionState.IDLE;
        disconnectGatt();
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered. The exception is logged and
        // the field cleared.
        try {
            if (bluetoothStateReceiver != null) {
                unregisterReceiver(bluetoothStateReceiver);
            }
        } catch (Exception e) {
            Log.i("", "broadcastReceiver is already unregistered");
            bluetoothStateReceiver = null;
        }
        try {
            // The pairing receiver is registered only on KitKat and later, so on older versions
            // this throws and the exception is ignored.
            if (pairingReceiver != null) {
                getApplicationContext().unregisterReceiver(pairingReceiver);
            }
        } catch (Exception e) {
            //is ok
        }
        visible = false;
        disconnectGatt();
    }

    /**
     * The adapter is null on hardware without Bluetooth, and the IDLE step handles that case. Each
     * handled state either emits the next state or starts work whose callback emits one later.
     */
    private void subscribeStateMachine() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        // distinctUntilChanged stops a repeated state, such as a second BLUETOOTH_SEARCH, from
        // running its step again. The handlers run on an io thread, off the main thread.
        connectionStateSubject
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(new Observer<ConnectionState>() {

                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull ConnectionState connectionState) {
                        handleState(connectionState);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    // Example with the adapter present and on, API 23 or later, and location
                    // permission granted: IDLE → BLUETOOTH_ACTIVE → BLUETOOTH_SEARCH → startScan.
                    // The timeout later emits a result state.
                    public void handleState(ConnectionState state) {
                        connectionState = state;
                        Log.d(TAG,"LO: "+state);

                        switch (state) {
                            case IDLE:
                                if (bluetoothAdapter == null) {
                                    connectionStateSubject.onNext(ConnectionState.BLUETOOTH_NOT_AVAILABLE);
                                } else if (!bluetoothAdapter.isEnabled()) {
                                    connectionStateSubject.onNext(ConnectionState.BLUETOOTH_NOT_ENABLED);
                                } else {
                                    connectionStateSubject.onNext(ConnectionState.BLUETOOTH_ACTIVE);
                                }
                                break;
                            case BLUETOOTH_ACTIVE:
                                // From API 23, BLE scanning needs location permission. When
                                // checkPermission returns false the flow stops at
                                // NO_DEVICES_FOUNDED without scanning.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    if (UtilityLocation.checkPermission(context)) {
                                        connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);
                                    } else {
                                        connectionStateSubject.onNext(ConnectionState.NO_DEVICES_FOUNDED);
                                    }
                                } else {
                                    connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);
                                }
                                break;

                            case BLUETOOTH_SEARCH:
                                startScan();
                                break;

                            // Requires selectedDevice to be non-null, as set by finishScan or
                            // setSelectedDevice. The saved address lets the next finishScan pick
                            // this device on its own.
                            case DEVICE_CHOOSED:
                                SavePrefValue(getResources().getString(R.string.settings_bl_mac_address), selectedDevice.getAddress());
                                selectedMacAddress = selectedDevice.getAddress();
                                connectionStateSubject.onNext(ConnectionState.DEVICE_FOUND);
                                break;

                            // Drops any open GATT link while the not-found screen is shown.
                            case NO_DEVICES_FOUNDED:
                                disconnectGatt();
                                break;
                            // connectToDevice emits CONNECTING, or BLUETOOTH_SEARCH when no device
                            // is selected.
                            case DEVICE_FOUND:
                                connectToDevice();
                                break;
                            default:
                                break;
                        }
                    }
                });

    }

    /**
     * observeOn(mainThread) is required because setFragmenttoroot only commits when called on the
     * main looper. Each state replaces the whole fragment container.
     */
    private void subscribeUi() {
        connectionStateSubject
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ConnectionState>() {
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull ConnectionState connectionState) {
                        handleState(connectionState);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleState(final ConnectionState state) {
                        Log.d(TAG,"ui " + state);
                        switch (state) {
                            case BLUETOOTH_NOT_AVAILABLE:
                                  setFragmenttoroot(new NoBluetoothFragment(),false);
                                break;
                            case BLUETOOTH_NOT_ENABLED:
                                setFragmenttoroot(new NoBluetoothFragment(),false);
                                break;
                            case BLUETOOTH_ACTIVE:
                                setFragmenttoroot(new SearchingFragment(),false);
                                break;
                            case BLUETOOTH_SEARCH:
                                setFragmenttoroot(new SearchingFragment(),false);
                                break;
                            case NO_DEVICES_FOUNDED:
                                setFragmenttoroot(new NotFoundFragment(),false);
                                break;
                            case DEVICES_FOUNDED:
                                setFragmenttoroot(new SelectDeviceFragment(),false);
                                break;
                            case DEVICE_CHOOSED:
                                setFragmenttoroot(new SearchingFragment(),false);
                                break;

                            case DEVICE_FOUND:
                                setFragmenttoroot(new SearchingFragment(),false);
                                break;
                            case CONNECTING:
                                setFragmenttoroot(new SearchingFragment(),false);
                                break;
                            case CONNECTED:
                                setFragmenttoroot(new SearchingFragment(),false);
                                break;
                            // Every weather notification emits this state. distinctUntilChanged
                            // drops back-to-back repeats, so WeatherFragment is created once and
                            // later readings reach it through weatherSubject.
                            case CONNECTED_DATA_RECEIVED:


                                if(weatherData.getCorrect()) {
                                    setFragmenttoroot(new WeatherFragment(), false);
                                }else{
                                    Log.d("Settt","Data incorrect"+weatherData);
                                    setFragmenttoroot(new SearchingFragment(), false);
                                    // CONNECTED lets the next reading's CONNECTED_DATA_RECEIVED through.
                                    connectionStateSubject.onNext(ConnectionState.CONNECTED);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

    }

    /**
     * Ignores null fragments, and does nothing while the activity is not visible or when called
     * off the main thread, so a state that arrives while paused leaves the old fragment in place.
     * Each call in this class passes false for addtobackstack.
     */
    public void setFragmenttoroot(Fragment fragment,boolean addtobackstack){
        if(fragment == null){return;}
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(visible) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (addtobackstack) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.fragments_container,fragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack("main")
                            .show(fragment)
                            .commit();
                } else {
                    fragmentManager.beginTransaction()
                            .replace(R.id.fragments_container,fragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .show(fragment)
                            .commit();
                }
            }
        }
    }

    //Bondings
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                    if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    }
                }
            }
        }
    };

    /**
     * STATE_ON emits BLUETOOTH_ACTIVE, which restarts the search. Off, turning off and turning on
     * all emit BLUETOOTH_NOT_ENABLED, so the no-Bluetooth screen stays until the adapter is fully
     * on. Other values are ignored.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        connectionStateSubject.onNext(ConnectionState.BLUETOOTH_NOT_ENABLED);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        connectionStateSubject.onNext(ConnectionState.BLUETOOTH_NOT_ENABLED);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        connectionStateSubject.onNext(ConnectionState.BLUETOOTH_ACTIVE);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        connectionStateSubject.onNext(ConnectionState.BLUETOOTH_NOT_ENABLED);
                        break;
                }
            }
        }
    };



    //Scanner
    private final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
    /**
     * Created during construction, so it posts to the main looper. It runs the scan timeout.
     */
    private final Handler handler = new Handler();
    /**
     * Posted by startScan after the scan_period delay. It ends the scan the same way a failure
     * does.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finishScan();
        }
    };

    /**
     * With a one-second report delay, results come through onBatchScanResults rather than
     * onScanResult.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, @NonNull final ScanResult result) {
        }

        @Override
        public void onBatchScanResults(@NonNull final List<ScanResult> results) {
                if (!results.isEmpty()) {
                    for (ScanResult res : results) {
                        // Keeps only devices whose advertised name starts with the fixed prefix.
                        // Unnamed devices are skipped.
                        if (res.getDevice().getName() != null &&
                                res.getDevice().getName().startsWith("Quavaro")) {
                            foundDevices.add(res.getDevice());
                        }
                    }
                }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            finishScan();
        }
    };

    /**
     * Example: found {A, B} with B saved → DEVICE_FOUND with B. Found {A} with nothing saved →
     * DEVICE_CHOOSED with A, which then saves A. Found {A, B} with C saved → DEVICES_FOUNDED, and
     * the user picks. The scanning guard makes a second call (timeout after a failure) do nothing,
     * and removeCallbacks cancels a pending timeout.
     */
    private void finishScan() {
        if (scanning) {
            scanning = false;
            // Reset so a device picked in an earlier pass does not carry over.
            selectedDevice = null;
            scanner.stopScan(scanCallback);
            handler.removeCallbacks(scanTimeoutRunnable);
            if (foundDevices.isEmpty()) {
                connectionStateSubject.onNext(ConnectionState.NO_DEVICES_FOUNDED);
            } else {
                // Skips the lookup when the saved address is not well formed, for example after
                // DeletePrefferedDevice.
                if (BluetoothAdapter.checkBluetoothAddress(selectedMacAddress)) {
                    selectedDevice = bluetoothAdapter.getRemoteDevice(selectedMacAddress);
                }
                if (selectedDevice != null && foundDevices.contains(selectedDevice)) {
                    connectionStateSubject.onNext(ConnectionState.DEVICE_FOUND);
                } else if (foundDevices.size() == 1) {
                    this.selectedDevice = foundDevices.iterator().next();
                    connectionStateSubject.onNext(ConnectionState.DEVICE_CHOOSED);
                } else  {
                    connectionStateSubject.onNext(ConnectionState.DEVICES_FOUNDED);
                }
            }
        }
    }

    /**
     * The filter list is empty, so all devices are reported and the name check happens in the
     * callback. Results are batched every 1000 ms in software because hardware batching is off.
     */
    private void startScan() {
        if (bluetoothAdapter.isEnabled()) {
            if (!scanning) {
                // Each scan starts from an empty set, so devices that were not seen this time are
                // not offered.
                foundDevices.clear();
                scanning = true;
                final ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(1000L)
                        .setUseHardwareBatchingIfSupported(false)
                        .build();
                final List<ScanFilter> filters = new ArrayList<>();
                scanner.startScan(filters, settings, scanCallback);
                handler.postDelayed(scanTimeoutRunnable, getResources().getInteger(R.integer.scan_period));
            }
        } else {
            connectionStateSubject.onNext(ConnectionState.BLUETOOTH_NOT_ENABLED);
        }
    }

    /**
     * gattState is set before connectGatt so a disconnect during the attempt is seen as the
     * CONNECT_GATT stage. autoConnect is false, so this is a direct connection attempt.
     */
    private void connectToDevice() {
        if(selectedDevice!=null) {
                gattState = GattConnectionState.CONNECT_GATT;
                bluetoothGatt = selectedDevice.connectGatt(this, false, gattCallback);
                connectionStateSubject.onNext(ConnectionState.CONNECTING);
        }else{
                connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);
        }

    }

    // GATT
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG,"bt_status:"+newState);
            switch (newState) {
                // Service discovery starts as soon as the link is up. If it cannot start, the link
                // is dropped and marked FAILED.
                case BluetoothProfile.STATE_CONNECTED:
                    if (gatt.discoverServices()) {
                        gattState = GattConnectionState.DISCOVER_SERVICES;
                    } else {
                        disconnectGatt();
                        gattState = GattConnectionState.FAILED;
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d("BTD","bt_disc:"+gattState);

                    // Handles a disconnect reported before connectToDevice ever ran.
                    if(gattState == null ){
                        connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);
                        break;
                    }
                    switch (gattState) {
                        // A drop during connect or discovery closes the link, removes the bond and
                        // rescans. A drop after setup (READ_CHARACTERISTIC) rescans without
                        // touching the bond. IDLE, FAILED and SUCCEEDED match no case, so
                        // deliberate disconnects do not restart the flow.
                        case CONNECT_GATT:
                            gatt.close();
                            deleteBondInformation(gatt.getDevice());
                            connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);
                            break;
                        case DISCOVER_SERVICES:
                            gatt.close();
                            deleteBondInformation(gatt.getDevice());
                            connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);
                            break;
                        case READ_CHARACTERISTIC:
                            gatt.close();
                            gattState = GattConnectionState.FAILED;
                            connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);

            BluetoothGattService service = gatt.getService(UUID.fromString(getString(R.string.uuid_service)));
            // A device without the expected service also loses its saved address, so the next scan
            // does not pick it on its own.
            if (service == null) {
                disconnectGatt();
                gattState = GattConnectionState.FAILED;
                DeletePrefferedDevice();
                connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);
                return;
            }

            // rx is the notifying characteristic that carries readings. tx receives queued
            // commands, and sendNextWrite needs it.
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(UUID.fromString(getString(R.string.uuidrx)));
            txCharacteristic = service.getCharacteristic(UUID.fromString(getString(R.string.uuidtx)));

            if (notifyCharacteristic == null) {
                disconnectGatt();
                gattState = GattConnectionState.FAILED;
                DeletePrefferedDevice();
                connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);

                return;
            }

            // Notifications are turned on locally, then the client configuration descriptor is
            // written. writeInProgress holds queued commands back until onDescriptorWrite.
            gatt.readCharacteristic(notifyCharacteristic);
            gatt.setCharacteristicNotification(notifyCharacteristic,true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString(getString(R.string.uuid_descriptor)));
            if(descriptor !=null){
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                writeInProgress = true;
                gatt.writeDescriptor(descriptor);
            }else{
                disconnectGatt();
                DeletePrefferedDevice();
                connectionStateSubject.onNext(ConnectionState.BLUETOOTH_SEARCH);
            }
            // From here, a drop is handled as a loss after setup: rescan without removing the
            // bond.
            gattState = GattConnectionState.READ_CHARACTERISTIC;

        }
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Only the notification descriptor's completion releases the queue. It then adds the
            // query, which is sent after the preloaded command.
            if (UUID.fromString(getString(R.string.uuid_descriptor)).equals(descriptor.getUuid())) {
                writeInProgress = false;
                writeValue("!Qxxxxxxxxxxxxxxxxx.");
                gattState = GattConnectionState.READ_CHARACTERISTIC;
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // A successful read is accepted only from tx. Insufficient authentication leaves the
            // link as it is. Every other status disconnects and marks FAILED.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!UUID.fromString(getString(R.string.uuidtx)).equals(characteristic.getUuid())) {
                    disconnectGatt();
                    gattState = GattConnectionState.FAILED;
                } else {
                    byte[] value = characteristic.getValue();
                    if (value != null) {
                    }
                    disconnectGatt();
                    gattState = GattConnectionState.SUCCEEDED;
                }
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                }
            } else if (status ==137) {
                disconnectGatt();
                gattState = GattConnectionState.FAILED;

            } else if (status ==133) {
                disconnectGatt();
                gattState = GattConnectionState.FAILED;

            } else {
                disconnectGatt();
                gattState = GattConnectionState.FAILED;
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            // getStringValue(0) decodes the whole value from offset 0. A "*" prefix marks a
            // weather reading. An "!A" prefix marks settings, which are parsed from the raw bytes
            // and published only when valid.
            if (UUID.fromString(getString(R.string.uuidrx)).equals(characteristic.getUuid())) {
                String updateData = characteristic.getStringValue(0);

                if(updateData.startsWith("*")){
                    weatherSubject.onNext(new WeatherData(updateData));
                    weatherData = new WeatherData(updateData);
                    connectionStateSubject.onNext(ConnectionState.CONNECTED_DATA_RECEIVED);
                }

                if(updateData.startsWith("!A")) {
                    SettingsData settings = new SettingsData(characteristic.getValue());
                    if(settings.getValid()){
                        Log.d("Settt", settings.toString());
                        settingsData = settings;
                        settingsSubject.onNext(settings);
                    }else{
                        Log.d("Settt","notvalid!");
                    }
                }
            }

            // Runs for every changed characteristic. Example: last query at t=0, notification at
            // 2500 ms → query queued and the clock reset. The next notification at 3000 ms is only
            // 500 ms later, so nothing is sent.
            Date curdate = new Date();
            Log.d("Settt","Time"+(curdate.getTime() - lastDataTime.getTime()));

            if(curdate.getTime() - lastDataTime.getTime() > 2000){
                lastDataTime =  new Date();
                writeValue("!Qxxxxxxxxxxxxxxxxx.");
            }

        }

        // Frees the write slot whatever the status and sends the next queued command, if there is
        // one.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            writeInProgress = false;
            sendNextWrite();
        }
    };

    /**
     * Nulls the field so a second call does nothing, and so sendNextWrite sees no connection.
     */
    public void disconnectGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
            bluetoothGatt = null;
        }
    }


    /**
     * Calls the hidden removeBond through reflection. Any exception is swallowed, so a failed
     * removal is silent.
     */
    public void deleteBondInformation(final BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
        }
    }

    /**
     * Public so fragments can send commands. Commands go out in the order they were queued.
     */
    public void writeValue(String value) {
        writeQueue.add(value);
        sendNextWrite();
    }

    /**
     * Requires txCharacteristic, which onServicesDiscovered sets. The command is taken from the
     * queue before the connection is checked. With no connection it is not sent and
     * CONNECTION_LOST is emitted.
     */
    private void sendNextWrite() {
        if (writeInProgress || writeQueue.size() == 0) return;

        writeInProgress = true;

        txCharacteristic.setValue(writeQueue.poll().getBytes());
        if(bluetoothGatt !=null){
            bluetoothGatt.writeCharacteristic(txCharacteristic);
        }else{
            connectionStateSubject.onNext(ConnectionState.CONNECTION_LOST);
        }

    }

    //    Save Prefferences
    public Boolean GetPrefValue(String settingValue){
        // Returns false when the key is absent.
        return prefs.getBoolean(settingValue,false);
    }

    public String GetPrefValue(String settingValue,String def){
        return prefs.getString(settingValue,def);
    }

    /**
     * apply() writes to disk asynchronously. The in-memory value is visible at once.
     */
    public void SavePrefValue(String settingValue, Boolean value){
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(settingValue,value);
        prefsEditor.apply();
    }

    public void SavePrefValue(String settingValue, String value){
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(settingValue,value);
        prefsEditor.apply();
    }

    /**
     * Clears both the stored and the in-memory address, so finishScan stops preferring the device.
     */
    public void DeletePrefferedDevice(){
        SavePrefValue(getResources().getString(R.string.settings_bl_mac_address), "");
        selectedMacAddress="";
    }

    /**
     * Only stored in this class, and true at start.
     */
    public Boolean getLedStatus() {
        return ledStatus;
    }

    public void setLedStatus(Boolean ledStatus) {
        this.ledStatus = ledStatus;
    }

}
