package de.lanvotia.epass.datatypes;

/**
 * Enumeration of all supported eID card standard files.
 */
public enum FileType {
    /**
     * The file type is not supported by the library
     */
    Unknown,
    /**
     * The file is EF.SOD
     */
    Sod,
    /**
     * The file is EF.COM
     */
    Com,
    /**
     * The file is EF.CVCA
     */
    Cvca,
    /**
     * The file is EF.CardSecurity
     */
    CardSecurity,
    /**
     * The file is EF.CardAccess
     */
    CardAccess,
    /**
     * The file is EF.ChipSecurity
     */
    ChipSecurity
}
