/*
 * Checks the CertificateStore singleton: adding and removing X.509 and CV certificates, the roots
 * and child chains it derives from issuer names, parsed certificate information, private keys on
 * CV certificates, saving and reloading the database, rejection of bad or duplicate input, and
 * revocation and master lists. Keys and the CSCA and DS certificates are made in the first
 * makeStore call and reused, while store contents vanish with the framework restart around each
 * test.
 */
package de.lanvotia.epass;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvotia.epass.datatypes.CvCertificateInformation;
import de.lanvotia.epass.datatypes.HolderRole;
import de.lanvotia.epass.datatypes.TerminalType;
import de.lanvotia.epass.datatypes.X509CertificateInformation;
import java.nio.file.Path;
import java.security.KeyPair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateTest extends CardTest {
    static final String CSCA = "C=UT,CN=CSCA Utopia";
    static KeyPair cscaKey;
    static byte[] csca, ds;
    CertificateStore store;

    @BeforeEach
    void makeStore() throws Exception {
        store = CertificateStore.getInstance();
        // The static fields outlive test instances, so keys are generated once per class.
        if (csca == null) {
            cscaKey = Pki.ecKey();
            csca = Pki.x509(CSCA, cscaKey, null, null);
            ds = Pki.x509("C=UT,CN=DS Utopia", Pki.ecKey(), CSCA, cscaKey.getPrivate());
        }
    }

    CvCertificate[] cvChain() throws Exception {
        // Self-issued CVCA, a DV under it and a terminal under the DV. Pki.cv takes authority,
        // holder, role code, type code and two dates; the tests show role 3 as CVCA, 1 as
        // ForeignDV and 0 as Terminal, and type 1 as inspection system and 3 as signature
        // terminal.
        CvCertificate[] chain = { new CvCertificate(Pki.cv("UTCVCA00001", "UTCVCA00001", 3, 1, "240101", "270101")),
                new CvCertificate(Pki.cv("UTCVCA00001", "UTDVCA00001", 2, 1, "240201", "250201")),
                new CvCertificate(Pki.cv("UTDVCA00001", "UTTERM00001", 0, 1, "240301", "240401")) };
        for (CvCertificate cert : chain)
            store.addCertificate(cert);
        return chain;
    }

    @Test
    void addsRemovesAndWalksTheStore() throws Exception {
        X509Certificate root = new X509Certificate(csca);
        store.addCertificate(root);
        store.addCertificate(new X509Certificate(ds));
        CvCertificate[] chain = cvChain();
        chain[2].setCertificateKey(new byte[] { 7, 7, 7 });
        Certificate[] roots = store.getRootCertificates();
        // There are two roots, CVCA then CSCA, although the CSCA was added first; the DS, DV and
        // terminal appear only as children.
        assertEquals(2, roots.length);
        assertArrayEquals(chain[0].getRawData(), roots[0].getRawData());
        assertArrayEquals(csca, roots[1].getRawData());
        X509Certificate[] children = ((X509Certificate) roots[1]).getChildCertificates();
        assertArrayEquals(ds, children[0].getRawData());
        // A leaf returns null, not an empty array.
        assertNull(children[0].getChildCertificates());
        X509CertificateInformation info = children[0].getInformation();
        // Name components come back in the reverse of the order passed to Pki.x509.
        assertEquals("CN=DS Utopia,C=UT", info.getSubject());
        assertEquals("CN=CSCA Utopia,C=UT", info.getIssuer());
        assertEquals("UT", info.getCountryCode());
        assertArrayEquals(new byte[] { 7, 7, 7 }, chain[2].getPrivateKey());
        assertNull(chain[1].getPrivateKey());
        store.removeCertificate(root);
        // Removing a root clears its reference and leaves the CVCA as the only root.
        assertNull(root.getReference());
        assertEquals(1, store.getRootCertificates().length);
    }

    @Test
    void cvChainAndInformation() throws Exception {
        CvCertificate[] chain = cvChain();
        CvCertificate cvca = (CvCertificate) store.getRootCertificates()[0];
        CvCertificate dv = cvca.getChildCertificates()[0];
        assertArrayEquals(chain[1].getRawData(), dv.getRawData());
        assertArrayEquals(chain[2].getRawData(), dv.getChildCertificates()[0].getRawData());
        assertNull(dv.getChildCertificates()[0].getChildCertificates());
        assertEquals(HolderRole.CVCA, cvca.getInformation().getHolderRole());
        CvCertificateInformation info = chain[2].getInformation();
        assertEquals("UTDVCA00001", info.getAuthorityReference());
        assertEquals("UTTERM00001", info.getHolderReference());
        assertEquals("UT", info.getCountryCode());
        // Dates come back dash-separated with a four-digit year.
        assertEquals("2024-03-01", info.getEffectiveData());
        assertEquals("2024-04-01", info.getExpirationData());
        assertEquals(TerminalType.InspectionSystem, info.getTerminalType());
        assertEquals(HolderRole.Terminal, info.getHolderRole());
        // The country code comes from the holder reference's first two letters, not from the
        // authority's, which here starts with UT.
        CvCertificateInformation signature = new CvCertificate(Pki.cv("UTDVCA00001", "DETERM1", 1, 3, "240101", "250101")).getInformation();
        assertEquals(TerminalType.SignatureTerminal, signature.getTerminalType());
        assertEquals(HolderRole.ForeignDV, signature.getHolderRole());
        assertEquals("DE", signature.getCountryCode());
    }

    @Test
    void savesAndLoadsTheDatabase(@TempDir Path dir) throws Exception {
        CvCertificate[] chain = cvChain();
        chain[2].setCertificateKey(new byte[] { 1, 2, 3 });
        store.addCertificate(new X509Certificate(csca));
        String file = dir.resolve("certs.db").toString();
        store.saveCertificateDatabase(file);
        framework.finalize();
        framework.initialize();
        // The restart emptied the store, so the load below must restore everything.
        assertEquals(0, store.getRootCertificates().length);
        store.loadCertificateDatabase(file);
        Certificate[] roots = store.getRootCertificates();
        assertEquals(2, roots.length);
        CvCertificate terminal = ((CvCertificate) roots[0]).getChildCertificates()[0].getChildCertificates()[0];
        // The reload rebuilds the chain links and the terminal's private key.
        assertArrayEquals(new byte[] { 1, 2, 3 }, terminal.getPrivateKey());
        assertCode(ResultCode.FileNotFound, () -> store.loadCertificateDatabase(dir.resolve("none.db").toString()));
        java.nio.file.Files.writeString(dir.resolve("bad.db"), "CV zz\n");
        // Unparsable content gives DecodingFailed, unlike FileNotFound for a missing path.
        assertCode(ResultCode.DecodingFailed, () -> store.loadCertificateDatabase(dir.resolve("bad.db").toString()));
    }

    @Test
    void rejectsBadBytesAndDuplicates() throws Exception {
        // Bytes that no certificate, CV certificate or CRL parser accepts; each fails when added,
        // as does a certificate passed as a master list.
        byte[] noise = { 0x30, 0x03, 1, 2, 3 };
        assertCode(ResultCode.DecodingFailed, () -> store.addCertificate(new X509Certificate(noise)));
        assertCode(ResultCode.DecodingFailed, () -> store.addCertificate(new CvCertificate(noise)));
        assertCode(ResultCode.DecodingFailed, () -> store.addRevocationList(new RevocationList(noise)));
        assertCode(ResultCode.DecodingFailed, () -> store.addMasterList(new MasterList(csca)));
        store.addCertificate(new X509Certificate(csca));
        // Adding identical bytes again gives ItemExists.
        assertCode(ResultCode.ItemExists, () -> store.addCertificate(new X509Certificate(csca)));
    }

    @Test
    void revocationLists() throws Exception {
        // With no revocation lists the getter returns null, whereas master lists give an empty
        // array.
        assertNull(store.getAllRevocationLists());
        byte[] crl = Pki.crl(CSCA, cscaKey.getPrivate(), ds);
        store.addRevocationList(new RevocationList(crl));
        RevocationList[] lists = store.getAllRevocationLists();
        assertEquals(1, lists.length);
        assertArrayEquals(crl, lists[0].getRawData());
        store.removeRevocationList(lists[0]);
        assertNull(store.getAllRevocationLists());
    }

    @Test
    void masterLists() throws Exception {
        assertEquals(0, store.getAllMasterLists().length);
        KeyPair signerKey = Pki.ecKey();
        byte[] signer = Pki.x509("C=UT,CN=ML Signer", signerKey, CSCA, cscaKey.getPrivate());
        byte[] other = Pki.x509("C=AT,CN=CSCA Atlantis", Pki.ecKey(), null, null);
        // The list holds two CSCAs, ours and an unrelated self-issued one, and is signed by a
        // signer certificate issued under our CSCA.
        byte[] list = Pki.masterList(signer, signerKey.getPrivate(), csca, other);
        store.addMasterList(new MasterList(list));
        MasterList[] lists = store.getAllMasterLists();
        assertArrayEquals(list, lists[0].getRawData());
        // Summarises the certificate count and the signer's subject.
        assertEquals("CSCA master list: 2 certificates, signed by CN=ML Signer,C=UT", lists[0].getInformation());
        store.removeMasterList(lists[0]);
        assertEquals(0, store.getAllMasterLists().length);
    }
}
