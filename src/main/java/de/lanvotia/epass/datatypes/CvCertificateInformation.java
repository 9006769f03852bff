/*
 * Holds the fields of one card verifiable certificate as strings and enums. The constructor sets
 * them all, the getters read them, and toString joins them into one slash-separated line. Dates
 * stay in whatever string form the caller passes, with no parsing or checks.
 */
package de.lanvotia.epass.datatypes;

/**
 * Information about a card verifiable certificate in EF.CardSecurity
 */
public class CvCertificateInformation extends CertificateInformation {
    /**
     * These fields have package access and are not final, so other classes in this package can
     * change them after construction.
     */
    String authorityReference;
    String holderReference;
    String countryCode;
    String effectiveDate;
    String expirationDate;
    TerminalType terminalType;
    HolderRole holderRole;

    /**
     * The getters of effectiveDate and expirationDate keep the Data spelling.
     */
    public CvCertificateInformation(String authorityReference, String holderReference, String countryCode, String effectiveDate, String expirationDate, TerminalType terminalType, HolderRole holderRole) {
        // Each argument is stored as given, with no null check, so any getter may return null.
        this.authorityReference = authorityReference;
        this.holderReference = holderReference;
        this.countryCode = countryCode;
        this.effectiveDate = effectiveDate;
        this.expirationDate = expirationDate;
        this.terminalType = terminalType;
        this.holderRole = holderRole;
    }

    public String getAuthorityReference() {
        return authorityReference;
    }

    public String getHolderReference() {
        return holderReference;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getEffectiveData() {
        return effectiveDate;
    }

    public String getExpirationData() {
        return expirationDate;
    }

    public TerminalType getTerminalType() {
        return terminalType;
    }

    public HolderRole getHolderRole() {
        return holderRole;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as "null" and an enum by its constant name. The
        // labels follow the getter spelling, for example " /EffectiveData: ".
        return "AuthorityReference: " +
                authorityReference +
                " /HolderReference: " +
                holderReference +
                " /CountryCode: " +
                countryCode +
                " /EffectiveData: " +
                effectiveDate +
                " /ExpirationData: " +
                expirationDate +
                " /TerminalType: " +
                terminalType +
                " /HolderRole: " +
                holderRole;
    }
}
