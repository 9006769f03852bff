package de.lanvotia.epass;

/**
 * Result codes of the ePass API.
 */
public enum ResultCode {
	/**
	 * An unknown error occured
	 */
	UnknownError(-1),

	/**
	 * The operation finished successfully
	 */
	Success(0),

	/**
	 * The function failed for unspecified reasons
	 */
	FunctionFailed(1),

	/**
	 * The operation is not supported
	 */
	NotSupported(2),

	/**
	 * No valid license is available
	 */
	NoValidLicense(3),

	/**
	 * Not initialized
	 */
	NotInitialized(4),

	/**
	 * At least one parameter is invalid
	 */
	InvalidParameter(5),

	/**
	 * At least one reference is invalid
	 */
	InvalidReference(6),

	/**
	 * The file was not found
	 */
	FileNotFound(10),

	/**
	 * The file couldn't be written
	 */
	WriteFailed(11),


	/**
	 * The data couldn't be decoded
	 */
	DecodingFailed(12),
	
	/**
	 * The data couldn't be encoded
	 */
	EncodingFailed(13),


	/**
	 * The item does already exist
	 */
	ItemExists(14),

	/**
	 * Communication with the card is possible, but as response an error code is returned
	 */
	CardError(20),

	/**
	 * No contact to the card could be established
	 */
	CardErrorCommunicationFailure(21),

	/**
	 * The card doesn't accept the commands sent
	 */
	CardErrorInvalidCommand(22),

	/**
	 * The parameter for the current function are incorrect for the card
	 */
	CardErrorInvalidParameter(23),

	/**
	 * The reference for the current function is incorrect for the card
	 */
	CardErrorInvalidReference(24),

	/**
	 * The file was not found on the card
	 */
	CardErrorFileNotFound(25),

	/**
	 * The card denied access
	 */
	CardErrorAccessDenied(26),


	/**
	 * Codes 30 to 35 carry no description; only the names tell them apart.
	 */
	UnknownCertificateHolderReference(30),
	UnknownCertificateAuthorityReference(31),
	BuildCertificateChainFailed(32),
	InvalidKeyReference(33),
	InvalidCertificate(34),
	SelectApplicationFailed(35),
	
	/**
	 * The remote service does not respond
	 */
	RemoteServiceNoResponse(40),

	/**
	 * Authentication failed
	 */
	RemoteServiceAuthenticationError(41),

	
	/**
	 * Remote communication error
	 */
	RemoteServiceCommunicationError(42),
    
	
	NoSupportedDevice(201);

	/**
	 * The numeric code differs from the ordinal, and the values have gaps (7-9, 15-19, 27-29,
	 * 36-39, 43-200). For example, FileNotFound has ordinal 8 but code 10, so conversions must go
	 * through getResultValue and not ordinal().
	 */
	private int resultcode;
	
	ResultCode(int code) {
		this.resultcode = code;
	}
	
	int getResultValue() {
		return resultcode;
	}

}
