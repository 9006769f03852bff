/*
 * Wraps an X.509 certificate tagged CertificateType.X509 and answers information and child queries
 * through the EPassApi singleton.
 */
package de.lanvotia.epass;

import com.sun.jna.Pointer;

import de.lanvotia.epass.datatypes.CertificateType;
import de.lanvotia.epass.datatypes.X509CertificateInformation;

/**
 * An X.509 certificate.
 */
public class X509Certificate extends Certificate {
	
	X509Certificate(Pointer reference) {
		super(CertificateType.X509, reference);
	}
	
	X509Certificate(Pointer reference, byte[] rawData) {
		super(CertificateType.X509, reference, rawData);
	}

	public X509Certificate(byte[] rawData) {
		super(rawData, CertificateType.X509);
	}

	@Override
	public X509CertificateInformation getInformation() throws EPassException {
		// Fetched once and kept in the inherited field; a null result is requested again on the
		// next call.
		if (this.information == null) {
			this.information = EPassApi.getInstance().getCertificateInformation(this);
		}
		return (X509CertificateInformation)this.information;
	}
	
	@Override
	public X509Certificate[] getChildCertificates() throws EPassException {
		int childCount = EPassApi.getInstance().getX509CertificateCount(this);
		// A count of zero yields null rather than an empty array, so callers must check for null.
		if (childCount == 0) {
			return null;
		} else {
			X509Certificate[] childs = new X509Certificate[childCount];
			// Each child is fetched by index, 0 to childCount minus one.
			for (int i = 0; i < childCount; i++) {
				childs[i] = EPassApi.getInstance().getX509Certificate(this, i);
			}
			return childs;
		}
	}
	
}
