/*
 * Holds a certificate revocation list as raw bytes, a native JNA reference, or both;
 * package-private members let the native layer attach the reference.
 */
package de.lanvotia.epass;

import com.sun.jna.Pointer;

/**
 * A certificate revocation list.
 */
public class RevocationList {
	
	Pointer reference;
	private byte[] rawData;
	
	RevocationList(Pointer reference) {
		this.reference = reference;
	}
	
	RevocationList(Pointer reference, byte[] rawData) {
		this.reference = reference;
		this.rawData = rawData;
	}
	
	/**
	 * Leaves the reference null until setReference is called.
	 */
	public RevocationList(byte[] rawData) {
		this.rawData = rawData;
	}
	
	public byte[] getRawData() {
		return this.rawData;
	}

	Pointer getReference() {
		return reference;
	}
	
	void setReference(Pointer value) {
		reference = value;
	}
}
