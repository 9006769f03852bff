package de.lanvotia.epass;

import com.sun.jna.Pointer;

import de.lanvotia.epass.datatypes.AuthenticationResult;
import de.lanvotia.epass.datatypes.AuthenticationType;
import de.lanvotia.epass.datatypes.BiometricImage;
import de.lanvotia.epass.datatypes.FileAuthenticationResults;
import de.lanvotia.epass.datatypes.FileType;
import de.lanvotia.epass.datatypes.PassportInformation;
import de.lanvotia.epass.datatypes.RawCertificate;
import de.lanvotia.epass.datatypes.SecretType;
import de.lanvotia.epass.datatypes.ShareMode;

import java.util.HashMap;

/**
 * Representation of a contactless smart card respectively a standardized passport / travel document like ID cards driver licenses etc.
 */
public class Passport {
	/**
	 * Null until initialize returns; finalize releases the passport only while this is non-null.
	 */
	private Pointer handle;
	private String identifier;
	private ShareMode shareMode;
	private boolean useShortIdentifiers;
	private PassportInformation information;
	/**
	 * Per-instance caches, emptied by initialize. Values read before a later authentication or
	 * setMaxApduSize call keep being returned. A null result from the API is stored but counts as
	 * a miss, so it is requested again on the next call.
	 */
	private HashMap<FileType, int[]> datagroupListCache;
	/**
	 * Shared by readDatagroup and all the private detail readers. For example, after
	 * getPersonalDetails() the raw bytes of datagroup 11 are served to readDatagroup(11) from
	 * here.
	 */
	private HashMap<Integer, byte[]> datagroupDataCache;
	private HashMap<FileType, byte[]> fileDataCache;
	private HashMap<FileType, FileAuthenticationResults> fileAuthenticationResultsCache;
	private HashMap<FileType, RawCertificate> documentCertificatesCache;
	private HashMap<Integer, AuthenticationResult> datagroupHashResultsCache;
	private HashMap<Integer, String> mrzCache;
	private HashMap<Integer, BiometricImage[]> imagesCache;
	

	Passport(String id) {
		// A null id becomes the text "null", so getIdentifier and toString never return or print
		// null for it.
		this.identifier = id != null ? id : "null";
		this.documentCertificatesCache = new HashMap<FileType, RawCertificate>();
		this.datagroupListCache = new HashMap<FileType, int[]>();
		this.datagroupDataCache = new HashMap<Integer, byte[]>();
		this.fileDataCache = new HashMap<FileType, byte[]>();
		this.fileAuthenticationResultsCache = new HashMap<FileType, FileAuthenticationResults>();
		this.datagroupHashResultsCache = new HashMap<Integer, AuthenticationResult>();
		this.mrzCache = new HashMap<Integer, String>();
		this.imagesCache = new HashMap<Integer, BiometricImage[]>();
		this.information = null;
		this.shareMode = ShareMode.Exclusive;
		this.useShortIdentifiers = true;
	}

	Pointer getHandle() {
		return handle;
	}

	/** 
	 * Gets the card reader id string of the passport handle instance
	 * @return A string containing the card reader ID
	 */
	public String getIdentifier() {
		return identifier;
	}
	
	/**
	 * The share mode of the initialized passport handle instance
	 * @return the share mode
	 */
	public ShareMode getShareMode(){
		return shareMode;
	}
	
	/**
	 * If the passport use NPA or short identifiers
	 * @return true if short identifiers are used
	 */
	boolean isUseShortIdentifiers(){
		return useShortIdentifiers;
	}
	
	/**
	 * Initializes a new passport handle instance.
	 * @param shareMode The share mode used to access the passport and card, while reading information.
	 * @throws EPassException If initializing fails
	 */
	public void initialize(ShareMode shareMode) throws EPassException {
		// Requests a collection first so that unreachable Passport instances can be finalized and
		// release their handles before a new one is taken. The JVM may ignore the request, so
		// nothing can rely on it having run.
		System.gc();
		this.shareMode = shareMode;
		// Every initialize starts with short identifiers enabled; nothing in this class sets the
		// flag to false.
		useShortIdentifiers = true;
		// Assigned only when the call returns; if it throws, any previous handle is kept.
		this.handle = EPassApi.getInstance().initializePassport(this);
		// The new connection may reach another card, so nothing read through an earlier one is kept.
		this.information = null;
		this.datagroupListCache.clear();
		this.datagroupDataCache.clear();
		this.fileDataCache.clear();
		this.fileAuthenticationResultsCache.clear();
		this.documentCertificatesCache.clear();
		this.datagroupHashResultsCache.clear();
		this.mrzCache.clear();
		this.imagesCache.clear();
	}
		

	/**
	 * Gets information about the passport initialized with this instance.
	 * @return An instance of passport information if one is available.
	 * @throws EPassException 
	 */
	public PassportInformation getPassportInformation() throws EPassException {
		// Loaded once per connection; a null result is fetched again on the next call.
		if (this.information == null) {
			this.information = EPassApi.getInstance().getPassportInformation(this);
		}
		return this.information;
	}
		

	/**
	 * Authenticates the passport
	 * 
	 * @param authType
	 *            Authentication Type to use
	 * @param secret
	 *            Secret to use
	 * @param secretType
	 *            Secret Type to use
	 * @throws EPassException
	 *             If authentication fails
	 * 
	 */
	public void authenticate(
			AuthenticationType authType,
			String secret, 
			SecretType secretType) throws EPassException {
		authenticate(authType, secret, secretType, false);
	}
	
	/**
	 * Authenticates the passport. 
	 * 
	 * @param authType
	 *            Authentication Type to use
	 * @param secret
	 *            Secret to use
	 * @param secretType
	 *            Secret Type to use
	 * @param euIdl 
	 * 			  Use of EU Idl if BAP authentication is used.
	 * @throws EPassException
	 *             If authentication fails
	 * 
	 */
	public void authenticate(
			AuthenticationType authType,
			String secret, 
			SecretType secretType,
			boolean euIdl) throws EPassException {
			
			// Any other value, including null, falls through without a call or an exception. The
			// card then stays unauthenticated and no error is reported here.
			if (authType == AuthenticationType.Bac) {
			  performBacAuthentication(secret);
			 } else if (authType == AuthenticationType.Pace) {
				 performPaceAuthentication(secret, secretType);
			 } else if (authType == AuthenticationType.Bap) {
				 // euIdl only takes effect for Bap, and secretType only for Pace; the other
				 // branches ignore them.
				 performBapAuthentication(secret, euIdl);
			 }
		}
	
	/**
	 * Does a basic BAC authentication 
	 * @param secret The secret to authenticate with
	 * @throws EPassException Throws an exception when authentication fails
	 */
	private void performBacAuthentication(String secret) throws EPassException {
		EPassApi.getInstance().performBacAuthentication(this, secret);
	}
	
	/**
	 * Does a PACE authentication with a card.
	 * @param secret The secret to authenticate with.
	 * @param secretType The type of secret
	 * @throws EPassException Throws an exception when authentication fails
	 */
	private void performPaceAuthentication(String secret, SecretType secretType) throws EPassException {
		EPassApi.getInstance().performPaceAuthentication(this, secret, secretType);
	}
	
	/**
	 * Does a BAP authentication.
	 * @param secret The secret to authenticate with
	 * @param euIdl Use of EU Idl
	 * @throws EPassException Throws an exception when authentication fails
	 */
	private void performBapAuthentication(String secret, boolean euIdl) throws EPassException {
		EPassApi.getInstance().performBapAuthentication(this, secret, euIdl);
	}
	
	/**
	 * Performs an additional Active Authentication step
	 * @throws EPassException Throws an exception when authentication fails, or AA is not supported
	 */
	public void performActiveAuthentication() throws EPassException {
		EPassApi.getInstance().performActiveAuthentication(this);
	}
	
	/**
	 * Performs an additional Chip Authentication step
	 * @throws EPassException Throws an exception when authentication fails or CA is not supported
	 */
	public void performChipAuthentication() throws EPassException {
		EPassApi.getInstance().performChipAuthentication(this);
	}
	
	/**
	 * Performs an additional Terminal Authentication step
	 * @throws EPassException Throws an exception when authentication fails or TA is not supported
	 */
	public void performTerminalAuthentication() throws EPassException {
		EPassApi.getInstance().performTerminalAuthentication(this);
	}
	
	/**
	 * Get the list of DataGroups directly available from a given FileType
	 * 
	 * @return Returns the list of DataGroups contained in a file (only DataGroup
	 *         Files).
	 */
	public int[] getDatagroupList(FileType file) throws EPassException {
		// A null entry, whether absent or a stored null, triggers a fresh read.
		if (this.datagroupListCache.get(file) == null) {
			int[] datagroups = EPassApi.getInstance()
					.getDataGroups(this, file);
			this.datagroupListCache.put(file, datagroups);
			return datagroups;
		} else {
			return this.datagroupListCache.get(file);
		}
	}

	/**
	 * Reads a datagroup from passport
	 * 
	 * @param datagroupNumber
	 *            The DG Number
	 * @return Returns a byte array representing the decoded Datagroup
	 * @throws EPassException 
	 */
	public byte[] readDatagroup(int datagroupNumber) throws EPassException {
		byte[] cacheData = this.datagroupDataCache.get(datagroupNumber);
		if (cacheData == null) {
			byte[] data = EPassApi.getInstance().getDatagroup(this,
					datagroupNumber);
			this.datagroupDataCache.put(datagroupNumber, data);
			return data;
		} else {
			return cacheData;
		}
	}

	/**
	 * Reads a raw file from passport
	 * 
	 * @param file
	 *            The file Type
	 * @return a byte array representing the file
	 * @throws EPassException
	 */
	public byte[] readFile(FileType file) throws EPassException {
		byte[] cacheData = this.fileDataCache.get(file);
		if (cacheData == null) {
			byte[] data = EPassApi.getInstance().getFile(this, file);
			this.fileDataCache.put(file, data);
			return data;
		} else {
			return cacheData;
		}
	}

	/**
	 * Reads the machine readable zone representation for the given datagroups.
	 * 
	 * @param datagroupNumber
	 *            The DG number to read from.
	 * @return A string containing the machine readable zone.
	 * @throws EPassException 
	 */
	public String getMrz(int datagroupNumber) throws EPassException {
			String cacheMrz = this.mrzCache.get(datagroupNumber);
			if (cacheMrz == null) {
				String mrz = EPassApi.getInstance().getMrz(this, datagroupNumber);
				this.mrzCache.put(datagroupNumber, mrz);

				return mrz;
			} else {
				return cacheMrz;
			}
		

	}

	/**
	 * Extracts the biometric image representations from the given datagroup.
	 * 
	 * @param datagroupNumber
	 *            The datagroup to read from.
	 * @return An array of biometric images extracted from the passport datagroup
	 *         file.
	 * @throws EPassException
	 *             If the operation fails.
	 */
	public BiometricImage[] getImages(int datagroupNumber) throws EPassException {

			// getImages and getIDLImages share this cache, keyed only by datagroup number.
			// Whichever runs first for a number fills the entry, and the other then returns those
			// images without calling its own extraction.
			BiometricImage[] cacheImages = this.imagesCache.get(datagroupNumber);
			if (cacheImages == null) {
				BiometricImage[] images = EPassApi.getInstance().getImages(this,
						datagroupNumber);
				this.imagesCache.put(datagroupNumber, images);
				return images;
			} else {
				return cacheImages;
			}
		

	}

	/**
	 * Verifies the signature hash of the given signed PKCS7 object in the
	 * passport and provides the result of this operation.
	 * 
	 * @param file
	 *            The file to check.
	 * @return A file authentication result of this operation.
	 * @throws EPassException
	 *             If the operation fails.
	 */
	public FileAuthenticationResults checkFileSignature(FileType file) throws EPassException {

			// Only this overload uses the cache, keyed by file; the overload with certificates
			// checks again on every call.
			FileAuthenticationResults cacheResults = this.fileAuthenticationResultsCache
					.get(file);
			if (cacheResults == null) {
				FileAuthenticationResults fileAuthRes = EPassApi.getInstance()
						.checkFileSignature(this, file);
				this.fileAuthenticationResultsCache.put(file, fileAuthRes);

				return fileAuthRes;
			} else {
				return cacheResults;
			}
		

	}

	/**
	 * Verifies the signature hash of the given signed PKCS7 file using an
	 * external specified system of certificates and provides the result of this
	 * operation.
	 * 
	 * @param file
	 *            The file to check.
	 * @param certificates
	 *            An array of additional certificates to check the document signer
	 *            certificate against.
	 * @return A file authentication result of this operation.
	 * @throws EPassException
	 *             If the operation fails.
	 */
	public FileAuthenticationResults checkFileSignature(
			FileType file,
			RawCertificate[] certificates) throws EPassException {

			// Not cached: the result depends on the given certificates.
			return EPassApi.getInstance().checkFileSignature(this, file, certificates);
		

	}

	/**
	 * Returns the Document Signer Certificate of the passport.
	 * 
	 * @param file
	 *            The file to check.
	 * @return The document signer certificate.
	 * @throws EPassException
	 *             If the operation fails.
	 */
	public RawCertificate getDocumentSignerCertificate(
			FileType file) throws EPassException {

			RawCertificate cacheCert = this.documentCertificatesCache.get(file);
			if (cacheCert == null) {
				RawCertificate certificate = EPassApi.getInstance()
						.getDocumentSignerCertificate(this, file);
				this.documentCertificatesCache.put(file, certificate);
				return certificate;
			} else {
				return cacheCert;
			}
		

	}

	/**
	 * Verifies the given datagroup hash in the
	 * file EF.SOD of the passport and provides the result of this operation.
	 * 
	 * @param datagroupNumber
	 *            The data group to check.
	 * @return An authentication result informing about the datagroup hash.
	 * @throws EPassException
	 *             If the operation fails.
	 */
	public AuthenticationResult checkDatagroupHash(
			int datagroupNumber) throws EPassException {

			AuthenticationResult cacheResult = this.datagroupHashResultsCache
					.get(datagroupNumber);
			if (cacheResult == null) {
				AuthenticationResult authResult = EPassApi.getInstance()
						.checkDataGroupHash(this, datagroupNumber);
				this.datagroupHashResultsCache.put(datagroupNumber, authResult);
				return authResult;
			} else {
				return cacheResult;
			}
		

	}
	
	/**
	 * Returns all available data of datagroup 11.
	 * 
	 * @return An object containing the personal details.
	 * @throws EPassException
	 *             Throws an exception if datagroup cannot be opened
	 */
	public PersonalDetails getPersonalDetails() throws EPassException {
			// Fixed to datagroup 11; the overload taking a number is private.
			return getPersonalDetails(11);
		
	}

	/**
	 * Returns all available data of datagroup (11) of the given number.
	 * 
	 * @param datagroupNumber
	 *            the Datagroup number to get the details from.
	 * @return An object containing the personal details.
	 * @throws EPassException
	 *             Throws an exception if datagroup cannot be opened
	 */
	private PersonalDetails getPersonalDetails(
			int datagroupNumber) throws EPassException {
			byte[] cacheData = this.datagroupDataCache.get(datagroupNumber);
			if (cacheData == null) {
				cacheData = EPassApi.getInstance().getDatagroup(this,
						datagroupNumber);
				this.datagroupDataCache.put(datagroupNumber, cacheData);
			}

			// Only the raw bytes are cached; every call parses them again and returns a new
			// object.
			return EPassApi.getInstance().getPersonalDetails(cacheData);
		
		
	}

	/**
	 * Returns all available data of datagroup 12.
	 * 
	 * @return An object containing the document information.
	 * @throws EPassException
	 *             Throws an exception if datagroup cannot be opened
	 */
	public DocumentDetails getDocumentDetails() throws EPassException {
		// Fixed to datagroup 12; the overload taking a number is private.
		return getDocumentDetails(12);
	}

	/**
	 * Returns all available data of the given datagroup 12
	 * 
	 * @param datagroupNumber
	 *            The datagroup to get the document information from.
	 * @return An object containing the document information.
	 * @throws EPassException
	 *             Throws an exception if datagroup cannot be opened
	 */
	private DocumentDetails getDocumentDetails(
			int datagroupNumber) throws EPassException {

		byte[] cacheData = this.datagroupDataCache.get(datagroupNumber);
		if (cacheData == null) {
			cacheData = EPassApi.getInstance().getDatagroup(this,
					datagroupNumber);
			this.datagroupDataCache.put(datagroupNumber, cacheData);
		}

		return EPassApi.getInstance().getDocumentDetails(cacheData);

	}
	
	// IDL Operations
	
	/**
	 * Extracts the biometric images from the given IDL datagroup.
	 * 
	 * @param datagroupNumber
	 *            The datagroup to read from.
	 * @throws EPassException
	 *             If the operation fails.
	 * @return The images extracted from the datagroup
	 */
	public BiometricImage[] getIDLImages(
			int datagroupNumber) throws EPassException {
			// Reads from and fills the same cache as getImages, so an earlier getImages call for
			// this number decides what is returned here.
			BiometricImage[] cacheImages = this.imagesCache.get(datagroupNumber);
			if (cacheImages == null) {
				BiometricImage[] images = EPassApi.getInstance().getIDLImages(this,
						datagroupNumber);
				this.imagesCache.put(datagroupNumber, images);
				return  images;
			} else {
				return cacheImages;
			}
		
		
	}
	
	

	
	/**
	 * Returns the mandatory text elements on an IDLs datagroup 1. 
	 * @return An object containing the mandatory text elements on a driver license.
	 * @throws EPassException Throws an exception if datagroup cannot be opened.
	 */
	public IDLTextElements getIDLMandatoryTextElements() throws EPassException {
		// Datagroup 1 serves both the mandatory and the EU text elements, which are parsed from
		// the same cached bytes.
		return getIDLMandatoryTextElements(1);
	}
	
	/**
	 * Returns the mandatory text elements of the given IDL datagroup.
	 * 
	 * @param datagroupNumber
	 *            The datagroup to get the text information from.
	 * @throws EPassException
	 *             Throws an exception if datagroup cannot be opened
	 */
	private IDLTextElements getIDLMandatoryTextElements(
			int datagroupNumber) throws EPassException {

		byte[] cacheData = this.datagroupDataCache.get(datagroupNumber);
		if (cacheData == null) {
			cacheData = EPassApi.getInstance().getDatagroup(this,
					datagroupNumber);
			this.datagroupDataCache.put(datagroupNumber, cacheData);
		}

		return EPassApi.getInstance().getIDLMandatoryTextElements(cacheData);

	}
	
	/**
	 * Returns the EU-defined text elements on an IDLs datagroup 1.
	 * @throws EPassException
	 *             Throws an exception if datagroup cannot be opened
	 */
	public EUIDLTextElements getEUIDLTextElements() throws EPassException {
		return getEUIDLTextElements(1);
	}
	
	/**
	 * Returns the EU-defined text elements of the given IDL datagroup.
	 * 
	 * @param datagroupNumber
	 *            The datagroup to get the text information from.
	 * @throws EPassException
	 *             Throws an exception if datagroup cannot be opened
	 */
	private EUIDLTextElements getEUIDLTextElements(
			int datagroupNumber) throws EPassException {

		byte[] cacheData = this.datagroupDataCache.get(datagroupNumber);
		if (cacheData == null) {
			cacheData = EPassApi.getInstance().getDatagroup(this,
					datagroupNumber);
			this.datagroupDataCache.put(datagroupNumber, cacheData);
		}

		return EPassApi.getInstance().getEUIDLTextElements(cacheData);

	}
	
	/**
	 * Returns optional details of the license holder on an IDLs datagroup 2.
	 * @return An object containing optional information of holder/owner of the license.
	 * @throws EPassException Throws an exception if datagroup cannot be opened.
	 */
	public LicenseHolderDetails getIDLOptionalLicenseHolderDetails() throws EPassException{
		return getIDLOptionalLicenseHolderDetails(2);
	}
	
	/**
	 * Returns optional details of the license holder on the given datagroup. 
	 * @param datagroupNumber The datagroup number to read the information from
	 * @return An object containing optional information of holder/owner of the license.
	 * @throws EPassException Throws an exception if datagroup cannot be opened or parsed.
	 */
	private LicenseHolderDetails getIDLOptionalLicenseHolderDetails(
			int datagroupNumber) throws EPassException {

		byte[] cacheData = this.datagroupDataCache.get(datagroupNumber);
		if (cacheData == null) {
			cacheData = EPassApi.getInstance().getDatagroup(this,
					datagroupNumber);
			this.datagroupDataCache.put(datagroupNumber, cacheData);
		}
		
		return EPassApi.getInstance().getIDLOptionalLicenseHolderDetails(cacheData);

	}
	
	/**
	 * Returns optional details of the issuing authority on an IDLs datagroup 3.
	 * @return An object containing optional information about the issuing authority.
	 * @throws EPassException Throws an exception if datagroup cannot be opened.
	 */
	public IssuingAuthorityDetails getIDLOptionalIssuingAuthorityDetails() throws EPassException{
		return getIDLOptionalIssuingAuthorityDetails(3);
	}
	
	/**
	 * Returns optional details of the issuing authority on the given datagroup. 
	 * @param datagroupNumber The datagroup number to read the information from
	 * @return An object containing optional information about the issuing authority.
	 * @throws EPassException Throws an exception if datagroup cannot be opened or parsed.
	 */
	private IssuingAuthorityDetails getIDLOptionalIssuingAuthorityDetails(
			int datagroupNumber) throws EPassException {

		byte[] cacheData = this.datagroupDataCache.get(datagroupNumber);
		if (cacheData == null) {
			cacheData = EPassApi.getInstance().getDatagroup(this,
					datagroupNumber);
			this.datagroupDataCache.put(datagroupNumber, cacheData);
		}

		return EPassApi.getInstance().getIDLOptionalIssuingAuthorityDetails(cacheData);

	}
	

	/**
	 * Returns the passport's ATR.
	 * 
	 * @return A string containing the ATR
	 * @throws EPassException
	 *             throws an exception if the operation failed
	 */
	public String getAtr() throws EPassException {

		// Not cached: each call goes to the API again.
		return EPassApi.getInstance().getAtr(this);

	}


	/**
	 * Gets the passport's max APDU size.
	 * 
	 * @return The size as integer
	 * @throws EPassException
	 *             throws an exception if the operation failed
	 */
	public int getMaxApduSize() throws EPassException {

		return EPassApi.getInstance().getMaxApduSize(this);

	}

	/**
	 * Sets the passport's maximal APDU size for communication with the passport
	 * 
	 * @param size
	 *            The size in byte as integer.
	 * @throws EPassException
	 *             throws an exception if the operation failed
	 */
	public void setMaxApduSize(int size) throws EPassException {
		// Changing the size leaves all cached data as it is.
		EPassApi.getInstance().setMaxApduSize(this, size);

	}

	/**
	 * Releases the native passport when the object is collected. A failed release is swallowed and
	 * leaves the handle set; super.finalize runs in every case.
	 */
	@Override
	public void finalize() throws Throwable {
		try {
			if (handle != null) {
				EPassApi.getInstance().releasePassport(this);
			}
			handle = null;
		} catch (EPassException ex) {
			// a failed release is ignored during finalization
		} finally {
			super.finalize();
		}
	}

	@Override
	public String toString() {
		// Built from fields only, with no API call. Information therefore shows as null until
		// getPassportInformation has been called, and entries are separated by CRLF and a tab.
		return "Passport " + identifier + ":"

		+ "\r\n\t" + "Info: " + (information == null ? "null" : information.toString()) + "\r\n\t" + "Handle: "
				+ (getHandle() == null ? "null" : getHandle());
	}
}
