package de.lanvotia.epass.datatypes;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A biometric image read from the chip.
 */
public class BiometricImage {
    private byte[] data;
    private ImageFormat format;
    private int subtype;
    private String timestamp;

    /**
     * Constructor
     * @param data Binary image data
     * @param format The image file type
     * @param subtype The imaged finger or eye
     * @param timestamp The timestamp according to information from the chip
     */
    public BiometricImage(byte[] data, ImageFormat format, int subtype, String timestamp) {
        // The array is stored as given, not copied, so later changes by the caller show through
        // getData.
        this.data = data;
        this.format = format;
        this.subtype = subtype;
        // A missing timestamp is stored as the text "null", so getTimestamp never returns null.
        if (timestamp == null) this.timestamp = "null";
        else this.timestamp = timestamp;
    }

    /**
     * Returns the binary image data
     * @return Binary data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Returns the file type
     * @return Image format
     */
    public ImageFormat getFormat() {
        return format;
    }

    /**
     * Returns the imaged body part
     * @return Binary coded subtype
     */
    public int getSubtype() {
        return subtype;
    }

    /**
     * Returns the image timestamp
     * @return The image timestamp, formatted as String, or "null" if no timestamp was found
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Saves the image to a file
     * @param name Filename prefix
     * @param path Path where to save the file
     * @throws IOException Thrown if the file could not be accessed
     */
    public void saveToFile(String name, String path) throws IOException {
        String filepath = path;
        String filename = name;

        // The extension follows the format. LosslessJpeg also gets ".jpg", and Unknown or a null
        // format gets ".data".
        if (format == ImageFormat.Bmp) {
            filename += ".bmp";
        } else if (format == ImageFormat.Jpeg) {
            filename += ".jpg";
        } else if (format == ImageFormat.Jpeg2K) {
            filename += ".jp2";
        } else if (format == ImageFormat.LosslessJpeg) {
            filename += ".jpg";
        } else if (format == ImageFormat.Png) {
            filename += ".png";
        } else if (format == ImageFormat.Unknown) {
            filename += ".data";
        } else if (format == ImageFormat.Wsq) {
            filename += ".wsq";
        } else filename += ".data";

        // A separator is added only when missing. For example, path "out", name "face" and format
        // Jpeg give "out/face.jpg".
        if (!path.endsWith("/")) filepath += "/";
        filepath += filename;

        // An existing file with the same name is overwritten.
        try (FileOutputStream fos = new FileOutputStream(filepath)) {
            fos.write(data);
        }
    }

    @Override
    public String toString() {
        // A null data array makes this throw NullPointerException.
        return "Image info - Size: " +
                data.length +
                " /Format: " +
                format +
                " /Subtype: " +
                subtype +
                " /Timestamp: " +
                timestamp;
    }
}
