/*
 * Names the access protocols a PassportInformation can carry for a document.
 */
package de.lanvotia.epass.datatypes;

public enum AccessProtocol {
    Plain,
    Bac,
    Pace,
    Bap
}
