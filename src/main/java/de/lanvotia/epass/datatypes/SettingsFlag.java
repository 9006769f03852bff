package de.lanvotia.epass.datatypes;

/**
 * These values are used to select various settings of the library
 */
public enum SettingsFlag {
    /**
     * Try to configure the antenna parameters of supported readers automatically if the initial communication with
     * the token failed.
     */
    @Deprecated
    AutoAntennaConfig(1);

    /**
     * The only constant, AutoAntennaConfig, is deprecated. Its value is 1.
     */
    private final int value;

    private SettingsFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
