package de.lanvotia.epass;

/**
 * Details of a travel document holder.
 * @see DocumentDetails
 */
public class PersonalDetails {
	/**
	 * Holds exactly what the constructor was given; no value is checked, so any field may be null.
	 */
	private String fullName;
	private String[] otherNames;
	private String personalNumber;
	private String dateOfBirth;
	private String placeOfBirth;
	private String permanentAddress;
	private String telephoneNumber;
	private String profession;
	private String title;
	private String personalSummary;
	private String docNumber;
	private String tdNumbers;
	private byte[] proofOfCitizenship;
	private String custodyInfo;
	
	/**
	 * The parameter order differs from the field order: custodyInfo comes before tdNumbers here.
	 * Both are Strings, so swapping them at a call site compiles and silently exchanges the two
	 * values.
	 */
	PersonalDetails(
			String _fullName,
			String[] _otherNames,
			String _personalNumber,
			String _dateOfBirth,
			String _placeOfBirth,
			String _permanentAddress,
			String _telephoneNumber,
			String _profession,
			String _title,
			String _personalSummary,
			String _docNumber,
			String _custodyInfo,
			String _tdNumbers,
			byte[] _proofOfCitizenship
			){
		this.fullName = _fullName;
		// The array is kept as passed, not copied, so changes through the caller's reference or
		// through getOtherNames show up here.
		this.otherNames = _otherNames;
		this.personalNumber = _personalNumber;
		this.dateOfBirth = _dateOfBirth;
		this.placeOfBirth = _placeOfBirth;
		this.permanentAddress =_permanentAddress;
		this.telephoneNumber=_telephoneNumber;
		this.profession=_profession;
		this.title=_title;
		this.personalSummary=_personalSummary;
		this.docNumber = _docNumber;
		this.custodyInfo = _custodyInfo;
		this.tdNumbers = _tdNumbers;
		// Stored as passed, not copied; getProofOfCitizenship returns this same array.
		this.proofOfCitizenship = _proofOfCitizenship;
	}
	
	/**
	 * Gets the holder's full name.
	 * @return The full name
	 */
	public String getFullName() {
		return this.fullName;
	}
	
	/**
	 * Gets an array of additional names the holder has. 
	 * @return A list of additional names for the holder.
	 */
	public String[] getOtherNames() {
		return this.otherNames;
	}
	
	/**
	 * Gets the personal number of the holder.
	 * @return The personal number of the holder.
	 */
	public String getPersonalNumber() {
		return this.personalNumber;
	}
	
	/**
	 * Gets the holder's date of birth.
	 * @return The holder's birth date.
	 */
	public String getDateOfBirth() {
		return this.dateOfBirth;
	}
	
	/**
	 * Gets the holder's place of birth
	 * @return The holder's place of birth.
	 */
	public String getPlaceOfBirth() {
		return this.placeOfBirth;
	}
	
	/**
	 * Gets the holder's permanent address
	 * @return The permanent address
	 */
	public String getPermanentAddress() {
		return this.permanentAddress;
	}
	
	/**
	 * Gets the telephone number of the holder
	 * @return A string containing the telephone number
	 */
	public String getTelephoneNumber() {
		return this.telephoneNumber;
	}
	
	/**
	 * Gets the profession of the holder
	 * @return A string containing the profession
	 */
    public String getProfession() {
		return this.profession;
	}
	
    /**
     * Gets the holder's title
     * @return A string containing the title
     */
    public String getTitle() {
		return this.title;
	}
	
    /**
     * Gets the personal summary of the holder.
     * @return The personal summary
     */
    public String getPersonalSummary() {
		return this.personalSummary;
	}
	
    /**
     * Gets the document number.
     * @return The document number
     */
    public String getDocNumber() {
		return this.docNumber;
	}
	
    /**
     * Gets the numbers of other travel documents of the holder.
     * @return All associated TD numbers.
     */
    public String getTdNumbers() {
		return this.tdNumbers;
	}
	
    /**
     * Gets the binary proof of citizenship.
     * @return The binary proof of citizenship data.
     */
    public byte[] getProofOfCitizenship() {
		return this.proofOfCitizenship;
	}
	
    /**
     * Gets the custody information of the holder.
     * @return The custody information.
     */
    public String getCustodyInfo() {
		return this.custodyInfo;
	}
}
