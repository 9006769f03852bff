/*
 * Stand-in for the native ePassApi2 library: the certificate store (CV and X.509
 * certificates with their private keys), its database file, revocation lists and master
 * lists. OpenSSL parses the X.509 certificates, CRLs and CMS master lists.
 */
#define _GNU_SOURCE
#include "epass.h"

#include <openssl/cms.h>
#include <openssl/x509.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void bytes_copy(Bytes *b, const unsigned char *p, size_t n)
{
    b->p = malloc(n ? n : 1);
    memcpy(b->p, p, n);
    b->n = n;
}

static int same_bytes(const Bytes *b, const unsigned char *p, size_t n)
{
    return b->n == n && memcmp(b->p, p, n) == 0;
}

/* an element's value as text into out */
static void tlv_text(const Tlv *t, char *out, size_t size)
{
    size_t n = t->len < size ? t->len : size - 1;
    memcpy(out, t->v, n);
    out[n] = 0;
}

static void cert_destroy(void *obj)
{
    Cert *c = obj;
    X509_free(c->x509);
    free(c->der.p);
    free(c->key.p);
    free(c);
}

static void crl_destroy(void *obj)
{
    Crl *c = obj;
    X509_CRL_free(c->crl);
    free(c->der.p);
    free(c);
}

static void master_list_destroy(void *obj)
{
    MasterList *m = obj;
    sk_X509_pop_free(m->certs, X509_free);
    free(m->der.p);
    free(m->info);
    free(m);
}

void store_init(void)
{
    handle_set_destructor(K_CERT, cert_destroy);
    handle_set_destructor(K_CRL, crl_destroy);
    handle_set_destructor(K_ML, master_list_destroy);
}

Cert *cert_get(void *h) { return handle_get(h, K_CERT); }

/**** CV certificates ****/
typedef struct { Tlv body, car, chr, oid, chat, effective, expiry; } CvParts;

static int cv_parse(const unsigned char *p, size_t n, CvParts *cv)
{
    Tlv outer, role;
    if (!p || tlv_read(p, p + n, &outer) < 0 || outer.tag != 0x7F21 || outer.next != p + n
            || tlv_find(outer.v, outer.next, 0x7F4E, &cv->body) != 1
            || tlv_find(cv->body.v, cv->body.next, 0x42, &cv->car) != 1
            || tlv_find(cv->body.v, cv->body.next, 0x5F20, &cv->chr) != 1
            || tlv_find(cv->body.v, cv->body.next, 0x7F4C, &role) != 1
            || tlv_find(role.v, role.next, 0x06, &cv->oid) != 1 || cv->oid.len == 0
            || tlv_find(role.v, role.next, 0x53, &cv->chat) != 1 || cv->chat.len == 0
            || tlv_find(cv->body.v, cv->body.next, 0x5F25, &cv->effective) != 1 || cv->effective.len != 6
            || tlv_find(cv->body.v, cv->body.next, 0x5F24, &cv->expiry) != 1 || cv->expiry.len != 6)
        return fail(DecodingFailed, "the data is no CV certificate");
    return OK;
}

/* a CV date, six unpacked BCD digits YYMMDD, as YYYY-MM-DD */
static void cv_date(const Tlv *t, char *out)
{
    const unsigned char *d = t->v;
    sprintf(out, "20%d%d-%d%d-%d%d", d[0] & 15, d[1] & 15, d[2] & 15, d[3] & 15, d[4] & 15, d[5] & 15);
}

static int add_cert(Cert *c, void **ref)
{
    Cert *held;
    for (size_t i = 0; (held = handle_nth(K_CERT, i, NULL)); i++)
        if (same_bytes(&held->der, c->der.p, c->der.n)) {
            cert_destroy(c);
            return fail(ItemExists, "the store holds this certificate already");
        }
    *ref = handle_new(K_CERT, c);
    return OK;
}

static int add_cv(const unsigned char *data, size_t size, void **ref)
{
    CvParts cv;
    int rc = cv_parse(data, size, &cv);
    if (rc)
        return rc;
    Cert *c = calloc(1, sizeof *c);
    c->cv = 1;
    bytes_copy(&c->der, data, size);
    tlv_text(&cv.car, c->car, sizeof c->car);
    tlv_text(&cv.chr, c->chr, sizeof c->chr);
    return add_cert(c, ref);
}

static int add_x509(const unsigned char *data, size_t size, void **ref)
{
    const unsigned char *p = data;
    X509 *x = data ? d2i_X509(NULL, &p, (long)size) : NULL;
    if (!x || p != data + size) {
        X509_free(x);
        return fail(DecodingFailed, "the data is no X.509 certificate");
    }
    Cert *c = calloc(1, sizeof *c);
    c->x509 = x;
    bytes_copy(&c->der, data, size);
    return add_cert(c, ref);
}

int EPassAddCVCertificate(const unsigned char *data, int size, void **ref)
{
    ENTER_INIT;
    return add_cv(data, size > 0 ? (size_t)size : 0, ref);
}

int EPassAddX509Certificate(const unsigned char *data, int size, void **ref)
{
    ENTER_INIT;
    return add_x509(data, size > 0 ? (size_t)size : 0, ref);
}

int EPassSetCVCertificateKey(void *ref, const unsigned char *key, int size)
{
    ENTER_INIT;
    Cert *c = cert_get(ref);
    if (!c || !c->cv)
        return fail(InvalidReference, "unknown CV certificate");
    if (!key || size <= 0)
        return fail(InvalidParameter, "the key is empty");
    free(c->key.p);
    bytes_copy(&c->key, key, (size_t)size);
    return OK;
}

/* roots have CAR = CHR, or are self-issued; the children of a parent are issued by it */
static int is_child(const Cert *c, const Cert *parent)
{
    if (c->cv) {
        int root = strcmp(c->car, c->chr) == 0;
        return parent ? !root && strcmp(c->car, parent->chr) == 0 : root;
    }
    X509_NAME *issuer = X509_get_issuer_name(c->x509);
    int root = X509_NAME_cmp(issuer, X509_get_subject_name(c->x509)) == 0;
    return parent ? !root && X509_NAME_cmp(issuer, X509_get_subject_name(parent->x509)) == 0 : root;
}

/* the index-th certificate of the kind below parent (NULL: the roots); counts them all with index -1 */
static int children(int cv, void *parentRef, int index, int *count, void **ref)
{
    Cert *parent = NULL, *c;
    if (parentRef && (!(parent = cert_get(parentRef)) || parent->cv != cv))
        return fail(InvalidReference, "unknown parent certificate");
    int n = 0;
    void *h;
    for (size_t i = 0; (c = handle_nth(K_CERT, i, &h)); i++)
        if (c->cv == cv && is_child(c, parent) && n++ == index) {
            *ref = h;
            return OK;
        }
    if (index >= 0)
        return fail(InvalidParameter, "there is no certificate %d", index);
    *count = n;
    return OK;
}

int EPassGetCVCertificateCount(void *parent, int *count) { ENTER_INIT; return children(1, parent, -1, count, NULL); }
int EPassGetCVCertificate(void *parent, int index, void **ref) { ENTER_INIT; return children(1, parent, index, NULL, ref); }
int EPassGetX509CertificateCount(void *parent, int *count) { ENTER_INIT; return children(0, parent, -1, count, NULL); }
int EPassGetX509Certificate(void *parent, int index, void **ref) { ENTER_INIT; return children(0, parent, index, NULL, ref); }

int EPassRemoveCertificate(void *ref)
{
    ENTER_INIT;
    if (!cert_get(ref))
        return fail(InvalidReference, "unknown certificate");
    handle_drop(ref);
    return OK;
}

static int give_bytes(const Bytes *b, unsigned char **data, int *size, void **handle)
{
    Data *d = data_new(handle);
    *data = b->p ? data_alloc(d, b->n) : NULL;
    if (b->p)
        memcpy(*data, b->p, b->n);
    *size = b->p ? (int)b->n : 0;
    return OK;
}

int EPassGetRawCertificate(void *ref, unsigned char **data, int *size, void **handle)
{
    ENTER_INIT;
    Cert *c = cert_get(ref);
    return c ? give_bytes(&c->der, data, size, handle) : fail(InvalidReference, "unknown certificate");
}

int EPassGetPrivateKey(void *ref, unsigned char **data, int *size, void **handle)
{
    ENTER_INIT;
    Cert *c = cert_get(ref);
    return c ? give_bytes(&c->key, data, size, handle) : fail(InvalidReference, "unknown certificate");
}

int EPassGetCVCertificateInfo(const unsigned char *data, int size, char **car, char **chr, char **country,
                              char **effective, char **expiry, int *terminalType, int *holderRole,
                              char **hashAlgorithm, int *keyLength, void **handle)
{
    ENTER_INIT;
    CvParts cv;
    int rc = cv_parse(data, size > 0 ? (size_t)size : 0, &cv);
    if (rc)
        return rc;
    Data *d = data_new(handle);
    *car = data_str(d, cv.car.v, cv.car.len);
    *chr = data_str(d, cv.chr.v, cv.chr.len);
    *country = data_str(d, cv.chr.v, cv.chr.len < 2 ? cv.chr.len : 2);
    cv_date(&cv.effective, *effective = data_alloc(d, 16));
    cv_date(&cv.expiry, *expiry = data_alloc(d, 16));
    /* the last arc of the CHAT OID: 1 inspection system, 2 authentication terminal, 3 signature terminal */
    unsigned arc = cv.oid.v[cv.oid.len - 1];
    *terminalType = arc >= 1 && arc <= 3 ? (int)arc - 1 : 3;
    /* the top two bits of the CHAT: 11 CVCA, 10 domestic DV, 01 foreign DV, 00 terminal */
    *holderRole = cv.chat.v[0] >> 6;
    *hashAlgorithm = NULL;
    *keyLength = 0;
    return OK;
}

static char *name_text(X509_NAME *name)
{
    BIO *bio = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(bio, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    char *text = calloc(1, BIO_pending(bio) + 1);
    BIO_read(bio, text, BIO_pending(bio));
    BIO_free(bio);
    return text;
}

int EPassGetX509CertificateInfo(const unsigned char *data, int size, char **subject, char **issuer, char **country)
{
    static char *kept[2];
    static char code[8];
    ENTER_INIT;
    const unsigned char *p = data;
    X509 *x = data && size > 0 ? d2i_X509(NULL, &p, size) : NULL;
    if (!x)
        return fail(DecodingFailed, "the data is no X.509 certificate");
    free(kept[0]);
    free(kept[1]);
    *subject = kept[0] = name_text(X509_get_subject_name(x));
    *issuer = kept[1] = name_text(X509_get_issuer_name(x));
    code[0] = 0;
    X509_NAME_get_text_by_NID(X509_get_subject_name(x), NID_countryName, code, sizeof code);
    *country = code;
    X509_free(x);
    return OK;
}

/**** the database file: a line a certificate, "CV" or "X509", its DER and its key in hex ****/
static void hex(FILE *f, const Bytes *b)
{
    if (!b->p)
        fputc('-', f);
    for (size_t i = 0; b->p && i < b->n; i++)
        fprintf(f, "%02x", b->p[i]);
}

int EPassSaveCertificateDatabase(const char *fileName)
{
    ENTER_INIT;
    FILE *f = fileName ? fopen(fileName, "w") : NULL;
    if (!f)
        return fail(WriteFailed, "cannot write %s", fileName ? fileName : "");
    Cert *c;
    for (size_t i = 0; (c = handle_nth(K_CERT, i, NULL)); i++) {
        fputs(c->cv ? "CV " : "X509 ", f);
        hex(f, &c->der);
        fputc(' ', f);
        hex(f, &c->key);
        fputc('\n', f);
    }
    return fclose(f) == 0 ? OK : fail(WriteFailed, "cannot write %s", fileName);
}

static int unhex(const char *text, Bytes *b)
{
    size_t n = strlen(text);
    b->p = NULL;
    b->n = 0;
    if (strcmp(text, "-") == 0)
        return OK;
    if (n == 0 || n % 2)
        return -1;
    b->p = malloc(n / 2);
    for (size_t i = 0; i < n / 2; i++) {
        unsigned v;
        if (sscanf(text + 2 * i, "%2x", &v) != 1)
            return -1;
        b->p[i] = (unsigned char)v;
    }
    b->n = n / 2;
    return OK;
}

int EPassLoadCertificateDatabase(const char *fileName)
{
    ENTER_INIT;
    Bytes file;
    if (!fileName || read_file(fileName, &file))
        return fail(FileNotFound, "cannot read %s", fileName ? fileName : "");
    char *text = realloc(file.p, file.n + 1), *save = NULL;
    text[file.n] = 0;
    int rc = OK;
    for (char *line = strtok_r(text, "\n", &save); line && !rc; line = strtok_r(NULL, "\n", &save)) {
        char type[8], der[65536], key[16384];
        Bytes d = { 0 }, k = { 0 };
        void *ref;
        if (sscanf(line, "%7s %65535s %16383s", type, der, key) != 3 || unhex(der, &d) || unhex(key, &k) || !d.p)
            rc = fail(DecodingFailed, "%s is no certificate database", fileName);
        else if (!strcmp(type, "CV") || !strcmp(type, "X509")) {
            int added = !strcmp(type, "CV") ? add_cv(d.p, d.n, &ref) : add_x509(d.p, d.n, &ref);
            if (added == OK && k.p)
                bytes_copy(&cert_get(ref)->key, k.p, k.n);
            rc = added == ItemExists ? OK : added;
        } else
            rc = fail(DecodingFailed, "%s is no certificate database", fileName);
        free(d.p);
        free(k.p);
    }
    free(text);
    return rc;
}

/**** revocation lists ****/
int EPassAddRevocationList(const unsigned char *data, int size, void **ref)
{
    ENTER_INIT;
    const unsigned char *p = data;
    X509_CRL *crl = data && size > 0 ? d2i_X509_CRL(NULL, &p, size) : NULL;
    if (!crl)
        return fail(DecodingFailed, "the data is no revocation list");
    Crl *held;
    for (size_t i = 0; (held = handle_nth(K_CRL, i, NULL)); i++)
        if (same_bytes(&held->der, data, (size_t)size)) {
            X509_CRL_free(crl);
            return fail(ItemExists, "the store holds this revocation list already");
        }
    Crl *c = calloc(1, sizeof *c);
    c->crl = crl;
    bytes_copy(&c->der, data, (size_t)size);
    *ref = handle_new(K_CRL, c);
    return OK;
}

static int count_of(int kind, int *count)
{
    int n = 0;
    while (handle_nth(kind, n, NULL))
        n++;
    *count = n;
    return OK;
}

static int nth_of(int kind, int index, void **ref)
{
    if (index < 0 || !handle_nth(kind, (size_t)index, ref))
        return fail(InvalidParameter, "there is no list %d", index);
    return OK;
}

static int remove_of(int kind, void *ref)
{
    if (!handle_get(ref, kind))
        return fail(InvalidReference, "unknown list");
    handle_drop(ref);
    return OK;
}

int EPassGetRevocationListCount(int *count) { ENTER_INIT; return count_of(K_CRL, count); }
int EPassGetRevocationList(int index, void **ref) { ENTER_INIT; return nth_of(K_CRL, index, ref); }
int EPassRemoveRevocationList(void *ref) { ENTER_INIT; return remove_of(K_CRL, ref); }

int EPassGetRawRevocationList(void *ref, unsigned char **data, int *size, void **handle)
{
    ENTER_INIT;
    Crl *c = handle_get(ref, K_CRL);
    return c ? give_bytes(&c->der, data, size, handle) : fail(InvalidReference, "unknown revocation list");
}

/**** master lists: CMS SignedData over CscaMasterList ::= SEQUENCE { version, SET OF Certificate } ****/
static STACK_OF(X509) *csca_list(ASN1_OCTET_STRING *content)
{
    Tlv seq, version, set, item;
    if (!content || tlv_read(content->data, content->data + content->length, &seq) < 0 || seq.tag != 0x30
            || tlv_read(seq.v, seq.next, &version) < 0 || version.tag != 0x02
            || tlv_read(version.next, seq.next, &set) < 0 || set.tag != 0x31)
        return NULL;
    STACK_OF(X509) *certs = sk_X509_new_null();
    for (const unsigned char *p = set.v; p < set.next; p = item.next) {
        const unsigned char *q = p;
        X509 *x = tlv_read(p, set.next, &item) < 0 ? NULL : d2i_X509(NULL, &q, (long)(item.next - p));
        if (!x) {
            sk_X509_pop_free(certs, X509_free);
            return NULL;
        }
        sk_X509_push(certs, x);
    }
    return certs;
}

/* the subject of the certificate in the SignedData that signed it */
static char *signer_of(CMS_ContentInfo *cms)
{
    STACK_OF(CMS_SignerInfo) *infos = CMS_get0_SignerInfos(cms);
    STACK_OF(X509) *certs = CMS_get1_certs(cms);
    char *name = NULL;
    for (int i = 0; !name && infos && sk_CMS_SignerInfo_num(infos) > 0 && i < sk_X509_num(certs); i++)
        if (CMS_SignerInfo_cert_cmp(sk_CMS_SignerInfo_value(infos, 0), sk_X509_value(certs, i)) == 0)
            name = name_text(X509_get_subject_name(sk_X509_value(certs, i)));
    sk_X509_pop_free(certs, X509_free);
    return name ? name : strdup("unknown");
}

int EPassAddMasterList(const unsigned char *data, int size, void **ref)
{
    ENTER_INIT;
    const unsigned char *p = data;
    CMS_ContentInfo *cms = data && size > 0 ? d2i_CMS_ContentInfo(NULL, &p, size) : NULL;
    ASN1_OCTET_STRING **content = cms && OBJ_obj2nid(CMS_get0_type(cms)) == NID_pkcs7_signed ? CMS_get0_content(cms) : NULL;
    STACK_OF(X509) *certs = content ? csca_list(*content) : NULL;
    if (!certs) {
        CMS_ContentInfo_free(cms);
        return fail(DecodingFailed, "the data is no master list");
    }
    MasterList *held;
    for (size_t i = 0; (held = handle_nth(K_ML, i, NULL)); i++)
        if (same_bytes(&held->der, data, (size_t)size)) {
            sk_X509_pop_free(certs, X509_free);
            CMS_ContentInfo_free(cms);
            return fail(ItemExists, "the store holds this master list already");
        }
    MasterList *m = calloc(1, sizeof *m);
    m->certs = certs;
    bytes_copy(&m->der, data, (size_t)size);
    char *signer = signer_of(cms);
    if (asprintf(&m->info, "CSCA master list: %d certificates, signed by %s", sk_X509_num(certs), signer) < 0)
        abort();
    free(signer);
    CMS_ContentInfo_free(cms);
    *ref = handle_new(K_ML, m);
    return OK;
}

int EPassGetMasterListInfo(void *ref, char **info)
{
    ENTER_INIT;
    MasterList *m = handle_get(ref, K_ML);
    if (!m)
        return fail(InvalidReference, "unknown master list");
    *info = m->info;
    return OK;
}

int EPassGetMasterListCount(int *count) { ENTER_INIT; return count_of(K_ML, count); }
int EPassGetMasterList(int index, void **ref) { ENTER_INIT; return nth_of(K_ML, index, ref); }
int EPassRemoveMasterList(void *ref) { ENTER_INIT; return remove_of(K_ML, ref); }

int EPassGetRawMasterList(void *ref, unsigned char **data, int *size, void **handle)
{
    ENTER_INIT;
    MasterList *m = handle_get(ref, K_ML);
    return m ? give_bytes(&m->der, data, size, handle) : fail(InvalidReference, "unknown master list");
}
