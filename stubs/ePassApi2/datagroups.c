/*
 * Stand-in for the native ePassApi2 library: parsing the data groups a caller passes in
 * (biometric images, DG11 personal details, DG12 document details, the driving licence's
 * DG1, DG2 and DG3). Every value comes from the bytes passed in.
 */
#include "epass.h"

#include <stdio.h>
#include <string.h>

typedef struct { unsigned char *data; int size, format, subtype; char *timestamp; } Image;
typedef struct { Image *images; int count; } ImageList;

/* the outer element, with every element inside it well formed */
static int outer(int size, const unsigned char *raw, const unsigned *tags, Tlv *t)
{
    int rc = fail(DecodingFailed, "the data group's outer tag is wrong");
    for (; *tags && rc; tags++)
        rc = tlv_outer(raw, size > 0 ? (size_t)size : 0, *tags, t);
    if (rc)
        return rc;
    Tlv child;
    for (const unsigned char *p = t->v; p < t->next; p = child.next)
        if (tlv_read(p, t->next, &child) < 0)
            return fail(DecodingFailed, "broken lengths inside the data group");
    return OK;
}

/* an element's value as text, or NULL and 0 when absent */
static void text(Data *d, const Tlv *o, unsigned tag, int *size, char **value)
{
    Tlv t;
    *size = 0;
    *value = NULL;
    if (tlv_find(o->v, o->next, tag, &t) == 1) {
        *value = data_str(d, t.v, t.len);
        *size = (int)t.len;
    }
}

static unsigned number(const Tlv *o, unsigned tag)
{
    Tlv t;
    unsigned n = 0;
    if (tlv_find(o->v, o->next, tag, &t) == 1)
        for (size_t i = 0; i < t.len; i++)
            n = (n << 8) | t.v[i];
    return n;
}

/* the item elements inside a container element, as texts; NULL and 0 when absent */
static int list(Data *d, const Tlv *o, unsigned container, unsigned item, int *count, char ***items, int *maxSize)
{
    Tlv c, t;
    *count = 0;
    *items = NULL;
    if (maxSize)
        *maxSize = 0;
    if (tlv_find(o->v, o->next, container, &c) != 1)
        return OK;
    for (const unsigned char *p = c.v; p < c.next; p = t.next) {
        if (tlv_read(p, c.next, &t) < 0)
            return fail(DecodingFailed, "broken lengths inside tag %X", container);
        if (t.tag != item)
            continue;
        char **grown = data_alloc(d, (*count + 1) * sizeof *grown);
        if (*count)
            memcpy(grown, *items, *count * sizeof *grown);
        grown[(*count)++] = data_str(d, t.v, t.len);
        *items = grown;
        if (maxSize && (int)t.len > *maxSize)
            *maxSize = (int)t.len;
    }
    return OK;
}

/* the outer element and the texts of a list inside it, in a new data handle */
static int open_group(int size, const unsigned char *raw, const unsigned *tags, unsigned container, unsigned item,
                      int *count, char ***items, int *maxSize, Tlv *o, Data **d, void **handle)
{
    int rc = outer(size, raw, tags, o);
    if (rc)
        return rc;
    *d = data_new(handle);
    if ((rc = list(*d, o, container, item, count, items, maxSize)))
        handle_drop(*handle);
    return rc;
}

/**** biometric images ****/
static const unsigned image_groups[] = { 0x75, 0x63, 0x76, 0 };

static int bcd(unsigned char b) { return (b >> 4) * 10 + (b & 0x0F); }

/* one 7F60 template: header A1 and data block 5F2E or 7F2E */
static int parse_image(Data *d, const Tlv *info, Image *image)
{
    Tlv header, block, t;
    *image = (Image){ 0 };
    if (tlv_find(info->v, info->next, 0xA1, &header) == 1) {
        if (tlv_find(header.v, header.next, 0x82, &t) == 1 && t.len)
            image->subtype = t.v[0];
        if (tlv_find(header.v, header.next, 0x83, &t) == 1 && t.len == 7) {
            image->timestamp = data_alloc(d, 32);
            snprintf(image->timestamp, 32, "%02d%02d-%02d-%02d %02d:%02d:%02d", bcd(t.v[0]), bcd(t.v[1]),
                     bcd(t.v[2]), bcd(t.v[3]), bcd(t.v[4]), bcd(t.v[5]), bcd(t.v[6]));
        }
    }
    if (tlv_find(info->v, info->next, 0x5F2E, &block) != 1 && tlv_find(info->v, info->next, 0x7F2E, &block) != 1)
        return fail(DecodingFailed, "a biometric template holds no data block");
    const unsigned char *b = block.v;
    size_t offset = 0, size = block.len;
    image->format = 0;
    /* ISO/IEC 19794-5 face record: header 14, facial record header 20, feature points, image information 12 */
    if (block.len >= 46 && memcmp(b, "FAC\0", 4) == 0) {
        size_t points = (size_t)(b[18] << 8 | b[19]) * 8;
        size_t length = (size_t)b[14] << 24 | b[15] << 16 | b[16] << 8 | b[17];
        if (length < 32 + points || 14 + length > block.len)
            return fail(DecodingFailed, "the face record's lengths are broken");
        image->format = b[14 + 20 + points + 1] == 1 ? 4 : 3;
        offset = 14 + 32 + points;
        size = length - 32 - points;
    }
    image->data = data_alloc(d, size);
    memcpy(image->data, b + offset, size);
    image->size = (int)size;
    return OK;
}

static int get_images(int size, const unsigned char *raw, int *count, unsigned char **data, int *dataSize,
                      int *format, int *subtype, char **timestamp, void **handle)
{
    Tlv o, group, info;
    int rc = outer(size, raw, image_groups, &o);
    if (rc)
        return rc;
    if (tlv_find(o.v, o.next, 0x7F61, &group) != 1)
        return fail(DecodingFailed, "the data group holds no biometric group template (7F61)");
    void *h;
    Data *d = data_new(&h);
    ImageList *list = d->extra = data_alloc(d, sizeof *list);
    for (const unsigned char *p = group.v; p < group.next; p = info.next) {
        if (tlv_read(p, group.next, &info) < 0) {
            handle_drop(h);
            return fail(DecodingFailed, "broken lengths inside the biometric group template");
        }
        if (info.tag != 0x7F60)
            continue;
        Image *grown = data_alloc(d, (list->count + 1) * sizeof *grown);
        memcpy(grown, list->images, list->count * sizeof *grown);
        list->images = grown;
        if ((rc = parse_image(d, &info, &list->images[list->count++]))) {
            handle_drop(h);
            return rc;
        }
    }
    *handle = h;
    *count = list->count;
    if (list->count) {
        Image *first = &list->images[0];
        *data = first->data;
        *dataSize = first->size;
        *format = first->format;
        *subtype = first->subtype;
        *timestamp = first->timestamp;
    }
    return OK;
}

static int additional_image(void *handle, int index, unsigned char **data, int *dataSize, int *format,
                            int *subtype, char **timestamp)
{
    Data *d = handle_get(handle, K_DATA);
    ImageList *list = d ? d->extra : NULL;
    if (!list)
        return fail(InvalidReference, "the handle holds no images");
    if (index < 0 || index >= list->count)
        return fail(InvalidParameter, "there is no image %d", index);
    Image *image = &list->images[index];
    *data = image->data;
    *dataSize = image->size;
    *format = image->format;
    *subtype = image->subtype;
    *timestamp = image->timestamp;
    return OK;
}

int EPassGetImage(int size, const unsigned char *raw, int *count, unsigned char **data, int *dataSize,
                  int *format, int *subtype, char **timestamp, void **handle)
{
    ENTER_INIT;
    return get_images(size, raw, count, data, dataSize, format, subtype, timestamp, handle);
}

int EPassGetIDLImages(int size, const unsigned char *raw, int *count, unsigned char **data, int *dataSize,
                      int *format, int *subtype, char **timestamp, void **handle)
{
    ENTER_INIT;
    return get_images(size, raw, count, data, dataSize, format, subtype, timestamp, handle);
}

int EPassGetAdditionalImage(void *handle, int index, unsigned char **data, int *dataSize, int *format,
                            int *subtype, char **timestamp)
{
    ENTER_INIT;
    return additional_image(handle, index, data, dataSize, format, subtype, timestamp);
}

int EPassGetAdditionalIDLImage(void *handle, int index, unsigned char **data, int *dataSize, int *format,
                               int *subtype, char **timestamp)
{
    ENTER_INIT;
    return additional_image(handle, index, data, dataSize, format, subtype, timestamp);
}

/**** DG11 and DG12 ****/
int EPassGetAdditionalPersonalDetails(int size, const unsigned char *raw,
        int *fullNameSize, char **fullName, int *otherNamesCount, char ***otherNames, int *otherNamesMaxSize,
        int *personalNumberSize, char **personalNumber, int *dateOfBirthSize, char **dateOfBirth,
        int *placeOfBirthSize, char **placeOfBirth, int *addressSize, char **address,
        int *telephoneSize, char **telephone, int *professionSize, char **profession,
        int *titleSize, char **title, int *summarySize, char **summary,
        int *docNumberSize, char **docNumber, int *custodySize, char **custody,
        int *tdNumbersSize, char **tdNumbers, int *proofSize, char **proof, void **handle)
{
    ENTER_INIT;
    static const unsigned tags[] = { 0x6B, 0 };
    Tlv o;
    Data *d;
    int rc = open_group(size, raw, tags, 0xA0, 0x5F0F, otherNamesCount, otherNames, otherNamesMaxSize, &o, &d, handle);
    if (rc)
        return rc;
    text(d, &o, 0x5F0E, fullNameSize, fullName);
    text(d, &o, 0x5F10, personalNumberSize, personalNumber);
    text(d, &o, 0x5F2B, dateOfBirthSize, dateOfBirth);
    text(d, &o, 0x5F11, placeOfBirthSize, placeOfBirth);
    text(d, &o, 0x5F42, addressSize, address);
    text(d, &o, 0x5F12, telephoneSize, telephone);
    text(d, &o, 0x5F13, professionSize, profession);
    text(d, &o, 0x5F14, titleSize, title);
    text(d, &o, 0x5F15, summarySize, summary);
    text(d, &o, 0x5F16, proofSize, proof);
    text(d, &o, 0x5F17, tdNumbersSize, tdNumbers);
    text(d, &o, 0x5F18, custodySize, custody);
    /* ICAO's DG11 has no element for a document number */
    *docNumberSize = 0;
    *docNumber = NULL;
    return OK;
}

int EPassGetAdditionalDocumentDetails(int size, const unsigned char *raw,
        int *authoritySize, char **authority, int *dateOfIssueSize, char **dateOfIssue,
        int *otherPersonsCount, char ***otherPersons, int *otherPersonsMaxSize,
        int *endorsementsSize, char **endorsements, int *taxExitSize, char **taxExit,
        int *frontImageSize, char **frontImage, int *rearImageSize, char **rearImage,
        int *personalizationTimeSize, char **personalizationTime, int *serialSize, char **serial, void **handle)
{
    ENTER_INIT;
    static const unsigned tags[] = { 0x6C, 0 };
    Tlv o;
    Data *d;
    int rc = open_group(size, raw, tags, 0xA0, 0x5F1A, otherPersonsCount, otherPersons, otherPersonsMaxSize, &o, &d, handle);
    if (rc)
        return rc;
    text(d, &o, 0x5F19, authoritySize, authority);
    text(d, &o, 0x5F26, dateOfIssueSize, dateOfIssue);
    text(d, &o, 0x5F1B, endorsementsSize, endorsements);
    text(d, &o, 0x5F1C, taxExitSize, taxExit);
    text(d, &o, 0x5F1D, frontImageSize, frontImage);
    text(d, &o, 0x5F1E, rearImageSize, rearImage);
    text(d, &o, 0x5F55, personalizationTimeSize, personalizationTime);
    text(d, &o, 0x5F56, serialSize, serial);
    return OK;
}

/**** driving licence ****/
static const unsigned licence_dg1[] = { 0x61, 0 };

int EPassGetIDLMandatoryTextElements(int size, const unsigned char *raw,
        int *familyNameSize, char **familyName, int *givenNamesSize, char **givenNames,
        int *dateOfBirthSize, char **dateOfBirth, int *dateOfIssueSize, char **dateOfIssue,
        int *dateOfExpirySize, char **dateOfExpiry, int *countrySize, char **country,
        int *authoritySize, char **authority, int *licenceNumberSize, char **licenceNumber,
        int *categoriesCount, char ***categories, int *categoriesSize, void **handle)
{
    ENTER_INIT;
    Tlv o;
    Data *d;
    int rc = open_group(size, raw, licence_dg1, 0x7F63, 0x87, categoriesCount, categories, categoriesSize, &o, &d, handle);
    if (rc)
        return rc;
    text(d, &o, 0x5F03, familyNameSize, familyName);
    text(d, &o, 0x5F04, givenNamesSize, givenNames);
    text(d, &o, 0x5F05, dateOfBirthSize, dateOfBirth);
    text(d, &o, 0x5F09, dateOfIssueSize, dateOfIssue);
    text(d, &o, 0x5F0A, dateOfExpirySize, dateOfExpiry);
    text(d, &o, 0x5F02, countrySize, country);
    text(d, &o, 0x5F0B, authoritySize, authority);
    text(d, &o, 0x5F0E, licenceNumberSize, licenceNumber);
    return OK;
}

int EPassGetEUIdlTextElements(int size, const unsigned char *raw,
        int *typeApprovalSize, char **typeApproval, int *memberStateSize, char **memberState,
        int *surnameSize, char **surname, int *otherNamesSize, char **otherNames,
        int *dateOfBirthSize, char **dateOfBirth, int *placeOfBirthSize, char **placeOfBirth,
        int *nationalitySize, char **nationality, int *genderSize, char **gender,
        int *dateOfIssueSize, char **dateOfIssue, int *dateOfExpirySize, char **dateOfExpiry,
        int *authoritySize, char **authority, int *administrativeSize, char **administrative,
        int *documentNumberSize, char **documentNumber, int *residenceSize, char **residence,
        int *categoriesCount, char ***categories, int *categoriesSize, void **handle)
{
    ENTER_INIT;
    Tlv o;
    Data *d;
    int rc = open_group(size, raw, licence_dg1, 0x7F63, 0x87, categoriesCount, categories, categoriesSize, &o, &d, handle);
    if (rc)
        return rc;
    text(d, &o, 0x5F01, typeApprovalSize, typeApproval);
    text(d, &o, 0x5F02, memberStateSize, memberState);
    text(d, &o, 0x5F03, surnameSize, surname);
    text(d, &o, 0x5F04, otherNamesSize, otherNames);
    text(d, &o, 0x5F05, dateOfBirthSize, dateOfBirth);
    text(d, &o, 0x5F06, placeOfBirthSize, placeOfBirth);
    text(d, &o, 0x5F07, nationalitySize, nationality);
    text(d, &o, 0x5F08, genderSize, gender);
    text(d, &o, 0x5F09, dateOfIssueSize, dateOfIssue);
    text(d, &o, 0x5F0A, dateOfExpirySize, dateOfExpiry);
    text(d, &o, 0x5F0B, authoritySize, authority);
    text(d, &o, 0x5F0C, administrativeSize, administrative);
    text(d, &o, 0x5F0E, documentNumberSize, documentNumber);
    text(d, &o, 0x5F0F, residenceSize, residence);
    return OK;
}

int EPassGetIDLOptionalLicenseHolderDetails(int size, const unsigned char *raw, int *gender, int *height,
        int *weight, int *eyeColourSize, char **eyeColour, int *hairColourSize, char **hairColour,
        int *placeOfBirthSize, char **placeOfBirth, int *residenceSize, char **residence, void **handle)
{
    ENTER_INIT;
    static const unsigned tags[] = { 0x6B, 0 };
    Tlv o;
    int rc = outer(size, raw, tags, &o);
    if (rc)
        return rc;
    Data *d = data_new(handle);
    unsigned g = number(&o, 0x5F35);
    *gender = g == 1 || g == 2 ? (int)g : 0;
    *height = (int)number(&o, 0x5F36);
    *weight = (int)number(&o, 0x5F37);
    text(d, &o, 0x5F38, eyeColourSize, eyeColour);
    text(d, &o, 0x5F39, hairColourSize, hairColour);
    text(d, &o, 0x5F3A, placeOfBirthSize, placeOfBirth);
    text(d, &o, 0x5F3B, residenceSize, residence);
    return OK;
}

int EPassGetIDLOptionalIssuingAuthorityDetails(int size, const unsigned char *raw, int *administrativeSize,
        char **administrative, int *documentDiscriminator, int *dataDiscriminator, int *issuerNumber, void **handle)
{
    ENTER_INIT;
    static const unsigned tags[] = { 0x6C, 0 };
    Tlv o;
    int rc = outer(size, raw, tags, &o);
    if (rc)
        return rc;
    Data *d = data_new(handle);
    text(d, &o, 0x5F3C, administrativeSize, administrative);
    *documentDiscriminator = (int)number(&o, 0x5F3D);
    *dataDiscriminator = (int)number(&o, 0x5F3E);
    *issuerNumber = (int)number(&o, 0x5F3F);
    return OK;
}
