/*
 * Holds a reader name and a native handle for a SAM card that Passport passes to EPassApi for
 * eIDSAM authentication; the handle comes from EPassApi and is released in finalize.
 */
package de.lanvotia.epass;

import com.sun.jna.Pointer;

public class SamCard {
    private Pointer handle;
    private String reader;

    /**
     * Acquires a handle immediately and throws if that fails, whereas the two-argument constructor
     * adopts an existing handle.
     */
    SamCard(String reader) throws EPassException {
        this.reader = reader != null ? reader : "null";
        initialize();
    }

    SamCard(String reader, Pointer handle) {
        this.reader = reader != null ? reader : "null";
        this.handle = handle;
    }

    Pointer getHandle() {
        return handle;
    }

    public String getReader() {
        return reader;
    }

    public void initialize() throws EPassException {
        // Requests a collection so unreachable instances may be finalized and release their
        // handles first.
        System.gc();

        handle = EPassApi.getInstance().initializeSAMCard(reader);
    }

    public String getAtr() throws EPassException {
        return EPassApi.getInstance().getAtr(this);
    }

    @Override
    public void finalize() throws Throwable
    {
        try {
            // If the release throws, the exception is swallowed and handle keeps its value.
            if (handle != null)
                EPassApi.getInstance().releaseSamCard(this);
            handle = null;
        } catch (EPassException ignored) {
        } finally {
            super.finalize();
        }
    }

    @Override
    public String toString()
    {
        return "SamCard Reader " + reader + ": " +
                "Handle: " + (getHandle() == null ? "null" : getHandle());
    }
}
