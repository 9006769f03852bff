package de.lanvotia.epass.datatypes;

/**
 * Enumeration of genders
 */
public enum Gender {
    /**
     * Unknown
     */
    Unknown,
    /**
     * Male
     */
    Male,
    /**
     * Female
     */
    Female
}
