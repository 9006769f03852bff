package de.lanvotia.epass.datatypes;

/**
 * Travel document capability flags
 */
public class PassportFlags {
    private boolean activeAuthenticationSupported;
    private boolean extendedAccessControlSupported;

    /**
     * The short parameter names map in order: actAuthSup to active authentication support, and
     * extAcConSup to extended access control support.
     */
    public PassportFlags(boolean actAuthSup, boolean extAcConSup) {
        this.activeAuthenticationSupported = actAuthSup;
        this.extendedAccessControlSupported = extAcConSup;
    }

    public boolean isActiveAuthenticationSupported() {
        return activeAuthenticationSupported;
    }

    public boolean isExtendedAccessControlSupported() {
        return extendedAccessControlSupported;
    }

    /**
     * This text is embedded in the PassportInformation.toString output.
     */
    @Override
    public String toString() {
        return "ActiveAuthenticationSupport: " +
                activeAuthenticationSupported +
                " /ExtendedAccessControlSupport: " +
                extendedAccessControlSupported;
    }
}
