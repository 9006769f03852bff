/*
 * Builds DER-encoded test artefacts with BouncyCastle from fresh P-256 keys signed with
 * SHA256withECDSA. The outputs are X.509 certificates, CRLs that revoke given certificates by
 * serial, CMS SignedData, master lists, EF.SOD and CV certificates. Certificates from x509 can be
 * passed on as signer certificates to signedData, masterList and sod, and as revoked entries to
 * crl. CV certificates are plain TLV built through Cards.tlv and carry no real signature.
 */
package de.lanvotia.epass;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Keys, X.509 and CV certificates, CRLs, master lists and EF.SOD for the tests, made with BouncyCastle. */
class Pki {
    /**
     * One day in milliseconds, used for validity windows and the CRL's next update.
     */
    static final long DAY = 86_400_000L;
    /**
     * Seeded from the clock and increased once per certificate, so certificates made in one run
     * get distinct serials. crl relies on these serials to revoke entries.
     */
    private static long serial = System.nanoTime();

    static KeyPair ecKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // Each call returns a new key pair on the secp256r1 curve.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    static ContentSigner signer(PrivateKey key) throws Exception {
        // The algorithm is ECDSA, so every signing key must be an EC key such as those from ecKey.
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    /** An X.509 certificate, DER; issuer null makes it self-signed. */
    static byte[] x509(String subject, KeyPair key, String issuer, PrivateKey issuerKey, Date from, Date to)
            throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name(issuer != null ? issuer : subject), BigInteger.valueOf(serial++), from, to,
                new X500Name(subject), key.getPublic());
        // The extension is marked critical. Only self-signed certificates are flagged as a CA.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
        // A self-signed certificate is signed with its own private key, and any other with
        // issuerKey.
        return builder.build(signer(issuer != null ? issuerKey : key.getPrivate())).getEncoded();
    }

    static byte[] x509(String subject, KeyPair key, String issuer, PrivateKey issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        // The certificate becomes valid one day before now and expires 365 days after it.
        return x509(subject, key, issuer, issuerKey, new Date(now - DAY), new Date(now + 365 * DAY));
    }

    /** A CRL of the issuer revoking the given certificates. */
    static byte[] crl(String issuer, PrivateKey key, byte[]... revoked) throws Exception {
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuer), now);
        // The next update is set 30 days ahead.
        builder.setNextUpdate(new Date(now.getTime() + 30 * DAY));
        for (byte[] cert : revoked)
            builder.addCRLEntry(new X509CertificateHolder(cert).getSerialNumber(), now, 0);
        return builder.build(signer(key)).getEncoded();
    }

    /** CMS SignedData over content of the given type, signed by the certificate's key. */
    static byte[] signedData(String type, byte[] content, byte[] signerCert, PrivateKey key) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        X509CertificateHolder holder = new X509CertificateHolder(signerCert);
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(signer(key), holder));
        generator.addCertificate(holder);
        // The true argument embeds the content inside the SignedData. The signer certificate is
        // also included in the structure.
        return generator.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier(type), content), true)
                .getEncoded();
    }

    /** A CSCA master list holding the CSCA certificates. */
    static byte[] masterList(byte[] signerCert, PrivateKey key, byte[]... cscas) throws Exception {
        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (byte[] csca : cscas)
            certs.add(Certificate.getInstance(csca));
        // The list is SEQUENCE { INTEGER 0, SET OF certificates }, signed under its own content
        // type.
        byte[] list = new DERSequence(new ASN1Encodable[] { new ASN1Integer(0), new DERSet(certs) }).getEncoded();
        return signedData("2.23.136.1.1.2", list, signerCert, key);
    }

    /** EF.SOD: tag 77 around SignedData over an LDSSecurityObject with SHA-256 hashes of the data groups. */
    static byte[] sod(Map<Integer, byte[]> datagroups, byte[] signerCert, PrivateKey key) throws Exception {
        ASN1EncodableVector hashes = new ASN1EncodableVector();
        // The TreeMap sorts the entries by data group number, so the hashes come out ascending
        // whatever order the map has.
        for (Map.Entry<Integer, byte[]> dg : new TreeMap<>(datagroups).entrySet())
            hashes.add(new DERSequence(new ASN1Encodable[] { new ASN1Integer(dg.getKey()),
                    new DEROctetString(MessageDigest.getInstance("SHA-256").digest(dg.getValue())) }));
        // The security object is SEQUENCE { version 0, SHA-256 AlgorithmIdentifier, SEQUENCE of
        // (number, digest) }.
        byte[] lds = new DERSequence(new ASN1Encodable[] { new ASN1Integer(0),
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DERSequence(hashes) }).getEncoded();
        return Cards.tlv(0x77, signedData("2.23.136.1.1.1", lds, signerCert, key));
    }

    /**
     * A CV certificate; role is the top two bits of the CHAT (3 CVCA, 2 domestic DV, 1 foreign DV,
     * 0 terminal), terminal the last arc of the CHAT OID, dates six digits YYMMDD.
     */
    static byte[] cv(String car, String chr, int role, int terminal, String from, String to) {
        // The last byte of the CHAT OID is the terminal value, cut to one byte.
        byte[] oid = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x01, 0x02, (byte) terminal };
        byte[] taOid = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x02, 0x02, 0x03 };
        return Cards.tlv(0x7F21, Cards.tlv(0x7F4E, Cards.tlv(0x5F29, new byte[] { 0 }),
                Cards.tlv(0x42, Cards.text(car)),
                Cards.tlv(0x7F49, Cards.tlv(0x06, taOid), Cards.tlv(0x86, new byte[] { 4, 1, 2 })),
                Cards.tlv(0x5F20, Cards.text(chr)),
                Cards.tlv(0x7F4C, Cards.tlv(0x06, oid), Cards.tlv(0x53, new byte[] { (byte) (role << 6 | 3) })),
                Cards.tlv(0x5F25, digits(from)), Cards.tlv(0x5F24, digits(to))),
                Cards.tlv(0x5F37, new byte[64]));
    }

    private static byte[] digits(String date) {
        byte[] d = new byte[date.length()];
        for (int i = 0; i < d.length; i++)
            d[i] = (byte) (date.charAt(i) - '0');
        return d;
    }
}
