/*
 * Authentication kinds, with the same four constants as AccessProtocol but as a separate type.
 */
package de.lanvotia.epass.datatypes;

public enum AuthenticationType {
    Plain,
    Bac,
    Pace,
    Bap
}
