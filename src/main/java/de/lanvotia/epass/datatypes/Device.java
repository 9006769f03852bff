package de.lanvotia.epass.datatypes;

/**
 * This class provides configuration values of the supported readers.
 */
public class Device {
    /**
     * Reader name of the Penta scanner.
     */
    final static String Penta = "PENTA_SCANNER_RFID_READER";

    /**
     * Reader name of the Icon scanner.
     */
    final static String Icon = "ICON_SCANNER_RFID_READER";

    /**
     * Reader name of the SmartCard reader.
     */
    final static String SmartCardReader = "LANVOTIA GmbH SmartCard Reader 0";
}
