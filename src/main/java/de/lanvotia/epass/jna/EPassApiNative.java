/*
 * Declares a JNA binding to a native library; with JNA's default mapping each method binds to the
 * exported function of the same name when the interface is loaded through Native.load. Inputs go
 * in as Java ints, Strings, byte arrays and Pointer handles. Results come back through the int
 * return value and through IntByReference and PointerByReference slots that the native side writes
 * and the caller reads with getValue(). Pointers written into those slots refer to native memory,
 * so bytes and text are read from them with Pointer methods such as getByteArray and getString.
 */
package de.lanvotia.epass.jna;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Java interface to the native C API<br />
 * Describes the functions exported in DLL<br />
 */
public interface EPassApiNative extends Library {
    /**
     * JNA keeps only a weak link to a callback object, so the caller must hold a strong reference
     * to onLog for as long as native code may call it; once it is garbage collected, a later
     * native call into it can crash the process.
     */
    int EPassFrameworkInit(NativeOnLogging onLog, int loggingOptions, int settings);

    /**
     * Takes no arguments, so it acts on state the native library keeps between calls rather than
     * on any handle held in Java.
     */
    int EPassFrameworkDestroy();

    /**
     * All three arguments are outputs, so pass a fresh reference object for each; reusing one
     * object for two arguments hands the native side the same address, and the second write
     * overwrites the first.
     */
    int EPassGetPassportReaders(/*[out]*/IntByReference pdwNumReaders, /*[out]*/PointerByReference paszReaderNames, /*[out]*/PointerByReference phDataHandle);

    /**
     * JNA converts szReader into a NUL-terminated native string for the duration of the call,
     * using its configured default encoding; a null String is passed as a NULL pointer.
     */
    int EPassGetPassports(String szReader, int dwShareMode, int dwUseShortIdentifiers, /*[out]*/IntByReference pdwNumPassports,
                          /*[out]*/PointerByReference paszPassportIdentifiers, /*[out]*/PointerByReference phDataHandle);

    /**
     * This returns void, so it reports no status of its own; its only result is the pointer
     * written into pszErrorString, read as text with getValue().getString(0).
     */
    void EPassGetErrorString(int dwErrorCode, PointerByReference pszErrorString);

    /**
     * Takes no error code, unlike EPassGetErrorString, so what it describes depends on state the
     * native side kept from earlier calls.
     */
    void EPassGetLastErrorDescription(PointerByReference pszErrorString);

    /**
     * hDataHandle has the same Pointer type as the phDataHandle outputs of many functions here,
     * whose getValue() yields a Pointer that can be passed straight in.
     */
    int EPassFree(Pointer hDataHandle);

    /**
     * dwDisconnectMode is a plain int passed by value; JNA does not check its range.
     */
    int EPassFreePassport(Pointer hPassport, int dwDisconnectMode);

    /**
     * getValue() on phPassport yields a Pointer, the type that the hPassport parameter of the
     * later functions takes.
     */
    int EPassInitPassport(String szIdentifier, int dwShareMode, int dwUseShortIdentifiers, PointerByReference phPassport);

    int EPassGetATR(Pointer hPassport, PointerByReference pszATR);

    /**
     * The setter takes its size by value, while EPassGetMaxAPDUSize writes its size into an
     * IntByReference; the two calls do not share a Java-side field.
     */
    int EPassSetMaxAPDUSize(Pointer hPassport, int dwSize);

    /**
     * getValue() returns a signed Java int, so a native value with its top bit set, such as
     * 0x80000000, reads as -2147483648; Integer.toUnsignedLong turns it back into 2147483648.
     */
    int EPassGetMaxAPDUSize(Pointer hPassport, IntByReference pdwSize);

    int EPassPerformBac(Pointer hPassport, String szMrzKey);

    /**
     * dwSecretType is a plain int beside the String, so nothing on the Java side ties the type
     * code to the form of szSecret.
     */
    int EPassPerformPace(Pointer hPassport, String szSecret, int dwSecretType);

    /**
     * JNA passes a Java boolean as a four-byte native int by default, writing 1 for true and 0 for
     * false.
     */
    int EPassPerformBap(Pointer hPassport, String szSecret, boolean euIdl);

    /**
     * Four separate output slots are written here; a call that returns early may leave some of
     * them unwritten, so an IntByReference keeps the value it was built with, 0 for the
     * no-argument constructor.
     */
    int EPassGetPassportInfo(Pointer hPassport, IntByReference pdwFlags, IntByReference pdwEacVersion, IntByReference pdwAccessProtocol, /*[out]*/PointerByReference phDataHandle);

    /**
     * Takes only the passport Pointer; any result comes back through the int return value.
     */
    int EPassPerformActiveAuthentication(Pointer hPassport);

    int EPassPerformChipAuthentication(Pointer hPassport);

    /**
     * dwFile goes in by value and the mask comes back through the IntByReference, a 32-bit slot
     * the native side writes once per call.
     */
    int EPassGetDatagroups(Pointer hPassport, int dwFile, /*[out]*/IntByReference pdwDatagroupMask);

    /**
     * Read the buffer with ppbDataBuffer.getValue().getByteArray(0, pdwSizeData.getValue()); with
     * a size of 120 this copies exactly 120 bytes into a Java array, and JNA adds no bounds check
     * of its own.
     */
    int EPassGetFile(Pointer hPassport, int dwFile, IntByReference pdwSizeData, /*[out]*/PointerByReference ppbDataBuffer, PointerByReference phDataHandle);

    /**
     * Shares the output shape of EPassGetFile but takes dwDatagroup in place of dwFile, so the
     * same read pattern applies to its buffer.
     */
    int EPassGetDatagroup(Pointer hPassport, int dwDatagroup, IntByReference pdwSizeData, /*[out]*/PointerByReference ppbDataBuffer, PointerByReference phDataHandle);

    /**
     * Takes no arguments, like EPassClearPassiveAuthenticationInterface, so both act on state held
     * inside the native library.
     */
    int EPassInitPassiveAuthenticationLocalStorage();

    int EPassClearPassiveAuthenticationInterface();

    /**
     * Six IntByReference outputs come back from one call; each must be its own object, because JNA
     * hands the native side one address per reference.
     */
    int EPassCheckFileSignature(Pointer hPassport, int dwFile, int dwValidationFlags, /*[out]*/IntByReference pdwDocumentSignerTrustStatus,
                                IntByReference pdwDocumentSignerCertificateSignatureCheck, IntByReference pdwFileSignatureCheck,
                                IntByReference pdwFileMessageDigestCheck, IntByReference pdwDocumentSignerCertificateValidity,
                                IntByReference pdwCountrySignerCertificateValidity);

    /**
     * JNA passes pbCertificates as a contiguous native array of pointers, one per element, but
     * dwCertificateCount travels separately, so a count above pbCertificates.length describes
     * entries past the array; three certificates need an array of three and a count of 3.
     * pdwCertificateSizes is a raw Pointer, so the caller supplies native memory, such as a JNA
     * Memory block, sized for the count.
     */
    int EPassCheckFileSignatureWithCSCACertificates(Pointer hPassport, int dwFile, int dwCertificateCount, Pointer pbCertificates[],
                                                    Pointer pdwCertificateSizes, /*[out]*/IntByReference pdwDocumentSignerTrustStatus,
                                                    IntByReference pdwDocumentSignerCertificateSignatureCheck, IntByReference pdwFileSignatureCheck,
                                                    IntByReference pdwFileMessageDigestCheck, IntByReference pdwDocumentSignerCertificateValidity, IntByReference pdwCountrySignerCertificateValidity);

    /**
     * Returns two buffers, each with its own size slot, and each buffer is read with getByteArray
     * using its own size.
     */
    int EPassGetDocumentSignerCertificate(Pointer hPassport, int dwFile, /*[out]*/IntByReference pdwSizeCertificate, PointerByReference ppbCertificate, IntByReference pdwSizeSigner, /*[out]*/PointerByReference ppbSigner);

    int EPassCheckDatagroupHash(Pointer hPassport, int dwDatagroup, IntByReference pdwHashCheckResult);

    /**
     * Takes no arguments, like EPassInitPassiveAuthenticationLocalStorage.
     */
    int EPassInitTerminalAuthenticationLocalStorage();

    int EPassClearTerminalAuthenticationInterface();

    int EPassPerformTerminalAuthentication(Pointer hPassport);

    /**
     * Here the size comes before the byte array, while EPassAddCVCertificate takes the array
     * first. JNA copies pbData into native memory for the call and back afterwards, and dwSizeData
     * must not exceed pbData.length.
     */
    int EPassGetMRZ(int dwSizeData, byte[] pbData, /*[out]*/PointerByReference pszMRZ, PointerByReference phDataHandle);

    /**
     * Takes raw bytes and writes an image count together with one set of image fields; the
     * phDataHandle it writes is the same Pointer type that EPassGetAdditionalImage takes as its
     * hDataHandle argument.
     */
    int EPassGetImage(int dwSizeData, byte[] pbData, IntByReference pdwImageCount, /*[out]*/PointerByReference ppbImageData, IntByReference pdwSizeImageData,
                      IntByReference pdwImageFormat, IntByReference pdwImageSubtype, /*[out]*/PointerByReference pszImageTimestamp, PointerByReference phDataHandle);

    /**
     * Unlike EPassGetImage, this takes no byte array; it works from a Pointer handle and a plain
     * int dwIndex, and there is no index bounds check on the Java side.
     */
    int EPassGetAdditionalImage(Pointer hDataHandle, int dwIndex, /*[out]*/PointerByReference ppbImageData, IntByReference pdwSizeImageData, IntByReference pdwImageFormat, IntByReference pdwImageSubtype,
                                PointerByReference pszImageTimestamp);

    /**
     * Most text fields come as a size slot followed by a pointer slot, so each string is read with
     * getByteArray(0, size) from that pointer. Getting one pair out of step mixes up which size
     * belongs to which field.
     */
    int EPassGetAdditionalPersonalDetails(int dwSizeData, byte[] pbData, /*[out]*/IntByReference pdwSizeFullName,
                                          PointerByReference pszFullName, IntByReference pdwCountOtherNames,
                                          PointerByReference paszOtherNames, IntByReference pdwMaxSizeOtherNames, IntByReference pdwSizePersonalNumber,
                                          PointerByReference pszPersonalNumber, IntByReference pdwSizeDateOfBirth, PointerByReference pszDateOfBirth, IntByReference pdwSizePlaceOfBirth,
                                          PointerByReference pszPlaceOfBirth, IntByReference pdwSizePermanentAddress,
                                          PointerByReference pszPermanentAddress, IntByReference pdwSizeTelephoneNumber,
                                          PointerByReference pszTelephoneNumber, IntByReference pdwSizeProfession,
                                          PointerByReference pszProfession, IntByReference pdwSizeTitle,
                                          PointerByReference pszTitle, IntByReference pdwSizePersonalSummary,
                                          PointerByReference pszPersonalSummary, IntByReference pdwSizeDocumentNumbers,
                                          PointerByReference pszDocumentNumbers, IntByReference pdwSizeCustodyInformation,
                                          PointerByReference pszCustodyInformation, IntByReference pdwSizeTdNumbers,
                                          PointerByReference pszTdNumbers, IntByReference pdwSizeProofOfCitizenship,
                                          PointerByReference ppbProofOfCitizenship, PointerByReference phDataHandle);

    /**
     * Follows the same size-then-pointer pattern as EPassGetAdditionalPersonalDetails, with a
     * count and a max-size slot before the list of names.
     */
    int EPassGetAdditionalDocumentDetails(int dwSizeData, byte[] pbData, /*[out]*/IntByReference pdwSizeIssuingAuthority,
                                          PointerByReference pszIssuingAuthority, IntByReference pdwSizeDateOfIssue,
                                          PointerByReference pszDateOfIssue, IntByReference pdwCountOtherPeopleNames, PointerByReference paszOtherPeopleNames, IntByReference pdwMaxSizeOtherPeopleNames,
                                          IntByReference pdwSizeEndorsements, PointerByReference pszEndorsements, IntByReference pdwSizeTaxExitRequirements,
                                          PointerByReference pszTaxExitRequirements, IntByReference pdwSizeFrontImage,
                                          PointerByReference ppbFrontImage, IntByReference pdwSizeRearImage,
                                          PointerByReference ppbRearImage, IntByReference pdwSizePersonalizationTime,
                                          PointerByReference pszPersonalizationTime, IntByReference pdwSizeSerialNumberOfPersonalizationSystem,
                                          PointerByReference pszSerialNumberOfPersonalizationSystem, PointerByReference phDataHandle);

    /**
     * The categories come as a count, a pointer and a single size, not one size per entry.
     */
    int EPassGetIDLMandatoryTextElements(int dwSizeData, byte[] pbData, /*[out]*/IntByReference pdwSizeFamilyName,
                                         PointerByReference pszFamilyName, IntByReference pdwSizeGivenNames,
                                         PointerByReference pszGivenNames, IntByReference pdwSizeDateOfBirth,
                                         PointerByReference pszDateOfBirth, IntByReference pdwSizeDateOfIssue,
                                         PointerByReference pszDateOfIssue, IntByReference pdwSizeDateOfExpiry,
                                         PointerByReference pszDateOfExpiry, IntByReference pdwSizeIssuingCountry,
                                         PointerByReference pszIssuingCountry, IntByReference pdwSizeIssuingAuthority,
                                         PointerByReference pszIssuingAuthority, IntByReference pdwSizeLicenseNumber,
                                         PointerByReference pszLicenseNumber, IntByReference pdwCountCategories,
                                         PointerByReference paszCategories, IntByReference pdwSizeCategories,
                                         PointerByReference phDataHandle);

    /**
     * Ends with the same count, pointer and size triple for categories as
     * EPassGetIDLMandatoryTextElements, followed by phDataHandle.
     */
    int EPassGetEUIdlTextElements(int dwSizeData, byte[] pbData, /*[out]*/IntByReference pdwSizeTypeApprovalNumber,
                                  PointerByReference pszTypeApprovalNumber, IntByReference pdwSizeIssuingMemberState,
                                  PointerByReference pszIssuingMemberState, IntByReference pdwSizeSurname,
                                  PointerByReference pszSurname, IntByReference pdwSizeOtherNames,
                                  PointerByReference pszOtherNames, IntByReference pdwSizeDateOfBirth,
                                  PointerByReference pszDateOfBirth, IntByReference pdwSizePlaceOfBirth,
                                  PointerByReference pszPlaceOfBirth, IntByReference pdwSizeNationality,
                                  PointerByReference pszNationality, IntByReference pdwSizeGender,
                                  PointerByReference pszGender, IntByReference pdwSizeDateOfIssue,
                                  PointerByReference pszDateOfIssue, IntByReference pdwSizeDateOfExpiry,
                                  PointerByReference pszDateOfExpiry, IntByReference pdwSizeIssuingAuthority,
                                  PointerByReference pszIssuingAuthority, IntByReference pdwSizeAdministrativeNumber,
                                  PointerByReference pszAdministrativeNumber, IntByReference pdwSizeDocumentNumber,
                                  PointerByReference pszDocumentNumber, IntByReference pdwSizePlaceOfResidence,
                                  PointerByReference pszPlaceOfResidence, IntByReference pdwCountCategories,
                                  PointerByReference paszCategories, IntByReference pdwSizeCategories,
                                  PointerByReference phDataHandle);

    /**
     * pdwGender, pdwHeight and pdwWeight are plain ints written in place with no pointer slot,
     * while the colour and place fields come as size and pointer pairs.
     */
    int EPassGetIDLOptionalLicenseHolderDetails(int dwSizeData, byte[] pbData, /*[out]*/IntByReference pdwGender,
                                                IntByReference pdwHeight, IntByReference pdwWeight,
                                                IntByReference pdwSizeEyeColor, PointerByReference pszEyeColor, IntByReference pdwSizeHairColor,
                                                PointerByReference pszHairColor, IntByReference pdwSizePlaceOfBirth,
                                                PointerByReference pszPlaceOfBirth, IntByReference pdwSizeNormalPlaceOfResidence,
                                                PointerByReference pszNormalPlaceOfResidence, PointerByReference phDataHandle);

    /**
     * Apart from the administrative number pair, every output is a plain int read directly with
     * getValue().
     */
    int EPassGetIDLOptionalIssuingAuthorityDetails(int dwSizeData, byte[] pbData, /*[out]*/IntByReference pdwSizeAdministrativeNumber,
                                                   PointerByReference pszAdministrativeNumber, IntByReference pdwDocumentDiscriminator,
                                                   IntByReference pdwDataDiscriminator, IntByReference pdwIssuerIDNumber, PointerByReference phDataHandle);

    /**
     * Has the same parameter list as EPassGetImage, and its phDataHandle is the type that
     * EPassGetAdditionalIDLImage takes.
     */
    int EPassGetIDLImages(int dwSizeData, byte[] pbData, IntByReference pdwImageCount, /*[out]*/PointerByReference ppbImageData, IntByReference pdwSizeImageData,
                          IntByReference pdwImageFormat, IntByReference pdwImageSubtype, /*[out]*/PointerByReference pszImageTimestamp, PointerByReference phDataHandle);

    /**
     * Mirrors EPassGetAdditionalImage: a handle plus an index, with no Java-side range check on
     * dwIndex.
     */
    int EPassGetAdditionalIDLImage(Pointer hDataHandle, int dwIndex, /*[out]*/PointerByReference ppbImageData, IntByReference pdwSizeImageData, IntByReference pdwImageFormat, IntByReference pdwImageSubtype,
                                   PointerByReference pszImageTimestamp);

    /**
     * The array is copied at its own length, so dwSizeImageData must not exceed pbImageData.length or
     * it describes bytes past the buffer. A 1024-byte array allows at most 1024.
     */
    int EPassConvertImage(int dwImageFormat, int dwSizeImageData, byte[] pbImageData, int dwTargetImageFormat, /*[out]*/IntByReference pdwSizeTargetImageData,
                          PointerByReference ppbTargetImageData, PointerByReference phDataHandle);

    /**
     * JNA converts the file name with its default string encoding, so a name whose characters fall
     * outside that encoding reaches the native side altered.
     */
    int EPassLoadCertificateDatabase(String szFileName);

    int EPassSaveCertificateDatabase(String szFileName);

    /**
     * Here the array comes before its size. JNA copies only the array's own length, so a 500-byte
     * array allows dwSizeCertificate up to 500.
     */
    int EPassAddCVCertificate(byte[] pbCertificate, int dwSizeCertificate, /*[out]*/PointerByReference phCertificate);

    /**
     * The key array is copied into native memory for the call and back out after it; the Java
     * array stays the caller's to clear.
     */
    int EPassSetCVCertificateKey(Pointer hCertificate, byte[] pbPrivateKey, int dwSizePrivateKey);

    /**
     * Takes a parent Pointer, while EPassGetRevocationListCount and EPassGetMasterListCount take
     * none.
     */
    int EPassGetCVCertificateCount(Pointer hParentCertificate, /*[out]*/IntByReference pdwCount);

    /**
     * dwIndex goes in unchecked on the Java side; any range check happens in native code.
     */
    int EPassGetCVCertificate(Pointer hParentCertificate, int dwIndex, PointerByReference phCertificate);

    /**
     * Same parameter shape as EPassAddCVCertificate, with the array first and its size second.
     */
    int EPassAddX509Certificate(byte[] pbCertificate, int dwSizeCertificate, /*[out]*/PointerByReference phCertificate);

    int EPassGetX509CertificateCount(Pointer hParentCertificate, /*[out]*/IntByReference pdwCount);

    int EPassGetX509Certificate(Pointer hParentCertificate, int dwIndex, PointerByReference phCertificate);

    /**
     * Takes the certificate Pointer only; after this call the same Java Pointer object still
     * exists but refers to whatever the native side has done with it.
     */
    int EPassRemoveCertificate(Pointer hCertificate);

    /**
     * Read the data with getByteArray using the size written to pdwSizeCertificateData.
     */
    int EPassGetRawCertificate(Pointer hCertificate, /*[out]*/PointerByReference ppbCertificateData, IntByReference pdwSizeCertificateData, /*[out]*/PointerByReference phDataHandle);

    /**
     * Uses the same pointer, size and handle output shape as EPassGetRawCertificate.
     */
    int EPassGetPrivateKey(Pointer hCertificate, PointerByReference ppbPrivateKey, IntByReference pdwSizePrivateKey, /*[out]*/PointerByReference phDataHandle);

    /**
     * Unlike the text getters above, this writes no size slots for its strings, so its string
     * pointers are read with getString(0); pdwTerminalType, pdwHolderRole and pdwKeyLength are
     * plain ints.
     */
    int EPassGetCVCertificateInfo(byte[] pbCertificate, int dwSizeCertificate, /*[out]*/PointerByReference pszAuthorityReference,
                                  PointerByReference pszHolderReference, PointerByReference pszCountryCode,
                                  PointerByReference pszEffectiveDate, PointerByReference pszExpirationDate,
                                  IntByReference pdwTerminalType, IntByReference pdwHolderRole,
                                  PointerByReference pszHashAlgorithm, IntByReference pdwKeyLength, PointerByReference phDataHandle);

    /**
     * Has no phDataHandle output, unlike EPassGetCVCertificateInfo.
     */
    int EPassGetX509CertificateInfo(byte[] pbCertificate, int dwSizeCertificate, /*[out]*/PointerByReference pszSubject,
                                    PointerByReference pszIssuer, PointerByReference pszCountryCode);

    /**
     * The array comes first and its size second, as in EPassAddCVCertificate, with the same rule
     * that the size must not exceed the array length.
     */
    int EPassAddRevocationList(byte[] pbRevocationList, int dwSizeRevocationList, /*[out]*/PointerByReference phRevocationList);

    /**
     * Takes no parent handle, so the count covers whatever the native side holds globally.
     */
    int EPassGetRevocationListCount(/*[out]*/IntByReference pdwCount);

    int EPassGetRevocationList(int dwIndex, /*[out]*/PointerByReference phRevocationList);

    int EPassRemoveRevocationList(Pointer hRevocationList);

    /**
     * Uses the same pointer, size and handle output shape as EPassGetRawCertificate.
     */
    int EPassGetRawRevocationList(Pointer hRevocationList, /*[out]*/PointerByReference ppbRevocationListData, IntByReference pdwSizeRevocationListData, /*[out]*/PointerByReference phDataHandle);

    /**
     * Same array-then-size shape as EPassAddRevocationList.
     */
    int EPassAddMasterList(byte[] pbMasterList, int dwSizeMasterList, /*[out]*/PointerByReference phMasterList);

    /**
     * Writes a single pointer slot with no size or count beside it.
     */
    int EPassGetMasterListInfo(Pointer hMasterList, /*[out]*/PointerByReference paszMasterListInfo);

    int EPassGetMasterListCount(/*[out]*/IntByReference pdwCount);

    /**
     * dwIndex is unchecked in Java, the same as in EPassGetRevocationList.
     */
    int EPassGetMasterList(int dwIndex, /*[out]*/PointerByReference phMasterList);

    int EPassRemoveMasterList(Pointer hMasterList);

    /**
     * Read the list with getByteArray using the size written to pdwSizeMasterListData.
     */
    int EPassGetRawMasterList(Pointer hMasterList, /*[out]*/PointerByReference ppbMasterListData, IntByReference pdwSizeMasterListData, /*[out]*/PointerByReference phDataHandle);
}
