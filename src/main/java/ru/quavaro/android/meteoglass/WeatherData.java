/*
 * Parses a weather reading, either a binary packet or a whitespace-separated text line, into an
 * integer pressure and temperature. Setting the pressure also sets a three-level status. Each
 * constructor ends with validate, which marks the reading correct when the temperature lies in
 * -90..90 and the pressure is non-zero. Equality and hashing use only pressure and temperature,
 * since the status and the flag derive from them.
 */
package ru.quavaro.android.meteoglass;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WeatherData {
    private int pressure;
    public enum PressureStatusEnum {
        NONE, HI, MEDIUM, LOW
    }
    private PressureStatusEnum pressureStatus = PressureStatusEnum.NONE;
    private Boolean correct = false;

    public Boolean getCorrect() {
        return correct;
    }

    public int getTemp() {
        return temp;
    }

    private int temp;

    public WeatherData() {}

    public WeatherData(byte[]b) {
        String s = String.valueOf((char) b[5]);
        // getFloat reads bytes 1-4 as a little-endian float, and the result is rounded, so 745.6
        // becomes 746. Byte 5 is copied too but is only used as the temperature sign, and byte 6
        // is the magnitude, so b needs at least 7 bytes.
        setPressure( Math.round(ByteBuffer.wrap(Arrays.copyOfRange(b, 1, 6)).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        temp = (b[6] & 0xFF);
        if (s.equals("-"))
            temp = temp*-1;
        validate();
    }

    private void validate() {
        if (temp >=-90 && temp <=90 && this.pressure!=0) correct = true;
        else correct = false;
    }

    public WeatherData(String s) {

        String[] stringdata = s.split("\\s+");

        String temperaturesign = stringdata[1].substring(0, 1); // get sign, + or -
        setPressure(Math.round(Float.parseFloat(stringdata[0].substring(1, 6))));
        Log.d("tempdata", String.valueOf(Math.round(Float.parseFloat(stringdata[0].substring(1, 6)))));
        // The magnitude is rounded before the sign is applied, so -5.5 gives -6, whereas
        // Math.round(-5.5) would give -5.
        temp = Math.round(Float.parseFloat(stringdata[1].substring(1)));
        if (temperaturesign.equals("-"))
        temp = temp*-1;
        validate();

    }


    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
        // For example, 737 is LOW, 740 is MEDIUM and 743 is HI.
        if (pressure<=737) pressureStatus = PressureStatusEnum.LOW;
        else if (pressure>737 && pressure <=742) pressureStatus = PressureStatusEnum.MEDIUM;
        else pressureStatus = PressureStatusEnum.HI;

    }

    public PressureStatusEnum getPressureStatus() {
        return pressureStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WeatherData that = (WeatherData) o;

        if (temp != that.temp) return false;
        return pressure == that.pressure;

    }

    @Override
    public int hashCode() {
        int result = temp;
        result = 31 * result + pressure;
        return result;
    }
}
