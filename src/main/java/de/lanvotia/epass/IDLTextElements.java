/*
 * Read-only holder for text elements: family and given names, birth, issue and expiry dates,
 * issuing country and authority, licence number and categories. Only this package constructs it.
 */
package de.lanvotia.epass;

public class IDLTextElements
{
	private String familyName;
	private String givenNames;
	/**
	 * Dates stay as plain strings, with no parsing or format check.
	 */
	private String dateOfBirth;
	private String dateOfIssue;
	private String dateOfExpiry;
	private String issuingCountry;
	private String issuingAuthority;
	private String licenseNumber;
	/**
	 * Returned by reference without copying, so callers share this object's array.
	 */
	private String[] categories;
	
	/**
	 * Eight String parameters precede the array, so swapped arguments compile unnoticed; keep the
	 * field order.
	 */
	IDLTextElements(String _familyName,String _givenNames,String _dateOfBirth,String _dateOfIssue,String _dateOfExpiry,String _issuingCountry,String _issuingAuthority, String _licenseNumber,String[] _categories)
	{
		familyName = _familyName;
		givenNames = _givenNames;
		dateOfBirth = _dateOfBirth;
		dateOfIssue = _dateOfIssue;
		dateOfExpiry = _dateOfExpiry;
		issuingCountry = _issuingCountry;
		issuingAuthority = _issuingAuthority;
		licenseNumber = _licenseNumber;
		categories = _categories;
	}
	
	public String getFamilyName() {
		return familyName;
	}
	public String getGivenNames() {
		return givenNames;
	}
	public String getDateOfBirth() {
		return dateOfBirth;
	}
	public String getDateOfIssue() {
		return dateOfIssue;
	}
	public String getDateOfExpiry() {
		return dateOfExpiry;
	}
	public String getIssuingCountry() {
		return issuingCountry;
	}
	public String getIssuingAuthority() {
		return issuingAuthority;
	}
	public String getLicenseNumber() {
		return licenseNumber;
	}
	public String[] getCategories() {
		return categories;
	}
}
