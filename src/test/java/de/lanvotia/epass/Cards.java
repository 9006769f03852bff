package de.lanvotia.epass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** Writes card folders into the reader folder that EPASS_READERS names. */
class Cards {
    static final String TD3 = "P<UTOSAMPLE<<ALEX<JORDAN<<<<<<<<<<<<<<<<<<<<"
            + "C4X7T9K211UTO8507125F3106305<<<<<<<<<<<<<<00";
    static final String TD3_KEY = "C4X7T9K21185071253106305";
    static final String TD1 = "I<UTOL3M9Q2Z855<<<<<<<<<<<<<<<" + "9001011M3001019UTO<<<<<<<<<<<6"
            + "DOE<<JANE<<<<<<<<<<<<<<<<<<<<<";
    static final String TD1_KEY = "L3M9Q2Z85590010113001019";
    static final String ATR = "3B8880014241434B";

    static Path readers() {
        return Paths.get(System.getenv("EPASS_READERS"));
    }

    /** Removes every reader. */
    static void clear() throws IOException {
        if (Files.exists(readers()))
            try (Stream<Path> paths = Files.walk(readers())) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        Files.createDirectories(readers());
    }

    /** An empty reader. */
    static Path reader(String name) throws IOException {
        return Files.createDirectories(readers().resolve(name));
    }

    static void put(Path reader, String file, byte[] data) throws IOException {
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
        byte[] list = new byte[tags.length];
        for (int i = 0; i < tags.length; i++)
            list[i] = (byte) tags[i];
        return tlv(0x60, tlv(0x5F01, text("0107")), tlv(0x5F36, text("040000")), tlv(0x5C, list));
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A BER element: tag bytes as written (0x5F1F is two bytes), definite length. */
    static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values)
            value.writeBytes(v);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8)
            if ((tag >>> shift) != 0 || shift == 0)
                out.write(tag >>> shift);
        int n = value.size();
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
        out.writeBytes(value.toByteArray());
        return out.toByteArray();
    }
}
