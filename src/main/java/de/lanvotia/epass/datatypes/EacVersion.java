/*
 * Extended access control level stored in PassportInformation; EacNotSupported marks a document
 * without it.
 */
package de.lanvotia.epass.datatypes;

public enum EacVersion {
    EacNotSupported,
    EacVersion1,
    EacVersion2
}
