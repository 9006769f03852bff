package de.lanvotia.epass.datatypes;

/**
 * Enumeration of certificate holder roles
 */
public enum HolderRole {
    /**
     * Terminal
     */
    Terminal,
    /**
     * Foreign DV
     */
    ForeignDV,
    /**
     * Domestic DV
     */
    DomesticDV,
    /**
     * C_CVCA
     */
    CVCA,
    /**
     * Unknown certificate role
     */
    Unknown
}
