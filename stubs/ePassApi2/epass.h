/*
 * Stand-in for the native ePassApi2 library (declarations shared by its parts).
 * The real library and the card readers and chips behind it cannot be had here; see
 * ../../README.md. Arguments follow what de.lanvotia.epass.EPassApi passes, in its order.
 */
#ifndef EPASS_H
#define EPASS_H

#include <pthread.h>
#include <stddef.h>
#include <stdint.h>

enum {
    OK = 0, FunctionFailed = 1, NotSupported = 2, NotInitialized = 4, InvalidParameter = 5,
    InvalidReference = 6, FileNotFound = 10, WriteFailed = 11, DecodingFailed = 12, ItemExists = 14,
    CardErrorCommunicationFailure = 21, CardErrorFileNotFound = 25, CardErrorAccessDenied = 26,
    UnknownCertificateAuthorityReference = 31, BuildCertificateChainFailed = 32,
    InvalidKeyReference = 33, NoSupportedDevice = 201
};

/* what a handle stands for */
enum { K_PASSPORT = 1, K_DATA, K_CERT, K_CRL, K_ML, K_COUNT };

typedef struct { unsigned char *p; size_t n; } Bytes;

/* the block a data handle owns: every allocation made for one call's out-data */
typedef struct {
    void **blocks;
    size_t count;
    void *extra; /* parsed state that later calls reach through the handle */
} Data;

typedef struct {
    char *name;
    char *dir;
    int authenticated;
    int terminal_authenticated;
    int apdu;
    char *atr;
} Passport;

typedef struct {
    int initialized;
    int passive_local_storage;
    int terminal_local_storage;
} State;

extern State g;
extern pthread_mutex_t g_lock;

void unlock_guard(int *unused);
/* every entry point holds the one mutex until it returns */
#define ENTER pthread_mutex_lock(&g_lock); int guard_ __attribute__((cleanup(unlock_guard))) = 0; (void)guard_
#define ENTER_INIT ENTER; if (!g.initialized) return fail(NotInitialized, "the framework is not initialized")

int fail(int code, const char *fmt, ...);

/* handles: opaque counter values, never reused */
void *handle_new(int kind, void *obj);
void *handle_get(void *h, int kind);
void handle_drop(void *h);
/* the n-th live object of a kind, in the order they were made; NULL past the end */
void *handle_nth(int kind, size_t n, void **h);
void handle_set_destructor(int kind, void (*destroy)(void *));

Data *data_new(void **handle);
void *data_alloc(Data *d, size_t n);
char *data_str(Data *d, const void *s, size_t n);

/* BER tag-length-value; a return below 0 means broken lengths */
typedef struct { unsigned tag; const unsigned char *v; size_t len; const unsigned char *next; } Tlv;
int tlv_read(const unsigned char *p, const unsigned char *end, Tlv *t);
/* finds tag among the elements in [p, end): 1 found, 0 absent, -1 broken */
int tlv_find(const unsigned char *p, const unsigned char *end, unsigned tag, Tlv *t);
/* the value of the outer element, which must carry tag */
int tlv_outer(const unsigned char *p, size_t n, unsigned tag, Tlv *t);

/* the certificate store (certificates.c); x509 and certs are OpenSSL's X509 and STACK_OF(X509) */
typedef struct { int cv; Bytes der, key; void *x509; char car[32], chr[32]; } Cert;
typedef struct { Bytes der; void *crl; } Crl;
typedef struct { Bytes der; void *certs; char *info; } MasterList;
Cert *cert_get(void *h);
void store_init(void);

int read_file(const char *path, Bytes *out);
/* a card file without access control: OK or CardErrorFileNotFound */
int card_raw(Passport *p, const char *file, Bytes *out);
/* a card file as the chip gives it, after access control */
int card_read(Passport *p, const char *file, Bytes *out);
int card_has(Passport *p, const char *file);
Passport *passport_get(void *h);
/* the data groups EF.SOD lists, as a mask (authentication.c) */
int sod_datagroups(Passport *p, int *mask);

#endif
