package de.lanvotia.epass.datatypes;

/**
 * Enumeration of all supported biometric image formats.
 */
public enum ImageFormat {
    /**
     * Unknown format
     */
    Unknown,
    /**
     * Bitmap
     */
    Bmp,
    /**
     * Portable network graphics
     */
    Png,
    /**
     * JPEG
     */
    Jpeg,
    /**
     * JPEG 2000
     */
    Jpeg2K,
    /**
     * Wavelet scalar quantization
     */
    Wsq,
    /**
     * Lossless JPEG
     */
    LosslessJpeg
}
