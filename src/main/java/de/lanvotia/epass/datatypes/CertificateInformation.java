package de.lanvotia.epass.datatypes;

/**
 * Abstract class to provide information of EF.CardSecurity certificates. This class is extended by X509CertificateInformation
 * and CvCertificateInformation.
 */
public abstract class CertificateInformation {
    /**
     * Subclasses must supply a readable summary, since toString is abstract here.
     */
    @Override
    public abstract String toString();
}
