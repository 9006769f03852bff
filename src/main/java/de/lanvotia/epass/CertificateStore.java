/*
 * Single entry point to the native certificate database: saving and loading it by file name,
 * adding and removing certificates, revocation lists and master lists, and listing root
 * certificates. Every operation forwards to the EPassApi singleton, and the store keeps no state
 * besides its own instance. Root listing runs index-based native lookups for CV and X.509 roots
 * and joins the results.
 */
package de.lanvotia.epass;

import java.util.ArrayList;

public class CertificateStore
{		
	private static CertificateStore certStoreInstance = null;
	
	/**
	 * Created lazily on the first call; because the constructor holds nothing, all instances would
	 * behave alike and every method depends only on EPassApi.
	 */
	public static CertificateStore getInstance() throws EPassException
	{
		if (certStoreInstance == null)
			certStoreInstance = new CertificateStore();
		return certStoreInstance;
	}
	
	private CertificateStore() throws EPassException
	{
				
	}
	
	public void saveCertificateDatabase(String filename) throws EPassException
	{
		EPassApi.getInstance().saveCertificateDatabase(filename);
	}
	
	public void loadCertificateDatabase(String filename) throws EPassException
	{
		EPassApi.getInstance().loadCertificateDatabase(filename);
	}
	
	public void addCertificate(Certificate cert) throws EPassException
	{
		EPassApi.getInstance().addCertificate(cert);
	}
	
	/**
	 * The native removal runs first; if it throws, the exception propagates and the reference is
	 * left set.
	 */
	public void removeCertificate(Certificate cert) throws EPassException
	{
		EPassApi.getInstance().removeCertificate(cert);
		//Set internal certificate reference to null so that the certificate does not get used anymore
		cert.setReference(null);
	}
	
	
	
	/**
	 * CV roots come first, then X.509 roots. For example, 2 CV and 3 X.509 roots give an array of
	 * 5, with CV at indexes 0 to 1 and X.509 at 2 to 4. With no roots of either kind the result is
	 * an empty array, not null.
	 */
	public Certificate[] getRootCertificates() throws EPassException
	{
		CvCertificate[] cvCerts = getCvRootCertificates();
		X509Certificate[] x509Certs = getX509RootCertificates();
		
		ArrayList<Certificate> certs = new ArrayList<Certificate>();
		for (int i=0;i<cvCerts.length;i++)
			certs.add(cvCerts[i]);
		for (int i=0;i<x509Certs.length;i++)
			certs.add(x509Certs[i]);
		
		
		Certificate[] certArray = new Certificate[certs.size()];
		for (int i=0; i<certs.size();i++)
			certArray[i] = certs.get(i);
		
		return certArray;
	}
	
	/**
	 * Passing null where CvCertificate.getChildCertificates passes itself is how this asks for
	 * root entries rather than the children of one certificate.
	 */
	private CvCertificate[] getCvRootCertificates()	throws EPassException
	{
		int numberOfCvRootCerts = EPassApi.getInstance().getCvCertificateCount(null);
		// A count of 0 yields an empty array, which differs from getChildCertificates, where no
		// children returns null.
		CvCertificate[] cvCerts = new CvCertificate[numberOfCvRootCerts];
		
		for (int i=0;i<numberOfCvRootCerts;i++)
			cvCerts[i] = EPassApi.getInstance().getCvCertificate(null,i);
		
		return cvCerts;
	}
	
	private X509Certificate[] getX509RootCertificates() throws EPassException
	{
		int numberOfX509RootCerts = EPassApi.getInstance().getX509CertificateCount(null);
		X509Certificate[] x509Certs = new X509Certificate[numberOfX509RootCerts];
		
		for (int i=0;i<numberOfX509RootCerts;i++)
			x509Certs[i] = EPassApi.getInstance().getX509Certificate(null,i);
		
		return x509Certs;
	}
	
	public void addRevocationList(RevocationList revocationList) throws EPassException 
	{
		EPassApi.getInstance().addRevocationList(revocationList);
	}
	
	public RevocationList[] getAllRevocationLists() throws EPassException 
	{
		return EPassApi.getInstance().getAllRevocationLists();
	}
	
	public void removeRevocationList(RevocationList revocationList) throws EPassException 
	{
		EPassApi.getInstance().removeRevocationList(revocationList);
	}
	
	public void addMasterList(MasterList masterList) throws EPassException 
	{
		EPassApi.getInstance().addMasterList(masterList);
	}
	
	public MasterList[] getAllMasterLists() throws EPassException 
	{
		return EPassApi.getInstance().getAllMasterLists();
	}
	
	public void removeMasterList(MasterList masterList) throws EPassException 
	{
		EPassApi.getInstance().removeMasterList(masterList);
	}
}
