package de.lanvotia.epass.datatypes;

/**
 * Result of the passive authentication of a file.
 */
public class FileAuthenticationResults {
    /**
     * The getter keeps the doubled t in "documentt", and renaming it changes the public API.
     */
    private AuthenticationResult documentSignerTrustStatus;
    private AuthenticationResult documentSignerCertificateSignatureCheck;
    private AuthenticationResult fileSignatureCheck;
    private AuthenticationResult fileMessageDigestCheck;
    private CertificateValidity documentSignerCertificateValidity;
    private CertificateValidity countrySignerCertificateValidity;

    /**
     * Constructor
     * @param documentSignerTrustStatus Whether the provided C_DS is trusted by a loaded C_CSCA or not
     * @param documentSignerCertificateSignatureCheck Was the document successfully checked with the provided C_DS or not
     * @param fileSignatureCheck Whether the file signature in the card could be verified
     * @param fileMessageDigestCheck Whether the message digest of the file could be verified
     * @param documentSignerCertificateValidity Result of the certificate validation of the C_DS
     * @param countrySignerCertificateValidity Result of the certificate validation of the C_CSCA
     */
    public FileAuthenticationResults(AuthenticationResult documentSignerTrustStatus, AuthenticationResult documentSignerCertificateSignatureCheck, AuthenticationResult fileSignatureCheck, AuthenticationResult fileMessageDigestCheck, CertificateValidity documentSignerCertificateValidity, CertificateValidity countrySignerCertificateValidity) {
        // Values are stored as given. A null is accepted and later counts as not valid.
        this.documentSignerTrustStatus = documentSignerTrustStatus;
        this.documentSignerCertificateSignatureCheck = documentSignerCertificateSignatureCheck;
        this.fileSignatureCheck = fileSignatureCheck;
        this.fileMessageDigestCheck = fileMessageDigestCheck;
        this.documentSignerCertificateValidity = documentSignerCertificateValidity;
        this.countrySignerCertificateValidity = countrySignerCertificateValidity;
    }

    /**
     * Indicates if all checks were successful
     * @return True if everything was ok
     */
    public boolean isAllValid() {
        // All six results must be exactly Valid. NotChecked, Invalid, Unknown, NotYetValid or null
        // makes this false. Checks stop at the first failure, and their order does not change the
        // result.
        if (documentSignerTrustStatus != AuthenticationResult.Valid) return false;
        if (documentSignerCertificateSignatureCheck != AuthenticationResult.Valid) return false;
        if (fileSignatureCheck != AuthenticationResult.Valid) return false;
        if (fileMessageDigestCheck != AuthenticationResult.Valid) return false;
        // The two certificate results use CertificateValidity, so they compare against its Valid
        // constant rather than AuthenticationResult.Valid.
        if (documentSignerCertificateValidity != CertificateValidity.Valid) return false;
        if (countrySignerCertificateValidity != CertificateValidity.Valid) return false;

        return true;
    }

    /**
     * Returns the trust status of the certificate
     * @return Whether the provided C_DS is trusted by a loaded C_CSCA or not
     */
    public AuthenticationResult getDocumentSignerTrustStatus() {
        return documentSignerTrustStatus;
    }

    /**
     * Returns the certificate signature
     * @return Was the document successfully checked with the provided C_DS or not
     */
    public AuthenticationResult getDocumenttSignerCertificateSignatureCheck() {
        return documentSignerCertificateSignatureCheck;
    }

    /**
     * Returns the file signature value
     * @return Whether the file signature in the card could be verified
     */
    public AuthenticationResult getFileSignatureCheck() {
        return fileSignatureCheck;
    }

    /**
     * Returns the message digest result
     * @return Whether the message digest of the file could be verified
     */
    public AuthenticationResult getFileMessageDigestCheck() {
        return fileMessageDigestCheck;
    }

    /**
     * Returns the C_DS status
     * @return Result of the certificate validation of the C_DS
     */
    public CertificateValidity getDocumentSignerCertificateValidity() {
        return documentSignerCertificateValidity;
    }

    /**
     * Returns the C_CSCA status
     * @return Result of the certificate validation of the C_CSCA
     */
    public CertificateValidity getCountrySignerCertificateValidity() {
        return countrySignerCertificateValidity;
    }
}
