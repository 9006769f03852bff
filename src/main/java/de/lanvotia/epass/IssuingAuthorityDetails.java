package de.lanvotia.epass;

/**
 * Read-only holder for an administrative number and three integer identifiers: document
 * discriminator, data discriminator and issuer ID number. Only this package constructs it, passing
 * values in field order. Because the three ints are adjacent, swapped arguments still compile.
 */
public class IssuingAuthorityDetails 
{
	private String administrativeNumber;
	private int documentDiscriminator;
	private int dataDiscriminator;
	private int issuerIDNumber;
	
	IssuingAuthorityDetails(String _administrativeNumber,int _documentDiscriminator,int _dataDiscriminator,int _issuerIDNumber)
	{
		administrativeNumber = _administrativeNumber;
		documentDiscriminator = _documentDiscriminator;
		dataDiscriminator = _dataDiscriminator;
		issuerIDNumber = _issuerIDNumber;
	}

	public String getAdministrativeNumber() {
		return administrativeNumber;
	}

	public int getDocumentDiscriminator() {
		return documentDiscriminator;
	}

	public int getDataDiscriminator() {
		return dataDiscriminator;
	}

	public int getIssuerIDNumber() {
		return issuerIDNumber;
	}
}
