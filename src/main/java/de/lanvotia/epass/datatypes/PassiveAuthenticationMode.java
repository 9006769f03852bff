/*
 * Two modes for passive authentication: turned off or using local storage.
 */
package de.lanvotia.epass.datatypes;

public enum PassiveAuthenticationMode {
    Disabled,
    LocalStorage
}
