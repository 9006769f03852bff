/*
 * Certificate fixed to type CV whose details, key assignment and children all come from the
 * EPassApi singleton, with this object as the argument. Information is fetched once and then kept
 * in the inherited field.
 */
package de.lanvotia.epass;

import com.sun.jna.Pointer;

import de.lanvotia.epass.datatypes.CertificateType;
import de.lanvotia.epass.datatypes.CvCertificateInformation;

public class CvCertificate extends Certificate
{
	CvCertificate(Pointer reference)
	{
		super(CertificateType.CV, reference);	
	}
	
	CvCertificate(Pointer reference, byte[] rawData)
	{
		super(CertificateType.CV, reference, rawData);	
	}
		
	
	public CvCertificate(byte[] rawData)
	{
		super(rawData, CertificateType.CV);			
	}
	
	@Override
	public CvCertificateInformation getInformation() throws EPassException
	{
		// Only the first call goes to EPassApi; later calls return the stored object without
		// another native lookup.
		if (information == null)
			information = EPassApi.getInstance().getCertificateInformation(this);
		return (CvCertificateInformation)information;		
	}
	
	public void setCertificateKey(byte[] keyData) throws EPassException
	{
		EPassApi.getInstance().setCVCertificateKey(this, keyData);
	}
	
	@Override
	public CvCertificate[] getChildCertificates() throws EPassException
	{
		int childCount = EPassApi.getInstance().getCvCertificateCount(this);
		
		// No children returns null rather than an empty array, so callers must check for null
		// before iterating.
		if (childCount == 0)
			return null;
		
		CvCertificate[] childs = new CvCertificate[childCount];
		
		for (int i=0; i<childCount;i++)
			childs[i] = EPassApi.getInstance().getCvCertificate(this, i);
		
		return childs;
	}
}
