/*
 * Read-only holder for text elements read from a document: type approval number, issuing member
 * state, names, birth date and place, nationality, gender, issue and expiry dates, issuing
 * authority, administrative and document numbers, residence and categories. Only this package
 * constructs it, and public code can only read the values.
 */
package de.lanvotia.epass;

public class EUIDLTextElements
{
	private String typeApprovalNumber;
	private String issuingMemberState;
	private String surname;
	private String otherNames;
	/**
	 * Dates are plain strings; their format is whatever the constructor was given.
	 */
	private String dateOfBirth;
	private String placeOfBirth;
	private String nationality;
	/**
	 * Gender is a free string here, whereas LicenseHolderDetails uses the Gender enum.
	 */
	private String gender;
	private String dateOfIssue;
	private String dateOfExpiry;
	private String issuingAuthority;
	private String administrativeNumber;
	private String documentNumber;
	private String placeOfResidence;
	/**
	 * Stored and returned by reference without copying, so getCategories exposes this object's own
	 * array.
	 */
	private String[] categories;
	
	/**
	 * The first fourteen parameters are all Strings, so the compiler cannot catch two swapped
	 * arguments; callers must pass them in exactly the field order declared above.
	 */
	EUIDLTextElements(String _typeApprovalNumber,String _issuingMemberState,String _surname,String _otherNames,String _dateOfBirth,String _placeOfBirth,String _nationality,String _gender,String _dateOfIssue,String _dateOfExpiry,String _issuingAuthority, String _administrativeNumber,String _documentNumber,String _placeOfResidence,String[] _categories)
	{
		typeApprovalNumber = _typeApprovalNumber;
		issuingMemberState = _issuingMemberState;
		surname = _surname;
		otherNames = _otherNames;
		dateOfBirth = _dateOfBirth;
		placeOfBirth = _placeOfBirth;
		nationality = _nationality;
		gender = _gender;
		dateOfIssue = _dateOfIssue;
		dateOfExpiry = _dateOfExpiry;
		issuingAuthority = _issuingAuthority;
		administrativeNumber = _administrativeNumber;
		documentNumber = _documentNumber;
		placeOfResidence = _placeOfResidence;
		categories = _categories;
	}
	
	public String getTypeApprovalNumber() {
		return typeApprovalNumber;
	}
	
	public String getIssuingMemberState() {
		return issuingMemberState;
	}
	
	public String getSurname() {
		return surname;
	}
	
	public String getOtherNames() {
		return otherNames;
	}
	
	public String getDateOfBirth() {
		return dateOfBirth;
	}
	
	public String getPlaceOfBirth() {
		return placeOfBirth;
	}
	
	public String getNationality() {
		return nationality;
	}
	
	public String getGender() {
		return gender;
	}
	
	public String getDateOfIssue() {
		return dateOfIssue;
	}
	
	public String getDateOfExpiry() {
		return dateOfExpiry;
	}
	
	public String getIssuingAuthority() {
		return issuingAuthority;
	}
	
	public String getAdministrativeNumber() {
		return administrativeNumber;
	}
	
	public String getDocumentNumber() {
		return documentNumber;
	}
	
	public String getPlaceOfResidence() {
		return placeOfResidence;
	}
	
	public String[] getCategories() {
		return categories;
	}
}
