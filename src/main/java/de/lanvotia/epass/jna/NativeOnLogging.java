package de.lanvotia.epass.jna;

import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

/**
 * JNA: Interface for C callback
 */
public interface NativeOnLogging extends StdCallLibrary.StdCallCallback {
    /**
     * Read logMessage during the call; JNA copies nothing behind it.
     */
    void invoke(Pointer logMessage);
}
