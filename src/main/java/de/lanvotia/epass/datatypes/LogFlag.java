/*
 * Bit masks that the deprecated LoggingOptions ORs together into one int.
 */
package de.lanvotia.epass.datatypes;

@Deprecated
public enum LogFlag {
    Nothing(0),
    Config(1),
    Operations(2),
    Authentication(4),
    Performance(8),
    Normal(0xFFFF),
    Keys(0x10000),
    APDUs(0x20000),
    Internal(0x1000000),
    /**
     * The literal 0xFFFFFFFF is the int -1, with all 32 bits set, so Everything includes every
     * other flag.
     */
    Everything(0xFFFFFFFF);

    private final int value;

    private LogFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
