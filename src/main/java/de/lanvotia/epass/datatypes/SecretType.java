package de.lanvotia.epass.datatypes;

/**
 * Supported secrets
 */
public enum SecretType {
    /**
     * Machine readable zone
     */
    Mrz,
    /**
     * Card access number
     */
    Can
}
