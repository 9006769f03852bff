/*
 * Abstract base for certificates held as a native handle (a JNA Pointer), as raw encoded bytes, or
 * both, with one constructor per combination. Subclasses supply child lookup and information
 * retrieval. Private key retrieval passes this object to the EPassApi singleton, and the reference
 * stays package-settable so the store can detach a removed certificate.
 */
package de.lanvotia.epass;

import com.sun.jna.Pointer;

import de.lanvotia.epass.datatypes.CertificateInformation;
import de.lanvotia.epass.datatypes.CertificateType;

public abstract class Certificate
{
	private byte[] rawData;
	protected Pointer reference;	
	private CertificateType type;
	protected CertificateInformation information;
	
	abstract Certificate[] getChildCertificates() throws EPassException;
	
	protected Certificate(CertificateType type, Pointer reference)
	{
		this.type = type;
		this.reference = reference;
	}
	
	protected Certificate(CertificateType type, Pointer reference, byte[] rawData)
	{
		this.type = type;
		this.reference = reference;
		this.rawData = rawData;
	}
	
	protected Certificate(byte[] rawData, CertificateType type)
	{
		this.rawData = rawData;
		this.type = type;
	}
	
	public abstract CertificateInformation getInformation() throws EPassException;

	public byte[] getPrivateKey() throws EPassException
	{
		return EPassApi.getInstance().getPrivateKey(this);
	}
	
	public CertificateType getType()
	{
		return type;
	}

	public byte[] getRawData() 
	{
		return rawData;
	}
	
	Pointer getReference()
	{
		return reference;
	}
	
	/**
	 * CertificateStore.removeCertificate passes null here, but only after the native removal
	 * returns without throwing.
	 */
	void setReference(Pointer ref)
	{
		reference = ref;
	}
}
