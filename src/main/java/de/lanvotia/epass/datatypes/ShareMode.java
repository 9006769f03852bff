package de.lanvotia.epass.datatypes;

/**
 * Share modes of a smart card session.
 */
public enum ShareMode {
    /**
     * Exclusive access to chip
     */
    Exclusive,
    /**
     * Multiple sessions allowed
     */
    Shared,
    /**
     * Direct access mode
     */
    Direct
}
