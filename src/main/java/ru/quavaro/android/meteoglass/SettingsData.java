/*
 * Decodes a settings packet from the device into power, mode and pressure-only values and marks
 * whether the packet was recognised. The no-argument constructor leaves the defaults: power off,
 * mode 1, pressure-only 0 and valid false, which callers can detect through getValid. Equality and
 * hashing cover all four fields, so two decoded packets compare equal exactly when every value
 * matches.
 */
package ru.quavaro.android.meteoglass;

public class SettingsData {
    private Boolean power = false;
    private int mode=1;
    private int pressureonly=0;

    public Boolean getValid() {
        return valid;
    }

    /**
     * Set to true only by a packet whose byte 1 is 'A'; an unrecognised packet keeps every
     * default.
     */
    private Boolean valid=false;

    public SettingsData(byte[] b) {

        // The packet is accepted only when byte 1 is 'A', and then b needs at least five bytes.
        // Bytes 2-4 are read unsigned, so 0xFF gives 255, not -1.
        if (b[1] == 'A') {
            // Power counts as on only for the exact value 1; values such as 2 or 255 both read as
            // off.
            power = (b[2] & 0xFF) == 1;
            mode = (b[3] & 0xFF);
            pressureonly = (b[4] & 0xFF);
            valid = true;
        }
    }

    public Boolean getPower() {
        return power;
    }

    public int getMode() {
        return mode;
    }

    public int getPressureonly() {
        return pressureonly;
    }

    public SettingsData() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SettingsData)) return false;

        SettingsData that = (SettingsData) o;

        if (mode != that.mode) return false;
        if (pressureonly != that.pressureonly) return false;
        if (power != null ? !power.equals(that.power) : that.power != null) return false;
        return valid != null ? valid.equals(that.valid) : that.valid == null;
    }

    @Override
    public int hashCode() {
        int result = power != null ? power.hashCode() : 0;
        result = 31 * result + mode;
        result = 31 * result + pressureonly;
        result = 31 * result + (valid != null ? valid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SettingsData{" +
                "power=" + power +
                ", mode=" + mode +
                ", pressureonly=" + pressureonly +
                ", isValid=" + valid +
                '}';
    }

}
