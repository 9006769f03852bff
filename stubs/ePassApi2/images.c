/*
 * Stand-in for the native ePassApi2 library: converting biometric images. stb decodes BMP,
 * PNG and JPEG and encodes them; OpenJPEG decodes JPEG 2000. ImageFormat ordinals: 1 Bmp,
 * 2 Png, 3 Jpeg, 4 Jpeg2K.
 */
#include "epass.h"

#include <openjpeg.h>
#include <stb_image.h>
#include <stb_image_write.h>
#include <stdlib.h>
#include <string.h>

enum { BMP = 1, PNG = 2, JPEG = 3, JPEG2K = 4 };

typedef struct { const unsigned char *p; size_t n, pos; } Source;

static OPJ_SIZE_T source_read(void *buffer, OPJ_SIZE_T n, void *user)
{
    Source *s = user;
    if (s->pos >= s->n)
        return (OPJ_SIZE_T)-1;
    if (n > s->n - s->pos)
        n = s->n - s->pos;
    memcpy(buffer, s->p + s->pos, n);
    s->pos += n;
    return n;
}

static OPJ_OFF_T source_skip(OPJ_OFF_T n, void *user)
{
    Source *s = user;
    if (n > (OPJ_OFF_T)(s->n - s->pos))
        n = (OPJ_OFF_T)(s->n - s->pos);
    s->pos += n;
    return n;
}

static OPJ_BOOL source_seek(OPJ_OFF_T n, void *user)
{
    Source *s = user;
    if (n < 0 || (size_t)n > s->n)
        return OPJ_FALSE;
    s->pos = (size_t)n;
    return OPJ_TRUE;
}

/* JPEG 2000 (JP2 file or raw codestream) to 8-bit pixels; NULL when it does not decode */
static unsigned char *decode_jpeg2k(const unsigned char *data, size_t size, int *w, int *h, int *channels)
{
    static const unsigned char jp2[] = { 0, 0, 0, 0x0C, 'j', 'P', ' ', ' ' };
    Source source = { data, size, 0 };
    opj_stream_t *stream = opj_stream_default_create(OPJ_TRUE);
    opj_stream_set_user_data(stream, &source, NULL);
    opj_stream_set_user_data_length(stream, size);
    opj_stream_set_read_function(stream, source_read);
    opj_stream_set_skip_function(stream, source_skip);
    opj_stream_set_seek_function(stream, source_seek);
    opj_codec_t *codec = opj_create_decompress(size >= 8 && !memcmp(data, jp2, 8) ? OPJ_CODEC_JP2 : OPJ_CODEC_J2K);
    opj_dparameters_t parameters;
    opj_set_default_decoder_parameters(&parameters);
    opj_image_t *image = NULL;
    unsigned char *pixels = NULL;
    if (opj_setup_decoder(codec, &parameters) && opj_read_header(stream, codec, &image)
            && opj_decode(codec, stream, image) && opj_end_decompress(codec, stream) && image->numcomps > 0) {
        *channels = image->numcomps >= 3 ? 3 : 1;
        *w = (int)image->comps[0].w;
        *h = (int)image->comps[0].h;
        int same = 1;
        for (int c = 0; c < *channels; c++)
            same &= image->comps[c].w == (OPJ_UINT32)*w && image->comps[c].h == (OPJ_UINT32)*h;
        if (same && *w > 0 && *h > 0) {
            pixels = malloc((size_t)*w * *h * *channels);
            for (int c = 0; c < *channels; c++) {
                opj_image_comp_t *comp = &image->comps[c];
                for (size_t i = 0; i < (size_t)*w * *h; i++) {
                    int v = comp->data[i] + (comp->sgnd ? 1 << (comp->prec - 1) : 0);
                    v = comp->prec > 8 ? v >> (comp->prec - 8) : v << (8 - comp->prec);
                    pixels[i * *channels + c] = (unsigned char)(v < 0 ? 0 : v > 255 ? 255 : v);
                }
            }
        }
    }
    if (image)
        opj_image_destroy(image);
    opj_destroy_codec(codec);
    opj_stream_destroy(stream);
    return pixels;
}

typedef struct { unsigned char *p; size_t n; } Sink;

static void sink_write(void *user, void *data, int size)
{
    Sink *s = user;
    s->p = realloc(s->p, s->n + size);
    memcpy(s->p + s->n, data, size);
    s->n += size;
}

int EPassConvertImage(int sourceFormat, int sourceSize, const unsigned char *source, int targetFormat,
                      int *size, unsigned char **data, void **handle)
{
    ENTER_INIT;
    if (sourceFormat < BMP || sourceFormat > JPEG2K)
        return fail(NotSupported, "images of format %d cannot be read", sourceFormat);
    if (targetFormat < BMP || targetFormat > JPEG)
        return fail(NotSupported, "images of format %d cannot be written", targetFormat);
    if (!source || sourceSize <= 0)
        return fail(InvalidParameter, "the source image is empty");
    int w, h, channels;
    unsigned char *pixels = sourceFormat == JPEG2K
        ? decode_jpeg2k(source, (size_t)sourceSize, &w, &h, &channels)
        : stbi_load_from_memory(source, sourceSize, &w, &h, &channels, 0);
    if (!pixels)
        return fail(DecodingFailed, "the source image does not decode");
    Sink sink = { NULL, 0 };
    int written = targetFormat == BMP ? stbi_write_bmp_to_func(sink_write, &sink, w, h, channels, pixels)
        : targetFormat == PNG ? stbi_write_png_to_func(sink_write, &sink, w, h, channels, pixels, w * channels)
        : stbi_write_jpg_to_func(sink_write, &sink, w, h, channels, pixels, 90);
    free(pixels);
    if (!written) {
        free(sink.p);
        return fail(FunctionFailed, "the image could not be encoded");
    }
    Data *d = data_new(handle);
    *data = data_alloc(d, sink.n);
    memcpy(*data, sink.p, sink.n);
    *size = (int)sink.n;
    free(sink.p);
    return OK;
}
