/*
 * Holds two capability booleans for a travel document. They are fixed at construction because the
 * class has no setters, and they are read through getters or a one-line toString.
 */
package de.lanvotia.epass.datatypes;

/**
 * Travel document capability flags
 */
public class PassportFlags {
    private boolean activeAuthenticationSupported;
    private boolean extendedAccessControlSupported;

    /**
     * The argument order is active authentication first, then extended access control. Both are
     * booleans, so swapping them still compiles.
     */
    public PassportFlags(boolean activeAuthenticationSupported, boolean extendedAccessControlSupported) {
        this.activeAuthenticationSupported = activeAuthenticationSupported;
        this.extendedAccessControlSupported = extendedAccessControlSupported;
    }

    public boolean isActiveAuthenticationSupported() {
        return activeAuthenticationSupported;
    }

    public boolean isExtendedAccessControlSupported() {
        return extendedAccessControlSupported;
    }

    @Override
    public String toString() {
        // The output looks like "ActiveAuthenticationSupport: true /ExtendedAccessControlSupport:
        // false", and PassportInformation.toString embeds this text.
        return "ActiveAuthenticationSupport: " +
                activeAuthenticationSupported +
                " /ExtendedAccessControlSupport: " +
                extendedAccessControlSupported;
    }
}
