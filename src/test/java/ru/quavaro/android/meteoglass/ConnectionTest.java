/*
 * Covers the link to one glass from discovery to loss. The tests check the commands written once
 * notifications are on and the readings that reach the weather screen. They also cover a device
 * lacking the service, the link dropping at different stages, a write with no link, and the
 * activity being stopped and started. Each test uses WeatherGlass switches such as offersService,
 * answersDiscovery and dropConnection, then checks the GATT shadow, the saved address, the screen
 * shown and whether a scan runs.
 */
package ru.quavaro.android.meteoglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import standin.Host;
import standin.WeatherGlass;

/** Jobs 9, 10, 16 and 17: connection, weather, connection lost, stop and start. */
public class ConnectionTest extends AppHarness {
    static final String TIME_COMMAND = "!tXXXXXXXXXXXXXXXXX.";
    static final String POLL = "!Qxxxxxxxxxxxxxxxxx.";

    @Test
    public void connectionTurnsNotificationsOnThenSendsQueuedCommandsInOrder() {
        long started = System.currentTimeMillis();
        WeatherGlass glass = connectedGlass();
        assertEquals(Arrays.asList(TIME_COMMAND, POLL), glass.commands.subList(0, 2));

        // Host.run advances the looper's clock by 20 s but takes little real time. If the test ran
        // for 900 ms of real time, 900 / 2000 is 0, so at most 2 polls are allowed.
        Host.run(20000);
        long polls = glass.commands.stream().filter(POLL::equals).count();
        // Polls follow the phone's clock: at most one per 2 s of it, whatever the looper ran.
        assertTrue(polls <= 2 + (System.currentTimeMillis() - started) / 2000);
    }

    /**
     * The device is found and connected but lacks the service. The app must not keep its address,
     * must close the GATT and must return to searching.
     */
    @Test
    public void aDeviceWithoutTheServiceIsForgottenAndTheSearchRestarts() {
        Host.setUp(true, true);
        WeatherGlass glass = new WeatherGlass("Quavaro MG1", ADDRESS_1, READING);
        glass.offersService = false;
        launch();
        scan();
        assertEquals("", savedAddress());
        assertTrue(shadowOf(glass.gatt()).isClosed());
        assertTrue(screen() instanceof SearchingFragment);
        assertTrue(scanning());
    }

    @Test
    public void readingsShowOnTheWeatherScreenAndUpdateIt() {
        Host.setUp(true, true);
        // The first reading gives 745.5 → 746, -3.6 → -4 and HI, since 745.5 is at least 742.5. A
        // second later 739.4 → 739 and +2.5 → 3, and the status is MEDIUM because 739.4 lies
        // between 737.5 and 742.4.
        connect(new WeatherGlass("Quavaro MG1", ADDRESS_1, READING, "*739.4 +2.5"));
        assertTrue(screen() instanceof WeatherFragment);
        assertEquals("746 mm Hg", text(R.id.weather_pressure));
        assertEquals("-4 °C", text(R.id.weather_temperature));
        assertEquals(activity.getString(R.string.pressure_hi), text(R.id.weather_pressurestatus));

        Host.run(1000);
        assertEquals("739 mm Hg", text(R.id.weather_pressure));
        assertEquals("3 °C", text(R.id.weather_temperature));
        assertEquals(activity.getString(R.string.pressure_medium), text(R.id.weather_pressurestatus));
    }

    @Test
    public void anInvalidReadingKeepsTheSearchingScreenUntilAValidOne() {
        Host.setUp(true, true);
        // +95.0 is outside ±90, so the first reading still emits CONNECTED_DATA_RECEIVED but keeps
        // the searching screen. The valid READING one second later brings the weather screen.
        connect(new WeatherGlass("Quavaro MG1", ADDRESS_1, "*745.5 +95.0", READING));
        assertTrue(states.contains(MainActivity.ConnectionState.CONNECTED_DATA_RECEIVED));
        assertTrue(screen() instanceof SearchingFragment);

        Host.run(1000);
        assertTrue(screen() instanceof WeatherFragment);
    }

    @Test
    public void aDropAfterNotificationsClosesSearchesAndReconnectsToTheSavedDevice() {
        WeatherGlass glass = connectedGlass();
        BluetoothGatt first = glass.gatt();
        glass.dropConnection();
        // run(0) handles only tasks already due, so the close and the new scan follow straight
        // from the drop.
        Host.run(0);
        assertTrue(shadowOf(first).isClosed());
        assertTrue(scanning());

        scan();
        Host.run(1000);
        // Reconnecting must open a new GATT to the same saved address, not reuse the closed one.
        assertNotSame(first, glass.gatt());
        assertEquals(ADDRESS_1, savedAddress());
        assertTrue(screen() instanceof WeatherFragment);
    }

    @Test
    public void aDropBeforeNotificationsRemovesTheBondAndSearches() {
        Host.setUp(true, true);
        WeatherGlass glass = new WeatherGlass("Quavaro MG1", ADDRESS_1, READING);
        // With discovery unanswered, notifications are never turned on, so the drop below comes
        // before they are on.
        glass.answersDiscovery = false;
        shadowOf(glass.device).setCreatedBond(true);
        launch();
        scan();
        BluetoothGatt gatt = glass.gatt();
        glass.dropConnection();
        Host.run(0);
        // setCreatedBond(true) made createBond answer true. The test expects false after the drop,
        // meaning the bond was removed.
        assertFalse(glass.device.createBond());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(scanning());
    }

    @Test
    public void aDropBeforeTheLinkIsUpAfterARestartSearchesAgain() {
        WeatherGlass glass = connectedGlass();
        BluetoothGatt first = glass.gatt();
        controller.pause().stop().start().resume();
        // Runs one looper task at a time and stops as soon as the restart opens a new GATT. The
        // drop then hits that GATT before its link is up. Host.run could instead carry it through
        // to a full connection.
        for (int i = 0; i < 100000 && glass.gatt() == first; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        BluetoothGatt second = glass.gatt();
        glass.dropConnection();
        Host.run(0);
        assertTrue(scanning());

        scan();
        Host.run(1000);
        assertNotSame(second, glass.gatt());
        assertTrue(screen() instanceof WeatherFragment);
    }

    @Test
    public void aWriteWithNoConnectionGivesConnectionLost() {
        WeatherGlass glass = connectedGlass();
        activity.disconnectGatt();
        int sent = glass.commands.size();
        // writeValue is called after disconnectGatt. It must report CONNECTION_LOST and write
        // nothing to the glass.
        activity.writeValue(POLL);
        assertEquals(MainActivity.ConnectionState.CONNECTION_LOST, activity.getConnectionStateSubject().getValue());
        assertEquals(sent, glass.commands.size());
    }

    @Test
    public void stoppingDisconnectsWithoutSearchingAndStartingChecksAgain() {
        WeatherGlass glass = connectedGlass();
        BluetoothGatt first = glass.gatt();
        states.clear();
        controller.pause().stop();
        // Twenty seconds after stopping, the GATT must be closed, no scan may have started and no
        // state may have been emitted.
        Host.run(20000);
        assertTrue(shadowOf(first).isClosed());
        assertFalse(scanning());
        assertEquals(Collections.emptyList(), states);

        controller.start().resume();
        Host.run(0);
        // Starting again must emit IDLE first, and that restarts the Bluetooth check and the
        // search.
        assertEquals(MainActivity.ConnectionState.IDLE, states.get(0));
        assertTrue(scanning());
        scan();
        Host.run(1000);
        assertNotSame(first, glass.gatt());
        assertTrue(screen() instanceof WeatherFragment);
    }
}
