/*
 * Covers the way from a checked phone to a chosen device. It asks for location and retries, keeps
 * only matching devices during a scan, and handles an empty result. It saves and connects a lone
 * device, lists several for a tap, and connects a saved address directly. The outcome is read from
 * the screen shown, the scan shadow, the found and selected devices, the saved address and which
 * WeatherGlass got a GATT.
 */
package ru.quavaro.android.meteoglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import standin.Host;
import standin.WeatherGlass;

/** Jobs 4 to 8: location permission, search, one device, several devices, the preferred device. */
public class SearchTest extends AppHarness {

    @Test
    public void withoutLocationTheAppAsksAndTheRetrySearchesOnceGranted() {
        // Location is not granted, so launch must request coarse location and show NotFound
        // without scanning. Granting alone does not start a scan, only the retry does.
        Host.setUp(true, false);
        launch();
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(screen() instanceof NotFoundFragment);
        assertFalse(scanning());

        Host.grantLocation();
        screen().getView().findViewById(R.id.notfound_retry).performClick();
        Host.run(0);
        assertTrue(screen() instanceof SearchingFragment);
        assertTrue(scanning());
    }

    @Test
    public void searchKeepsEachQuavaroDeviceOnce() {
        Host.setUp(true, true);
        WeatherGlass glass = new WeatherGlass("Quavaro MG1", ADDRESS_1, READING);
        // A device whose name does not match is created so the test can check it is left out of
        // the found devices.
        new WeatherGlass("Thermometer", ADDRESS_2, READING);
        launch();
        assertTrue(screen() instanceof SearchingFragment);
        // Half the scan period in, the scan is still running, and the found set holds only the
        // matching glass.
        Host.run(activity.getResources().getInteger(R.integer.scan_period) / 2);
        assertTrue(scanning());
        assertEquals(Collections.singleton(glass.device), activity.getFoundDevices());
    }

    @Test
    public void emptySearchShowsNotFoundAndItsRetrySearchesAgain() {
        Host.setUp(true, true);
        launch();
        // With no device present the scan ends empty, shows NotFound and does not scan again until
        // retry.
        scan();
        assertTrue(screen() instanceof NotFoundFragment);
        assertFalse(scanning());

        screen().getView().findViewById(R.id.notfound_retry).performClick();
        Host.run(0);
        assertTrue(screen() instanceof SearchingFragment);
        assertTrue(scanning());
    }

    @Test
    public void oneDeviceIsChosenSavedAndConnected() {
        Host.setUp(true, true);
        WeatherGlass glass = new WeatherGlass("Quavaro MG1", ADDRESS_1, READING);
        launch();
        scan();
        // A lone device is chosen without a list, its address is saved and a GATT is opened to it.
        assertEquals(ADDRESS_1, savedAddress());
        assertEquals(glass.device, activity.getSelectedDevice());
        assertNotNull(glass.gatt());
    }

    @Test
    public void severalDevicesAreListedAndATapConnectsThatOne() {
        Host.setUp(true, true);
        WeatherGlass first = new WeatherGlass("Quavaro MG1", ADDRESS_1, READING);
        WeatherGlass second = new WeatherGlass("Quavaro MG2", ADDRESS_2, READING);
        launch();
        scan();
        assertTrue(screen() instanceof SelectDeviceFragment);
        ListView list = screen().getView().findViewById(R.id.devicelist_view);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's order is not fixed, so the row holding the second device is picked by
        // comparing devices.
        int position = list.getAdapter().getItem(0).equals(second.device) ? 0 : 1;
        View row = list.getChildAt(position);

        list.performItemClick(row, position, position);
        // The status text is set at once in the click handler, before the looper runs the
        // connection.
        assertEquals(activity.getString(R.string.connectioninprocess_text),
                ((TextView) row.findViewById(R.id.devicestatus)).getText().toString());
        Host.run(0);
        assertEquals(ADDRESS_2, savedAddress());
        assertNotNull(second.gatt());
        // Only the tapped device is connected and saved, and the other gets no GATT.
        assertNull(first.gatt());
    }

    @Test
    public void theSavedDeviceIsConnectedDirectlyWithoutRewriting() {
        prefs().edit().putString("bl_mac_address", ADDRESS_2).commit();
        Host.setUp(true, true);
        WeatherGlass first = new WeatherGlass("Quavaro MG1", ADDRESS_1, READING);
        WeatherGlass second = new WeatherGlass("Quavaro MG2", ADDRESS_2, READING);
        launch();
        scan();
        assertNotNull(second.gatt());
        assertNull(first.gatt());
        // With ADDRESS_2 already saved, the scan goes straight to DEVICE_FOUND and connects that
        // glass. It skips the found-devices list and the choosing states.
        assertFalse(states.contains(MainActivity.ConnectionState.DEVICES_FOUNDED));
        assertFalse(states.contains(MainActivity.ConnectionState.DEVICE_CHOOSED));
        assertTrue(states.contains(MainActivity.ConnectionState.DEVICE_FOUND));
    }
}
