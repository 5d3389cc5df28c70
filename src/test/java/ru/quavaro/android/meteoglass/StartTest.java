/*
 * Covers what happens from the activity's creation to the first Bluetooth decision. It checks the
 * splash screen and theme, the screen shown with no Bluetooth hardware or with Bluetooth off, the
 * request to enable it and the answer to that request, and the adapter state broadcasts that move
 * the app between the no-Bluetooth and searching screens. Each retry path is checked through IDLE
 * on the state stream and a fresh fragment.
 */
package ru.quavaro.android.meteoglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.Fragment;

import io.fabric.sdk.android.Fabric;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.Host;

/** Jobs 1 to 3: the start, no Bluetooth hardware, Bluetooth off. */
public class StartTest extends AppHarness {

    @Test
    public void startShowsSplashThenRunsTheBluetoothCheck() {
        Host.setUp(false, true);
        // Only create and start are run, so the splash can be seen before resume runs the
        // Bluetooth check.
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = controller.get();
        assertTrue(screen() instanceof SplashFragment);
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        // The Fabric set-up context must be this activity.
        assertSame(activity, Fabric.getSetUpContext());

        controller.resume().visible();
        assertTrue(screen() instanceof NoBluetoothFragment);
        // With Bluetooth off, resume shows NoBluetooth and leaves the state at
        // BLUETOOTH_NOT_ENABLED.
        assertEquals(MainActivity.ConnectionState.BLUETOOTH_NOT_ENABLED, activity.getConnectionStateSubject().getValue());
    }

    @Test
    public void noBluetoothHardwareShowsItsTextAndTheButtonChecksAgain() {
        Host.setUp(false, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();
        Fragment first = screen();
        assertTrue(first instanceof NoBluetoothFragment);
        // Without hardware the caption shows the no-device text. The button emits IDLE and brings
        // up a new NoBluetoothFragment, not the same one.
        assertEquals(activity.getString(R.string.nobluetoothdevicetext), text(R.id.turnonbluetoothcaption));

        first.getView().findViewById(R.id.bluetooth_reenable).performClick();
        Host.run(0);
        assertTrue(states.contains(MainActivity.ConnectionState.IDLE));
        assertTrue(screen() instanceof NoBluetoothFragment);
        assertNotSame(first, screen());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndDecliningChecksAgain() {
        Host.setUp(false, true);
        launch();
        // Bluetooth is off, so launch must ask the system to enable it through an activity started
        // for result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        Fragment first = screen();

        // Declining emits IDLE and shows a new screen. The check then asks again, so a second
        // enable request is started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        Host.run(0);
        assertTrue(states.contains(MainActivity.ConnectionState.IDLE));
        assertNotSame(first, screen());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void adapterStateBroadcastsMoveTheApp() {
        Host.setUp(false, true);
        launch();
        // The adapter is enabled before STATE_ON is sent so that the check run by the broadcast
        // sees Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        broadcast(BluetoothAdapter.STATE_TURNING_ON);
        // TURNING_ON must not leave the no-Bluetooth screen. Only STATE_ON starts the search.
        assertTrue(screen() instanceof NoBluetoothFragment);

        broadcast(BluetoothAdapter.STATE_ON);
        assertTrue(screen() instanceof SearchingFragment);
        assertTrue(scanning());

        broadcast(BluetoothAdapter.STATE_TURNING_OFF);
        assertTrue(screen() instanceof NoBluetoothFragment);
        broadcast(BluetoothAdapter.STATE_ON);
        // STATE_OFF after an ON must bring the no-Bluetooth screen back.
        broadcast(BluetoothAdapter.STATE_OFF);
        assertTrue(screen() instanceof NoBluetoothFragment);
    }

    private void broadcast(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // run(0) lets the receiver handle the broadcast and its follow-up tasks before the next
        // assert.
        Host.run(0);
    }
}
