package de.lanvotia.epass.datatypes;

/**
 * Enumeration of the certificate validity
 */
public enum CertificateValidity {
    /**
     * The certificate is valid
     */
    Valid,
    /**
     * The certificate is invalid
     */
    Invalid,
    /**
     * The certificate is not yet valid
     */
    NotYetValid,
    /**
     * The certificate status is unknown
     */
    Unknown
}
