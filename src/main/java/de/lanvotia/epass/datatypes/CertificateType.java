package de.lanvotia.epass.datatypes;

/**
 * Type of a certificate
 */
public enum CertificateType {
    /**
     * Certificate type unknown
     */
    Unknown,
    /**
     * X509 certificate
     */
    X509,
    /**
     * Card verifiable certificate
     */
    CV
}
