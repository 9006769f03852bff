/*
 * Base for card tests: before each test it empties the reader folder, initializes the Framework
 * singleton and resets both authentication modes to Disabled, and after each test it finalizes the
 * framework. Subclasses open passports through open or openWithBac, which fetch and initialize in
 * exclusive mode before any other call, and check failures with assertCode.
 */
package de.lanvotia.epass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanvotia.epass.datatypes.AuthenticationType;
import de.lanvotia.epass.datatypes.PassiveAuthenticationMode;
import de.lanvotia.epass.datatypes.SecretType;
import de.lanvotia.epass.datatypes.ShareMode;
import de.lanvotia.epass.datatypes.TerminalAuthenticationMode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/** Starts the framework with no readers before each test and stops it after. */
abstract class CardTest {
    Framework framework;

    @BeforeEach
    void start() throws Exception {
        // Readers are cleared before initialize so the framework starts with none left from an
        // earlier test.
        Cards.clear();
        framework = Framework.getInstance();
        framework.initialize();
        // the framework keeps the modes across tests
        framework.setPassiveAuthenticationMode(PassiveAuthenticationMode.Disabled);
        framework.setTerminalAuthenticationMode(TerminalAuthenticationMode.Disabled);
    }

    @AfterEach
    void stop() {
        framework.finalize();
    }

    Passport open(String reader) throws Exception {
        Passport passport = framework.getPassport(reader, ShareMode.Exclusive);
        passport.initialize(ShareMode.Exclusive);
        return passport;
    }

    /** The passport in the reader, after BAC with the TD3 key. */
    Passport openWithBac(String reader) throws Exception {
        Passport passport = open(reader);
        passport.authenticate(AuthenticationType.Bac, Cards.TD3_KEY, SecretType.Mrz);
        return passport;
    }

    static void assertCode(ResultCode code, Executable call) {
        // assertThrows fails the test if no EPassException is thrown; otherwise the thrown
        // exception's result code must equal code.
        assertEquals(code, assertThrows(EPassException.class, call).getResultCode());
    }
}
