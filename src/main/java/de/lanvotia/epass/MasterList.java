package de.lanvotia.epass;

import com.sun.jna.Pointer;

/**
 * Master list held as a native handle, raw bytes or both, with one constructor per combination as
 * in Certificate. Its description text comes from EPassApi, and the package-visible reference lets
 * this package replace or clear the handle.
 */
public class MasterList
{
	Pointer reference;	
	private byte[] rawData;
	
	MasterList(Pointer reference)
	{
		this.reference = reference;
	}
	
	MasterList(Pointer reference, byte[] rawData)
	{
		this.reference = reference;
		this.rawData = rawData;
	}
	
	public MasterList(byte[] rawData)
	{
		this.rawData = rawData;				
	}
	
	public byte[] getRawData() 
	{
		return rawData;
	}
	
	/**
	 * Not cached: every call asks EPassApi again.
	 */
	public String getInformation() throws EPassException
	{
		return EPassApi.getInstance().getMasterListInfo(this);
	}
	
	Pointer getReference()
	{
		return reference;
	}
	
	void setReference(Pointer value)
	{
		this.reference = value;
	}
}
