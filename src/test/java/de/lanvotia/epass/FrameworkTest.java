/*
 * Tests the framework's lifecycle and reader lookup against simulated readers that Cards sets up.
 * Cards.passport places a card in a named reader, and Cards.reader makes a reader whose card gets
 * only the files a test puts on it. Any test that stops the inherited framework starts it again
 * before it ends, so the framework is running again when the test finishes.
 */
package de.lanvotia.epass;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvotia.epass.datatypes.ApiSettings;
import de.lanvotia.epass.datatypes.LogFlag;
import de.lanvotia.epass.datatypes.LoggingOptions;
import de.lanvotia.epass.datatypes.PassiveAuthenticationMode;
import de.lanvotia.epass.datatypes.SettingsFlag;
import de.lanvotia.epass.datatypes.ShareMode;
import de.lanvotia.epass.datatypes.TerminalAuthenticationMode;
import org.junit.jupiter.api.Test;

class FrameworkTest extends CardTest {
    @Test
    void startsWithLoggingOptionsAndSettings() throws Exception {
        Cards.passport("Reader A");
        // The inherited framework is stopped first, so that it can be started again with explicit
        // logging options and settings.
        framework.finalize();
        framework.initialize(new LoggingOptions(new LogFlag[] { LogFlag.Normal }),
                new ApiSettings(new SettingsFlag[] { SettingsFlag.AutoAntennaConfig }));
        assertArrayEquals(new String[] { "Reader A" }, framework.getReaderList());
        framework.finalize();
        framework.initialize(new ApiSettings());
        assertEquals(1, framework.getReaderList().length);
    }

    @Test
    void callAfterFinalizeIsNotInitialized() throws Exception {
        framework.finalize();
        EPassException e = assertThrows(EPassException.class, framework::getReaderList);
        assertEquals(ResultCode.NotInitialized, e.getResultCode());
        // The restart leaves the framework running again.
        framework.initialize();
    }

    @Test
    void authenticationModesReachTheLibrary() throws Exception {
        // Each mode set here reads back unchanged through the getters below.
        framework.setPassiveAuthenticationMode(PassiveAuthenticationMode.LocalStorage);
        framework.setTerminalAuthenticationMode(TerminalAuthenticationMode.LocalStorage);
        assertEquals(PassiveAuthenticationMode.LocalStorage, framework.getPassiveAuthenticationMode());
        assertEquals(TerminalAuthenticationMode.LocalStorage, framework.getTerminalAuthenticationMode());
        framework.finalize();
        // with the framework stopped, the library answers the mode change
        EPassException e = assertThrows(EPassException.class,
                () -> framework.setPassiveAuthenticationMode(PassiveAuthenticationMode.Disabled));
        assertEquals(ResultCode.NotInitialized, e.getResultCode());
        framework.initialize();
        // After the restart the framework accepts mode changes again.
        framework.setTerminalAuthenticationMode(TerminalAuthenticationMode.Disabled);
    }

    @Test
    void loggingHandlerIsAcceptedAndRemoved() throws Exception {
        // The handler fails the test if it is ever called, so the test passes only if listing
        // readers delivers no message to it.
        framework.addLoggingHandler(message -> fail("native messages are discarded"));
        Cards.passport("Reader A");
        framework.getReaderList();
        framework.removeLoggingHandler();
    }

    @Test
    void listsReadersInNameOrder() throws Exception {
        // Reader B is created before reader A, yet the expected list is A then B, so the order
        // comes from the names.
        Cards.reader("Reader B");
        Cards.passport("Reader A");
        assertArrayEquals(new String[] { "Reader A", "Reader B" }, framework.getReaderList());
    }

    @Test
    void findsPassportsInReaders() throws Exception {
        Cards.passport("Reader A");
        Cards.reader("Reader B");
        Cards.passport("Reader C");
        // Of readers A, B and C, only A and C received a passport, so two passports are expected.
        // Each identifier equals its reader's name.
        Passport[] all = framework.getPassports(null, ShareMode.Shared, true);
        assertEquals(2, all.length);
        assertEquals("Reader A", all[0].getIdentifier());
        assertEquals("Reader C", all[1].getIdentifier());
        assertEquals("Reader C", framework.getPassport("Reader C", ShareMode.Exclusive).getIdentifier());
    }

    @Test
    void unknownAndEmptyReaders() throws Exception {
        Cards.reader("Empty");
        // Asking for a reader name that does not exist gives NoSupportedDevice, not a card error.
        EPassException unknown = assertThrows(EPassException.class,
                () -> framework.getPassport("Nowhere", ShareMode.Exclusive));
        assertEquals(ResultCode.NoSupportedDevice, unknown.getResultCode());
        // A reader that exists but holds no passport fails with CardErrorCommunicationFailure.
        EPassException empty = assertThrows(EPassException.class,
                () -> framework.getPassport("Empty", ShareMode.Exclusive));
        assertEquals(ResultCode.CardErrorCommunicationFailure, empty.getResultCode());
        // With only that empty reader present, an exclusive search over all readers throws as
        // well.
        assertThrows(EPassException.class, () -> framework.getPassports(null, ShareMode.Exclusive, true));
    }

    @Test
    void errorCarriesResultCodeAndMessage() throws Exception {
        Cards.passport("Reader A");
        Passport passport = framework.getPassport("Reader A", ShareMode.Exclusive);
        passport.initialize(ShareMode.Exclusive);
        // DG1 is read before any authentication, so the card denies access.
        EPassException e = assertThrows(EPassException.class, () -> passport.readDatagroup(1));
        assertEquals(ResultCode.CardErrorAccessDenied, e.getResultCode());
        // The message holds both the code with its text and the detail given for the failed read.
        assertTrue(e.getMessage().contains("Code 26 (Card: access denied)"), e.getMessage());
        assertTrue(e.getMessage().contains("DG1: access denied before authentication"), e.getMessage());
    }
}
