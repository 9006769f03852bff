/*
 * Tests ConvertImage by converting biometric images and decoding the resulting bytes with ImageIO,
 * then checking format, metadata, size and one pixel. It also covers the cases that return the
 * input unchanged, reject the target format or fail to decode.
 */
package de.lanvotia.epass;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvotia.epass.datatypes.BiometricImage;
import de.lanvotia.epass.datatypes.ImageFormat;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ImageTest extends CardTest {
    /**
     * ImageIO.read returns null when no installed reader accepts the bytes, so the size checks
     * then fail with a NullPointerException.
     */
    static BufferedImage read(BiometricImage image) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(image.getData()));
    }

    @Test
    void convertsJpegToPng() throws Exception {
        BiometricImage jpeg = new BiometricImage(Cards.jpeg(), ImageFormat.Jpeg, 3, "2024-01-31 23:59:59");
        BiometricImage png = framework.ConvertImage(jpeg, ImageFormat.Png);
        // Only the format changes. The subtype and the timestamp string are carried over
        // unchanged.
        assertEquals(ImageFormat.Png, png.getFormat());
        assertEquals(3, png.getSubtype());
        assertEquals("2024-01-31 23:59:59", png.getTimestamp());
        BufferedImage decoded = read(png);
        assertEquals(8, decoded.getWidth());
        assertEquals(6, decoded.getHeight());
    }

    @Test
    void convertsJpeg2000() throws Exception {
        byte[] jp2;
        // an 8x6 RGB image, pixel (x, y) = (30x, 40y, 100), compressed losslessly by opj_compress
        try (InputStream in = getClass().getResourceAsStream("/small.jp2")) {
            jp2 = in.readAllBytes();
        }
        BiometricImage bmp = framework.ConvertImage(new BiometricImage(jp2, ImageFormat.Jpeg2K, 0, ""), ImageFormat.Bmp);
        BufferedImage decoded = read(bmp);
        assertEquals(8, decoded.getWidth());
        assertEquals(6, decoded.getHeight());
        // getRGB returns ARGB, and the mask drops alpha. At (3, 2) the stated formula gives (90,
        // 80, 100), which is 0x5A, 0x50, 0x64.
        assertEquals(0x5A5064, decoded.getRGB(3, 2) & 0xFFFFFF);
    }

    @Test
    void sameFormatUnsupportedTargetAndNoImage() throws Exception {
        BiometricImage jpeg = new BiometricImage(Cards.jpeg(), ImageFormat.Jpeg, 0, "");
        framework.finalize();
        // no native call: this works with the framework stopped
        assertSame(jpeg, framework.ConvertImage(jpeg, ImageFormat.Jpeg));
        framework.initialize();
        // WSQ is not offered as a target, so the conversion fails with NotSupported.
        assertCode(ResultCode.NotSupported, () -> framework.ConvertImage(jpeg, ImageFormat.Wsq));
        // Four arbitrary bytes labelled PNG cannot be decoded.
        BiometricImage noise = new BiometricImage(new byte[] { 1, 2, 3, 4 }, ImageFormat.Png, 0, "");
        assertCode(ResultCode.DecodingFailed, () -> framework.ConvertImage(noise, ImageFormat.Jpeg));
    }
}
