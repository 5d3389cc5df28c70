/*
 * Checks WeatherData and SettingsData directly, without an activity. It covers how text and binary
 * readings are rounded and signed, the pressure thresholds, the validity rule, and how settings
 * packets are parsed and compared.
 */
package ru.quavaro.android.meteoglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the weather and settings jobs rest on: parsing, pressure status, validity. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void readingsAreRoundedAndSignedAndGetTheirPressureStatus() {
        // Values round half up with their sign: 737.4 → 737 and -3.6 → -4.
        WeatherData cold = new WeatherData("*737.4 -3.6");
        assertEquals(737, cold.getPressure());
        assertEquals(-4, cold.getTemp());
        // Pressure below 737.5 is LOW, 737.5 to 742.4 is MEDIUM, and 742.5 or more is HI, as the
        // next asserts pin down at each edge.
        assertEquals(WeatherData.PressureStatusEnum.LOW, cold.getPressureStatus());
        assertEquals(WeatherData.PressureStatusEnum.MEDIUM, new WeatherData("*737.5 +1.0").getPressureStatus());
        assertEquals(WeatherData.PressureStatusEnum.MEDIUM, new WeatherData("*742.4 +1.0").getPressureStatus());
        assertEquals(WeatherData.PressureStatusEnum.HI, new WeatherData("*742.5 +1.0").getPressureStatus());

        // A seven-byte binary reading: '*', the pressure as a little-endian float, a sign byte,
        // then the temperature as one byte. 745.5 becomes 746, and '-' with 4 becomes -4.
        byte[] packet = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) '*').putFloat(745.5f)
                .put((byte) '-').put((byte) 4).array();
        assertEquals(746, new WeatherData(packet).getPressure());
        assertEquals(-4, new WeatherData(packet).getTemp());
    }

    @Test
    public void aReadingIsValidOnlyWithPressureAndATemperatureWithin90() {
        // Temperatures of exactly ±90 are valid while 90.5 is not. A pressure of zero makes the
        // reading invalid whatever the temperature.
        assertTrue(new WeatherData("*745.5 +90.0").getCorrect());
        assertTrue(new WeatherData("*745.5 -90.0").getCorrect());
        assertFalse(new WeatherData("*745.5 +90.5").getCorrect());
        assertFalse(new WeatherData("*000.0 +5.0").getCorrect());
    }

    @Test
    public void settingsPacketsAreReadOnlyWhenTheyAreAPackets() {
        // The bytes are '!', 'A', then power, mode and pressure-only. A power byte of 1 reads as
        // true.
        SettingsData settings = new SettingsData(new byte[] {'!', 'A', 1, 2, 1});
        assertTrue(settings.getValid());
        assertTrue(settings.getPower());
        assertEquals(2, settings.getMode());
        assertEquals(1, settings.getPressureonly());
        // A mode byte of 0xFF reads as 255, so it is taken unsigned and not as -1.
        assertEquals(255, new SettingsData(new byte[] {'!', 'A', 0, (byte) 0xFF, 0}).getMode());

        // A second byte other than 'A' leaves the object invalid with its default values, a mode
        // of 1 here.
        SettingsData other = new SettingsData(new byte[] {'!', 'B', 1, 2, 1});
        assertFalse(other.getValid());
        assertEquals(1, other.getMode());
        // A default object must not equal one parsed from '!A' with power 0, mode 1 and
        // pressure-only 0.
        assertNotEquals(new SettingsData(), new SettingsData(new byte[] {'!', 'A', 0, 1, 0}));
    }
}
