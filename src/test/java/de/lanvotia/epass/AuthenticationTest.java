/*
 * Exercises passive, active, chip and terminal authentication on emulated cards. keys() builds one
 * PKI per class, and signedPassport writes the AA and CA public keys into DG15 and DG14, their
 * private keys into AA.key and CA.key, and an EF.SOD hashing DG1, DG14 and DG15. Each test then
 * alters card files, store contents or framework modes and checks the FileAuthenticationResults or
 * the ResultCode of the thrown EPassException.
 */
package de.lanvotia.epass;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvotia.epass.datatypes.AuthenticationResult;
import de.lanvotia.epass.datatypes.CertificateValidity;
import de.lanvotia.epass.datatypes.FileAuthenticationResults;
import de.lanvotia.epass.datatypes.FileType;
import de.lanvotia.epass.datatypes.PassiveAuthenticationMode;
import de.lanvotia.epass.datatypes.RawCertificate;
import de.lanvotia.epass.datatypes.TerminalAuthenticationMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticationTest extends CardTest {
    static final String CSCA = "C=UT,CN=CSCA Utopia";
    static final String DS = "C=UT,CN=DS Utopia";
    static final AuthenticationResult V = AuthenticationResult.Valid, I = AuthenticationResult.Invalid,
            N = AuthenticationResult.NotChecked;
    /**
     * cscaKey signs the DS, master-list signer and CRL; dsKey signs EF.SOD; aaKey and caKey back
     * Active and Chip Authentication.
     */
    static KeyPair cscaKey, dsKey, aaKey, caKey;
    static byte[] csca, ds;

    @BeforeAll
    static void keys() throws Exception {
        cscaKey = Pki.ecKey();
        dsKey = Pki.ecKey();
        aaKey = Pki.ecKey();
        caKey = Pki.ecKey();
        // With no issuer the CSCA is self-issued; the DS names CSCA as issuer and is signed by its
        // key, so it verifies up to this root.
        csca = Pki.x509(CSCA, cscaKey, null, null);
        ds = Pki.x509(DS, dsKey, CSCA, cscaKey.getPrivate());
    }

    /** A passport with DG14 and CA.key, DG15 and AA.key, and EF.SOD over DG1, DG14 and DG15 signed by the key. */
    static Path signedPassport(String name, byte[] dsCert, PrivateKey signingKey) throws Exception {
        // Cards.passport already wrote DG1 from TD3; dg1 is rebuilt the same way so its hash in
        // EF.SOD matches the card.
        Path card = Cards.passport(name);
        byte[] dg1 = Cards.dg1(Cards.TD3);
        byte[] dg14 = Cards.tlv(0x6E, Cards.tlv(0x31, Cards.tlv(0x30,
                Cards.tlv(0x06, new byte[] { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x01, 0x02 }),
                caKey.getPublic().getEncoded())));
        byte[] dg15 = Cards.tlv(0x6F, aaKey.getPublic().getEncoded());
        Cards.put(card, "DG14", dg14);
        Cards.put(card, "DG15", dg15);
        // Each private key must match the public key in DG14 or DG15; the chip and active tests
        // overwrite these files to make the protocol fail.
        Cards.put(card, "CA.key", caKey.getPrivate().getEncoded());
        Cards.put(card, "AA.key", aaKey.getPrivate().getEncoded());
        // Certificate and signing key are separate parameters so a test can sign with a key that
        // does not match the certificate.
        Cards.put(card, "EF.SOD", Pki.sod(Map.of(1, dg1, 14, dg14, 15, dg15), dsCert, signingKey));
        return card;
    }

    /**
     * The six results are compared as one list so a failure shows all of them; the digest check is
     * fixed at Valid for every caller.
     */
    static void assertResults(FileAuthenticationResults r, AuthenticationResult trust, AuthenticationResult dsSignature,
            AuthenticationResult signature, CertificateValidity dsValidity, CertificateValidity cscaValidity) {
        assertEquals(List.of(trust, dsSignature, signature, V, dsValidity, cscaValidity),
                List.of(r.getDocumentSignerTrustStatus(), r.getDocumenttSignerCertificateSignatureCheck(),
                        r.getFileSignatureCheck(), r.getFileMessageDigestCheck(),
                        r.getDocumentSignerCertificateValidity(), r.getCountrySignerCertificateValidity()));
    }

    @Test
    void passiveAuthenticationWithTheStoredCsca() throws Exception {
        // The store holds only the CSCA, which LocalStorage mode uses as trust anchor for the DS.
        signedPassport("Reader A", ds, dsKey.getPrivate());
        CertificateStore.getInstance().addCertificate(new X509Certificate(csca));
        framework.setPassiveAuthenticationMode(PassiveAuthenticationMode.LocalStorage);
        Passport passport = openWithBac("Reader A");
        assertTrue(passport.checkFileSignature(FileType.Sod).isAllValid());
        assertEquals(V, passport.checkDatagroupHash(1));
        RawCertificate signer = passport.getDocumentSignerCertificate(FileType.Sod);
        assertArrayEquals(ds, signer.getRawData());
        assertArrayEquals(new X509CertificateHolder(ds).getIssuer().getEncoded(), signer.getSignerID());
        // Lists the groups hashed in EF.SOD, not those in EF.COM.
        assertArrayEquals(new int[] { 1, 14, 15 }, passport.getDatagroupList(FileType.Sod));
        // with the mode disabled, the store's CSCA is not trusted
        framework.setPassiveAuthenticationMode(PassiveAuthenticationMode.Disabled);
        // Trust and DS-signature checks become NotChecked and CSCA validity Unknown, yet the file
        // signature still verifies with the DS key from EF.SOD.
        assertResults(openWithBac("Reader A").checkFileSignature(FileType.Sod), N, N, V,
                CertificateValidity.Valid, CertificateValidity.Unknown);
    }

    @Test
    void datagroupHashes() throws Exception {
        Path card = signedPassport("Reader A", ds, dsKey.getPrivate());
        // DG14 is overwritten after EF.SOD was built, so its hash is Invalid; DG2 has no hash in
        // EF.SOD, so it is NotChecked.
        Cards.put(card, "DG14", Cards.tlv(0x6E, new byte[] { 1 }));
        Cards.put(card, "DG2", Cards.tlv(0x75));
        Passport passport = openWithBac("Reader A");
        assertEquals(I, passport.checkDatagroupHash(14));
        assertEquals(V, passport.checkDatagroupHash(15));
        assertEquals(N, passport.checkDatagroupHash(2));
    }

    @Test
    void trustThroughAMasterListOrPassedCertificates() throws Exception {
        signedPassport("Reader A", ds, dsKey.getPrivate());
        KeyPair signerKey = Pki.ecKey();
        byte[] signer = Pki.x509("C=UT,CN=ML Signer", signerKey, CSCA, cscaKey.getPrivate());
        // The CSCA reaches the store only inside the master list.
        CertificateStore.getInstance().addMasterList(new MasterList(Pki.masterList(signer, signerKey.getPrivate(), csca)));
        framework.setPassiveAuthenticationMode(PassiveAuthenticationMode.LocalStorage);
        assertTrue(openWithBac("Reader A").checkFileSignature(FileType.Sod).isAllValid());
        framework.setPassiveAuthenticationMode(PassiveAuthenticationMode.Disabled);
        Passport passport = openWithBac("Reader A");
        assertFalse(passport.checkFileSignature(FileType.Sod).isAllValid());
        // each check of the same file uses the certificates it is given
        RawCertificate[] cscas = { new RawCertificate(csca) };
        assertTrue(passport.checkFileSignature(FileType.Sod, cscas).isAllValid());
        // a CSCA of the right name whose key did not sign the document signer
        RawCertificate[] impostor = { new RawCertificate(Pki.x509(CSCA, Pki.ecKey(), null, null)) };
        // The name matches but the key does not, so trust and DS signature are Invalid while both
        // validity periods stay Valid.
        assertResults(passport.checkFileSignature(FileType.Sod, impostor), I, I, V,
                CertificateValidity.Valid, CertificateValidity.Valid);
        // Certificates passed to a call do not persist.
        assertFalse(passport.checkFileSignature(FileType.Sod).isAllValid());
    }

    @Test
    void changedSignatureExpiredAndRevokedSigners() throws Exception {
        framework.setPassiveAuthenticationMode(PassiveAuthenticationMode.LocalStorage);
        CertificateStore.getInstance().addCertificate(new X509Certificate(csca));
        // EF.SOD is signed with an unrelated key, so only the file signature is Invalid.
        signedPassport("Forged", ds, Pki.ecKey().getPrivate());
        assertResults(openWithBac("Forged").checkFileSignature(FileType.Sod), V, V, I,
                CertificateValidity.Valid, CertificateValidity.Valid);
        long now = System.currentTimeMillis();
        // Validity ends one Pki.DAY before now, so only DS validity turns Invalid.
        byte[] expired = Pki.x509(DS, dsKey, CSCA, cscaKey.getPrivate(), new Date(now - 9 * Pki.DAY), new Date(now - Pki.DAY));
        signedPassport("Expired", expired, dsKey.getPrivate());
        assertResults(openWithBac("Expired").checkFileSignature(FileType.Sod), V, V, V,
                CertificateValidity.Invalid, CertificateValidity.Valid);
        signedPassport("Revoked", ds, dsKey.getPrivate());
        // The CRL is added only after the Forged case, which uses the same ds and would otherwise
        // also get DS validity Invalid.
        CertificateStore.getInstance().addRevocationList(new RevocationList(Pki.crl(CSCA, cscaKey.getPrivate(), ds)));
        assertResults(openWithBac("Revoked").checkFileSignature(FileType.Sod), V, V, V,
                CertificateValidity.Invalid, CertificateValidity.Valid);
    }

    @Test
    void activeAuthentication() throws Exception {
        Path card = signedPassport("Reader A", ds, dsKey.getPrivate());
        Passport passport = openWithBac("Reader A");
        passport.performActiveAuthentication();
        assertTrue(passport.getPassportInformation().getFlags().isActiveAuthenticationSupported());
        // The passport stays open; changing the card folder is enough for the next attempt to
        // fail, and without DG15 it is NotSupported.
        Cards.put(card, "AA.key", Pki.ecKey().getPrivate().getEncoded());
        assertCode(ResultCode.FunctionFailed, passport::performActiveAuthentication);
        Files.delete(card.resolve("DG15"));
        assertCode(ResultCode.NotSupported, passport::performActiveAuthentication);
    }

    @Test
    void chipAuthentication() throws Exception {
        Path card = signedPassport("Reader A", ds, dsKey.getPrivate());
        Passport passport = openWithBac("Reader A");
        passport.performChipAuthentication();
        Cards.put(card, "CA.key", Pki.ecKey().getPrivate().getEncoded());
        assertCode(ResultCode.FunctionFailed, passport::performChipAuthentication);
        // Without DG14 there is no CA public key, giving NotSupported instead of FunctionFailed.
        Files.delete(card.resolve("DG14"));
        assertCode(ResultCode.NotSupported, passport::performChipAuthentication);
    }

    @Test
    void terminalAuthentication() throws Exception {
        Path card = Cards.passport("Reader A");
        Cards.put(card, "EF.CVCA", Cards.concat(Cards.tlv(0x42, Cards.text("UTCVCA00001")), new byte[4]));
        Cards.put(card, "DG3", Cards.tlv(0x63));
        Passport passport = openWithBac("Reader A");
        // The mode is still Disabled from CardTest, so TA is not initialized.
        assertCode(ResultCode.NotInitialized, passport::performTerminalAuthentication);
        framework.setTerminalAuthenticationMode(TerminalAuthenticationMode.LocalStorage);
        CertificateStore store = CertificateStore.getInstance();
        store.addCertificate(new CvCertificate(Pki.cv("UTCVCA00001", "UTDVCA00001", 2, 1, "240101", "270101")));
        CvCertificate terminal = new CvCertificate(Pki.cv("UTDVCA00001", "UTTERM00001", 0, 1, "240101", "270101"));
        store.addCertificate(terminal);
        // The chain reaches the card's CVCA, but the terminal certificate has no private key yet.
        assertCode(ResultCode.InvalidKeyReference, passport::performTerminalAuthentication);
        CvCertificate stranger = new CvCertificate(Pki.cv("XXCVCA00001", "XXTERM00001", 0, 1, "240101", "270101"));
        store.addCertificate(stranger);
        stranger.setCertificateKey(new byte[] { 1 });
        // Only the foreign terminal has a key, and its issuer is not in the store.
        assertCode(ResultCode.BuildCertificateChainFailed, passport::performTerminalAuthentication);
        store.addCertificate(new CvCertificate(Pki.cv("XXCVCA00001", "XXCVCA00001", 3, 1, "240101", "270101")));
        // The foreign chain is now complete but ends at a CVCA other than the one EF.CVCA names.
        assertCode(ResultCode.UnknownCertificateAuthorityReference, passport::performTerminalAuthentication);
        assertCode(ResultCode.CardErrorAccessDenied, () -> passport.readDatagroup(3));
        // With the matching terminal keyed, TA succeeds and DG3, denied before, reads back as
        // written.
        terminal.setCertificateKey(new byte[] { 2 });
        passport.performTerminalAuthentication();
        assertArrayEquals(Cards.tlv(0x63), passport.readDatagroup(3));
    }
}
