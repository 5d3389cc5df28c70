/*
 * Base class for the app's Robolectric tests. A test first calls Host.setUp to pick Bluetooth and
 * location and creates a WeatherGlass for each device the scan should find. It then calls launch()
 * or connect(), which builds MainActivity and records every connection state the activity emits.
 * scan() and Host.run move the main looper forward, so scans, connections and readings actually
 * happen. screen(), text() and savedAddress() read what the app shows and stores. tearDown undoes
 * the RxJava hook that Host.setUp installed.
 */
package ru.quavaro.android.meteoglass;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.WeatherGlass;

/** MainActivity created through Robolectric as Android creates it, beside weather-glass stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String ADDRESS_1 = "C0:FF:EE:00:00:01";
    static final String ADDRESS_2 = "C0:FF:EE:00:00:02";
    /**
     * One reading in the form the glass sends it. DataTest shows that *745.5 -3.6 becomes 746 and
     * -4.
     */
    static final String READING = "*745.5 -3.6";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Holds every state emitted after launch subscribes, in order. Tests clear it to watch only
     * the states that follow.
     */
    final List<MainActivity.ConnectionState> states = new ArrayList<>();

    @After
    public void tearDown() {
        Host.tearDown();
    }

    MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so the Bluetooth and
        // permission checks have already run when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getConnectionStateSubject().subscribe(states::add);
        return activity;
    }

    /** A phone with Bluetooth on and location allowed, one glass, the app connected and reading. */
    WeatherGlass connectedGlass() {
        Host.setUp(true, true);
        return connect(new WeatherGlass("Quavaro MG1", ADDRESS_1, READING));
    }

    /** Starts the app beside the glass and lets it connect and take the first reading. */
    WeatherGlass connect(WeatherGlass glass) {
        launch();
        scan();
        // One second after the scan ends gives the connection time to finish and the first reading
        // to arrive.
        Host.run(1000);
        return glass;
    }

    /** Lets a running scan come to its end; a device that it chose is connected by then. */
    void scan() {
        int period = activity.getResources().getInteger(R.integer.scan_period);
        // Advances in 100 ms steps up to the scan period plus 500 ms and stops early once no scan
        // remains. With a period of 3000 that is at most 35 steps.
        for (int waited = 0; waited < period + 500 && scanning(); waited += 100) {
            Host.run(100);
        }
    }

    boolean scanning() {
        // A scan counts as running while the shadow LE scanner still holds a callback for it.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        // The file name and the key in savedAddress must match what MainActivity writes. When no
        // address was saved, savedAddress returns an empty string.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    static String savedAddress() {
        return prefs().getString("bl_mac_address", "");
    }
}
