/*
 * Holds certificate bytes and, if given, a signer ID. Both arrays are stored without copying, so
 * later changes to the caller's arrays show through the getters.
 */
package de.lanvotia.epass.datatypes;

/**
 * Internal certificate container class
 */
public class RawCertificate {
    private byte[] rawData;
    private byte[] signerID;

    /**
     * With this constructor signerID stays null, so callers of getSignerID must handle null.
     */
    public RawCertificate(byte[] binaryData) {
        rawData = binaryData;
    }

    public RawCertificate(byte[] binaryData, byte[] signerID) {
        rawData = binaryData;
        this.signerID = signerID;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public byte[] getSignerID() {
        return signerID;
    }
}
