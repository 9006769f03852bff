/*
 * Stand-in for the native ePassApi2 library: passive authentication of EF.SOD,
 * EF.CardSecurity and EF.ChipSecurity, data group hashes, and active, chip and terminal
 * authentication. OpenSSL does the CMS, hash, signature and key agreement work; the chip's
 * side of active and chip authentication uses its keys AA.key and CA.key.
 */
#include "epass.h"

#include <openssl/cms.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { VALID = 0, INVALID = 1, NOT_CHECKED = 2 };           /* AuthenticationResult */
enum { CERT_VALID = 0, CERT_INVALID = 1, NOT_YET_VALID = 2, UNKNOWN = 3 }; /* CertificateValidity */

/* the SignedData of a security file: EF.SOD inside tag 77, the others as they stand */
static CMS_ContentInfo *security_file(Passport *p, int file, int *rc)
{
    const char *name = file == 1 ? "EF.SOD" : file == 4 ? "EF.CardSecurity" : file == 6 ? "EF.ChipSecurity" : NULL;
    if (!name) {
        *rc = fail(InvalidParameter, "file type %d is no signed file", file);
        return NULL;
    }
    Bytes b;
    if ((*rc = card_read(p, name, &b)))
        return NULL;
    Tlv t = { 0, b.p, b.n, b.p + b.n };
    const unsigned char *q = t.v;
    CMS_ContentInfo *cms = file != 1 || tlv_outer(b.p, b.n, 0x77, &t) == OK
        ? (q = t.v, d2i_CMS_ContentInfo(NULL, &q, (long)t.len)) : NULL;
    free(b.p);
    if (!cms || OBJ_obj2nid(CMS_get0_type(cms)) != NID_pkcs7_signed || !CMS_get0_content(cms) || !*CMS_get0_content(cms)) {
        CMS_ContentInfo_free(cms);
        *rc = fail(DecodingFailed, "%s holds no signed data", name);
        return NULL;
    }
    return cms;
}

/*
 * Walks the LDSSecurityObject of EF.SOD: SEQUENCE { version, AlgorithmIdentifier,
 * SEQUENCE OF SEQUENCE { data group number, hash } }. Sets the mask of the listed data
 * groups and, for data group dg, its hash; returns OK or an error.
 */
static int sod_hashes(Passport *p, int *mask, int dg, const EVP_MD **md, Bytes *hash)
{
    int rc;
    CMS_ContentInfo *cms = security_file(p, 1, &rc);
    if (!cms)
        return rc;
    ASN1_OCTET_STRING *content = *CMS_get0_content(cms);
    const unsigned char *end = content->data + content->length;
    Tlv lds, version, algorithm, oid, list, item, number, value;
    rc = fail(DecodingFailed, "EF.SOD holds no LDS security object");
    if (tlv_read(content->data, end, &lds) == 0 && lds.tag == 0x30 && tlv_read(lds.v, lds.next, &version) == 0
            && tlv_read(version.next, lds.next, &algorithm) == 0 && tlv_read(algorithm.v, algorithm.next, &oid) == 0
            && oid.tag == 0x06 && tlv_read(algorithm.next, lds.next, &list) == 0 && list.tag == 0x30) {
        const unsigned char *o = algorithm.v;
        ASN1_OBJECT *object = d2i_ASN1_OBJECT(NULL, &o, (long)(oid.next - algorithm.v));
        *md = object ? EVP_get_digestbyobj(object) : NULL;
        ASN1_OBJECT_free(object);
        *mask = 0;
        rc = *md ? OK : fail(DecodingFailed, "EF.SOD names an unknown hash algorithm");
        for (const unsigned char *q = list.v; !rc && q < list.next; q = item.next) {
            if (tlv_read(q, list.next, &item) < 0 || tlv_read(item.v, item.next, &number) < 0 || number.len != 1
                    || tlv_read(number.next, item.next, &value) < 0 || value.tag != 0x04) {
                rc = fail(DecodingFailed, "EF.SOD lists a broken data group hash");
                break;
            }
            *mask |= 1 << (number.v[0] & 31);
            if (number.v[0] == dg) {
                hash->p = malloc(value.len);
                memcpy(hash->p, value.v, value.len);
                hash->n = value.len;
            }
        }
    }
    CMS_ContentInfo_free(cms);
    return rc;
}

int sod_datagroups(Passport *p, int *mask)
{
    const EVP_MD *md;
    Bytes none = { 0 };
    return sod_hashes(p, mask, -1, &md, &none);
}

int EPassCheckDatagroupHash(void *handle, int dg, int *result)
{
    ENTER_INIT;
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    const EVP_MD *md;
    Bytes listed = { 0 }, data;
    int mask, rc = sod_hashes(p, &mask, dg, &md, &listed);
    char name[8];
    snprintf(name, sizeof name, "DG%d", dg);
    if (rc || !listed.p || (rc = card_read(p, name, &data))) {
        *result = NOT_CHECKED;
        free(listed.p);
        return rc;
    }
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int n;
    EVP_Digest(data.p, data.n, digest, &n, md, NULL);
    *result = n == listed.n && memcmp(digest, listed.p, n) == 0 ? VALID : INVALID;
    free(data.p);
    free(listed.p);
    return OK;
}

/**** passive authentication ****/
static X509 *document_signer(CMS_ContentInfo *cms, CMS_SignerInfo **si)
{
    STACK_OF(CMS_SignerInfo) *infos = CMS_get0_SignerInfos(cms);
    *si = infos && sk_CMS_SignerInfo_num(infos) > 0 ? sk_CMS_SignerInfo_value(infos, 0) : NULL;
    STACK_OF(X509) *certs = CMS_get1_certs(cms);
    X509 *ds = NULL;
    for (int i = 0; *si && !ds && i < sk_X509_num(certs); i++)
        if (CMS_SignerInfo_cert_cmp(*si, sk_X509_value(certs, i)) == 0)
            X509_up_ref(ds = sk_X509_value(certs, i));
    sk_X509_pop_free(certs, X509_free);
    return ds;
}

static int revoked(X509 *x)
{
    Crl *crl;
    X509_REVOKED *entry;
    for (size_t i = 0; (crl = handle_nth(K_CRL, i, NULL)); i++)
        if (X509_NAME_cmp(X509_CRL_get_issuer(crl->crl), X509_get_issuer_name(x)) == 0
                && X509_CRL_get0_by_serial(crl->crl, &entry, (ASN1_INTEGER *)X509_get0_serialNumber(x)) == 1)
            return 1;
    return 0;
}

static int validity(X509 *x)
{
    if (X509_cmp_current_time(X509_get0_notBefore(x)) > 0)
        return NOT_YET_VALID;
    return X509_cmp_current_time(X509_get0_notAfter(x)) < 0 || revoked(x) ? CERT_INVALID : CERT_VALID;
}

/* the trusted CSCAs of mode LocalStorage: the store's X.509 certificates and the master lists' */
static STACK_OF(X509) *stored_cscas(void)
{
    STACK_OF(X509) *cscas = sk_X509_new_null();
    Cert *c;
    MasterList *m;
    for (size_t i = 0; g.passive_local_storage && (c = handle_nth(K_CERT, i, NULL)); i++)
        if (!c->cv && X509_up_ref(c->x509))
            sk_X509_push(cscas, c->x509);
    for (size_t i = 0; g.passive_local_storage && (m = handle_nth(K_ML, i, NULL)); i++)
        for (int k = 0; k < sk_X509_num(m->certs); k++)
            if (X509_up_ref(sk_X509_value(m->certs, k)))
                sk_X509_push(cscas, sk_X509_value(m->certs, k));
    return cscas;
}

static int check_signature(void *handle, int file, STACK_OF(X509) *cscas, int *trust, int *dsSignature,
                           int *fileSignature, int *digest, int *dsValidity, int *cscaValidity)
{
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    int rc;
    CMS_ContentInfo *cms = security_file(p, file, &rc);
    if (!cms)
        return rc;
    CMS_SignerInfo *si;
    X509 *ds = document_signer(cms, &si);
    if (!ds) {
        CMS_ContentInfo_free(cms);
        return fail(DecodingFailed, "the signed data holds no document signer certificate");
    }
    CMS_SignerInfo_set1_signer_cert(si, ds);
    *fileSignature = CMS_SignerInfo_verify(si) == 1 ? VALID : INVALID;
    /* the messageDigest attribute against the hash of the content */
    ASN1_OCTET_STRING *content = *CMS_get0_content(cms);
    X509_ALGOR *algorithm;
    CMS_SignerInfo_get0_algs(si, NULL, NULL, &algorithm, NULL);
    const EVP_MD *md = EVP_get_digestbyobj(algorithm->algorithm);
    ASN1_OCTET_STRING *attribute = CMS_signed_get0_data_by_OBJ(si, OBJ_nid2obj(NID_pkcs9_messageDigest), -3,
                                                               V_ASN1_OCTET_STRING);
    unsigned char hash[EVP_MAX_MD_SIZE];
    unsigned int n = 0;
    *digest = md && attribute && EVP_Digest(content->data, content->length, hash, &n, md, NULL)
        && (int)n == attribute->length && memcmp(hash, attribute->data, n) == 0 ? VALID : INVALID;
    X509 *csca = NULL, *named = NULL;
    for (int i = 0; !csca && i < sk_X509_num(cscas); i++) {
        X509 *candidate = sk_X509_value(cscas, i);
        if (X509_NAME_cmp(X509_get_subject_name(candidate), X509_get_issuer_name(ds)) != 0)
            continue;
        named = candidate;
        if (X509_verify(ds, X509_get0_pubkey(candidate)) == 1)
            csca = candidate;
    }
    *trust = sk_X509_num(cscas) == 0 ? NOT_CHECKED : csca ? VALID : INVALID;
    *dsSignature = csca ? VALID : named ? INVALID : NOT_CHECKED;
    *dsValidity = validity(ds);
    *cscaValidity = named ? validity(csca ? csca : named) : UNKNOWN;
    X509_free(ds);
    CMS_ContentInfo_free(cms);
    return OK;
}

int EPassCheckFileSignature(void *handle, int file, int flags, int *trust, int *dsSignature, int *fileSignature,
                            int *digest, int *dsValidity, int *cscaValidity)
{
    (void)flags;
    ENTER_INIT;
    STACK_OF(X509) *cscas = stored_cscas();
    int rc = check_signature(handle, file, cscas, trust, dsSignature, fileSignature, digest, dsValidity, cscaValidity);
    sk_X509_pop_free(cscas, X509_free);
    return rc;
}

int EPassCheckFileSignatureWithCSCACertificates(void *handle, int file, int count, const unsigned char **certs,
        const int *sizes, int *trust, int *dsSignature, int *fileSignature, int *digest, int *dsValidity,
        int *cscaValidity)
{
    ENTER_INIT;
    STACK_OF(X509) *cscas = sk_X509_new_null();
    int rc = OK;
    for (int i = 0; i < count && !rc; i++) {
        const unsigned char *q = certs[i];
        X509 *x = d2i_X509(NULL, &q, sizes[i]);
        rc = x ? OK : fail(DecodingFailed, "CSCA certificate %d does not parse", i);
        if (x)
            sk_X509_push(cscas, x);
    }
    if (!rc)
        rc = check_signature(handle, file, cscas, trust, dsSignature, fileSignature, digest, dsValidity, cscaValidity);
    sk_X509_pop_free(cscas, X509_free);
    return rc;
}

int EPassGetDocumentSignerCertificate(void *handle, int file, int *certSize, unsigned char **cert,
                                      int *signerSize, unsigned char **signer)
{
    static unsigned char *kept[2];
    ENTER_INIT;
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    int rc;
    CMS_ContentInfo *cms = security_file(p, file, &rc);
    if (!cms)
        return rc;
    CMS_SignerInfo *si;
    X509 *ds = document_signer(cms, &si);
    CMS_ContentInfo_free(cms);
    if (!ds)
        return fail(DecodingFailed, "the signed data holds no document signer certificate");
    OPENSSL_free(kept[0]);
    OPENSSL_free(kept[1]);
    kept[0] = kept[1] = NULL;
    *certSize = i2d_X509(ds, &kept[0]);
    *signerSize = i2d_X509_NAME(X509_get_issuer_name(ds), &kept[1]);
    *cert = kept[0];
    *signer = kept[1];
    X509_free(ds);
    return OK;
}

/**** active and chip authentication ****/
/* a data group the chip must hold for a protocol: a missing one means NotSupported */
static int protocol_file(Passport *p, const char *name, unsigned tag, Bytes *b, Tlv *t)
{
    int rc = card_read(p, name, b);
    if (rc == CardErrorFileNotFound)
        return fail(NotSupported, "the card holds no %s", name);
    if (!rc && (rc = tlv_outer(b->p, b->n, tag, t)))
        free(b->p);
    return rc;
}

/* the chip's private key in a PKCS#8 file */
static EVP_PKEY *chip_key(Passport *p, const char *name)
{
    Bytes b;
    if (card_raw(p, name, &b))
        return NULL;
    const unsigned char *q = b.p;
    EVP_PKEY *key = d2i_AutoPrivateKey(NULL, &q, (long)b.n);
    free(b.p);
    return key;
}

int EPassPerformActiveAuthentication(void *handle)
{
    ENTER_INIT;
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    Bytes dg15;
    Tlv t;
    int rc = protocol_file(p, "DG15", 0x6F, &dg15, &t);
    if (rc)
        return rc;
    const unsigned char *q = t.v;
    EVP_PKEY *public = d2i_PUBKEY(NULL, &q, (long)t.len), *private = chip_key(p, "AA.key");
    free(dg15.p);
    unsigned char challenge[8], signature[1024];
    size_t length = sizeof signature;
    RAND_bytes(challenge, sizeof challenge);
    EVP_MD_CTX *sign = EVP_MD_CTX_new(), *verify = EVP_MD_CTX_new();
    int ok = public && private && EVP_DigestSignInit(sign, NULL, EVP_sha256(), NULL, private) == 1
        && EVP_DigestSign(sign, signature, &length, challenge, sizeof challenge) == 1
        && EVP_DigestVerifyInit(verify, NULL, EVP_sha256(), NULL, public) == 1
        && EVP_DigestVerify(verify, signature, length, challenge, sizeof challenge) == 1;
    EVP_MD_CTX_free(sign);
    EVP_MD_CTX_free(verify);
    EVP_PKEY_free(public);
    EVP_PKEY_free(private);
    return ok ? OK : fail(FunctionFailed, "the chip's answer does not match the key in DG15");
}

/* the shared secret of a private key and a peer's public key */
static int derive(EVP_PKEY *key, EVP_PKEY *peer, unsigned char *secret, size_t *length)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    int ok = ctx && EVP_PKEY_derive_init(ctx) == 1 && EVP_PKEY_derive_set_peer(ctx, peer) == 1
        && EVP_PKEY_derive(ctx, secret, length) == 1;
    EVP_PKEY_CTX_free(ctx);
    return ok;
}

/* the chip authentication public key: the first SubjectPublicKeyInfo in DG14's SecurityInfos */
static EVP_PKEY *dg14_key(const Tlv *dg14)
{
    Tlv set, info, element;
    if (tlv_find(dg14->v, dg14->next, 0x31, &set) != 1)
        return NULL;
    for (const unsigned char *q = set.v; q < set.next && tlv_read(q, set.next, &info) == 0; q = info.next)
        for (const unsigned char *e = info.v; e < info.next && tlv_read(e, info.next, &element) == 0; e = element.next) {
            const unsigned char *k = e;
            EVP_PKEY *key = element.tag == 0x30 ? d2i_PUBKEY(NULL, &k, (long)(element.next - e)) : NULL;
            if (key)
                return key;
        }
    return NULL;
}

int EPassPerformChipAuthentication(void *handle)
{
    ENTER_INIT;
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    Bytes dg14;
    Tlv t;
    int rc = protocol_file(p, "DG14", 0x6E, &dg14, &t);
    if (rc)
        return rc;
    EVP_PKEY *public = dg14_key(&t), *private = chip_key(p, "CA.key"), *ephemeral = NULL;
    free(dg14.p);
    if (!public) {
        EVP_PKEY_free(private);
        return fail(DecodingFailed, "DG14 holds no chip authentication public key");
    }
    /* the terminal's ephemeral key on the chip key's domain parameters */
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(public, NULL);
    if (ctx && EVP_PKEY_keygen_init(ctx) == 1)
        EVP_PKEY_keygen(ctx, &ephemeral);
    EVP_PKEY_CTX_free(ctx);
    unsigned char terminal[1024], chip[1024];
    size_t terminalLength = sizeof terminal, chipLength = sizeof chip;
    int ok = ephemeral && private && derive(ephemeral, public, terminal, &terminalLength)
        && derive(private, ephemeral, chip, &chipLength)
        && terminalLength == chipLength && memcmp(terminal, chip, chipLength) == 0;
    EVP_PKEY_free(public);
    EVP_PKEY_free(private);
    EVP_PKEY_free(ephemeral);
    return ok ? OK : fail(FunctionFailed, "the chip and the terminal agreed no common secret");
}

/**** terminal authentication ****/
static int named(const Tlv *cvca, const char *reference)
{
    Tlv t;
    for (const unsigned char *q = cvca->v; q < cvca->next && *q && tlv_read(q, cvca->next, &t) == 0; q = t.next)
        if (t.tag == 0x42 && t.len == strlen(reference) && memcmp(t.v, reference, t.len) == 0)
            return 1;
    return 0;
}

/* follows the authority references from a terminal certificate to a CVCA that EF.CVCA names */
static int chain(const Tlv *cvca, Cert *c)
{
    for (int step = 0; step < 16; step++) {
        if (named(cvca, c->car))
            return OK;
        if (strcmp(c->car, c->chr) == 0)
            return fail(UnknownCertificateAuthorityReference, "the chain ends at %s, which the card does not know", c->chr);
        Cert *parent = NULL, *candidate;
        for (size_t i = 0; !parent && (candidate = handle_nth(K_CERT, i, NULL)); i++)
            if (candidate->cv && strcmp(candidate->chr, c->car) == 0)
                parent = candidate;
        if (!parent)
            return fail(BuildCertificateChainFailed, "no certificate for authority %s", c->car);
        c = parent;
    }
    return fail(BuildCertificateChainFailed, "the certificate chain is too long");
}

int EPassPerformTerminalAuthentication(void *handle)
{
    ENTER_INIT;
    if (!g.terminal_local_storage)
        return fail(NotInitialized, "terminal authentication needs mode LocalStorage");
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    Bytes b;
    int rc = card_read(p, "EF.CVCA", &b);
    if (rc)
        return rc == CardErrorFileNotFound ? fail(NotSupported, "the card holds no EF.CVCA") : rc;
    Tlv cvca = { 0, b.p, b.n, b.p + b.n };
    Cert *c;
    rc = fail(InvalidKeyReference, "no CV certificate in the store holds a private key");
    for (size_t i = 0; rc && (c = handle_nth(K_CERT, i, NULL)); i++)
        if (c->cv && c->key.p) {
            int result = chain(&cvca, c);
            rc = rc == InvalidKeyReference || result < rc ? result : rc;
        }
    free(b.p);
    if (!rc)
        p->terminal_authenticated = 1;
    return rc;
}
