/*
 * Checks what a Passport parses from data groups: face images and timestamps from biometric
 * groups, DG11 personal and DG12 document details, what absent elements return, decoding failures
 * for broken TLV, and a driving licence's text elements and optional details from DG1 to DG3. The
 * DG11 and DG12 fixtures are static TLV trees; everything else comes from Cards builders written
 * to a reader folder before the card is opened.
 */
package de.lanvotia.epass;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvotia.epass.datatypes.AuthenticationType;
import de.lanvotia.epass.datatypes.BiometricImage;
import de.lanvotia.epass.datatypes.Gender;
import de.lanvotia.epass.datatypes.ImageFormat;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatagroupTest extends CardTest {
    /**
     * The 0xA0 list's 0x02 count (2) equals the number of 0x5F0F names after it; 0x5F16 is binary,
     * and no document-number tag is present.
     */
    static final byte[] DG11 = Cards.tlv(0x6B, Cards.tlv(0x5F0E, Cards.text("SAMPLE<<ALEX<JORDAN")),
            Cards.tlv(0xA0, Cards.tlv(0x02, new byte[] { 2 }), Cards.tlv(0x5F0F, Cards.text("SAMPLE<<AL")),
                    Cards.tlv(0x5F0F, Cards.text("ROE<<ALEX"))),
            Cards.tlv(0x5F10, Cards.text("123-45")), Cards.tlv(0x5F2B, Cards.text("19850712")),
            Cards.tlv(0x5F11, Cards.text("SOUTHPORT")), Cards.tlv(0x5F42, Cards.text("1 HARBOUR ROAD")),
            Cards.tlv(0x5F12, Cards.text("+99 555 0100")), Cards.tlv(0x5F13, Cards.text("PILOT")),
            Cards.tlv(0x5F14, Cards.text("DR")), Cards.tlv(0x5F15, Cards.text("NONE")),
            Cards.tlv(0x5F16, new byte[] { 1, 2, 3 }), Cards.tlv(0x5F17, Cards.text("X1234567")),
            Cards.tlv(0x5F18, Cards.text("NO CUSTODY")));
    /**
     * Same list pattern with 0x5F1A names; 0x5F1D holds a front image, and no rear image is
     * present.
     */
    static final byte[] DG12 = Cards.tlv(0x6C, Cards.tlv(0x5F19, Cards.text("CITY OFFICE")),
            Cards.tlv(0x5F26, Cards.text("20210301")),
            Cards.tlv(0xA0, Cards.tlv(0x02, new byte[] { 2 }), Cards.tlv(0x5F1A, Cards.text("ROE<<SAM")),
                    Cards.tlv(0x5F1A, Cards.text("ROE<<KIM"))),
            Cards.tlv(0x5F1B, Cards.text("NONE")), Cards.tlv(0x5F1C, Cards.text("EXIT FREE")),
            Cards.tlv(0x5F1D, new byte[] { 9, 8 }), Cards.tlv(0x5F55, Cards.text("20210301101500")),
            Cards.tlv(0x5F56, Cards.text("PS-7")));

    @Test
    void readsImagesAndSavesOne(@TempDir Path dir) throws Exception {
        Path card = Cards.passport("Reader A");
        byte[] jpeg = Cards.jpeg();
        Cards.put(card, "DG2", Cards.faces(0x75, Cards.template(0, null, Cards.faceRecord(jpeg, 0))));
        // One template gives one image; format and bytes come from the face record, and without a
        // 0x83 time the timestamp is empty.
        BiometricImage[] images = openWithBac("Reader A").getImages(2);
        assertEquals(1, images.length);
        assertEquals(ImageFormat.Jpeg, images[0].getFormat());
        assertArrayEquals(jpeg, images[0].getData());
        assertEquals("", images[0].getTimestamp());
        // saveToFile appends the extension for the format, so face becomes face.jpg.
        images[0].saveToFile("face", dir.toString());
        assertArrayEquals(jpeg, Files.readAllBytes(dir.resolve("face.jpg")));

        Cards.licence("Licence");
        Passport licence = open("Licence");
        // The licence uses BAP with the BAP file's text and no secret type, and its face comes
        // from DG6.
        licence.authenticate(AuthenticationType.Bap, "5A4B3C2D1E0F", null);
        BiometricImage[] faces = licence.getIDLImages(6);
        assertEquals(1, faces.length);
        assertArrayEquals(jpeg, faces[0].getData());
    }

    @Test
    void twoImagesThroughTheAdditionalImagePath() throws Exception {
        Path card = Cards.passport("Reader A");
        byte[] other = { 1, 2, 3, 4, 5 };
        // The first record declares dataType 1, so it reports Jpeg2K although its bytes are JPEG;
        // the second block is not a face record, so its bytes come back raw with format Unknown
        // and subtype 7 from tag 0x82.
        Cards.put(card, "DG2", Cards.faces(0x75,
                Cards.template(0, "20240131235959", Cards.faceRecord(Cards.jpeg(), 1)),
                Cards.template(7, "19991231080000", other)));
        BiometricImage[] images = openWithBac("Reader A").getImages(2);
        assertEquals(2, images.length);
        assertEquals(ImageFormat.Jpeg2K, images[0].getFormat());
        // The seven BCD bytes become year-month-day and hours:minutes:seconds, separated by a
        // space.
        assertEquals("2024-01-31 23:59:59", images[0].getTimestamp());
        assertEquals(ImageFormat.Unknown, images[1].getFormat());
        assertEquals(7, images[1].getSubtype());
        assertEquals("1999-12-31 08:00:00", images[1].getTimestamp());
        assertArrayEquals(other, images[1].getData());
    }

    @Test
    void personalAndDocumentDetails() throws Exception {
        Path card = Cards.passport("Reader A");
        Cards.put(card, "DG11", DG11);
        Cards.put(card, "DG12", DG12);
        Passport passport = openWithBac("Reader A");
        PersonalDetails person = passport.getPersonalDetails();
        assertEquals("SAMPLE<<ALEX<JORDAN", person.getFullName());
        assertArrayEquals(new String[] { "SAMPLE<<AL", "ROE<<ALEX" }, person.getOtherNames());
        assertEquals("123-45", person.getPersonalNumber());
        assertEquals("19850712", person.getDateOfBirth());
        assertEquals("SOUTHPORT", person.getPlaceOfBirth());
        assertEquals("1 HARBOUR ROAD", person.getPermanentAddress());
        assertEquals("+99 555 0100", person.getTelephoneNumber());
        assertEquals("PILOT", person.getProfession());
        assertEquals("DR", person.getTitle());
        assertEquals("NONE", person.getPersonalSummary());
        assertArrayEquals(new byte[] { 1, 2, 3 }, person.getProofOfCitizenship());
        assertEquals("X1234567", person.getTdNumbers());
        assertEquals("NO CUSTODY", person.getCustodyInfo());
        // DG11 has no document-number tag, so the getter returns an empty string.
        assertEquals("", person.getDocNumber());
        DocumentDetails document = passport.getDocumentDetails();
        assertEquals("CITY OFFICE", document.getIssuingAuthority());
        assertEquals("20210301", document.getDateOfIssue());
        assertArrayEquals(new String[] { "ROE<<SAM", "ROE<<KIM" }, document.getOtherPeopleNames());
        assertEquals("NONE", document.getEndorsements());
        assertEquals("EXIT FREE", document.getTaxExitRequirements());
        assertArrayEquals(new byte[] { 9, 8 }, document.getFrontImage());
        assertNull(document.getRearImage());
        assertEquals("20210301101500", document.getPersonalizationTime());
        assertEquals("PS-7", document.getSerialNumberOfPersonalizationSystem());
    }

    @Test
    void absentElementsAndUtf8() throws Exception {
        Path card = Cards.passport("Reader A");
        // Text is decoded as UTF-8, keeping non-ASCII letters.
        Cards.put(card, "DG11", Cards.tlv(0x6B, Cards.tlv(0x5F0E, Cards.text("MÜLLER<<ŁUKASZ"))));
        // An empty DG12 still decodes.
        Cards.put(card, "DG12", Cards.tlv(0x6C));
        Passport passport = openWithBac("Reader A");
        PersonalDetails person = passport.getPersonalDetails();
        assertEquals("MÜLLER<<ŁUKASZ", person.getFullName());
        // Absent lists and binary fields give null, and absent text gives an empty string.
        assertNull(person.getOtherNames());
        assertNull(person.getProofOfCitizenship());
        assertEquals("", person.getTelephoneNumber());
        DocumentDetails document = passport.getDocumentDetails();
        assertNull(document.getOtherPeopleNames());
        assertNull(document.getFrontImage());
        assertEquals("", document.getIssuingAuthority());
    }

    @Test
    void wrongOuterTagOrBrokenLengthsFailDecoding() throws Exception {
        Path card = Cards.passport("Reader A");
        // DG11 holds DG12's bytes, so its outer tag is wrong; DG12 claims 5 content bytes where 4
        // follow and an inner length of 9 where 1 follows; DG2 puts 0x5F2E straight under 0x75
        // without a 0x7F61 group template.
        Cards.put(card, "DG11", DG12);
        Cards.put(card, "DG12", new byte[] { 0x6C, 0x05, 0x5F, 0x19, 0x09, 'A' });
        Cards.put(card, "DG2", Cards.tlv(0x75, Cards.tlv(0x5F2E, new byte[] { 1 })));
        Passport passport = openWithBac("Reader A");
        assertCode(ResultCode.DecodingFailed, passport::getPersonalDetails);
        assertCode(ResultCode.DecodingFailed, passport::getDocumentDetails);
        assertCode(ResultCode.DecodingFailed, () -> passport.getImages(2));
    }

    @Test
    void drivingLicenceTextsAndDetails() throws Exception {
        Cards.licence("Licence");
        Passport licence = open("Licence");
        // Here the secret is the licence number from DG1 tag 0x5F0E, not the BAP file's text, with
        // the extra true argument.
        licence.authenticate(AuthenticationType.Bap, "DL-778899", null, true);
        IDLTextElements mandatory = licence.getIDLMandatoryTextElements();
        // Family name, given names and licence number come from DG1 tags 0x5F03, 0x5F04 and
        // 0x5F0E; categories are the 0x87 entries of 0x7F63, in order.
        assertEquals("SAMPLE", mandatory.getFamilyName());
        assertEquals("ALEX JORDAN", mandatory.getGivenNames());
        assertEquals("1985-07-12", mandatory.getDateOfBirth());
        assertEquals("2021-03-01", mandatory.getDateOfIssue());
        assertEquals("2036-02-28", mandatory.getDateOfExpiry());
        assertEquals("UTO", mandatory.getIssuingCountry());
        assertEquals("CITY OFFICE", mandatory.getIssuingAuthority());
        assertEquals("DL-778899", mandatory.getLicenseNumber());
        assertArrayEquals(new String[] { "B", "AM" }, mandatory.getCategories());
        EUIDLTextElements eu = licence.getEUIDLTextElements();
        assertEquals("e1*2006/126*2015/653", eu.getTypeApprovalNumber());
        assertEquals("UTO", eu.getIssuingMemberState());
        assertEquals("SAMPLE", eu.getSurname());
        assertEquals("ALEX JORDAN", eu.getOtherNames());
        assertEquals("NORTHPORT", eu.getPlaceOfBirth());
        assertEquals("UTO", eu.getNationality());
        // The EU view keeps gender as DG1's text, while the holder details below decode it from
        // DG2.
        assertEquals("F", eu.getGender());
        assertEquals("A-99", eu.getAdministrativeNumber());
        assertEquals("DL-778899", eu.getDocumentNumber());
        assertEquals("NORTHPORT", eu.getPlaceOfResidence());
        assertArrayEquals(new String[] { "B", "AM" }, eu.getCategories());
        LicenseHolderDetails holder = licence.getIDLOptionalLicenseHolderDetails();
        // DG2 gender byte 2 gives Female; height bytes 0 and 172 read big-endian as 172.
        assertEquals(Gender.Female, holder.getGender());
        assertEquals(172, holder.getHeight());
        assertEquals(64, holder.getWeight());
        assertEquals("GREEN", holder.getEyeColor());
        assertEquals("BROWN", holder.getHairColor());
        assertEquals("SOUTHPORT", holder.getPlaceOfBirth());
        assertEquals("NORTHPORT", holder.getNormalPlaceOfResidence());
        IssuingAuthorityDetails authority = licence.getIDLOptionalIssuingAuthorityDetails();
        assertEquals("ADM-1", authority.getAdministrativeNumber());
        assertEquals(3, authority.getDocumentDiscriminator());
        // {1, 0} reads as 256 and {0, 1, 0, 1} as 65537.
        assertEquals(256, authority.getDataDiscriminator());
        assertEquals(65537, authority.getIssuerIDNumber());
    }
}
