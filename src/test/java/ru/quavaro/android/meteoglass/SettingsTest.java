/*
 * Covers the settings screen and the commands it writes to the glass. A settings packet from the
 * device, or the saved preferences when no valid packet came, sets the radio buttons and the
 * barometer switch. Changing them saves the preference and writes commands. later() removes the
 * time command and the polls, so the tests compare only what the settings produced. Forgetting the
 * device is confirmed through a dialog.
 */
package ru.quavaro.android.meteoglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.WeatherGlass;

/** Jobs 11 to 15: device settings, the settings screen, display mode, barometer only, forget device. */
public class SettingsTest extends AppHarness {
    /**
     * Mode 1 is linear and mode 2 dotted, matching glass.mode in the tests below.
     */
    static final String LINEAR = "!M1xxxxxxxxxxxxxxxx.";
    static final String DOTTED = "!M2xxxxxxxxxxxxxxxx.";
    static final String BARO_ONLY = "!Bxxxxxxxxxxxxxxxxx.";
    static final String LED_ON = "!Lxxxxxxxxxxxxxxxxx.";

    private WeatherGlass openSettings(WeatherGlass glass) {
        screen().getView().findViewById(R.id.weather_settingsbutton).performClick();
        Host.run(0);
        return glass;
    }

    private boolean checked(int id) {
        return ((CompoundButton) screen().getView().findViewById(id)).isChecked();
    }

    private void click(int id) {
        screen().getView().findViewById(id).performClick();
        Host.run(0);
    }

    /** Commands other than the one sent at connection and the polls, whose pace follows the phone's clock. */
    private static List<String> later(WeatherGlass glass) {
        return glass.commands.stream().filter(c -> !c.startsWith("!t") && !c.startsWith("!Q")).collect(Collectors.toList());
    }

    @Test
    public void settingsPacketsFromTheDeviceShowOnTheSettingsScreenAndSendNothing() {
        Host.setUp(true, true);
        WeatherGlass glass = new WeatherGlass("Quavaro MG1", ADDRESS_1, READING);
        // The glass reports dotted mode and pressure-only in its settings packet.
        glass.mode = 2;
        glass.pressureOnly = 1;
        connect(glass);
        assertEquals(2, activity.getCurSettingsData().getMode());
        openSettings(glass);
        assertTrue(checked(R.id.radio_dotted_select));
        assertTrue(checked(R.id.baro_switch));
        // Filling the controls from the packet must write no command, so setting them from code
        // cannot count as a user change.
        assertEquals(Arrays.asList(), later(glass));
    }

    @Test
    public void settingsOpenOnTheBackStackShowTheDeviceAndTheToolbarGoesBack() {
        openSettings(connectedGlass());
        assertTrue(screen() instanceof SettingsFragment);
        // Settings opens on top of the weather screen as one back-stack entry. The toolbar click
        // pops it.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("MG001", text(R.id.settingsdevicename));

        click(R.id.settings_toolbar);
        assertTrue(screen() instanceof WeatherFragment);
        // Leaving settings must drop its subscription to the settings subject, and the weather
        // screen must show the reading again.
        assertFalse(activity.getSettingsSubject().hasObservers());
        assertEquals("746 mm Hg", text(R.id.weather_pressure));
    }

    @Test
    public void withoutAValidPacketTheSettingsShowTheSavedPreferences() {
        prefs().edit().putString("dotted_linear", "dotted").putBoolean("baro_switch", true).commit();
        Host.setUp(true, true);
        WeatherGlass glass = new WeatherGlass("Quavaro MG1", ADDRESS_1, READING);
        // The glass never answers polls, so no valid settings packet arrives and the controls come
        // from the dotted_linear and baro_switch preferences.
        glass.answersPolls = false;
        openSettings(connect(glass));
        assertTrue(checked(R.id.radio_dotted_select));
        assertTrue(checked(R.id.baro_switch));
    }

    @Test
    public void aDisplayModeIsSavedAndSentWithTheLedCommandWhenTheLedIsOff() {
        Host.setUp(true, true);
        WeatherGlass glass = new WeatherGlass("Quavaro MG1", ADDRESS_1, READING);
        // The LED is off and pressure-only is on before the mode is picked.
        glass.power = 0;
        glass.pressureOnly = 1;
        openSettings(connect(glass));

        click(R.id.radio_dotted_select);
        assertEquals("dotted", prefs().getString("dotted_linear", ""));
        assertFalse(checked(R.id.baro_switch));
        // Picking dotted turns the barometer switch off, saves "dotted" and writes the mode, then
        // LED_ON because power was 0. The glass ends with mode 2 and power 1.
        assertEquals(Arrays.asList(DOTTED, LED_ON), later(glass));
        assertEquals(2, glass.mode);
        assertEquals(1, glass.power);
    }

    @Test
    public void theBaroSwitchSendsBaroOnlyAndOffResendsTheMode() {
        WeatherGlass glass = openSettings(connectedGlass());
        click(R.id.baro_switch);
        assertTrue(prefs().getBoolean("baro_switch", false));
        // Turning barometer-only on writes BARO_ONLY alone.
        assertEquals(Arrays.asList(BARO_ONLY), later(glass));

        click(R.id.baro_switch);
        assertFalse(prefs().getBoolean("baro_switch", true));
        // Turning it off writes the current mode again, linear here since nothing else was chosen.
        assertEquals(Arrays.asList(BARO_ONLY, LINEAR), later(glass));
    }

    @Test
    public void forgettingTheDeviceClearsItDisconnectsAndSearchesCancelKeepsIt() {
        WeatherGlass glass = openSettings(connectedGlass());
        click(R.id.settings_forgetdevicebutton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(0);
        assertEquals(ADDRESS_1, savedAddress());
        assertFalse(shadowOf(glass.gatt()).isClosed());
        assertTrue(screen() instanceof SettingsFragment);

        click(R.id.settings_forgetdevicebutton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(0);
        // Confirming clears the address, closes the GATT, returns to searching and starts a scan.
        assertEquals("", savedAddress());
        assertTrue(shadowOf(glass.gatt()).isClosed());
        assertTrue(screen() instanceof SearchingFragment);
        assertTrue(scanning());
    }
}
