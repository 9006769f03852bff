/*
 * Wraps a native document-reader library through JNA so the rest of the package can connect to
 * chips, read and parse their files, run access and authentication protocols, and manage
 * certificates, revocation lists and master lists. Nearly every method fills JNA by-reference
 * holders, calls one native function, and passes the returned code to throwIfFail, which turns any
 * non-zero code into an EPassException. Native results are copied into Java strings, byte arrays
 * or value objects, and then the accompanying data handle is released with EPassFree.
 * Passport-bound calls use the native handle that initializePassport returns, reached later
 * through Passport.getHandle. Certificates and lists carry native references that their add or get
 * methods set and that the remove and key methods pass back. Java enums cross the boundary as
 * ordinals in both directions, so each enum's order must match the native numbering.
 */
package de.lanvotia.epass;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallFunctionMapper;

import de.lanvotia.epass.datatypes.AccessProtocol;
import de.lanvotia.epass.datatypes.ApiSettings;
import de.lanvotia.epass.datatypes.AuthenticationResult;
import de.lanvotia.epass.datatypes.BiometricImage;
import de.lanvotia.epass.datatypes.CertificateInformation;
import de.lanvotia.epass.datatypes.CertificateType;
import de.lanvotia.epass.datatypes.CertificateValidity;
import de.lanvotia.epass.datatypes.CvCertificateInformation;
import de.lanvotia.epass.datatypes.DisconnectMode;
import de.lanvotia.epass.datatypes.EacVersion;
import de.lanvotia.epass.datatypes.FileAuthenticationResults;
import de.lanvotia.epass.datatypes.FileType;
import de.lanvotia.epass.datatypes.Gender;
import de.lanvotia.epass.datatypes.HolderRole;
import de.lanvotia.epass.datatypes.ImageFormat;
import de.lanvotia.epass.datatypes.LoggingOptions;
import de.lanvotia.epass.datatypes.PassiveAuthenticationMode;
import de.lanvotia.epass.datatypes.PassportFlags;
import de.lanvotia.epass.datatypes.PassportInformation;
import de.lanvotia.epass.datatypes.RawCertificate;
import de.lanvotia.epass.datatypes.SecretType;
import de.lanvotia.epass.datatypes.ShareMode;
import de.lanvotia.epass.datatypes.TerminalAuthenticationMode;
import de.lanvotia.epass.datatypes.TerminalType;
import de.lanvotia.epass.datatypes.X509CertificateInformation;
import de.lanvotia.epass.jna.EPassApiNative;
import de.lanvotia.epass.jna.NativeOnLogging;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Package-private facade whose only instance comes from getInstance, while the native binding is a
 * single static shared by all callers. Its methods convert between Java types and the native
 * calling convention and hold no per-passport state of their own.
 */
public class EPassApi	
{
	/**** Members and functions for handling the native class instance. ****/
	
	// loads the shared library when class EPassApi is loaded as first time
	// it provides a function mapper which maps the method names to the stdcall names of the library.
	private static EPassApiNative NATIVEINSTANCE = (EPassApiNative)Native.loadLibrary("ePassApi2", EPassApiNative.class, new HashMap() {{
	     // The option map is an anonymous HashMap subclass that adds this entry in its instance
	     // initializer. The stdcall mapper lets the Java method names in EPassApiNative resolve to
	     // the decorated names of stdcall exports. Loading happens in the class's static
	     // initialization, so a missing or incompatible library surfaces as a linkage error the
	     // first time this class is touched.
	     put("function-mapper", new StdCallFunctionMapper());
	}});
	
	// singleton class instance
	private static EPassApi instance = null;
	
	// Return an instance of class EPassApi. If class isn't instanced, instance will be created first.
	static EPassApi getInstance() {
		// The instance is created lazily on the first call, and every later call returns that same
		// object.
		if (instance == null)
			instance = new EPassApi();
		return instance; 
	}
	
	// Throw an exception if parameter resultCode is unequal to 0 
	static void throwIfFail(int resultCode) throws EPassException {
		// Zero is the only success value. Any other code builds a message and throws, so callers
		// can treat a normal return as success.
		if (resultCode != 0)
		{
			String msg = "";
			String errorDescription = "";
			// A no-device code is answered with fixed text and does not query the native error
			// functions. Every other code asks the library for its error string and its last error
			// description.
			if (resultCode == ResultCode.NoSupportedDevice.getResultValue())
			{
				msg = "No supported device";
				errorDescription = "API couldn't find a valid LANVOTIA device or passed reader name isn't a valid LANVOTIA reader.";
			}
			else
			{
				msg = getErrorString(resultCode);
				errorDescription = getLastErrorMessage();
			}
			// For a hypothetical code 7 whose native string is "X" and whose last description is
			// "Y", the message reads: EPassException occurred! Code 7 (X). Error message: "Y". The
			// numeric code is also kept on the exception.
			String detailMessage = "EPassException occurred! Code " + resultCode + " (" + msg + "). Error message: \"" + errorDescription + "\"";
			throw new EPassException(detailMessage, resultCode);
		}
	}
	
	
	// return the string (description) for an error code
	private static String getErrorString(int resultCode) {
		// The native call stores a pointer to a C string in the holder. The string is read from
		// offset 0, and "---" is returned when no pointer was set.
		PointerByReference ptrByRef = new PointerByReference();
		NATIVEINSTANCE.EPassGetErrorString(resultCode, ptrByRef);
		if (ptrByRef.getValue() != null)
			return ptrByRef.getValue().getString(0);
		else
			return "---";
	}


	// get the last error description which occurred in the API
	private static String getLastErrorMessage() {
		// Works like getErrorString, but without an argument, because the library reports the
		// description of its most recent error.
		PointerByReference ptrByRef = new PointerByReference();
		NATIVEINSTANCE.EPassGetLastErrorDescription(ptrByRef);
		if (ptrByRef.getValue() != null)
			return ptrByRef.getValue().getString(0);
		else
			return "---";
	}
	
	/**** Setup and destroy the framework ****/
	//Dummy OnLogging handler to pass to NATIVEINSTANCE
	private OnLogging onLogging = null;
	/**
	 * The proxy's invoke discards every message. It is held in an instance field rather than
	 * created inline so that the callback object stays strongly reachable after
	 * EPassFrameworkInit, which JNA requires while native code may still call it.
	 */
	private NativeOnLogging onLoggingProxy = new NativeOnLogging () {
		public void invoke(Pointer ptrMessage) {}
	};
	
	// Initialize framework.
	void initializeFramework(LoggingOptions loggingOptions, ApiSettings settings) throws EPassException {
		// A null loggingOptions or settings is sent as 0, which lets callers skip either argument.
		throwIfFail(NATIVEINSTANCE.EPassFrameworkInit(onLoggingProxy, 
				loggingOptions  != null ? loggingOptions.getValue() : 0,
				settings != null ? settings.getValue() : 0));		
	}
	
	// Destroy framework.
	void destroyFramework() throws EPassException { 
		// Any failure the native teardown reports is raised as an EPassException.
		throwIfFail(NATIVEINSTANCE.EPassFrameworkDestroy());
	}

	//Add a handler for OnLogging event
	void addLoggingHandler (OnLogging loggingHandler) {
		// Only stores the handler. The native callback registered in initializeFramework is the
		// separate proxy above, which does not forward to this field.
		onLogging = loggingHandler;
	}
		
	/*** Reader and passport discovery***/	
	// Enumerate all connected readers for which the API will work properly.
	String[] getPassportReaders() throws EPassException {
		// The native call returns a reader count, a pointer to an array of C-string pointers, and
		// a data handle for the memory behind both.
		IntByReference readersCount = new IntByReference();
		PointerByReference readersPtrRef = new PointerByReference();
		PointerByReference dataHandle = new PointerByReference();	
		String[] readersArrayString = null;
		
		throwIfFail(NATIVEINSTANCE.EPassGetPassportReaders(readersCount, readersPtrRef, dataHandle));
		Pointer readersPtr = readersPtrRef.getValue();
		int readerListSize = readersCount.getValue();
		
		// Reads exactly readerListSize pointers from the start of the native array. Each pointer
		// is then turned into a Java string.
		Pointer[] readersArrayPtr = readersPtr.getPointerArray(0, readerListSize);
		readersArrayString = new String[readerListSize];
		
		//extract the reader names from the pointers
		for (int i = 0; i < readersArrayPtr.length; i++)
		{
			// Each name is copied into a Java String, so the returned array stays valid after the
			// handle is freed.
			readersArrayString[i] = readersArrayPtr[i].getString(0);
		}
		
		// The handle is freed only after every name has been copied. If the free itself fails, the
		// exception replaces the result and the copied names are not returned.
		throwIfFail(NATIVEINSTANCE.EPassFree(dataHandle.getValue()));
		return readersArrayString;
	}
	
	//Get an array of all contactless (RF) passports currently in connected readers
	Passport[] getPassports(String reader, ShareMode shareMode, boolean useShortIdentifiers) throws EPassException {
		IntByReference intRefPassportCounts = new IntByReference();
		PointerByReference dataHandle = new PointerByReference();
		PointerByReference ptrRefPassportIDs = new PointerByReference();

		// The share mode is sent as its enum ordinal and the boolean as 1 or 0. The native call
		// returns a count, an array of identifier string pointers, and a data handle.
		throwIfFail(NATIVEINSTANCE.EPassGetPassports(reader, shareMode.ordinal(), (useShortIdentifiers ? 1 : 0), intRefPassportCounts, ptrRefPassportIDs, dataHandle));
		
		int passportCounts = intRefPassportCounts.getValue();
		Pointer passportListPtr = ptrRefPassportIDs.getValue();
		Pointer[] passportPtrArray = passportListPtr.getPointerArray(0, passportCounts);
		
		Passport[] passports = new Passport[passportCounts];
				
		for (int i = 0; i < passportPtrArray.length; i++)
		{
			// Each Passport is created from its identifier string alone. Connecting to it happens
			// later, through initializePassport.
			passports[i] = new Passport(passportPtrArray[i].getString(0));
		}
		// The identifiers were copied into Java strings above, so the native list can be released
		// before returning.
		throwIfFail(NATIVEINSTANCE.EPassFree(dataHandle.getValue()));
		return passports;
	}
	
	
	/**** Working with passports ****/	
	//connect to a passport.
	// INFO: Should not be called by user, called by passport class.
	Pointer initializePassport(Passport passport) throws EPassException {
		PointerByReference ptrRefPassport = new PointerByReference();

		// The identifier, share mode and short-identifier flag all come from the Passport object,
		// so they match the values used when the passport was listed. The pointer returned here is
		// the handle that every later passport call receives through getHandle.
		throwIfFail(NATIVEINSTANCE.EPassInitPassport(passport.getIdentifier(),
                passport.getShareMode().ordinal(),
                passport.isUseShortIdentifiers() ? 1 : 0,
                ptrRefPassport));

		return ptrRefPassport.getValue();
	}

	//Get the Answer To Reset (ATR) of the passport.
	String getAtr(Passport passport) throws EPassException {
		PointerByReference ptrRefAtr = new PointerByReference();
	
		// The ATR is returned as the string the native call provides. An empty string stands for a
		// missing pointer rather than an error, because errors have already thrown.
		throwIfFail(NATIVEINSTANCE.EPassGetATR(passport.getHandle(), ptrRefAtr));
		if (ptrRefAtr.getValue() != null)
			return ptrRefAtr.getValue().getString(0);
		else
			return "";
	}

	//set the maximum allowed size of APDU command.
	void setMaxApduSize(Passport passport, int size) throws EPassException {
		// The size is passed through unchanged; any range check is left to the native call, whose
		// failure code throwIfFail turns into an exception.
		throwIfFail(NATIVEINSTANCE.EPassSetMaxAPDUSize(passport.getHandle(), size));
	}

	//get the maximum allowed size of the APDU command.
	int getMaxApduSize(Passport passport) throws EPassException {
		IntByReference intRefSize = new IntByReference();
		// The holder is cleared to 0 before the call, so the result is 0 if the native side writes
		// nothing.
		intRefSize.setValue(0);
		throwIfFail(NATIVEINSTANCE.EPassGetMaxAPDUSize(passport.getHandle(), intRefSize));
		return intRefSize.getValue();
	}

	//perform and verify the active authentication of the CHIP in e-passport.
	void performActiveAuthentication(Passport passport) throws EPassException {
		// Active authentication needs nothing beyond the passport handle; success or failure is
		// reported only through the result code.
		throwIfFail(NATIVEINSTANCE.EPassPerformActiveAuthentication(passport.getHandle()));
	}

	//perform the chip authentication of the passport.
	void performChipAuthentication(Passport passport) throws EPassException {
		throwIfFail(NATIVEINSTANCE.EPassPerformChipAuthentication(passport.getHandle()));
	}

	//perform the Basic Access Control protocol stack.
	void performBacAuthentication(Passport passport, String secret) throws EPassException {
		// The BAC secret string is passed as given; no formatting or checks happen on the Java
		// side.
		throwIfFail(NATIVEINSTANCE.EPassPerformBac(passport.getHandle(), secret));
	}

	//perform the Password Authenticated Connection Establishment protocol stack.
	void performPaceAuthentication(Passport passport, String secret, SecretType secretType) throws EPassException {
		// The secret type is sent as its ordinal, so the SecretType constants must stay in the
		// native order.
		throwIfFail(NATIVEINSTANCE.EPassPerformPace(passport.getHandle(), secret, secretType.ordinal()));
	}
	
	/* Performs the BAP authentication
	* secret: access secret passed to the API
	* euIdl: flag passed to the API to select the EU IDL mode
	*/
	void performBapAuthentication(Passport passport, String secret, boolean euIdl) throws EPassException {
		// The EU IDL flag is passed as a Java boolean, which JNA converts to the native boolean
		// representation.
		throwIfFail(NATIVEINSTANCE.EPassPerformBap(passport.getHandle(), secret, euIdl));
	}

	//Get information about a connected passport.
	PassportInformation getPassportInformation(Passport passport) throws EPassException {
		IntByReference intRefFlags = new IntByReference();
		IntByReference intRefAccessProtocol = new IntByReference();
		IntByReference intRefEacVersion = new IntByReference();
		PointerByReference ptrRefDataHandle = new PointerByReference();
		// The native output order is flags, EAC version, access protocol, data handle. This
		// differs from the order of the local declarations, so take care when reordering.
		throwIfFail(NATIVEINSTANCE.EPassGetPassportInfo(passport.getHandle(), intRefFlags, 
				intRefEacVersion, intRefAccessProtocol, ptrRefDataHandle));
		
		// Both enums are indexed by the raw native value. A value outside either enum's range
		// throws ArrayIndexOutOfBoundsException before the handle is freed.
		EacVersion eacVersion = EacVersion.values()[intRefEacVersion.getValue()];
		AccessProtocol accessProtocol = AccessProtocol.values()[intRefAccessProtocol.getValue()];
		int intFlags = intRefFlags.getValue();
		// Bit 0 marks active authentication and bit 1 marks extended access control. For example,
		// flags 3 sets both, flags 2 sets only extended access control, and higher bits are
		// ignored.
		boolean activeAuthenticationSupported = ((intFlags & 1) == 1);
		boolean extendedAccessControlSupported = ((intFlags & 2) == 2);
		PassportFlags passportFlags = new PassportFlags(activeAuthenticationSupported, extendedAccessControlSupported);
		
		PassportInformation passportInfo = new PassportInformation(eacVersion, accessProtocol, passportFlags);
		// The result object holds only Java values, so freeing the data handle afterwards leaves
		// it intact.
		throwIfFail(NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue()));
		return passportInfo;
	}
	
	//release the connection to a passport.
	void releasePassport(Passport passport) throws EPassException {
		// Without an explicit mode, the connection is released with DisconnectMode.ResetCard.
		releasePassport(passport, DisconnectMode.ResetCard);
	}
	
	//release the connection to a passport.
	void releasePassport(Passport passport, DisconnectMode disconnectMode) throws EPassException {
		// After this call the passport's native handle should not be passed to other methods here.
		throwIfFail(NATIVEINSTANCE.EPassFreePassport(passport.getHandle(), disconnectMode.ordinal()));
	}
		
	/**** LDS and BAC protocol stack ****/
	//Get the data groups which are supported by the passport.
	int[] getDataGroups(Passport passport, FileType file) throws EPassException {
		IntByReference intRefDatagroups = new IntByReference();
		// The native call writes a bit mask in which bit n set means data group n is present.
		throwIfFail(NATIVEINSTANCE.EPassGetDatagroups(passport.getHandle(), file.ordinal(), intRefDatagroups));
		
		int dataGroupMask = intRefDatagroups.getValue();
		
		// An empty mask returns an empty array instead of throwing.
		if(dataGroupMask == 0)
		{
			return new int[0];
		}
		
		// Only bits 0 through 19 are examined; any higher bits in the mask are ignored.
		int maxDataGroupCount = 20;

		ArrayList<Integer> intArrayList = new ArrayList<Integer>();
		
		for(int bitNumber = 0; bitNumber < maxDataGroupCount; bitNumber++)
		{
			int bitNumberValue;
			if (bitNumber > 0)
			{		
				// The power of two is computed as a double and cast to int, which is exact for bit
				// numbers up to 19.
				bitNumberValue = (int) Math.pow(2, bitNumber);
			}
			else
			{
				bitNumberValue = 1;
			}
			
			// Example: mask 22 (binary 10110) has bits 1, 2 and 4 set, so the result is [1, 2, 4].
			// Bit 0 would be reported as data group 0.
			if((dataGroupMask & bitNumberValue) == bitNumberValue)
			{
				intArrayList.add(bitNumber);
			}
		}
		
		// The list is copied into a primitive int array because the method returns int[].
		if(intArrayList.size() > 0)
		{
			int[] intArray = new int[intArrayList.size()];
			
			for(int i = 0; i < intArrayList.size(); i++)
			{
				intArray[i] = intArrayList.get(i);
			}
						
			return intArray;
		}
		else
		{
			// Reached only when the mask is non-zero but every set bit is above 19. That case is
			// reported as FunctionFailed and not as an empty result.
			throw new EPassException("No datagroups available or an error occured!", ResultCode.FunctionFailed);
		}
		
	}

	//Get the contents of an EF.
	byte[] getFile(Passport passport, FileType file) throws EPassException {
		IntByReference intRefBufferSize = new IntByReference();
		PointerByReference ptrRefBuffer = new PointerByReference();
		PointerByReference ptrRefDataHandle = new PointerByReference();
		
		// The file type is sent as its ordinal. The call returns the byte count, a pointer to the
		// bytes, and a data handle for that memory.
		throwIfFail(NATIVEINSTANCE.EPassGetFile(passport.getHandle(), file.ordinal(), intRefBufferSize, ptrRefBuffer, ptrRefDataHandle));
				
		// extract buffer size
		int bufferSize = intRefBufferSize.getValue();		
		
		// extract buffer from pointer data type
		byte[] byteArray = ptrRefBuffer.getValue().getByteArray(0, bufferSize);
		
		// The bytes were copied into a Java array just above, so releasing the handle here does
		// not affect the returned array.
		throwIfFail(NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue()));

		return byteArray;
	}
		
	/**
	 * Same sequence as getFile, but the data group is chosen by number instead of a FileType.
	 */
	byte[] getDatagroup(Passport passport, int datagroupNumber) throws EPassException {
		IntByReference intRefBufferSize = new IntByReference();
		PointerByReference ptrRefBuffer = new PointerByReference();
		PointerByReference ptrRefDataHandle = new PointerByReference();

		// The data group number is passed as given, with no Java-side range check against
		// getDataGroups.
		throwIfFail(NATIVEINSTANCE.EPassGetDatagroup(passport.getHandle(), datagroupNumber, intRefBufferSize, ptrRefBuffer, ptrRefDataHandle));

		// extract buffer size
		int bufferSize = intRefBufferSize.getValue();
		
		// extract buffer from pointer data type
		byte[] byteArray = ptrRefBuffer.getValue().getByteArray(0, bufferSize);
				
		// Release follows the copy; a failure here throws and the copied bytes are not returned.
		throwIfFail(NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue()));

		return byteArray;
	}

	/*Interpret the Machine Readable Zone contained in a data group infomration 
		structure in an ePassport.
		Parameters:
			- passport: Passport object
			- datagroupNumber: number of the data group to read
	*/
	String getMrz(Passport passport, int datagroupNumber) throws EPassException {
		
		// The raw data group is fetched through the passport object, and the native call then only
		// parses these bytes; it does not use the passport handle.
		byte[] rawData = passport.readDatagroup(datagroupNumber);		
		PointerByReference ptrRefMrz = new PointerByReference();
		PointerByReference ptrRefDataHandle = new PointerByReference();

		// The byte length is passed next to the array so the native parser knows where the data
		// ends.
		throwIfFail(NATIVEINSTANCE.EPassGetMRZ(rawData.length, rawData, ptrRefMrz, ptrRefDataHandle));
		
		Pointer ptrMrz = ptrRefMrz.getValue();		
		// The MRZ text is copied before the handle is freed. A missing pointer is not checked here
		// and would fail with a NullPointerException.
		String mrz = ptrMrz.getString(0);		
		throwIfFail(NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue()));
		return mrz;
	}

	/*Interpret the images contained in a Facial Image data group block in an 
		ePassport. Use an abstraction level that deals with images rather than 
		ISO Structures. This function retrieves all images contained in the 
		data group
	*/
	BiometricImage[] getImages(Passport passport, int datagroupNumber) throws EPassException {
		// A single native call yields the first image together with the total image count; any
		// further images are fetched by index from the same data handle.
		IntByReference intRefImageCount = new IntByReference();
		IntByReference intRefImageFormat = new IntByReference(); 
		IntByReference intRefImageSubtype = new IntByReference(); 
		IntByReference intRefImageDataSize = new IntByReference();
		PointerByReference ptrRefImageData = new PointerByReference();
		PointerByReference ptrRefImageTimeStamps = new PointerByReference();
		PointerByReference ptrRefDataHandle = new PointerByReference();
		

		byte[] rawData = passport.readDatagroup(datagroupNumber);
		
		// Besides the outputs for the first image, this call returns the data handle that
		// EPassGetAdditionalImage needs. The try block therefore starts only after it succeeds.
		throwIfFail(NATIVEINSTANCE.EPassGetImage(rawData.length, rawData, intRefImageCount, ptrRefImageData, intRefImageDataSize, 
				intRefImageFormat, intRefImageSubtype, ptrRefImageTimeStamps, ptrRefDataHandle));		
		
		try
		{
			ArrayList <BiometricImage> arrayListImages = new ArrayList<BiometricImage>();
		
			int imageCount = intRefImageCount.getValue();
			// A count of 0 skips all extraction and returns an empty array; the finally block
			// still frees the handle.
			if(imageCount > 0)
			{
				int imageDataSize = intRefImageDataSize.getValue();
				int imageSubtype = intRefImageSubtype.getValue();
				// The image format comes back as a raw value and is mapped through the ImageFormat
				// ordinal. An unknown value throws ArrayIndexOutOfBoundsException.
				ImageFormat imageFormat = ImageFormat.values()[intRefImageFormat.getValue()];
				// A missing timestamp becomes an empty string, so BiometricImage never receives a
				// null timestamp from here.
				String imageTimestamp = ptrRefImageTimeStamps.getValue() != null ? ptrRefImageTimeStamps.getValue().getString(0) : "";

				Pointer ptrImageData = ptrRefImageData.getValue();
				byte[] imageData = ptrImageData.getByteArray(0, imageDataSize);
			
				arrayListImages.add(new BiometricImage(imageData, imageFormat, imageSubtype, imageTimestamp));
			
				if(imageCount > 1)
				{
					// Indexes start at 1 because index 0 was delivered by the first call. For a
					// count of 3, images 1 and 2 are fetched here, giving three images in total.
					for(int imageNumber = 1; imageNumber < imageCount; imageNumber++)
					{
						// All outputs are reset before each call so that a value the native side
						// leaves unset cannot carry over from the previous image.
						ptrRefImageData.setValue(null);
						ptrRefImageTimeStamps.setValue(null);
						intRefImageDataSize.setValue(0);
						intRefImageSubtype.setValue(0);
						intRefImageFormat.setValue(0);
					
						// Each additional image is read through the data handle and the index, not
						// from the raw bytes again.
						throwIfFail(NATIVEINSTANCE.EPassGetAdditionalImage(ptrRefDataHandle.getValue(), imageNumber, ptrRefImageData, 
							intRefImageDataSize, intRefImageFormat, intRefImageSubtype, ptrRefImageTimeStamps));
					
						imageDataSize = intRefImageDataSize.getValue();
						imageSubtype = intRefImageSubtype.getValue();
						imageFormat = ImageFormat.values()[intRefImageFormat.getValue()];
						imageTimestamp = ptrRefImageTimeStamps.getValue() != null ? ptrRefImageTimeStamps.getValue().getString(0) : ""; 
					
						ptrImageData = ptrRefImageData.getValue();
						imageData = ptrImageData.getByteArray(0, imageDataSize);
					
						arrayListImages.add(new BiometricImage(imageData, imageFormat, imageSubtype, imageTimestamp));
					}
				}
			}
		
			// The list is copied into an array, keeping the order in which the images were
			// received.
			BiometricImage[] arrayImages = new BiometricImage[arrayListImages.size()];
		
			for(int imageCnt = 0; imageCnt < arrayListImages.size(); imageCnt++)
			{
				arrayImages[imageCnt] = arrayListImages.get(imageCnt);
			}
		
			return arrayImages;
		}
		finally
		{
			// The data handle is released only after every additional image has been copied out, and
			// also when one fails; the result of EPassFree is ignored, as in getPersonalDetails.
			NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue());
		}
	}
	
	/**
     * Retrieves the IDL images contained in the given data group.
     */
	BiometricImage[] getIDLImages(Passport passport, int datagroupNumber) throws EPassException {
		IntByReference intRefImageCount = new IntByReference();
		IntByReference intRefImageFormat = new IntByReference(); 
		IntByReference intRefImageSubtype = new IntByReference(); 
		IntByReference intRefImageDataSize = new IntByReference();
		PointerByReference ptrRefImageData = new PointerByReference();
		PointerByReference ptrRefImageTimeStamps = new PointerByReference();
		PointerByReference ptrRefDataHandle = new PointerByReference();
		

		byte[] rawData = passport.readDatagroup(datagroupNumber);
		
		// Same sequence as getImages, using the IDL-specific native functions for the first image
		// and the later ones.
		throwIfFail(NATIVEINSTANCE.EPassGetIDLImages(rawData.length, rawData, intRefImageCount, ptrRefImageData, intRefImageDataSize, 
				intRefImageFormat, intRefImageSubtype, ptrRefImageTimeStamps, ptrRefDataHandle));		
		
		try
		{
			ArrayList <BiometricImage> arrayListImages = new ArrayList<BiometricImage>();
		
			int imageCount = intRefImageCount.getValue();
			// With no images, the method returns an empty array and the handle is still released
			// in finally.
			if(imageCount > 0)
			{
				int imageDataSize = intRefImageDataSize.getValue();
				int imageSubtype = intRefImageSubtype.getValue();
				ImageFormat imageFormat = ImageFormat.values()[intRefImageFormat.getValue()];
				String imageTimestamp = ptrRefImageTimeStamps.getValue() != null ? ptrRefImageTimeStamps.getValue().getString(0) : ""; 

				Pointer ptrImageData = ptrRefImageData.getValue();
				byte[] imageData = ptrImageData.getByteArray(0, imageDataSize);
			
				arrayListImages.add(new BiometricImage(imageData, imageFormat, imageSubtype, imageTimestamp));
			
				if(imageCount > 1)
				{
					for(int imageNumber = 1; imageNumber < imageCount; imageNumber++)
					{
						// Outputs are cleared before every additional-image call, for the same
						// reason as in getImages.
						ptrRefImageData.setValue(null);
						ptrRefImageTimeStamps.setValue(null);
						intRefImageDataSize.setValue(0);
						intRefImageSubtype.setValue(0);
						intRefImageFormat.setValue(0);
					
						// The index runs from 1 to count minus 1; the image at index 0 was filled
						// in by the call above.
						throwIfFail(NATIVEINSTANCE.EPassGetAdditionalIDLImage(ptrRefDataHandle.getValue(), imageNumber, ptrRefImageData, 
							intRefImageDataSize, intRefImageFormat, intRefImageSubtype, ptrRefImageTimeStamps));
					
						imageDataSize = intRefImageDataSize.getValue();
						imageSubtype = intRefImageSubtype.getValue();
						imageFormat = ImageFormat.values()[intRefImageFormat.getValue()];
						imageTimestamp = ptrRefImageTimeStamps.getValue() != null ? ptrRefImageTimeStamps.getValue().getString(0) : "";  
					
						ptrImageData = ptrRefImageData.getValue();
						imageData = ptrImageData.getByteArray(0, imageDataSize);
					
						arrayListImages.add(new BiometricImage(imageData, imageFormat, imageSubtype, imageTimestamp));
					}
				}
			}
	
			// The images come back in index order.
			BiometricImage[] arrayImages = new BiometricImage[arrayListImages.size()];
		
			for(int imageCnt = 0; imageCnt < arrayListImages.size(); imageCnt++)
			{
				arrayImages[imageCnt] = arrayListImages.get(imageCnt);
			}
		
			return arrayImages;
		}
		finally
		{
			// Freed last because the additional-image calls above still use the handle, and also when
			// one of them fails.
			NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue());
		}
	}

	/*Interpret and convert a Facial Image data into another image format.
	*/
	BiometricImage convertImage(BiometricImage sourceImage, ImageFormat targetFormat) throws EPassException {
		
		IntByReference intRefBufferSize = new IntByReference();
		PointerByReference ptrRefBuffer = new PointerByReference();
		PointerByReference ptrRefDataHandle = new PointerByReference();
		
		//trigger a garbage collection before the native conversion call
		System.gc();
		
		// The source format is sent as its ordinal together with the source bytes and their
		// length. The native call returns a newly encoded buffer in the target format, plus a data
		// handle.
		throwIfFail(NATIVEINSTANCE.EPassConvertImage(sourceImage.getFormat().ordinal(), sourceImage.getData().length, sourceImage.getData(), 
				targetFormat.ordinal(), intRefBufferSize, ptrRefBuffer, ptrRefDataHandle));	

		// extract buffer size
		int bufferSize = intRefBufferSize.getValue();		
		
		// extract buffer from pointer data type
		byte[] byteArray = ptrRefBuffer.getValue().getByteArray(0, bufferSize);
		
		// The converted bytes are copied before the handle is released; a failed release throws
		// and discards them.
		throwIfFail(NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue()));
		
		// Only the data and format change. Subtype and timestamp are copied from the source image.
		BiometricImage bioImage = new BiometricImage(byteArray, targetFormat, sourceImage.getSubtype(), sourceImage.getTimestamp());
		return bioImage;
	}

	
	/**** Additional details ****/
	//Read additional personal details of the passport holder from the rawData of a data group.
	PersonalDetails getPersonalDetails(byte[] rawData) throws EPassException {
		
		// The handle holder is created before the try so that the finally block can release
		// whatever the native call stored in it, even after a later failure.
		PointerByReference dataHandle = new PointerByReference();	
		
		try
		{
			IntByReference fullnameSize = new IntByReference();
			IntByReference otherNamesCount = new IntByReference();
			IntByReference otherNamesMaxSize = new IntByReference();
			IntByReference personalNumberSize = new IntByReference();
			IntByReference dateOfBirthSize = new IntByReference();
			IntByReference placeOfBirthSize = new IntByReference();
			IntByReference permanentAddressSize = new IntByReference();
			IntByReference telephoneNumberSize = new IntByReference();
			IntByReference professionSize = new IntByReference();
			IntByReference titleSize = new IntByReference();
			IntByReference personalSummarySize = new IntByReference();
			IntByReference docNumbersSize = new IntByReference();
			IntByReference custodyInfoSize = new IntByReference();
			IntByReference tdNumbersSize = new IntByReference();
			IntByReference proofOfCitizenshipSize = new IntByReference();
			
			PointerByReference fullName = new PointerByReference();
			PointerByReference otherNames = new PointerByReference();
			PointerByReference personalNumber = new PointerByReference();
			PointerByReference dateOfBirth = new PointerByReference();
			PointerByReference placeOfBirth = new PointerByReference();
			PointerByReference permanentAddress = new PointerByReference();
			PointerByReference telephoneNumber = new PointerByReference();
			PointerByReference profession = new PointerByReference();
			PointerByReference title = new PointerByReference();
			PointerByReference personalSummary = new PointerByReference();
			PointerByReference docNumber = new PointerByReference();
			PointerByReference custodyInfo = new PointerByReference();
			PointerByReference tdNumbers = new PointerByReference();
			PointerByReference proofOfCitizenship = new PointerByReference();
			
			// Most fields arrive as a size and pointer pair. Other names arrive as count, pointer
			// array and maximum string size, in that order, all tied to one data handle.
			throwIfFail(NATIVEINSTANCE.EPassGetAdditionalPersonalDetails(rawData.length, rawData, 
					fullnameSize, fullName, 
					otherNamesCount, otherNames, otherNamesMaxSize, 
					personalNumberSize, personalNumber, 
					dateOfBirthSize, dateOfBirth, 
					placeOfBirthSize, placeOfBirth, 
					permanentAddressSize, permanentAddress, 
					telephoneNumberSize, telephoneNumber, 
					professionSize, profession, 
					titleSize, title, 
					personalSummarySize, personalSummary, 
					docNumbersSize, docNumber, 
					custodyInfoSize, custodyInfo, 
					tdNumbersSize, tdNumbers, 
					proofOfCitizenshipSize, proofOfCitizenship, 
					dataHandle));
			
			// load the UTF-8 encoding for JNA
			System.setProperty("jna.encoding", "UTF-8");
			
			// Each text field becomes an empty string when its pointer is missing, so the result
			// object holds no null strings apart from the arrays handled below.
			String fullName_str = (fullName.getValue() != null) ? fullName.getValue().getString(0) : "";
			String personalNumber_str = (personalNumber.getValue() != null) ? personalNumber.getValue().getString(0) : "";
			String dateOfBirth_str = (dateOfBirth.getValue() != null) ? dateOfBirth.getValue().getString(0) : "";
			String placeOfBirth_str = (placeOfBirth.getValue() != null) ? placeOfBirth.getValue().getString(0) : "";
			String permanentAddress_str = (permanentAddress.getValue() != null) ? permanentAddress.getValue().getString(0) : "";
			String telephoneNumber_str = (telephoneNumber.getValue() != null) ? telephoneNumber.getValue().getString(0) : "";
			String profession_str = (profession.getValue() !=  null) ? profession.getValue().getString(0) : "";
			String title_str = (title.getValue() != null) ? title.getValue().getString(0) : "";
			String personalSummary_str = (personalSummary.getValue() != null) ? personalSummary.getValue().getString(0) : "";
			String docNumber_str = (docNumber.getValue() != null) ? docNumber.getValue().getString(0) : "";
			String custodyInfo_str = (custodyInfo.getValue() != null) ? custodyInfo.getValue().getString(0) : "";
			String tdNumbers_str = (tdNumbers.getValue() !=  null) ? tdNumbers.getValue().getString(0) : "";
			
			byte[] proofOfCitizenshipArray = null;
			// The proof-of-citizenship bytes are copied only when their size is positive;
			// otherwise the field is null and not an empty array.
			if(proofOfCitizenshipSize.getValue() > 0 )
			{
				int bufferSize = proofOfCitizenshipSize.getValue();
				proofOfCitizenshipArray = proofOfCitizenship.getValue().getByteArray(0, bufferSize);
			}
			
			String[] otherNamesArrayString = null;
			// Other names are read as an array of C-string pointers. With a count of 0 the array
			// stays null.
			if(otherNamesCount.getValue() > 0)
			{
				Pointer otherNamesPtr = otherNames.getValue();
				int otherNamesCount_int = otherNamesCount.getValue();
				// The count decides how many pointers are read. For a count of 2, two pointers are
				// read and turned into two strings.
				Pointer[] otherNamesPtrArray = otherNamesPtr.getPointerArray(0, otherNamesCount_int);
				otherNamesArrayString = new String[otherNamesCount_int];
				
				for(int i = 0; i < otherNamesPtrArray.length; i++)
				{
					otherNamesArrayString[i] = otherNamesPtrArray[i].getString(0);
				}
			}
			
			// Every value passed here is a Java copy, so the object stays valid after the handle
			// is released in finally.
			PersonalDetails personalDetails = new PersonalDetails(fullName_str, otherNamesArrayString, personalNumber_str, 
					dateOfBirth_str, placeOfBirth_str, permanentAddress_str, telephoneNumber_str, profession_str, title_str, 
					personalSummary_str, docNumber_str, custodyInfo_str, tdNumbers_str, proofOfCitizenshipArray);
			
			return personalDetails;
		}
		finally{
			// Releasing in finally also frees the handle when parsing throws. EPassFree's result
			// is ignored, so a failed release cannot replace an exception that is already
			// propagating.
			if (dataHandle != null)
			{
				NATIVEINSTANCE.EPassFree(dataHandle.getValue());
			}
		}
	}
	
	/**
	 * Parses additional document details from raw data-group bytes. It follows the same pattern: a
	 * single native call, copy out every field, and release the data handle in finally.
	 */
	DocumentDetails getDocumentDetails(byte[] rawData) throws EPassException {
		
		PointerByReference dataHandle = new PointerByReference();
		
		try
		{
			PointerByReference issuingAuthority = new PointerByReference();
			PointerByReference dateOfIssue = new PointerByReference();
			PointerByReference otherPeopleNames = new PointerByReference();
			PointerByReference endorsements = new PointerByReference();
			PointerByReference taxExitRequirements = new PointerByReference();
			PointerByReference rearImage = new PointerByReference();
			PointerByReference frontImage = new PointerByReference();
			PointerByReference personalizationTime = new PointerByReference();
			PointerByReference serialNumberOfPersonalizationSystem = new PointerByReference();
					
			IntByReference issuingAuthoritySize = new IntByReference();
			IntByReference dateOfIssueSize = new IntByReference();
			IntByReference otherPeopleNamesCount = new IntByReference();
			IntByReference otherNamesMaxStringSize = new IntByReference();
			IntByReference endorsementsSize = new IntByReference();
			IntByReference taxExitRequirementsSize = new IntByReference();
			IntByReference frontImageSize = new IntByReference();
			IntByReference rearImageSize = new IntByReference();
			IntByReference personalizationTimeSize = new IntByReference();
			IntByReference serialNumberOfPersonalizationSystemSize = new IntByReference();
	
			
			// The output order is issuing authority, date of issue, the other-people names (count,
			// pointer array, maximum size), endorsements, tax and exit requirements, front and
			// rear image, personalization time, and serial number. Each holder must sit at its
			// matching position.
			throwIfFail(NATIVEINSTANCE.EPassGetAdditionalDocumentDetails(rawData.length, rawData, 
					issuingAuthoritySize, issuingAuthority, dateOfIssueSize, dateOfIssue, otherPeopleNamesCount, 
					otherPeopleNames, otherNamesMaxStringSize, endorsementsSize, endorsements, taxExitRequirementsSize, 
					taxExitRequirements, frontImageSize, frontImage, rearImageSize, rearImage, personalizationTimeSize, 
					personalizationTime, serialNumberOfPersonalizationSystemSize, serialNumberOfPersonalizationSystem, dataHandle));
			
			// load the UTF-8 encoding for JNA
			System.setProperty("jna.encoding", "UTF-8");
			
			String[] otherPeopleNamesArrayString = null;
			// Other people's names become a Java array only when the count is positive; otherwise
			// the field stays null.
			if(otherPeopleNamesCount.getValue() > 0)
			{
				Pointer otherNamesPtr = otherPeopleNames.getValue();
				int otherNamesCount_int = otherPeopleNamesCount.getValue();
				Pointer[] otherPeopleNamesPtrArray = otherNamesPtr.getPointerArray(0, otherNamesCount_int);
				otherPeopleNamesArrayString = new String[otherNamesCount_int];
				
				for(int i = 0; i < otherPeopleNamesPtrArray.length; i++)
				{
					otherPeopleNamesArrayString[i] = otherPeopleNamesPtrArray[i].getString(0);
				}
			}
			
			byte[] frontImageArray = null;
			byte[] rearImageArray = null;
			
			// Each image is copied only when its size is positive, and is null otherwise. The
			// front and rear images are handled independently.
			if (frontImageSize.getValue() > 0)
			{
				frontImageArray = frontImage.getValue().getByteArray(0, frontImageSize.getValue());
			}
			
			if (rearImageSize.getValue() > 0)
			{
				rearImageArray = rearImage.getValue().getByteArray(0, rearImageSize.getValue());
			}
			
			// Missing text fields become empty strings instead of null.
			String strIssuingAuthority = (issuingAuthority.getValue() != null) ? issuingAuthority.getValue().getString(0) : "";
			String strDateOfIssue = (dateOfIssue.getValue() != null) ? dateOfIssue.getValue().getString(0) : "";
			String strEndorsements = (endorsements.getValue() != null) ? endorsements.getValue().getString(0) : "";
			String strTaxExitRequirements = (taxExitRequirements.getValue() != null) ? taxExitRequirements.getValue().getString(0) : "";
			String strPersonalizationTime = (personalizationTime.getValue() != null) ? personalizationTime.getValue().getString(0) : "";
			String strSerialNumberOfPersonalizationSystem = (serialNumberOfPersonalizationSystem.getValue() != null) ? 
					serialNumberOfPersonalizationSystem.getValue().getString(0) : "" ;
			//Save everything in an DocumentDetails object
			DocumentDetails documentDetails = new DocumentDetails(strIssuingAuthority, strDateOfIssue, otherPeopleNamesArrayString, strEndorsements, 
					strTaxExitRequirements, frontImageArray, rearImageArray, strPersonalizationTime, strSerialNumberOfPersonalizationSystem); 
			
			return documentDetails;
		}
		finally
		{
			// The data handle is released whether construction succeeded or threw, and its result
			// code is not checked.
			if (dataHandle != null)
			{
				NATIVEINSTANCE.EPassFree(dataHandle.getValue());
			}
		}
	}
	
	/**
	 * Read all mandatory IDL text elements from the rawData of a data group.
	 */
	IDLTextElements getIDLMandatoryTextElements(byte[] rawData) throws EPassException {
		
		// Parses the mandatory IDL text fields from raw bytes. The handle holder sits outside the
		// try so that finally can release it.
		PointerByReference dataHandle = new PointerByReference();	
		
		try
		{
			PointerByReference familyName = new PointerByReference();
			PointerByReference givenNames = new PointerByReference();
			PointerByReference dateOfBirth = new PointerByReference();
			PointerByReference dateOfIssue = new PointerByReference();
			PointerByReference dateOfExpiry = new PointerByReference();
			PointerByReference issuingCountry = new PointerByReference();
			PointerByReference issuingAuthority = new PointerByReference();
			PointerByReference licenseNumber = new PointerByReference();
			PointerByReference categories = new PointerByReference();
			
			IntByReference familyNameSize = new IntByReference();
			IntByReference givenNamesSize = new IntByReference();
			IntByReference dateOfBirthSize = new IntByReference();
			IntByReference dateOfIssueSize = new IntByReference();
			IntByReference dateOfExpirySize = new IntByReference();
			IntByReference issuingCountrySize = new IntByReference();
			IntByReference issuingAuthoritySize = new IntByReference();
			IntByReference licenseNumberSize = new IntByReference();
			IntByReference categoriesSize = new IntByReference();
			IntByReference categoriesCount = new IntByReference();
			
			// Categories come back last as count, pointer array and size, in that order, followed
			// by the data handle.
			throwIfFail(NATIVEINSTANCE.EPassGetIDLMandatoryTextElements(rawData.length, rawData,
					familyNameSize, familyName,
					givenNamesSize, givenNames,
					dateOfBirthSize, dateOfBirth,
					dateOfIssueSize, dateOfIssue,
					dateOfExpirySize, dateOfExpiry,
					issuingCountrySize, issuingCountry,
					issuingAuthoritySize, issuingAuthority,
					licenseNumberSize, licenseNumber,
					categoriesCount, categories, categoriesSize,
					dataHandle));
			
			// load the UTF-8 encoding for JNA
			System.setProperty("jna.encoding", "UTF-8");
			
			String [] categoriesArray = null;
			// A category count of 0 leaves the categories array null; a count of 3 yields three
			// strings, in native order.
			if(categoriesCount.getValue() > 0)
			{
				Pointer categoriesPtr = categories.getValue();
				int categoriesCount_int = categoriesCount.getValue();
				Pointer[] categoriesPtrArray = categoriesPtr.getPointerArray(0, categoriesCount_int);
				categoriesArray = new String[categoriesCount_int];
				
				for(int i = 0; i < categoriesPtrArray.length; i++)
				{
					categoriesArray[i] = categoriesPtrArray[i].getString(0);
				}
			}
			
			// Each text field defaults to an empty string when the native side provides no
			// pointer.
			String strFamilyName = (familyName.getValue() != null) ? familyName.getValue().getString(0) : "";
			String strGivenNames = (givenNames.getValue() != null) ? givenNames.getValue().getString(0) : "";
			String strDateOfBirth = (dateOfBirth.getValue() != null) ? dateOfBirth.getValue().getString(0) : "";
			String strDateOfIssue = (dateOfIssue.getValue() != null) ? dateOfIssue.getValue().getString(0) : "";
			String strDateOfExpiry = (dateOfExpiry.getValue() != null) ? dateOfExpiry.getValue().getString(0) : "";
			String strIssuingCountry = (issuingCountry.getValue() != null) ? issuingCountry.getValue().getString(0) : "";
			String strIssuingAuthority = (issuingAuthority.getValue() != null) ? issuingAuthority.getValue().getString(0) : "";
			String strLicenseNumber = (licenseNumber.getValue() != null) ? licenseNumber.getValue().getString(0) : "";
			
			IDLTextElements textElements = new IDLTextElements(strFamilyName,
					strGivenNames,
					strDateOfBirth,
					strDateOfIssue,
					strDateOfExpiry,
					strIssuingCountry,
					strIssuingAuthority,
					strLicenseNumber,
					categoriesArray); 
			
			return textElements;
		}
		
		finally{
			if (dataHandle != null)
			{
				// Freed even on failure; the release result is ignored so that it cannot hide the
				// original exception.
				NATIVEINSTANCE.EPassFree(dataHandle.getValue());
			}
		}
	}
	
	/**
	 * Returns the EU IDL text elements.
	 */
	EUIDLTextElements getEUIDLTextElements(byte[] rawData) throws EPassException {
		
		// Parses EU IDL text elements with the same single-call and release-in-finally pattern as
		// the other IDL parsers.
		PointerByReference dataHandle = new PointerByReference();	
		
		try
		{
			PointerByReference typeApprovalNumber = new PointerByReference();
			PointerByReference issuingMemberState = new PointerByReference();
			PointerByReference surname = new PointerByReference();
			PointerByReference otherNames = new PointerByReference();
			PointerByReference dateOfBirth = new PointerByReference();
			PointerByReference placeOfBirth = new PointerByReference();
			PointerByReference nationality = new PointerByReference();
			PointerByReference gender = new PointerByReference();
			PointerByReference dateOfIssue = new PointerByReference();
			PointerByReference dateOfExpiry = new PointerByReference();
			PointerByReference issuingAuthority = new PointerByReference();
			PointerByReference administrativeNumber = new PointerByReference();
			PointerByReference documentNumber = new PointerByReference();
			PointerByReference placeOfResidence = new PointerByReference();
			PointerByReference categories = new PointerByReference();
			
			IntByReference typeApprovalNumberSize = new IntByReference();
			IntByReference issuingMemberStateSize = new IntByReference();
			IntByReference surnameSize = new IntByReference();
			IntByReference otherNamesSize = new IntByReference();
			IntByReference dateOfBirthSize = new IntByReference();
			IntByReference placeOfBirthSize = new IntByReference();
			IntByReference nationalitySize = new IntByReference();
			IntByReference genderSize = new IntByReference();
			IntByReference dateOfIssueSize = new IntByReference();
			IntByReference dateOfExpirySize = new IntByReference();
			IntByReference issuingAuthoritySize = new IntByReference();
			IntByReference administrativeNumberSize = new IntByReference();
			IntByReference documentNumberSize = new IntByReference();
			IntByReference placeOfResidenceSize = new IntByReference();
			IntByReference categoriesSize = new IntByReference();
			IntByReference categoriesCount = new IntByReference();
			
			// Fourteen size and pointer pairs are followed by the categories triple and the data
			// handle; each holder's position must match the native signature.
			throwIfFail(NATIVEINSTANCE.EPassGetEUIdlTextElements(rawData.length, rawData,
					typeApprovalNumberSize, typeApprovalNumber, 
					issuingMemberStateSize, issuingMemberState,
					surnameSize, surname,
					otherNamesSize, otherNames,
					dateOfBirthSize, dateOfBirth,
					placeOfBirthSize, placeOfBirth,
					nationalitySize, nationality,
					genderSize, gender,
					dateOfIssueSize, dateOfIssue,
					dateOfExpirySize, dateOfExpiry,
					issuingAuthoritySize, issuingAuthority,
					administrativeNumberSize, administrativeNumber,
					documentNumberSize, documentNumber,
					placeOfResidenceSize, placeOfResidence,
					categoriesCount, categories, categoriesSize,
					dataHandle));
			
			// load the UTF-8 encoding for JNA
			System.setProperty("jna.encoding", "UTF-8");
			
			String [] categoriesArray = null;
			// Categories are the only multi-valued field here and stay null when the count is 0.
			if(categoriesCount.getValue() > 0)
			{
				Pointer categoriesPtr = categories.getValue();
				int categoriesCount_int = categoriesCount.getValue();
				Pointer[] categoriesPtrArray = categoriesPtr.getPointerArray(0, categoriesCount_int);
				categoriesArray = new String[categoriesCount_int];
				
				for(int i = 0; i < categoriesPtrArray.length; i++)
				{
					categoriesArray[i] = categoriesPtrArray[i].getString(0);
				}
			}
			
			String strTypeApprovalNumber = (typeApprovalNumber.getValue() != null) ? typeApprovalNumber.getValue().getString(0) : "";
			String strIssuingMemberState = (issuingMemberState.getValue() != null) ? issuingMemberState.getValue().getString(0) : "";
			String strSurname = (surname.getValue() != null) ? surname.getValue().getString(0) : "";
			// Unlike in getPersonalDetails, other names arrive here as a single string and not as
			// an array.
			String strOtherNames = (otherNames.getValue() != null) ? otherNames.getValue().getString(0) : "";
			String strDateOfBirth = (dateOfBirth.getValue() != null) ? dateOfBirth.getValue().getString(0) : "";
			String strPlaceOfBirth = (placeOfBirth.getValue() != null) ? placeOfBirth.getValue().getString(0) : "";
			String strNationality = (nationality.getValue() != null) ? nationality.getValue().getString(0) : "";
			String strGender = (gender.getValue() != null) ? gender.getValue().getString(0) : "";
			String strDateOfIssue = (dateOfIssue.getValue() != null) ? dateOfIssue.getValue().getString(0) : "";
			String strDateOfExpiry = (dateOfExpiry.getValue() != null) ? dateOfExpiry.getValue().getString(0) : "";
			String strIssuingAuthority = (issuingAuthority.getValue() != null) ? issuingAuthority.getValue().getString(0) : "";
			String strAdministrativeNumber = (administrativeNumber.getValue() != null) ? administrativeNumber.getValue().getString(0) : "";
			String strDocumentNumber = (documentNumber.getValue() != null) ? documentNumber.getValue().getString(0) : "";
			String strPlaceOfResidence = (placeOfResidence.getValue() != null) ? placeOfResidence.getValue().getString(0) : "";
						
			// Every argument is a Java copy, so the handle can be released afterwards.
			EUIDLTextElements textElements = new EUIDLTextElements(strTypeApprovalNumber,
					strIssuingMemberState,
					strSurname,
					strOtherNames,
					strDateOfBirth,
					strPlaceOfBirth,
					strNationality,
					strGender,
					strDateOfIssue,
					strDateOfExpiry,
					strIssuingAuthority,
					strAdministrativeNumber,
					strDocumentNumber,
					strPlaceOfResidence,
					categoriesArray);
			
			return textElements;
		}
		
		finally{
			if (dataHandle != null)
			{
				// The release runs on both the success and the exception path.
				NATIVEINSTANCE.EPassFree(dataHandle.getValue());
			}
		}
	}
	
	
	/**
	 * Returns information about the document holder.
	 */
	LicenseHolderDetails getIDLOptionalLicenseHolderDetails(byte[] rawData) throws EPassException {
		
		// Parses optional license-holder details. Gender, height and weight come back as integers;
		// the remaining fields come back as strings.
		PointerByReference dataHandle = new PointerByReference();	
		
		try
		{
			PointerByReference eyeColor = new PointerByReference();
			PointerByReference hairColor = new PointerByReference();
			PointerByReference placeOfBirth = new PointerByReference();
			PointerByReference normalPlaceOfResidence = new PointerByReference();
			
			IntByReference intRefGender = new IntByReference();
			IntByReference intRefHeight = new IntByReference();
			IntByReference intRefWeight = new IntByReference();
			IntByReference eyeColorSize = new IntByReference();
			IntByReference hairColorSize = new IntByReference();
			IntByReference placeOfBirthSize = new IntByReference();
			IntByReference normalPlaceOfResidenceSize = new IntByReference();
			
			// Gender, height and weight are plain integer outputs with no data-handle memory
			// behind them; the string fields have size and pointer pairs.
			throwIfFail(NATIVEINSTANCE.EPassGetIDLOptionalLicenseHolderDetails(rawData.length, rawData,
					intRefGender, intRefHeight, intRefWeight,
					eyeColorSize, eyeColor,
					hairColorSize, hairColor,
					placeOfBirthSize, placeOfBirth,
					normalPlaceOfResidenceSize, normalPlaceOfResidence,
					dataHandle)); 
			
			// load the UTF-8 encoding for JNA
			System.setProperty("jna.encoding", "UTF-8");
			
			String strEyeColor = (eyeColor.getValue() != null) ? eyeColor.getValue().getString(0) : "";
			String strHairColor = (hairColor.getValue() != null) ? hairColor.getValue().getString(0) : "";
			String strPlaceOfBirth = (placeOfBirth.getValue() != null) ? placeOfBirth.getValue().getString(0) : "";
			String strNormalPlaceOfResidence = (normalPlaceOfResidence.getValue() != null) ? normalPlaceOfResidence.getValue().getString(0) : "";
			
			// The gender value is mapped through the Gender ordinal, and an out-of-range value
			// throws. Height and weight are passed through without conversion.
			Gender gender = Gender.values()[intRefGender.getValue()];
			int height = intRefHeight.getValue();
			int weight = intRefWeight.getValue();
			
			// The result object holds only Java copies.
			LicenseHolderDetails holderDetails = new LicenseHolderDetails(gender, height, weight, strEyeColor, strHairColor, strPlaceOfBirth, strNormalPlaceOfResidence); 
			
			return holderDetails;
		}
		
		finally{
			if (dataHandle != null)
			{
				// The release runs in finally, and its result is ignored.
				NATIVEINSTANCE.EPassFree(dataHandle.getValue());
			}
		}
	}
		
	/**
	 * Returns additional information about the document issuing authority.
	 */	
	IssuingAuthorityDetails getIDLOptionalIssuingAuthorityDetails(byte[] rawData) throws EPassException {
		
		// Parses optional issuing-authority details. Three integer identifiers come back directly,
		// and the administrative number comes back as a string.
		PointerByReference dataHandle = new PointerByReference();	
		
		try
		{
			PointerByReference administrativeNumber = new PointerByReference();
			IntByReference administrativeNumberSize = new IntByReference();
			IntByReference intRefDocumentDiscriminator = new IntByReference();
			IntByReference intRefDataDiscriminator = new IntByReference();
			IntByReference intRefIssuerIDNumber = new IntByReference();			
			
			// Only the administrative number uses a size and pointer pair; the three discriminator
			// and ID outputs are plain integers.
			throwIfFail(NATIVEINSTANCE.EPassGetIDLOptionalIssuingAuthorityDetails(rawData.length, rawData,
					administrativeNumberSize, administrativeNumber,
					intRefDocumentDiscriminator,
					intRefDataDiscriminator,
					intRefIssuerIDNumber, 
					dataHandle));
			
			// load the UTF-8 encoding for JNA
			System.setProperty("jna.encoding", "UTF-8");
			
			// A missing administrative number becomes an empty string.
			String strAdministrativeNumber = (administrativeNumber.getValue() != null) ? administrativeNumber.getValue().getString(0) : "";
			int documentDiscriminator = intRefDocumentDiscriminator.getValue();
			int dataDiscriminator = intRefDataDiscriminator.getValue();
			int issuerIDNumber = intRefIssuerIDNumber.getValue();
			
			IssuingAuthorityDetails authorityDetails = new IssuingAuthorityDetails(strAdministrativeNumber, documentDiscriminator, dataDiscriminator, issuerIDNumber);
			return authorityDetails;
		}
		
		finally{
			if (dataHandle != null)
			{
				// Released in finally, like the other parsers.
				NATIVEINSTANCE.EPassFree(dataHandle.getValue());
			}
		}
	}	
	
	/**** Passive Authentication ****/
	//Configure and change the passive authentication mode on-the-fly.
	void setPassiveAuthenticationMode(PassiveAuthenticationMode mode) throws EPassException {
		// LocalStorage starts local-storage passive authentication. Disabled, and any other mode,
		// both clear the passive authentication interface.
		if(mode == PassiveAuthenticationMode.LocalStorage)
		{
			throwIfFail(NATIVEINSTANCE.EPassInitPassiveAuthenticationLocalStorage());
		}
		else if(mode == PassiveAuthenticationMode.Disabled)
		{
			throwIfFail(NATIVEINSTANCE.EPassClearPassiveAuthenticationInterface());
		}
		else
		{
			throwIfFail(NATIVEINSTANCE.EPassClearPassiveAuthenticationInterface());
		}
	}
	
	//Check the signature of an ePassport data group or data file.
	FileAuthenticationResults checkFileSignature(Passport passport, FileType file) throws EPassException {
		IntByReference intRefDocumentSignerTrustStatus = new IntByReference();
		IntByReference intRefDocumentSignerCertificateSignatureCheck = new IntByReference();
		IntByReference intRefFileSignatureCheck = new IntByReference();
		IntByReference intRefFileMessageDigestCheck = new IntByReference();
		IntByReference intRefDocumentSignerCertificateValidity = new IntByReference();
		IntByReference intRefCountrySignerCertificateValidity = new IntByReference();
		
		// The passport handle and the file ordinal select what is checked. The six outputs are raw
		// result values that are converted below.
		throwIfFail(NATIVEINSTANCE.EPassCheckFileSignature(passport.getHandle(), file.ordinal(), 0, intRefDocumentSignerTrustStatus,
			intRefDocumentSignerCertificateSignatureCheck, intRefFileSignatureCheck, intRefFileMessageDigestCheck, 
			intRefDocumentSignerCertificateValidity, intRefCountrySignerCertificateValidity));
		
		// Each raw value is mapped through an enum ordinal. AuthenticationResult covers the four
		// check outcomes, CertificateValidity covers the two validity values, and an out-of-range
		// value throws.
		AuthenticationResult documentSignerTrustStatus = AuthenticationResult.values()[intRefDocumentSignerTrustStatus.getValue()];
		AuthenticationResult documentSignerCertificateSignatureCheck = AuthenticationResult.values()[intRefDocumentSignerCertificateSignatureCheck.getValue()];
		AuthenticationResult fileSignatureCheck = AuthenticationResult.values()[intRefFileSignatureCheck.getValue()];
		AuthenticationResult fileMessageDigestCheck = AuthenticationResult.values()[intRefFileMessageDigestCheck.getValue()];
		CertificateValidity documentSignerCertificateValidity = CertificateValidity.values()[intRefDocumentSignerCertificateValidity.getValue()];
		CertificateValidity countrySignerCertificateValidity = CertificateValidity.values()[intRefCountrySignerCertificateValidity.getValue()];
		
		FileAuthenticationResults fileAuthenticationResults = new FileAuthenticationResults(documentSignerTrustStatus, 
				documentSignerCertificateSignatureCheck, fileSignatureCheck, fileMessageDigestCheck, 
				documentSignerCertificateValidity, countrySignerCertificateValidity);
		
		return fileAuthenticationResults;
	}
	
	//Check the signature of an ePassport file and verify it against the provided CSCA certificates
	FileAuthenticationResults checkFileSignature(Passport passport, FileType file, RawCertificate[] certificates) throws EPassException {
		IntByReference intRefDocumentSignerTrustStatus = new IntByReference();
		IntByReference intRefDocumentSignerCertificateSignatureCheck = new IntByReference();
		IntByReference intRefFileSignatureCheck = new IntByReference();
		IntByReference intRefFileMessageDigestCheck = new IntByReference();
		IntByReference intRefDocumentSignerCertificateValidity = new IntByReference();
		IntByReference intRefCountrySignerCertificateValidity = new IntByReference();
		
		// Each certificate's bytes are copied into a separate native Memory block. The resulting
		// Pointer array is passed as an array of buffer pointers, whose blocks stay referenced by
		// this array until the native call returns.
		Pointer[] dataBufferPtr = new Pointer[certificates.length];
		for(int i = 0; i < dataBufferPtr.length; i++)
		{
			byte[] tmpArray = certificates[i].getRawData();
			dataBufferPtr[i] = new Memory(tmpArray.length);
			dataBufferPtr[i].write(0, tmpArray, 0, tmpArray.length );
		}
		
		// native array holding the size of each certificate
		Pointer integerArraySizes = new Memory(certificates.length * Native.getNativeSize(Double.TYPE));
		for(int dloop = 0; dloop < certificates.length; dloop++)
		{
			// Each length is written as a native int at index times the int size. For three
			// certificates of 900, 1200 and 850 bytes, the values 900, 1200 and 850 are written at
			// byte offsets 0, 4 and 8.
			integerArraySizes.setInt(dloop * Native.getNativeSize(Integer.TYPE), certificates[dloop].getRawData().length);
		}
		
		// The certificate count, buffer pointers and size array must agree; all three come from
		// the same certificates array.
		throwIfFail(NATIVEINSTANCE.EPassCheckFileSignatureWithCSCACertificates(passport.getHandle(), file.ordinal(), 
				certificates.length, dataBufferPtr, integerArraySizes,
				intRefDocumentSignerTrustStatus, intRefDocumentSignerCertificateSignatureCheck,
				intRefFileSignatureCheck, intRefFileMessageDigestCheck, intRefDocumentSignerCertificateValidity,
				intRefCountrySignerCertificateValidity));
		
		// The results are converted exactly as in the overload without certificates.
		AuthenticationResult documentSignerTrustStatus = AuthenticationResult.values()[intRefDocumentSignerTrustStatus.getValue()];
		AuthenticationResult documentSignerCertificateSignatureCheck = AuthenticationResult.values()[intRefDocumentSignerCertificateSignatureCheck.getValue()];
		AuthenticationResult fileSignatureCheck = AuthenticationResult.values()[intRefFileSignatureCheck.getValue()];
		AuthenticationResult fileMessageDigestCheck = AuthenticationResult.values()[intRefFileMessageDigestCheck.getValue()];
		CertificateValidity documentSignerCertificateValidity = CertificateValidity.values()[intRefDocumentSignerCertificateValidity.getValue()];
		CertificateValidity countrySignerCertificateValidity = CertificateValidity.values()[intRefCountrySignerCertificateValidity.getValue()];
		
		FileAuthenticationResults fileAuthenticationResults = new FileAuthenticationResults(documentSignerTrustStatus, 
				documentSignerCertificateSignatureCheck, fileSignatureCheck, fileMessageDigestCheck, 
				documentSignerCertificateValidity, countrySignerCertificateValidity);
		
		return fileAuthenticationResults;
	}
	
	//Get the certificate of the document signer and the raw data of the certificate's signer
	RawCertificate getDocumentSignerCertificate(Passport passport, FileType file) throws EPassException {
		IntByReference intRefCertBufferSize = new IntByReference();
		PointerByReference ptrRefCertBuffer = new PointerByReference();
		IntByReference intRefSignerBufferSize = new IntByReference();
		PointerByReference ptrRefSignerBuffer = new PointerByReference();
		
		// This call returns two buffers but no data handle, so nothing is passed to EPassFree
		// afterwards.
		throwIfFail(NATIVEINSTANCE.EPassGetDocumentSignerCertificate(passport.getHandle(), file.ordinal(), intRefCertBufferSize, ptrRefCertBuffer, 
				intRefSignerBufferSize, ptrRefSignerBuffer));
		
		// extract buffer from pointer data type
		byte[] byteArrayCert = ptrRefCertBuffer.getValue().getByteArray(0, intRefCertBufferSize.getValue());
		// The signer bytes are copied using their own size output, independently of the
		// certificate buffer.
		byte[] byteArraySigner = ptrRefSignerBuffer.getValue().getByteArray(0, intRefSignerBufferSize.getValue());
		
		// The certificate bytes and the signer bytes are returned together in one RawCertificate.
		return new RawCertificate(byteArrayCert, byteArraySigner);
	}
	
	//Check the hash value of a data group or data file.
	AuthenticationResult checkDataGroupHash(Passport passport, int datagroup) throws EPassException {
		IntByReference authResult = new IntByReference();
		// The data group number is passed as given, and the native result is mapped through the
		// AuthenticationResult ordinal.
		throwIfFail(NATIVEINSTANCE.EPassCheckDatagroupHash(passport.getHandle(), datagroup, authResult));
		return AuthenticationResult.values()[authResult.getValue()];
	}
	
	/**** Terminal Authentication ****/
	//set the terminal verifier for an ePassport connection
	void setTerminalAuthenticationMode(TerminalAuthenticationMode mode) throws EPassException {
		// Mirrors setPassiveAuthenticationMode: LocalStorage initializes local storage, and every
		// other mode clears the terminal authentication interface.
		if(mode == TerminalAuthenticationMode.LocalStorage)
		{
			throwIfFail(NATIVEINSTANCE.EPassInitTerminalAuthenticationLocalStorage());
		}
		else if(mode == TerminalAuthenticationMode.Disabled)
		{
			throwIfFail(NATIVEINSTANCE.EPassClearTerminalAuthenticationInterface());
		}
		else
		{
			throwIfFail(NATIVEINSTANCE.EPassClearTerminalAuthenticationInterface());
		}
	}
	
	/**
	 * Runs terminal authentication on the connected passport. The outcome is reported only through
	 * the result code, with no output values.
	 */
	void performTerminalAuthentication(Passport passport) throws EPassException {
		throwIfFail(NATIVEINSTANCE.EPassPerformTerminalAuthentication(passport.getHandle()));
	}
	
	
	/**** Certificate and key management ****/
	//Loads certificates and private Keys from a certificate database file into the memory storage of the API.
	void loadCertificateDatabase(String filename) throws EPassException {
		// The file name goes to the native call unchanged; load errors surface as EPassException.
		throwIfFail(NATIVEINSTANCE.EPassLoadCertificateDatabase(filename));
	}
	
	//Saves certificates and private Keys into a certificate database file.
	void saveCertificateDatabase(String filename) throws EPassException {
		// Writes the native in-memory store to the named file.
		throwIfFail(NATIVEINSTANCE.EPassSaveCertificateDatabase(filename));
	}
	
	//Allows to store new Certificates in the certificate databse of the API.
	void addCertificate(Certificate cert) throws EPassException {
		
		// The certificate type selects the native add function. The reference the native side
		// returns is stored on the certificate, and setCVCertificateKey, removeCertificate,
		// getPrivateKey and child lookups later read it back.
		if(cert.getType() == CertificateType.CV)
		{
			PointerByReference ptrRefCertReference = new PointerByReference();
			throwIfFail(NATIVEINSTANCE.EPassAddCVCertificate(cert.getRawData(), cert.getRawData().length, ptrRefCertReference));
			cert.setReference(ptrRefCertReference.getValue());
		}
		else if(cert.getType() == CertificateType.X509)
		{
			PointerByReference ptrRefCertReference = new PointerByReference();
			throwIfFail(NATIVEINSTANCE.EPassAddX509Certificate(cert.getRawData(), cert.getRawData().length, ptrRefCertReference));
			cert.setReference(ptrRefCertReference.getValue());
		}
		else
		{
			// A type that is neither CV nor X509 is rejected before any native call.
			throw new EPassException("Unknown certificate type");
		}
	}
	
	//Add a private key to an known certificate.
	void setCVCertificateKey(CvCertificate cert, byte[] keyData) throws EPassException {
		// Expects a certificate whose reference has already been set by addCertificate or
		// getCvCertificate. The key bytes are sent together with their length.
		throwIfFail(NATIVEINSTANCE.EPassSetCVCertificateKey(cert.getReference(), keyData, keyData.length));
	}
	
	//Get the number of child CV certificates that can be accessed from a CV certificate.
	int getCvCertificateCount(CvCertificate parentCert) throws EPassException {
		
		if(parentCert == null)
		{
			IntByReference intRefCount = new IntByReference();
			// A null parent is sent as a native null pointer instead of a certificate reference.
			Pointer nullPtr = new Pointer(0);
			
			throwIfFail(NATIVEINSTANCE.EPassGetCVCertificateCount(nullPtr, intRefCount));
			return intRefCount.getValue();
		}
		else
		{
			IntByReference intRefCount = new IntByReference();
			// A non-null parent must carry a native reference.
			throwIfFail(NATIVEINSTANCE.EPassGetCVCertificateCount(parentCert.getReference(), intRefCount));
			return intRefCount.getValue();
		}
	}
	
	//Get the child CV certificate that can be accessed from a CV certificate.
	CvCertificate getCvCertificate(CvCertificate parentCert, int index) throws EPassException {
			
		PointerByReference ptrRefCert = new PointerByReference();
		if(parentCert == null)
		{
			Pointer nullPtr = new Pointer(0);
			// A null parent is sent as a native null pointer, as in getCvCertificateCount, so the
			// index range to use is the one that method returns for a null parent.
			throwIfFail(NATIVEINSTANCE.EPassGetCVCertificate(nullPtr, index, ptrRefCert));
		}
		else
		{
			throwIfFail(NATIVEINSTANCE.EPassGetCVCertificate(parentCert.getReference(), index, ptrRefCert));
		}
		
		Pointer ptrCert = ptrRefCert.getValue();
		// A null certificate pointer from the native side is returned as null rather than treated
		// as an error.
		if(ptrCert == null) 
		{
			return null;
		}
		else
		{
			PointerByReference ptrRefRawData = new PointerByReference();
			PointerByReference ptrRefDataHandle = new PointerByReference();
			IntByReference intRefDataSize = new IntByReference();
			
			// The raw certificate bytes sit in memory tied to a separate data handle, which is
			// released once they are copied.
			throwIfFail(NATIVEINSTANCE.EPassGetRawCertificate(ptrCert, ptrRefRawData, intRefDataSize, ptrRefDataHandle));
			
			//extract buffer from pointer
			byte[] certData = ptrRefRawData.getValue().getByteArray(0, intRefDataSize.getValue());
			throwIfFail(NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue()));
			
			// The new CvCertificate keeps the native pointer as its reference, so it can be passed
			// straight to the key, removal and child methods.
			return new CvCertificate (ptrCert, certData);
		}
	}
	
	/**
	 * Counts X509 certificates with the same null-parent rule as getCvCertificateCount.
	 */
	int getX509CertificateCount(X509Certificate parentCert) throws EPassException {
		
		if(parentCert == null)
		{
			IntByReference intRefCount = new IntByReference();
			Pointer nullPtr = new Pointer(0);
			
			throwIfFail(NATIVEINSTANCE.EPassGetX509CertificateCount(nullPtr, intRefCount));
			return intRefCount.getValue();
		}
		else
		{
			IntByReference intRefCount = new IntByReference();
			throwIfFail(NATIVEINSTANCE.EPassGetX509CertificateCount(parentCert.getReference(), intRefCount));
			return intRefCount.getValue();
		}
	}
	
	/**
	 * Fetches the X509 certificate at an index below the given parent, or with a null native
	 * parent when parentCert is null. It returns null when the native side provides no
	 * certificate.
	 */
	X509Certificate getX509Certificate(X509Certificate parentCert, int index) throws EPassException {
		
		PointerByReference ptrRefCert = new PointerByReference();
		if(parentCert == null)
		{
			Pointer nullPtr = new Pointer(0);
			throwIfFail(NATIVEINSTANCE.EPassGetX509Certificate(nullPtr, index, ptrRefCert));
		}
		else
		{
			throwIfFail(NATIVEINSTANCE.EPassGetX509Certificate(parentCert.getReference(), index, ptrRefCert));
		}
		
		Pointer ptrCert = ptrRefCert.getValue();
		if(ptrCert == null) 
		{
			return null;
		}
		else
		{
			PointerByReference ptrRefRawData = new PointerByReference();
			PointerByReference ptrRefDataHandle = new PointerByReference();
			
			IntByReference intRefDataSize = new IntByReference();
			
			// The raw bytes are copied and the data handle is freed before the wrapper is built.
			throwIfFail(NATIVEINSTANCE.EPassGetRawCertificate(ptrCert, ptrRefRawData, intRefDataSize, ptrRefDataHandle));
			
			//extract buffer from pointer
			byte[] certData = ptrRefRawData.getValue().getByteArray(0, intRefDataSize.getValue());
			throwIfFail(NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue()));
			
			// The native pointer becomes the certificate's reference for later calls.
			return new X509Certificate (ptrCert, certData);
		}
	}
	
	//Read information from a certificate.
	CertificateInformation getCertificateInformation(Certificate cert) throws EPassException {
		// The information is parsed from the certificate's raw bytes, not from its native
		// reference, so certificates that were never added can be inspected too.
		if(cert.getType() == CertificateType.CV)
		{
			PointerByReference ptrRefAuthRef = new PointerByReference();
			PointerByReference ptrRefHolderRef = new PointerByReference();
			PointerByReference ptrRefCountryCode = new PointerByReference();
			PointerByReference ptrRefEffectiveDate = new PointerByReference();
			PointerByReference ptrRefExpDate = new PointerByReference();
			PointerByReference ptrRefHashAlg = new PointerByReference();
			PointerByReference ptrRefDataHandle = new PointerByReference();
			
			IntByReference intRefTerminalType = new IntByReference();
			IntByReference intRefHolderRole = new IntByReference();
			IntByReference intRefKeyLength = new IntByReference();
			
			// The authority and holder references, country, effective and expiry dates, and hash
			// algorithm come back as strings. Terminal type, holder role and key length come back
			// as integers, and everything is tied to one data handle.
			throwIfFail(NATIVEINSTANCE.EPassGetCVCertificateInfo(cert.getRawData(), cert.getRawData().length, ptrRefAuthRef, ptrRefHolderRef, ptrRefCountryCode, 
					ptrRefEffectiveDate, ptrRefExpDate, intRefTerminalType, intRefHolderRole, ptrRefHashAlg, intRefKeyLength, ptrRefDataHandle));
			
			String authReference = (ptrRefAuthRef.getValue() != null) ? ptrRefAuthRef.getValue().getString(0) : "";
			String holderReference = (ptrRefHolderRef.getValue() != null) ? ptrRefHolderRef.getValue().getString(0) : "";
			String countryCode = (ptrRefCountryCode.getValue() != null) ? ptrRefCountryCode.getValue().getString(0) : "";
			String effectiveDate = (ptrRefEffectiveDate.getValue() != null) ? ptrRefEffectiveDate.getValue().getString(0) : "";
			String expirationDate = (ptrRefExpDate.getValue() != null) ? ptrRefExpDate.getValue().getString(0) : "";
			String hashAlgorithm = (ptrRefHashAlg.getValue() != null) ? ptrRefHashAlg.getValue().getString(0) : "";
			
			// Terminal type and holder role are mapped through their enum ordinals, and an
			// out-of-range value throws before the handle is freed.
			TerminalType terminalType = TerminalType.values()[intRefTerminalType.getValue()];
			HolderRole holderRole = HolderRole.values()[intRefHolderRole.getValue()];
			int keyLength = intRefKeyLength.getValue();
			
			// All strings were copied above, so the handle can be released before the result is
			// built.
			throwIfFail(NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue()));
			
			return new CvCertificateInformation(authReference, holderReference, countryCode, effectiveDate, expirationDate, terminalType, holderRole);
		}
		else if(cert.getType() == CertificateType.X509)
		{
			PointerByReference ptrRefCountryCode = new PointerByReference();
			PointerByReference ptrRefSubject = new PointerByReference();
			PointerByReference ptrRefIssuer = new PointerByReference();
			
			// The X509 call has no data handle, so nothing is freed on this path.
			throwIfFail(NATIVEINSTANCE.EPassGetX509CertificateInfo(cert.getRawData(), cert.getRawData().length, ptrRefSubject, ptrRefIssuer, ptrRefCountryCode));
			
			String countryCode = (ptrRefCountryCode.getValue() != null) ? ptrRefCountryCode.getValue().getString(0) : "";
			String subject = (ptrRefSubject.getValue() != null) ? ptrRefSubject.getValue().getString(0) : "";
			String issuer = (ptrRefIssuer.getValue() != null) ? ptrRefIssuer.getValue().getString(0) : "";
			return new X509CertificateInformation(subject, issuer, countryCode);
		}
		else
		{
			// Any other certificate type returns null instead of throwing, unlike addCertificate.
			return null;
		}
	}
	
	//remove a certificate from the API.
	void removeCertificate(Certificate cert) throws EPassException {
		// Uses the reference set when the certificate was added or fetched.
		throwIfFail(NATIVEINSTANCE.EPassRemoveCertificate(cert.getReference()));
	}
	
	//get the private key of a certificate.
	byte[] getPrivateKey(Certificate cert) throws EPassException {
		PointerByReference ptrRefData = new PointerByReference();
		IntByReference intRefDataSize = new IntByReference();
		PointerByReference ptrRefDataHandle = new PointerByReference();
		
		// The key bytes come back with a size and a data handle, like the other raw-buffer calls.
		throwIfFail(NATIVEINSTANCE.EPassGetPrivateKey(cert.getReference(), ptrRefData, intRefDataSize, ptrRefDataHandle));
				
		//extract buffer from pointer
		byte[] data = (ptrRefData.getValue() != null) ? ptrRefData.getValue().getByteArray(0, intRefDataSize.getValue()) : null;
		
		// A missing key pointer yields null instead of an error. The handle is released in either
		// case.
		throwIfFail(NATIVEINSTANCE.EPassFree(ptrRefDataHandle.getValue()));
		
		return data;
	}
	
	/**** Certificate Revocation List (CRL) management ****/
	void addRevocationList(RevocationList revocationList) throws EPassException {
		
		PointerByReference revocationListReference = new PointerByReference();
		// The list bytes are sent together with their length, and the native reference returned is
		// stored on the object for removeRevocationList.
		throwIfFail(NATIVEINSTANCE.EPassAddRevocationList(revocationList.getRawData(), revocationList.getRawData().length, revocationListReference));
		revocationList.setReference(revocationListReference.getValue());
	}
	
	RevocationList[] getAllRevocationLists() throws EPassException {
		
		IntByReference count = new IntByReference();
		throwIfFail(NATIVEINSTANCE.EPassGetRevocationListCount(count));
		
		// When no lists are stored, the result is null rather than an empty array;
		// getAllMasterLists returns an empty array in the same case.
		if(count.getValue() == 0)
		{
			return null;
		}
		
		RevocationList[] allRevocationLists = new RevocationList[count.getValue()];
		
		// For each index, the reference is fetched first and then the raw bytes through that
		// reference.
		for(int i=0; i < count.getValue(); i++)
		{
			PointerByReference currRevocationListReference = new PointerByReference();
			throwIfFail(NATIVEINSTANCE.EPassGetRevocationList(i, currRevocationListReference));
			
			PointerByReference data = new PointerByReference();
			IntByReference dataSize = new IntByReference();
			PointerByReference dataHandle = new PointerByReference();
			
			throwIfFail(NATIVEINSTANCE.EPassGetRawRevocationList(currRevocationListReference.getValue(), data, dataSize, dataHandle));
			
			// The bytes are copied before their data handle is released.
			byte[] rawData = data.getValue().getByteArray(0, dataSize.getValue());
			throwIfFail(NATIVEINSTANCE.EPassFree(dataHandle.getValue()));
			
			// Each returned object holds both the native reference and its own copy of the bytes,
			// so it can be passed to removeRevocationList.
			RevocationList currRevocationList = new RevocationList(currRevocationListReference.getValue(), rawData);
			allRevocationLists[i] = currRevocationList;
		}
		
		return allRevocationLists;
	}
	
	void removeRevocationList(RevocationList revocationList) throws EPassException {
		// Uses the reference set by addRevocationList or getAllRevocationLists.
		throwIfFail(NATIVEINSTANCE.EPassRemoveRevocationList(revocationList.getReference()));
	}
	
	/**** Master List management ****/
	void addMasterList(MasterList masterList) throws EPassException {
		
		PointerByReference masterListReference = new PointerByReference();
		// Same as addRevocationList: the bytes and length go in, and the native reference is
		// stored on the master list.
		throwIfFail(NATIVEINSTANCE.EPassAddMasterList(masterList.getRawData(), masterList.getRawData().length, masterListReference));
		masterList.setReference(masterListReference.getValue());
	}
	
	void removeMasterList(MasterList masterList) throws EPassException {
		// The master list must carry a reference from addMasterList or getAllMasterLists.
		throwIfFail(NATIVEINSTANCE.EPassRemoveMasterList(masterList.getReference()));
	}
	
	MasterList[] getAllMasterLists() throws EPassException {
		
		IntByReference count = new IntByReference();
		throwIfFail(NATIVEINSTANCE.EPassGetMasterListCount(count));
		
		// A count of 0 produces an empty array, and the loop body does not run.
		MasterList[] allMasterLists = new MasterList[count.getValue()]; 
		
		for(int i=0; i < count.getValue(); i++)
		{
			PointerByReference currMasterListReference = new PointerByReference();
			throwIfFail(NATIVEINSTANCE.EPassGetMasterList(i, currMasterListReference));
			
			PointerByReference data = new PointerByReference();
			IntByReference dataSize = new IntByReference();
			PointerByReference dataHandle = new PointerByReference();
			
			// The raw bytes of each master list are read through its reference and copied before
			// the handle is freed.
			throwIfFail(NATIVEINSTANCE.EPassGetRawMasterList(currMasterListReference.getValue(), data, dataSize, dataHandle));
			
			byte[] rawData = data.getValue().getByteArray(0, dataSize.getValue());
			throwIfFail(NATIVEINSTANCE.EPassFree(dataHandle.getValue()));
			
			MasterList currMasterList = new MasterList(currMasterListReference.getValue(), rawData);
			allMasterLists[i] = currMasterList;
		}
		return allMasterLists;
	}
	
	/**
	 * Returns the native description of a master list, or "---" when the native side returns no
	 * string.
	 */
	String getMasterListInfo(MasterList masterList) throws EPassException {
		PointerByReference ptrByRef = new PointerByReference();
		throwIfFail(NATIVEINSTANCE.EPassGetMasterListInfo(masterList.getReference(), ptrByRef));
		if (ptrByRef.getValue() != null)
			return ptrByRef.getValue().getString(0);
		else
			return "---";
	}
}
