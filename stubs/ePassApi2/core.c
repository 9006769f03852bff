/*
 * Stand-in for the native ePassApi2 library: framework state, errors, handles, readers, the
 * chip's files, access control (BAC, PACE, BAP) and the MRZ. A reader is a folder under
 * $EPASS_READERS and the card in it is the files it holds; see ../../README.md.
 */
#define _GNU_SOURCE
#include "epass.h"

#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

State g;
pthread_mutex_t g_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static char last_error[1024];

void unlock_guard(int *unused) { (void)unused; pthread_mutex_unlock(&g_lock); }

int fail(int code, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(last_error, sizeof last_error, fmt, ap);
    va_end(ap);
    return code;
}

/**** handles ****/
typedef struct { uintptr_t id; int kind; void *obj; } Entry;
static Entry *entries;
static size_t entry_count, entry_cap;
static uintptr_t next_id = 0x1000;
static void (*destructors[K_COUNT])(void *);

void handle_set_destructor(int kind, void (*destroy)(void *)) { destructors[kind] = destroy; }

void *handle_new(int kind, void *obj)
{
    if (entry_count == entry_cap) {
        entry_cap = entry_cap ? entry_cap * 2 : 64;
        entries = realloc(entries, entry_cap * sizeof *entries);
    }
    entries[entry_count] = (Entry){ next_id++, kind, obj };
    return (void *)entries[entry_count++].id;
}

static Entry *find_entry(void *h)
{
    for (size_t i = 0; i < entry_count; i++)
        if (entries[i].id == (uintptr_t)h)
            return &entries[i];
    return NULL;
}

void *handle_get(void *h, int kind)
{
    Entry *e = h ? find_entry(h) : NULL;
    return e && e->kind == kind ? e->obj : NULL;
}

void handle_drop(void *h)
{
    Entry *e = find_entry(h);
    if (!e)
        return;
    if (destructors[e->kind])
        destructors[e->kind](e->obj);
    size_t i = e - entries;
    memmove(e, e + 1, (entry_count - i - 1) * sizeof *e);
    entry_count--;
}

void *handle_nth(int kind, size_t n, void **h)
{
    for (size_t i = 0; i < entry_count; i++)
        if (entries[i].kind == kind && n-- == 0) {
            if (h)
                *h = (void *)entries[i].id;
            return entries[i].obj;
        }
    return NULL;
}

/**** data handles ****/
static void data_destroy(void *obj)
{
    Data *d = obj;
    for (size_t i = 0; i < d->count; i++)
        free(d->blocks[i]);
    free(d->blocks);
    free(d);
}

Data *data_new(void **handle)
{
    Data *d = calloc(1, sizeof *d);
    *handle = handle_new(K_DATA, d);
    return d;
}

void *data_alloc(Data *d, size_t n)
{
    d->blocks = realloc(d->blocks, (d->count + 1) * sizeof *d->blocks);
    return d->blocks[d->count++] = calloc(1, n ? n : 1);
}

char *data_str(Data *d, const void *s, size_t n)
{
    char *c = data_alloc(d, n + 1);
    memcpy(c, s, n);
    return c;
}

/**** tag-length-value ****/
int tlv_read(const unsigned char *p, const unsigned char *end, Tlv *t)
{
    if (p >= end)
        return -1;
    unsigned tag = *p++;
    if ((tag & 0x1F) == 0x1F)
        do {
            if (p >= end)
                return -1;
            tag = (tag << 8) | *p;
        } while (*p++ & 0x80);
    if (p >= end)
        return -1;
    size_t len = *p++;
    if (len & 0x80) {
        int k = len & 0x7F;
        if (k == 0 || k > 4 || end - p < k)
            return -1;
        for (len = 0; k--; )
            len = (len << 8) | *p++;
    }
    if ((size_t)(end - p) < len)
        return -1;
    *t = (Tlv){ tag, p, len, p + len };
    return 0;
}

int tlv_find(const unsigned char *p, const unsigned char *end, unsigned tag, Tlv *t)
{
    while (p < end) {
        if (tlv_read(p, end, t) < 0)
            return -1;
        if (t->tag == tag)
            return 1;
        p = t->next;
    }
    return 0;
}

int tlv_outer(const unsigned char *p, size_t n, unsigned tag, Tlv *t)
{
    if (!p || tlv_read(p, p + n, t) < 0 || t->tag != tag)
        return fail(DecodingFailed, "the data does not start with tag %X", tag);
    return OK;
}

/**** framework ****/
static void passport_destroy(void *obj)
{
    Passport *p = obj;
    free(p->name);
    free(p->dir);
    free(p->atr);
    free(p);
}

int EPassFrameworkDestroy(void);

int EPassFrameworkInit(void *onLog, int maxLevel, int flags)
{
    (void)onLog; (void)maxLevel; (void)flags;
    ENTER;
    if (g.initialized)
        EPassFrameworkDestroy();
    handle_set_destructor(K_DATA, data_destroy);
    handle_set_destructor(K_PASSPORT, passport_destroy);
    store_init();
    g = (State){ .initialized = 1 };
    return OK;
}

int EPassFrameworkDestroy(void)
{
    ENTER_INIT;
    while (entry_count)
        handle_drop((void *)entries[entry_count - 1].id);
    g.initialized = 0;
    return OK;
}

void EPassGetErrorString(int code, char **text)
{
    static const struct { int code; const char *text; } texts[] = {
        { -1, "Unknown error" }, { 0, "Success" }, { 1, "Function failed" },
        { 2, "Not supported" }, { 3, "No valid license" }, { 4, "Not initialized" },
        { 5, "Invalid parameter" }, { 6, "Invalid reference" }, { 10, "File not found" },
        { 11, "Write failed" }, { 12, "Decoding failed" }, { 13, "Encoding failed" },
        { 14, "Item exists" }, { 20, "Card error" }, { 21, "Card communication failure" },
        { 22, "Card: invalid command" }, { 23, "Card: invalid parameter" },
        { 24, "Card: invalid reference" }, { 25, "Card: file not found" },
        { 26, "Card: access denied" }, { 30, "Unknown certificate holder reference" },
        { 31, "Unknown certificate authority reference" },
        { 32, "Building the certificate chain failed" }, { 33, "Invalid key reference" },
        { 34, "Invalid certificate" }, { 35, "Selecting the application failed" },
        { 40, "Remote service does not respond" }, { 41, "Remote service authentication error" },
        { 42, "Remote service communication error" }, { 201, "No supported device" },
    };
    ENTER;
    *text = (char *)"Unknown error";
    for (size_t i = 0; i < sizeof texts / sizeof *texts; i++)
        if (texts[i].code == code)
            *text = (char *)texts[i].text;
}

void EPassGetLastErrorDescription(char **text)
{
    ENTER;
    *text = last_error;
}

int EPassFree(void *handle)
{
    ENTER_INIT;
    if (!handle_get(handle, K_DATA))
        return fail(InvalidReference, "unknown data handle");
    handle_drop(handle);
    return OK;
}

int EPassInitPassiveAuthenticationLocalStorage(void) { ENTER_INIT; g.passive_local_storage = 1; return OK; }
int EPassClearPassiveAuthenticationInterface(void) { ENTER_INIT; g.passive_local_storage = 0; return OK; }
int EPassInitTerminalAuthenticationLocalStorage(void) { ENTER_INIT; g.terminal_local_storage = 1; return OK; }
int EPassClearTerminalAuthenticationInterface(void) { ENTER_INIT; g.terminal_local_storage = 0; return OK; }

/**** readers ****/
static int by_name(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }

/* the reader folders, in name order; the caller frees names and array */
static int list_readers(char ***names, size_t *count)
{
    const char *root = getenv("EPASS_READERS");
    DIR *dir = root ? opendir(root) : NULL;
    if (!dir)
        return fail(NoSupportedDevice, "no reader folder: EPASS_READERS is %s", root ? root : "not set");
    struct dirent *e;
    *names = NULL;
    *count = 0;
    while ((e = readdir(dir))) {
        char path[4096];
        struct stat st;
        snprintf(path, sizeof path, "%s/%s", root, e->d_name);
        if (e->d_name[0] == '.' || stat(path, &st) != 0 || !S_ISDIR(st.st_mode))
            continue;
        *names = realloc(*names, (*count + 1) * sizeof **names);
        (*names)[(*count)++] = strdup(e->d_name);
    }
    closedir(dir);
    qsort(*names, *count, sizeof **names, by_name);
    return OK;
}

static void free_names(char **names, size_t count)
{
    for (size_t i = 0; i < count; i++)
        free(names[i]);
    free(names);
}

/* a reader holds a card when its folder holds a file */
static int card_present(const char *reader)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", getenv("EPASS_READERS"), reader);
    DIR *dir = opendir(path);
    struct dirent *e;
    int present = 0;
    while (dir && !present && (e = readdir(dir)))
        present = e->d_name[0] != '.';
    if (dir)
        closedir(dir);
    return present;
}

static char **names_to_data(Data *d, char **names, size_t count)
{
    char **out = data_alloc(d, count * sizeof *out);
    for (size_t i = 0; i < count; i++)
        out[i] = data_str(d, names[i], strlen(names[i]));
    return out;
}

int EPassGetPassportReaders(int *count, char ***names, void **handle)
{
    ENTER_INIT;
    char **readers;
    size_t n;
    int rc = list_readers(&readers, &n);
    if (rc)
        return rc;
    Data *d = data_new(handle);
    *names = names_to_data(d, readers, n);
    *count = (int)n;
    free_names(readers, n);
    return OK;
}

int EPassGetPassports(const char *reader, int shareMode, int shortIds, int *count, char ***ids, void **handle)
{
    (void)shareMode; (void)shortIds;
    ENTER_INIT;
    char **readers;
    size_t n, found = 0, known = 0;
    int rc = list_readers(&readers, &n);
    if (rc)
        return rc;
    for (size_t i = 0; i < n; i++) {
        int wanted = !reader || strcmp(reader, readers[i]) == 0;
        known |= wanted;
        if (wanted && card_present(readers[i]))
            readers[found++] = readers[i];
        else
            free(readers[i]);
    }
    if (!known)
        rc = fail(NoSupportedDevice, "unknown reader %s", reader ? reader : "");
    else if (!found)
        rc = fail(CardErrorCommunicationFailure, "no card in %s", reader ? reader : "any reader");
    else {
        Data *d = data_new(handle);
        *ids = names_to_data(d, readers, found);
        *count = (int)found;
    }
    free_names(readers, found);
    return rc;
}

/**** passports ****/
Passport *passport_get(void *h) { return handle_get(h, K_PASSPORT); }

int read_file(const char *path, Bytes *out)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return FileNotFound;
    out->p = NULL;
    out->n = 0;
    size_t got;
    unsigned char buf[8192];
    while ((got = fread(buf, 1, sizeof buf, f)) > 0) {
        out->p = realloc(out->p, out->n + got);
        memcpy(out->p + out->n, buf, got);
        out->n += got;
    }
    fclose(f);
    return OK;
}

int card_has(Passport *p, const char *file)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", p->dir, file);
    return access(path, R_OK) == 0;
}

int card_raw(Passport *p, const char *file, Bytes *out)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", p->dir, file);
    if (read_file(path, out))
        return fail(CardErrorFileNotFound, "the card holds no %s", file);
    return OK;
}

/* a card file holding text, without trailing white space; NULL when absent */
static char *card_text(Passport *p, const char *file)
{
    Bytes b;
    if (card_raw(p, file, &b))
        return NULL;
    while (b.n && strchr(" \r\n\t", b.p[b.n - 1]))
        b.n--;
    char *text = strndup((char *)b.p, b.n);
    free(b.p);
    return text;
}

/* 0 Plain, 1 Bac, 2 Pace, 3 Bap */
static int access_protocol(Passport *p)
{
    return card_has(p, "BAP") ? 3 : card_has(p, "EF.CardAccess") ? 2 : card_has(p, "DG1") ? 1 : 0;
}

int card_read(Passport *p, const char *file, Bytes *out)
{
    if (!p->authenticated && access_protocol(p) != 0 && strcmp(file, "EF.CardAccess") != 0)
        return fail(CardErrorAccessDenied, "%s: access denied before authentication", file);
    if ((!strcmp(file, "DG3") || !strcmp(file, "DG4")) && card_has(p, "EF.CVCA") && !p->terminal_authenticated)
        return fail(CardErrorAccessDenied, "%s: access denied before terminal authentication", file);
    return card_raw(p, file, out);
}

int EPassInitPassport(const char *reader, int shareMode, int shortIds, void **handle)
{
    (void)shareMode; (void)shortIds;
    ENTER_INIT;
    char **readers;
    size_t n, known = 0;
    int rc = list_readers(&readers, &n);
    if (rc)
        return rc;
    for (size_t i = 0; i < n; i++)
        known |= reader && strcmp(reader, readers[i]) == 0;
    free_names(readers, n);
    if (!known)
        return fail(NoSupportedDevice, "unknown reader %s", reader ? reader : "");
    if (!card_present(reader))
        return fail(CardErrorCommunicationFailure, "no card in %s", reader);
    Passport *p = calloc(1, sizeof *p);
    p->name = strdup(reader);
    if (asprintf(&p->dir, "%s/%s", getenv("EPASS_READERS"), reader) < 0)
        abort();
    p->apdu = 256;
    *handle = handle_new(K_PASSPORT, p);
    return OK;
}

int EPassFreePassport(void *handle, int disconnectMode)
{
    (void)disconnectMode;
    ENTER_INIT;
    if (!passport_get(handle))
        return fail(InvalidReference, "unknown passport handle");
    handle_drop(handle);
    return OK;
}

int EPassGetATR(void *handle, char **atr)
{
    ENTER_INIT;
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    if (!p->atr)
        p->atr = card_text(p, "ATR");
    *atr = p->atr;
    return OK;
}

int EPassSetMaxAPDUSize(void *handle, int size)
{
    ENTER_INIT;
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    if (size < 1 || size > 65536)
        return fail(InvalidParameter, "APDU size %d is out of 1..65536", size);
    p->apdu = size;
    return OK;
}

int EPassGetMaxAPDUSize(void *handle, int *size)
{
    ENTER_INIT;
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    *size = p->apdu;
    return OK;
}

int EPassGetPassportInfo(void *handle, int *flags, int *eacVersion, int *accessProtocol, void **data)
{
    ENTER_INIT;
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    *flags = (card_has(p, "DG15") ? 1 : 0) | (card_has(p, "EF.CVCA") ? 2 : 0);
    *eacVersion = card_has(p, "EF.CardSecurity") ? 2 : card_has(p, "EF.CVCA") ? 1 : 0;
    *accessProtocol = access_protocol(p);
    data_new(data);
    return OK;
}

/**** MRZ and access control ****/
/* the MRZ text of a DG1, NUL-terminated in out */
static int mrz_text(const unsigned char *dg1, size_t n, char *out, size_t size)
{
    Tlv outer, mrz;
    int rc = tlv_outer(dg1, n, 0x61, &outer);
    if (rc)
        return rc;
    if (tlv_find(outer.v, outer.next, 0x5F1F, &mrz) != 1 || mrz.len >= size)
        return fail(DecodingFailed, "DG1 holds no MRZ (5F1F)");
    memcpy(out, mrz.v, mrz.len);
    out[mrz.len] = 0;
    return OK;
}

/* document number, date of birth and date of expiry, each with its check digit */
static int mrz_information(Passport *p, char *out, size_t size)
{
    Bytes b;
    char mrz[256];
    if (card_raw(p, "DG1", &b))
        return fail(NotSupported, "the card holds no DG1");
    int rc = mrz_text(b.p, b.n, mrz, sizeof mrz);
    free(b.p);
    if (rc)
        return rc;
    size_t len = strlen(mrz);
    if (len == 90) /* TD1: the number on line 1, the dates on line 2 */
        snprintf(out, size, "%.10s%.7s%.7s", mrz + 5, mrz + 30, mrz + 38);
    else if (len == 88 || len == 72) /* TD3 and TD2: all on line 2 */
        snprintf(out, size, "%.10s%.7s%.7s", mrz + len / 2, mrz + len / 2 + 13, mrz + len / 2 + 21);
    else
        return fail(DecodingFailed, "an MRZ of %zu characters is no TD1, TD2 or TD3", len);
    return OK;
}

static int check_secret(Passport *p, const char *secret, const char *expected)
{
    if (strcmp(secret, expected) != 0)
        return fail(CardErrorAccessDenied, "the card refused the secret");
    p->authenticated = 1;
    return OK;
}

static int check_mrz_secret(Passport *p, const char *secret)
{
    char info[64];
    int rc = mrz_information(p, info, sizeof info);
    return rc ? rc : check_secret(p, secret, info);
}

static Passport *auth_target(void *handle, const char *secret, int *rc)
{
    Passport *p = passport_get(handle);
    *rc = !p ? fail(InvalidReference, "unknown passport handle")
        : !secret || !*secret ? fail(InvalidParameter, "the secret is empty") : OK;
    return *rc ? NULL : p;
}

int EPassPerformBac(void *handle, const char *secret)
{
    ENTER_INIT;
    int rc;
    Passport *p = auth_target(handle, secret, &rc);
    return p ? check_mrz_secret(p, secret) : rc;
}

int EPassPerformPace(void *handle, const char *secret, int secretType)
{
    ENTER_INIT;
    int rc;
    Passport *p = auth_target(handle, secret, &rc);
    if (!p)
        return rc;
    if (!card_has(p, "EF.CardAccess"))
        return fail(NotSupported, "the card does not support PACE");
    if (secretType == 0)
        return check_mrz_secret(p, secret);
    if (secretType != 1)
        return fail(InvalidParameter, "unknown secret type %d", secretType);
    char *can = card_text(p, "CAN");
    if (!can)
        return fail(CardErrorAccessDenied, "the card has no CAN");
    rc = check_secret(p, secret, can);
    free(can);
    return rc;
}

int EPassPerformBap(void *handle, const char *secret, int euIdl)
{
    ENTER_INIT;
    int rc;
    Passport *p = auth_target(handle, secret, &rc);
    if (!p)
        return rc;
    char *expected = card_text(p, "BAP");
    if (!expected)
        return fail(NotSupported, "the card does not support BAP");
    Bytes b;
    Tlv outer, number;
    if (euIdl) {
        /* the EU key is the document number of the licence's DG1 */
        free(expected);
        expected = NULL;
        if ((rc = card_raw(p, "DG1", &b)))
            return rc;
        if ((rc = tlv_outer(b.p, b.n, 0x61, &outer)) == OK && tlv_find(outer.v, outer.next, 0x5F0E, &number) == 1)
            expected = strndup((const char *)number.v, number.len);
        else if (!rc)
            rc = fail(DecodingFailed, "the licence's DG1 holds no document number (5F0E)");
        free(b.p);
    }
    if (!rc)
        rc = check_secret(p, secret, expected);
    free(expected);
    return rc;
}

/**** files ****/
static const char *const ef_names[] = { NULL, "EF.SOD", "EF.COM", "EF.CVCA", "EF.CardSecurity", "EF.CardAccess", "EF.ChipSecurity" };

static int give_file(void *handle, const char *name, int *size, unsigned char **buffer, void **data)
{
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    Bytes b;
    int rc = card_read(p, name, &b);
    if (rc)
        return rc;
    Data *d = data_new(data);
    *buffer = data_alloc(d, b.n);
    memcpy(*buffer, b.p, b.n);
    *size = (int)b.n;
    free(b.p);
    return OK;
}

int EPassGetFile(void *handle, int file, int *size, unsigned char **buffer, void **data)
{
    ENTER_INIT;
    if (file < 1 || file > 6)
        return fail(InvalidParameter, "unknown file type %d", file);
    return give_file(handle, ef_names[file], size, buffer, data);
}

int EPassGetDatagroup(void *handle, int number, int *size, unsigned char **buffer, void **data)
{
    ENTER_INIT;
    char name[8];
    if (number < 1 || number > 16)
        return fail(InvalidParameter, "there is no data group %d", number);
    snprintf(name, sizeof name, "DG%d", number);
    return give_file(handle, name, size, buffer, data);
}

int EPassGetDatagroups(void *handle, int file, int *mask)
{
    ENTER_INIT;
    Passport *p = passport_get(handle);
    if (!p)
        return fail(InvalidReference, "unknown passport handle");
    if (file == 1)
        return sod_datagroups(p, mask);
    if (file != 2)
        return fail(InvalidParameter, "only EF.COM and EF.SOD list data groups");
    static const unsigned char tags[17] = { 0, 0x61, 0x75, 0x63, 0x76, 0x65, 0x66, 0x67, 0x68,
                                            0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x70 };
    Bytes b;
    Tlv outer, list;
    int rc = card_read(p, "EF.COM", &b);
    if (rc)
        return rc;
    if ((rc = tlv_outer(b.p, b.n, 0x60, &outer)) == OK && tlv_find(outer.v, outer.next, 0x5C, &list) != 1)
        rc = fail(DecodingFailed, "EF.COM holds no tag list (5C)");
    *mask = 0;
    for (size_t i = 0; !rc && i < list.len; i++)
        for (int dg = 1; dg <= 16; dg++)
            if (list.v[i] == tags[dg])
                *mask |= 1 << dg;
    free(b.p);
    return rc;
}

int EPassGetMRZ(int size, const unsigned char *dg1, char **mrz, void **data)
{
    ENTER_INIT;
    char text[256];
    int rc = mrz_text(dg1, size > 0 ? (size_t)size : 0, text, sizeof text);
    if (rc)
        return rc;
    *mrz = data_str(data_new(data), text, strlen(text));
    return OK;
}
