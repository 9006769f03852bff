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
     * The callback object has to stay strongly referenced on the Java side for as long as native
     * code may call it. JNA holds nothing that keeps it from being garbage collected, and invoking
     * a collected callback takes down the process.
     */
    int EPassFrameworkInit(NativeOnLogging onLog, int maxLevel, int flags);

    /**
     * JNA binds each method to the export with exactly the same name and trusts the declared
     * parameter list. A renamed method fails to resolve, and a wrong argument count or type is not
     * detected but corrupts the call.
     */
    int EPassFrameworkDestroy();

    /**
     * Every status and count is a signed Java int. A native value of 0x80000000 or above shows up
     * negative here (0x80000000 reads as -2147483648), so compare bitwise or widen with
     * Integer.toUnsignedLong.
     */
    int EPassGetPassportReaders(/*[out]*/IntByReference pdwNumReaders, /*[out]*/PointerByReference paszReaderNames, /*[out]*/PointerByReference pdwReaderFlags);

    /**
     * Out-parameters are written by native code during the call, so read them with getValue() only
     * afterwards. A PointerByReference the callee leaves untouched still yields a null Pointer.
     */
    int EPassGetPassports(String szReader, int dwFlags, int dwContext, /*[out]*/IntByReference pdwNumReaders,
                          /*[out]*/PointerByReference pPassport, /*[out]*/PointerByReference pdwPassportFlags);

    /**
     * There is no return value here, so the only result is whatever pointer ends up in
     * pszErrorString.
     */
    void EPassGetErrorString(int dwErrorCode, PointerByReference pszErrorString);

    void EPassGetLastErrorDescription(PointerByReference pszErrorString);

    /**
     * A Pointer taken from a PointerByReference out-parameter addresses native memory that JNA
     * neither copies nor frees; this entry point takes such a pointer back.
     */
    int EPassFree(Pointer pMem);

    /**
     * hPassport is an opaque handle. After this call the Java Pointer still holds the same
     * address, and nothing on the Java side marks it as released.
     */
    int EPassFreePassport(Pointer hPassport, int dwForceDisconnect);

    int EPassInitPassport(String szReader, int dwFlags, int dwContext, PointerByReference phPassport);

    int EPassGetATR(Pointer hPassport, PointerByReference pszATR);

    int EPassSetMaxAPDUSize(Pointer hPassport, int dwSize);

    int EPassGetMaxAPDUSize(Pointer hPassport, IntByReference pdwSize);

    int EPassPerformBac(Pointer hPassport, String szMrzKey);

    /**
     * dwSecretSize travels apart from the string. JNA encodes the String in the platform default
     * charset and appends a zero byte, so the encoded byte count can differ from String.length().
     * "123456" gives 6 either way, but a non-ASCII character may take several bytes.
     */
    int EPassPerformPace(Pointer hPassport, String szSecret, int dwSecretSize);

    /**
     * JNA passes a Java boolean as a 32-bit int, 1 for true and 0 for false.
     */
    int EPassPerformBap(Pointer hPassport, String szMrzKey, boolean shortKey);

    int EPassGetPassportInfo(Pointer hPassport, IntByReference pdwVersionMajor, IntByReference pdwVersionMinor, IntByReference pdwSupportedDatagroups, /*[out]*/PointerByReference paszPassportInfo);

    int EPassPerformActiveAuthentication(Pointer hPassport);

    int EPassPerformChipAuthentication(Pointer hPassport);

    int EPassGetDatagroups(Pointer hPassport, int dwFlags, /*[out]*/IntByReference pdwFiles);

    int EPassGetFile(Pointer hPassport, int dwFile, IntByReference pdwSizeData, /*[out]*/PointerByReference ppbDataBuffer, PointerByReference paszFileInfo);

    int EPassGetDatagroup(Pointer hPassport, int dwDatagroup, IntByReference pdwSizeData, /*[out]*/PointerByReference ppbDataBuffer, PointerByReference paszFileInfo);

    int EPassInitPassiveAuthenticationLocalStorage();

    int EPassClearPassiveAuthenticationInterface();

    int EPassCheckFileSignature(Pointer hPassport, int dwFile, int dwValidationFlags, /*[out]*/IntByReference pdwValidationResult,
                                IntByReference pdwDsVerificationResult, IntByReference pdwDsSignatureCheckResult,
                                IntByReference pdwHashCheckResult, IntByReference pdwDsCertCheckResult,
                                IntByReference pdwDsCertRevocationResult);

    /**
     * JNA hands the array over as one contiguous native array of pointers; its length is not
     * passed along.
     */
    int EPassCheckFileSignatureWithCSCACertificates(Pointer hPassport, int dwFile, int dwValidationFlags, Pointer hCscaCertificate[],
                                                    Pointer certStore, /*[out]*/IntByReference pdwValidationResult,
                                                    IntByReference pdwDsVerificationResult, IntByReference pdwDsSignatureCheckResult,
                                                    IntByReference pdwHashCheckResult, IntByReference pdwDsCertCheckResult, IntByReference pdwDsCertRevocationResult);

    int EPassGetDocumentSignerCertificate(Pointer hPassport, int dwFile, /*[out]*/IntByReference pdwEncoding, PointerByReference ppbData, IntByReference pdwSize, /*[out]*/PointerByReference paszExtInfo);

    int EPassCheckDatagroupHash(Pointer hPassport, int dwDatagroup, IntByReference pdwHashCheckResult);

    int EPassInitTerminalAuthenticationLocalStorage();

    int EPassClearTerminalAuthenticationInterface();

    int EPassPerformTerminalAuthentication(Pointer hPassport);

    /**
     * JNA copies a byte[] into native memory exactly as it stands and appends no terminating zero.
     * Any terminator the native side expects has to be inside the array already.
     */
    int EPassGetMRZ(int dwFlags, byte[] szTravelDocumentNumber, /*[out]*/PointerByReference pszMRZ, PointerByReference pszMRZInfo);

    int EPassGetImage(int dwIndex, byte[] szTravelDocument, IntByReference pdwSizeData, /*[out]*/PointerByReference ppbImageData, IntByReference pdwImageType,
                      IntByReference pdwColorDepth, IntByReference pdwHorizontalResolution, /*[out]*/PointerByReference ppbImageExtInfo, PointerByReference paszImageExtendedInfo);

    int EPassGetAdditionalImage(Pointer hPassport, int dwIndex, /*[out]*/PointerByReference ppbImageData, IntByReference pdwImageType, IntByReference pdwSizeImage, IntByReference pdwImageInfo,
                                PointerByReference paszImageExtendedInfo);

    int EPassGetAdditionalPersonalDetails(int dwFlags, byte[] szTravelDocumentNumber, /*[out]*/IntByReference pdwCount,
                                          PointerByReference ppszName, IntByReference pdwSizeName,
                                          PointerByReference ppszOtherNames, IntByReference pdwCountOtherNames, IntByReference pdwSizeOtherNames,
                                          PointerByReference ppszPersonalNumber, IntByReference pdwSizePersonalNumber,
                                          PointerByReference ppszPlaceOfBirth, IntByReference pdwSizePlaceOfBirth, PointerByReference ppszPlaceOfBirthExt, IntByReference pdwSizePlaceOfBirthExt,
                                          PointerByReference ppsz1, IntByReference pdwSize1,
                                          PointerByReference ppsz2, IntByReference pdwSize2,
                                          PointerByReference ppsz3, IntByReference pdwSize3,
                                          PointerByReference ppsz4, IntByReference pdwSize4,
                                          PointerByReference ppsz5, IntByReference pdwSize5,
                                          PointerByReference ppsz6, IntByReference pdwSize6,
                                          PointerByReference ppsz7, IntByReference pdwSize7,
                                          PointerByReference ppsz8, IntByReference pdwSize8,
                                          PointerByReference ppsz9, PointerByReference ppsz10);

    int EPassGetAdditionalDocumentDetails(int dwFlags, byte[] szTravelDocumentNumber, /*[out]*/IntByReference pdwCount,
                                          PointerByReference ppszDocumentCategory, IntByReference pdwSizeDocumentCategory,
                                          PointerByReference ppszIssuingCountry, IntByReference pdwSizeIssuingCountry, PointerByReference ppszIssuingDate, IntByReference pdwSizeIssuingDate,
                                          IntByReference pdwOtherPersons, PointerByReference ppbData, IntByReference pdwSizeData,
                                          PointerByReference ppsz, IntByReference pdwSize,
                                          PointerByReference ppsz2, IntByReference pdwSize2,
                                          PointerByReference ppsz3, IntByReference pdwSize3,
                                          PointerByReference ppsz4, IntByReference pdwSize4,
                                          PointerByReference ppsz5, PointerByReference ppsz6);

    int EPassGetIDLMandatoryTextElements(int dwFlags, byte[] szTravelDocumentNumber, /*[out]*/IntByReference pdwCount,
                                         PointerByReference ppsz1, IntByReference pdwSize1,
                                         PointerByReference ppsz2, IntByReference pdwSize2,
                                         PointerByReference ppsz3, IntByReference pdwSize3,
                                         PointerByReference ppsz4, IntByReference pdwSize4,
                                         PointerByReference ppsz5, IntByReference pdwSize5,
                                         PointerByReference ppsz6, IntByReference pdwSize6,
                                         PointerByReference ppsz7, IntByReference pdwSize7,
                                         PointerByReference ppsz8, IntByReference pdwSize8,
                                         PointerByReference ppsz9, IntByReference pdwSize9,
                                         PointerByReference ppsz10);

    int EPassGetEUIdlTextElements(int dwFlags, byte[] szTravelDocumentNumber, /*[out]*/IntByReference pdwCount,
                                  PointerByReference ppsz1, IntByReference pdwSize1,
                                  PointerByReference ppsz2, IntByReference pdwSize2,
                                  PointerByReference ppsz3, IntByReference pdwSize3,
                                  PointerByReference ppsz4, IntByReference pdwSize4,
                                  PointerByReference ppsz5, IntByReference pdwSize5,
                                  PointerByReference ppsz6, IntByReference pdwSize6,
                                  PointerByReference ppsz7, IntByReference pdwSize7,
                                  PointerByReference ppsz8, IntByReference pdwSize8,
                                  PointerByReference ppsz9, IntByReference pdwSize9,
                                  PointerByReference ppsz10, IntByReference pdwSize10,
                                  PointerByReference ppsz11, IntByReference pdwSize11,
                                  PointerByReference ppsz12, IntByReference pdwSize12,
                                  PointerByReference ppsz13, IntByReference pdwSize13,
                                  PointerByReference ppsz14, IntByReference pdwSize14,
                                  PointerByReference ppsz15, IntByReference pdwSize15,
                                  PointerByReference ppsz16);

    int EPassGetIDLOptionalLicenseHolderDetails(int dwFlags, byte[] szTravelDocumentNumber, /*[out]*/IntByReference pdwCount,
                                                IntByReference pdwCategory, IntByReference pdwSizeCategory,
                                                IntByReference pdwIssuingDate, PointerByReference ppszIssuingDate, IntByReference pdwSizeIssuingDate,
                                                PointerByReference ppsz, IntByReference pdwSize,
                                                PointerByReference ppsz1, IntByReference pdwSize1,
                                                PointerByReference ppsz2, PointerByReference ppsz3);

    int EPassGetIDLOptionalIssuingAuthorityDetails(int dwFlags, byte[] szTravelDocumentNumber, /*[out]*/IntByReference pdwCount,
                                                   PointerByReference ppszCode, IntByReference pdwSizeCode,
                                                   IntByReference pdwEndDate, IntByReference pdwSizeEndDate, PointerByReference ppszEndDate);

    int EPassGetIDLImages(int dwIndex, byte[] szTravelDocument, IntByReference pdwSizeData, /*[out]*/PointerByReference ppbImageData, IntByReference pdwImageType,
                          IntByReference pdwColorDepth, IntByReference pdwHorizontalResolution, /*[out]*/PointerByReference ppbImageExtInfo, PointerByReference paszImageExtendedInfo);

    int EPassGetAdditionalIDLImage(Pointer hPassport, int dwIndex, /*[out]*/PointerByReference ppbImageData, IntByReference pdwImageType, IntByReference pdwSizeImage, IntByReference pdwImageInfo,
                                   PointerByReference paszImageExtendedInfo);

    /**
     * The array is copied at its own length, so dwSizeData must not exceed szImageData.length or
     * it describes bytes past the buffer. A 1024-byte array allows at most 1024.
     */
    int EPassConvertImage(int dwImageType, int dwTargetImageType, byte[] szImageData, int dwSizeData, /*[out]*/IntByReference pdwSizeImageData,
                          PointerByReference ppbTargetImageData, PointerByReference paszTargetExtendedImageInfo);

    int EPassLoadCertificateDatabase(String szFileName);

    int EPassSaveCertificateDatabase(String szFileName);

    /**
     * The same bound applies here: dwSizeCertificate must not exceed pbCertificate.length.
     */
    int EPassAddCVCertificate(byte[] pbCertificate, int dwSizeCertificate, /*[out]*/PointerByReference phCertificate);

    /**
     * dwSizePrivateKey is likewise bounded by pbPrivateKey.length.
     */
    int EPassSetCVCertificateKey(Pointer hCertificate, byte[] pbPrivateKey, int dwSizePrivateKey);

    int EPassGetCVCertificateCount(Pointer hCertificateStore, /*[out]*/IntByReference pdwCount);

    int EPassGetCVCertificate(Pointer hCertificateStore, int dwIndex, PointerByReference phCertificate);

    /**
     * dwSizeCertificate must not exceed pbCertificate.length.
     */
    int EPassAddX509Certificate(byte[] pbCertificate, int dwSizeCertificate, /*[out]*/PointerByReference phCertificate);

    int EPassGetX509CertificateCount(Pointer hCertificateStore, /*[out]*/IntByReference pdwCount);

    int EPassGetX509Certificate(Pointer hCertificateStore, int dwIndex, PointerByReference phCertificate);

    int EPassRemoveCertificate(Pointer hCertificate);

    int EPassGetRawCertificate(Pointer hCertificate, /*[out]*/PointerByReference ppbCertificateData, IntByReference pdwSizeCertificateData, /*[out]*/PointerByReference paszExtInfo);

    int EPassGetPrivateKey(Pointer hCertificate, PointerByReference ppbPrivateKey, IntByReference pdwSizePrivateKey, /*[out]*/PointerByReference paszPrivateKeyFormat);

    /**
     * dwSizeCertificate must not exceed pbCertificate.length.
     */
    int EPassGetCVCertificateInfo(byte[] pbCertificate, int dwSizeCertificate, /*[out]*/PointerByReference paszIssuer,
                                  PointerByReference paszSubject, PointerByReference paszSerialNumber,
                                  PointerByReference paszTsNotBefore, PointerByReference paszTsNotAfter,
                                  IntByReference pdwFlags, IntByReference pdwKeyType,
                                  PointerByReference ppbSubjectPubKey, IntByReference pdwSubjectPubKeySize, PointerByReference paszSubjectPubKeyParams);

    int EPassGetX509CertificateInfo(byte[] pbCertificate, int dwSizeCertificate, /*[out]*/PointerByReference paszIssuer,
                                    PointerByReference paszSubject, PointerByReference paszSerialNumber);

    /**
     * dwSizeRevocationList must not exceed pbRevocationList.length.
     */
    int EPassAddRevocationList(byte[] pbRevocationList, int dwSizeRevocationList, /*[out]*/PointerByReference phRevocationList);

    int EPassGetRevocationListCount(/*[out]*/IntByReference pdwCount);

    int EPassGetRevocationList(int dwIndex, /*[out]*/PointerByReference phRevocationList);

    int EPassRemoveRevocationList(Pointer hRevocationList);

    int EPassGetRawRevocationList(Pointer hRevocationList, /*[out]*/PointerByReference ppbRevocationListData, IntByReference pdwSizeRevocationListData, /*[out]*/PointerByReference paszExtInfo);

    /**
     * dwSizeMasterList must not exceed pbMasterList.length.
     */
    int EPassAddMasterList(byte[] pbMasterList, int dwSizeMasterList, /*[out]*/PointerByReference phMasterList);

    int EPassGetMasterListInfo(Pointer hMasterList, /*[out]*/PointerByReference paszMasterListInfo);

    int EPassGetMasterListCount(/*[out]*/IntByReference pdwCount);

    int EPassGetMasterList(int dwIndex, /*[out]*/PointerByReference phMasterList);

    int EPassRemoveMasterList(Pointer hMasterList);

    int EPassGetRawMasterList(Pointer hMasterList, /*[out]*/PointerByReference ppbMasterListData, IntByReference pdwSizeMasterListData, /*[out]*/PointerByReference paszExtInfo);
}
