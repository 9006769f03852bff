/*
 * Tests Passport connection, authentication and file reading against simulated cards whose files
 * the tests write with Cards.put. The inherited open helper returns an exclusively connected
 * passport that is not yet authenticated. openWithBac returns one whose data groups can be read.
 * Because every test builds a card and opens it again after changing files, each check sees the
 * card's current files.
 */
package de.lanvotia.epass;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvotia.epass.datatypes.AccessProtocol;
import de.lanvotia.epass.datatypes.AuthenticationType;
import de.lanvotia.epass.datatypes.EacVersion;
import de.lanvotia.epass.datatypes.FileType;
import de.lanvotia.epass.datatypes.PassportInformation;
import de.lanvotia.epass.datatypes.SecretType;
import de.lanvotia.epass.datatypes.ShareMode;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class PassportTest extends CardTest {
    @Test
    void connectsAndReleases() throws Throwable {
        Cards.passport("Reader A");
        Passport passport = open("Reader A");
        // open connects in exclusive mode.
        assertEquals(ShareMode.Exclusive, passport.getShareMode());
        passport.finalize();
        // the released handle is gone: a second connection is a new one
        openWithBac("Reader A");
    }

    @Test
    void passportInformation() throws Exception {
        Path card = Cards.passport("Reader A");
        // The card starts with only what Cards.passport puts on it, which gives BAC, no EAC and no
        // active authentication.
        PassportInformation plain = open("Reader A").getPassportInformation();
        assertEquals(AccessProtocol.Bac, plain.getAccessProtocol());
        assertEquals(EacVersion.EacNotSupported, plain.getEacVersion());
        assertFalse(plain.getFlags().isActiveAuthenticationSupported());
        // Once these three files are added, the new connection reports PACE, EAC version 1 and
        // both AA and EAC support.
        Cards.put(card, "DG15", new byte[] { 0x6F, 0 });
        Cards.put(card, "EF.CVCA", new byte[] { 0x42, 0 });
        Cards.put(card, "EF.CardAccess", new byte[] { 0x31, 0 });
        PassportInformation eac = open("Reader A").getPassportInformation();
        assertEquals(AccessProtocol.Pace, eac.getAccessProtocol());
        assertEquals(EacVersion.EacVersion1, eac.getEacVersion());
        assertTrue(eac.getFlags().isActiveAuthenticationSupported());
        assertTrue(eac.getFlags().isExtendedAccessControlSupported());
        // EF.CardSecurity raises EAC to version 2. With a BAP file present, BAP is reported in
        // place of PACE.
        Cards.put(card, "EF.CardSecurity", new byte[] { 0x30, 0 });
        Cards.put(card, "BAP", "0123456789");
        PassportInformation v2 = open("Reader A").getPassportInformation();
        assertEquals(EacVersion.EacVersion2, v2.getEacVersion());
        assertEquals(AccessProtocol.Bap, v2.getAccessProtocol());
    }

    @Test
    void authenticatesWithBacPaceAndBap() throws Exception {
        Cards.passport("TD3");
        openWithBac("TD3");
        Path id = Cards.reader("TD1");
        Cards.put(id, "DG1", Cards.dg1(Cards.TD1));
        Cards.put(id, "EF.CardAccess", new byte[] { 0x31, 0 });
        // The stored CAN ends in a newline, yet the secret without it is accepted below.
        Cards.put(id, "CAN", "123456\n");
        // PACE works with the MRZ key as well as with the CAN. Each attempt uses a fresh
        // connection.
        open("TD1").authenticate(AuthenticationType.Pace, Cards.TD1_KEY, SecretType.Mrz);
        Passport can = open("TD1");
        can.authenticate(AuthenticationType.Pace, "123456", SecretType.Can);
        // After PACE with the CAN, DG1 is readable and matches what was stored.
        assertArrayEquals(Cards.dg1(Cards.TD1), can.readDatagroup(1));
        Path licence = Cards.reader("IDL");
        Cards.put(licence, "BAP", "5A4B3C2D1E0F");
        Cards.put(licence, "DG1", Cards.tlv(0x61, Cards.tlv(0x5F0E, Cards.text("DL-778899"))));
        // BAP needs no secret type. The first attempt uses the string stored in the BAP file.
        open("IDL").authenticate(AuthenticationType.Bap, "5A4B3C2D1E0F", null);
        // The four-argument overload with true accepts the text held in DG1 under tag 0x5F0E.
        open("IDL").authenticate(AuthenticationType.Bap, "DL-778899", null, true);
    }

    @Test
    void wrongAndEmptySecrets() throws Exception {
        Cards.passport("Reader A");
        Passport passport = open("Reader A");
        // The card holds a TD3 MRZ, so the TD1 key is refused.
        assertCode(ResultCode.CardErrorAccessDenied,
                () -> passport.authenticate(AuthenticationType.Bac, Cards.TD1_KEY, SecretType.Mrz));
        // An empty secret is rejected as a parameter error rather than sent to the card.
        assertCode(ResultCode.InvalidParameter,
                () -> passport.authenticate(AuthenticationType.Bac, "", SecretType.Mrz));
        // After both failed attempts, DG1 still cannot be read.
        assertCode(ResultCode.CardErrorAccessDenied, () -> passport.readDatagroup(1));
        // PACE and BAP need their files on the card
        assertCode(ResultCode.NotSupported,
                () -> passport.authenticate(AuthenticationType.Pace, "123456", SecretType.Can));
        assertCode(ResultCode.NotSupported,
                () -> passport.authenticate(AuthenticationType.Bap, "5A4B3C2D1E0F", null));
    }

    @Test
    void readingNeedsAuthenticationButNotOnPlainCards() throws Exception {
        Path card = Cards.passport("Reader A");
        Cards.put(card, "EF.CardAccess", new byte[] { 0x31, 0 });
        Passport passport = open("Reader A");
        // EF.CardAccess can be read without authentication, but EF.COM cannot.
        assertArrayEquals(new byte[] { 0x31, 0 }, passport.readFile(FileType.CardAccess));
        assertCode(ResultCode.CardErrorAccessDenied, () -> passport.readFile(FileType.Com));
        // This reader gets only EF.COM, and that file can be read without authentication. Tag 0x6B
        // is expected to list data group 11.
        Path plain = Cards.reader("Plain");
        Cards.put(plain, "EF.COM", Cards.efCom(0x6B));
        assertArrayEquals(new int[] { 11 }, open("Plain").getDatagroupList(FileType.Com));
    }

    @Test
    void listsDatagroupsFromEfCom() throws Exception {
        Cards.passport("Reader A");
        Passport passport = openWithBac("Reader A");
        // The four tags of this card's EF.COM come back as data groups 1, 2, 11 and 12, in that
        // order.
        assertArrayEquals(new int[] { 1, 2, 11, 12 }, passport.getDatagroupList(FileType.Com));
        // Only EF.COM can supply the list here. EF.CVCA is refused as a parameter.
        assertCode(ResultCode.InvalidParameter, () -> passport.getDatagroupList(FileType.Cvca));
    }

    @Test
    void readsDatagroupsAndFiles() throws Exception {
        Cards.passport("Reader A");
        Passport passport = openWithBac("Reader A");
        assertArrayEquals(Cards.dg1(Cards.TD3), passport.readDatagroup(1));
        assertArrayEquals(Cards.efCom(0x61, 0x75, 0x6B, 0x6C), passport.readFile(FileType.Com));
        // DG2 is listed in EF.COM but was never written, so a listed group can still be missing.
        assertCode(ResultCode.CardErrorFileNotFound, () -> passport.readDatagroup(2));
        assertCode(ResultCode.CardErrorFileNotFound, () -> passport.readFile(FileType.Sod));
        // 17 is outside the accepted numbers, so the error is InvalidParameter rather than
        // FileNotFound.
        assertCode(ResultCode.InvalidParameter, () -> passport.readDatagroup(17));
    }

    @Test
    void readsTheMrz() throws Exception {
        Path card = Cards.passport("Reader A");
        Passport passport = openWithBac("Reader A");
        assertEquals(Cards.TD3, passport.getMrz(1));
        // initialized again with another card in the reader, the passport reads the new card
        Cards.put(card, "DG1", Cards.dg1(Cards.TD1));
        // Calling initialize again needs a fresh BAC with the key that matches the new MRZ.
        passport.initialize(ShareMode.Exclusive);
        passport.authenticate(AuthenticationType.Bac, Cards.TD1_KEY, SecretType.Mrz);
        assertEquals(Cards.TD1, passport.getMrz(1));
        // This DG1 wraps the MRZ in tag 0x75 instead of the layout Cards.dg1 builds. BAC then
        // fails with DecodingFailed instead of access denied.
        Cards.put(Cards.reader("Broken"), "DG1", Cards.tlv(0x75, Cards.tlv(0x5F1F, Cards.text(Cards.TD3))));
        Passport broken = open("Broken");
        assertCode(ResultCode.DecodingFailed,
                () -> broken.authenticate(AuthenticationType.Bac, Cards.TD3_KEY, SecretType.Mrz));
    }

    @Test
    void atrAndApduSize() throws Exception {
        Cards.passport("Reader A");
        Passport passport = open("Reader A");
        assertEquals(Cards.ATR, passport.getAtr());
        // The default size is 256. Sizes from 1 to 65536 are accepted, and 0 and 65537 are
        // rejected.
        assertEquals(256, passport.getMaxApduSize());
        passport.setMaxApduSize(65536);
        assertEquals(65536, passport.getMaxApduSize());
        assertCode(ResultCode.InvalidParameter, () -> passport.setMaxApduSize(0));
        assertCode(ResultCode.InvalidParameter, () -> passport.setMaxApduSize(65537));
        passport.setMaxApduSize(1);
        assertEquals(1, passport.getMaxApduSize());
    }
}
