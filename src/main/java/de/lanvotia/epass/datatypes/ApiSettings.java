/*
 * Holds the OR of the given flags' values as one int mask, zero by default; a repeated flag
 * changes nothing.
 */
package de.lanvotia.epass.datatypes;

public class ApiSettings {
    private int value;

    public ApiSettings() {
        this.value = 0;
    }

    public ApiSettings(SettingsFlag[] flags) {
        for (SettingsFlag settingsFlag : flags) {
            value |= settingsFlag.getValue();
        }
    }

    public int getValue() {
        return value;
    }
}
