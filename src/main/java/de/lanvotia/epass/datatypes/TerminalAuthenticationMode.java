/*
 * Terminal authentication modes, turned off or using local storage, with the same constants as
 * PassiveAuthenticationMode.
 */
package de.lanvotia.epass.datatypes;

public enum TerminalAuthenticationMode {
    Disabled,
    LocalStorage
}
