/*
 * Accumulates LogFlag bits into one int mask. AddFlag ORs in one more flag, and setValue replaces
 * the whole mask.
 */
package de.lanvotia.epass.datatypes;

@Deprecated
public class LoggingOptions {
    private int value;

    @Deprecated
    public LoggingOptions() {
        this.value = 0;
    }

    @Deprecated
    public LoggingOptions(LogFlag[] flags) {
        // The mask starts at zero and each flag is ORed in, so repeated flags change nothing. For
        // example, Config and Authentication give 1 | 4 = 5. A null array throws
        // NullPointerException.
        for (LogFlag logFlag : flags) {
            value |= logFlag.getValue();
        }
    }

    @Deprecated
    public void AddFlag(LogFlag flag) {
        value |= flag.getValue();
    }

    @Deprecated
    public int getValue() {
        return value;
    }

    @Deprecated
    public void setValue(int value) {
        this.value = value;
    }
}
