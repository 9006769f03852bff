/*
 * Builds emulated cards as folders of named files, one per reader, under the directory
 * EPASS_READERS names. Contents are BER-TLV trees made by tlv and concat: a passport with DG1,
 * EF.COM and an ATR, a driving licence with BAP and four data groups, and biometric templates
 * wrapping ISO/IEC 19794-5 face records. Tests call clear, then passport or licence, then put to
 * add or overwrite files.
 */
package de.lanvotia.epass;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/** Writes card folders into the reader folder that EPASS_READERS names. */
class Cards {
    static final String TD3 = "P<UTOSAMPLE<<ALEX<JORDAN<<<<<<<<<<<<<<<<<<<<"
            + "C4X7T9K211UTO8507125F3106305<<<<<<<<<<<<<<00";
    /**
     * Document number, birth date and expiry from TD3's second line, each followed by its check
     * digit; TD1_KEY takes the same fields from TD1's first two lines.
     */
    static final String TD3_KEY = "C4X7T9K21185071253106305";
    static final String TD1 = "I<UTOL3M9Q2Z855<<<<<<<<<<<<<<<" + "9001011M3001019UTO<<<<<<<<<<<6"
            + "DOE<<JANE<<<<<<<<<<<<<<<<<<<<<";
    static final String TD1_KEY = "L3M9Q2Z85590010113001019";
    static final String ATR = "3B8880014241434B";

    static Path readers() {
        // If EPASS_READERS is unset, getenv returns null and Paths.get throws
        // NullPointerException.
        return Paths.get(System.getenv("EPASS_READERS"));
    }

    /** Removes every reader. */
    static void clear() throws IOException {
        if (Files.exists(readers()))
            try (Stream<Path> paths = Files.walk(readers())) {
                // Reverse order visits children before parents, so each directory is empty when it
                // is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        Files.createDirectories(readers());
    }

    /** An empty reader. */
    static Path reader(String name) throws IOException {
        return Files.createDirectories(readers().resolve(name));
    }

    static void put(Path reader, String file, byte[] data) throws IOException {
        // Files.write replaces an existing file, which is how tests overwrite a group after EF.SOD
        // was built.
        Files.write(reader.resolve(file), data);
    }

    static void put(Path reader, String file, String text) throws IOException {
        put(reader, file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A passport with a TD3 MRZ, EF.COM listing DG1, DG2, DG11 and DG12, and an ATR. */
    static Path passport(String name) throws IOException {
        Path reader = reader(name);
        put(reader, "DG1", dg1(TD3));
        put(reader, "EF.COM", efCom(0x61, 0x75, 0x6B, 0x6C));
        put(reader, "ATR", ATR);
        return reader;
    }

    static byte[] dg1(String mrz) {
        return tlv(0x61, tlv(0x5F1F, text(mrz)));
    }

    static byte[] efCom(int... tags) {
        // Each tag is cut to its low byte, so only one-byte tags fit.
        byte[] list = new byte[tags.length];
        for (int i = 0; i < tags.length; i++)
            list[i] = (byte) tags[i];
        return tlv(0x60, tlv(0x5F01, text("0107")), tlv(0x5F36, text("040000")), tlv(0x5C, list));
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A driving licence with BAP, DG1 (licence texts), DG2 (holder), DG3 (authority) and DG6 (face). */
    static Path licence(String name) throws IOException {
        Path reader = reader(name);
        put(reader, "BAP", "5A4B3C2D1E0F");
        put(reader, "DG1", tlv(0x61, tlv(0x5F01, text("e1*2006/126*2015/653")), tlv(0x5F02, text("UTO")),
                tlv(0x5F03, text("SAMPLE")), tlv(0x5F04, text("ALEX JORDAN")), tlv(0x5F05, text("1985-07-12")),
                tlv(0x5F06, text("NORTHPORT")), tlv(0x5F07, text("UTO")), tlv(0x5F08, text("F")),
                tlv(0x5F09, text("2021-03-01")), tlv(0x5F0A, text("2036-02-28")), tlv(0x5F0B, text("CITY OFFICE")),
                tlv(0x5F0C, text("A-99")), tlv(0x5F0E, text("DL-778899")), tlv(0x5F0F, text("NORTHPORT")),
                tlv(0x7F63, tlv(0x02, new byte[] { 2 }), tlv(0x87, text("B")), tlv(0x87, text("AM")))));
        // Numbers are big-endian: bytes 0 and 172 read as height 172.
        put(reader, "DG2", tlv(0x6B, tlv(0x5F35, new byte[] { 2 }), tlv(0x5F36, new byte[] { 0, (byte) 172 }),
                tlv(0x5F37, new byte[] { 64 }), tlv(0x5F38, text("GREEN")), tlv(0x5F39, text("BROWN")),
                tlv(0x5F3A, text("SOUTHPORT")), tlv(0x5F3B, text("NORTHPORT"))));
        // {1, 0} reads as 256 and {0, 1, 0, 1} as 65537.
        put(reader, "DG3", tlv(0x6C, tlv(0x5F3C, text("ADM-1")), tlv(0x5F3D, new byte[] { 3 }),
                tlv(0x5F3E, new byte[] { 1, 0 }), tlv(0x5F3F, new byte[] { 0, 1, 0, 1 })));
        put(reader, "DG6", faces(0x75, template(0, null, faceRecord(jpeg(), 0))));
        return reader;
    }

    /** A small JPEG made by javax.imageio. */
    static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 3, 0x336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** An ISO/IEC 19794-5 face record holding one image; dataType 0 is JPEG, 1 JPEG 2000. */
    static byte[] faceRecord(byte[] image, int dataType) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 'F', 'A', 'C', 0, '0', '1', '0', 0 });
        // Record length is 14 header bytes (8 identifier, 4 length, 2 count) plus a 32-byte facial
        // and image information part plus the image: a 1000-byte image gives 1046 here and 1032
        // for the facial block below.
        writeInt(out, 14 + 32 + image.length);
        out.writeBytes(new byte[] { 0, 1 });
        writeInt(out, 32 + image.length);
        out.writeBytes(new byte[16]); // no feature points, gender, colours, mask, expression, pose
        // Image information block; dataType sits in its second byte and decides the reported
        // format.
        out.writeBytes(new byte[] { 1, (byte) dataType, 0, 8, 0, 6, 1, 2, 0, 0, 0, 0 });
        out.writeBytes(image);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Big-endian: 1046 becomes 00 00 04 16.
        out.writeBytes(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
    }

    /** A biometric information template 7F60; time is 14 digits, written as BCD, or null. */
    static byte[] template(int subtype, String time, byte[] block) {
        byte[] header = tlv(0x82, new byte[] { (byte) subtype });
        if (time != null)
            header = concat(header, tlv(0x83, java.util.HexFormat.of().parseHex(time)));
        return tlv(0x7F60, tlv(0xA1, header), tlv(0x5F2E, block));
    }

    /** A biometric data group: the group template 7F61 with a count and the templates. */
    static byte[] faces(int tag, byte[]... templates) {
        // The count is one byte and wraps past 255 templates.
        return tlv(tag, tlv(0x7F61, tlv(0x02, new byte[] { (byte) templates.length }), concat(templates)));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    /** A BER element: tag bytes as written (0x5F1F is two bytes), definite length. */
    static byte[] tlv(int tag, byte[]... values) {
        byte[] value = concat(values);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes each byte from the highest non-zero one down, plus always the low byte: 0x61
        // gives 61, and 0x5F1F gives 5F 1F.
        for (int shift = 24; shift >= 0; shift -= 8)
            if ((tag >>> shift) != 0 || shift == 0)
                out.write(tag >>> shift);
        int n = value.length;
        // Short form below 128, else 0x81, 0x82 or 0x83 followed by that many length bytes: 200
        // gives 81 C8, and 300 gives 82 01 2C.
        if (n < 0x80) {
            out.write(n);
        } else if (n < 0x100) {
            out.write(0x81);
            out.write(n);
        } else if (n < 0x10000) {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        } else {
            out.write(0x83);
            out.write(n >> 16);
            out.write(n >> 8);
            out.write(n);
        }
        out.writeBytes(value);
        return out.toByteArray();
    }
}
