/*
 * Keeps the subject, issuer and country code of an X.509 certificate as strings and formats them
 * in toString. It is the X.509 counterpart of CvCertificateInformation under
 * CertificateInformation. No value is parsed or checked.
 */
package de.lanvotia.epass.datatypes;

/**
 * Some information of the x509 certificate in EF.CardSecurity
 */
public class X509CertificateInformation extends CertificateInformation {
    private String subject;
    private String issuer;
    private String countryCode;

    public X509CertificateInformation(String subject, String issuer, String countryCode) {
        this.subject = subject;
        this.issuer = issuer;
        this.countryCode = countryCode;
    }

    public String getSubject() {
        return subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        // The first label is lower case ("subject:") while the others are capitalized, and a null
        // field prints as "null".
        return "subject: " +
                subject +
                " /Issuer: " +
                issuer +
                " /Country code: " +
                countryCode;
    }
}
