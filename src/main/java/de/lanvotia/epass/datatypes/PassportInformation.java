/*
 * Groups a document's EAC version, access protocol and PassportFlags into one value. The
 * constructor sets all three, and the class offers only getters and toString.
 */
package de.lanvotia.epass.datatypes;

/**
 * Information about the supported authentication methods of an eMRTD
 */
public class PassportInformation {
    private EacVersion eacVersion;
    private PassportFlags flags;
    private AccessProtocol accessProtocol;

    /**
     * The arguments come as version, protocol, flags, unlike the field order. Each is stored as
     * given, and a null argument is allowed, which toString handles.
     */
    public PassportInformation(EacVersion eacVersion, AccessProtocol accessProtocol, PassportFlags flags) {
        this.eacVersion = eacVersion;
        this.flags = flags;
        this.accessProtocol = accessProtocol;
    }

    public EacVersion getEacVersion() {
        return eacVersion;
    }

    public PassportFlags getFlags() {
        return flags;
    }

    public AccessProtocol getAccessProtocol() {
        return accessProtocol;
    }

    @Override
    public String toString() {
        // Null values print as "null". Flags are expanded through
        // PassportFlags.toString.
        return "EacVersion: " +
                (eacVersion != null ? eacVersion : "null") +
                " /Flags: " +
                (flags != null ? flags.toString() : "null") +
                " /AccessProtocol: " +
                (accessProtocol != null ? accessProtocol : "null");
    }
}
