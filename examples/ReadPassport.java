/*
 * Command-line sample: starts the framework, prints the reader names, opens the passport in the
 * first listed reader in exclusive mode, performs BAC with the MRZ key from the first argument or
 * a built-in sample, and prints the MRZ and the data groups EF.COM lists. The finally block
 * finalizes the framework even when a step throws.
 */
import de.lanvotia.epass.Framework;
import de.lanvotia.epass.Passport;
import de.lanvotia.epass.datatypes.AuthenticationType;
import de.lanvotia.epass.datatypes.FileType;
import de.lanvotia.epass.datatypes.SecretType;
import de.lanvotia.epass.datatypes.ShareMode;
import java.util.Arrays;

/** Lists the readers, connects to the first passport, authenticates with BAC and prints its MRZ. */
public class ReadPassport {
    public static void main(String[] args) throws Exception {
        String mrzKey = args.length > 0 ? args[0] : "C4X7T9K21185071253106305";
        Framework framework = Framework.getInstance();
        framework.initialize();
        try {
            String[] readers = framework.getReaderList();
            System.out.println("Readers: " + Arrays.toString(readers));
            Passport passport = framework.getPassport(readers[0], ShareMode.Exclusive);
            passport.initialize(ShareMode.Exclusive);
            passport.authenticate(AuthenticationType.Bac, mrzKey, SecretType.Mrz);
            System.out.println("MRZ: " + passport.getMrz(1));
            System.out.println("Data groups: " + Arrays.toString(passport.getDatagroupList(FileType.Com)));
        } finally {
            framework.finalize();
        }
    }
}
