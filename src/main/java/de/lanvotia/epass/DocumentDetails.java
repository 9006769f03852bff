/*
 * Read-only holder for document details: issuing authority, issue date, names of other persons,
 * endorsements, tax or exit requirements, front and rear images, personalization time and the
 * personalization system's serial number. Only code in this package can build it, passing every
 * value in field order.
 */
package de.lanvotia.epass;

public class DocumentDetails
{
	private String issuingAuthority;
	/**
	 * Dates and times are kept as plain strings, and nothing in this class parses or checks their
	 * format.
	 */
	private String dateOfIssue;
	private String[] otherPeopleNames;
	private String endorsements;
	private String taxExitRequirements;
	/**
	 * The image arrays are stored as received, not copied, and the getters return those same
	 * arrays, so a write through any reference changes what every holder sees.
	 */
	private byte[] frontImage;
	private byte[] rearImage;
	private String personalizationTime;
	private String serialNumberOfPersonalizationSystem;
	
	/**
	 * Most parameters are Strings, so two swapped arguments still compile; the call must follow
	 * the declared field order.
	 */
	DocumentDetails(String _issuingAuthority,String _dateOfIssue,String[] _otherPeopleNames,String _endorsements,String _taxExitRequirements, byte[] _frontImage, byte[] _rearImage, String _personalizationTime, String _serialNumberOfPersonalizationSystem)
	{
		issuingAuthority = _issuingAuthority;
		dateOfIssue = _dateOfIssue;
		otherPeopleNames = _otherPeopleNames;
		endorsements = _endorsements;
		taxExitRequirements = _taxExitRequirements;
		frontImage = _frontImage;
		rearImage = _rearImage;
		personalizationTime = _personalizationTime;
		serialNumberOfPersonalizationSystem = _serialNumberOfPersonalizationSystem;
	}
	
	public String getIssuingAuthority() {
		return issuingAuthority;
	}
	
	public String getDateOfIssue() {
		return dateOfIssue;
	}
	
	public String[] getOtherPeopleNames() {
		return otherPeopleNames;
	}
	
	public String getEndorsements() {
		return endorsements;
	}
	
	public String getTaxExitRequirements() {
		return taxExitRequirements;
	}
	
	public byte[] getFrontImage() {
		return frontImage;
	}
	
	public byte[] getRearImage() {
		return rearImage;
	}
	
	public String getPersonalizationTime() {
		return personalizationTime;
	}
	
	public String getSerialNumberOfPersonalizationSystem() {
		return serialNumberOfPersonalizationSystem;
	}
}
