import com.zenreza.license.LicenseClient;
import com.zenreza.license.LicenseRejectedException;
import com.zenreza.license.LicenseResult;
import com.zenreza.license.jwt.GrantType;

import java.nio.file.Path;

/**
 * Builds a licence client from a JDBC URL and a verifying-key directory, calls check() and prints
 * the result.
 *
 * <pre>
 * java -cp 002_cli/target/license-cli.jar examples/CheckLicense.java \
 *      JDBC_URL KEY_DIR [GRANT_TYPE [USER [PASSWORD]]]
 * </pre>
 */
public class CheckLicense {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CheckLicense JDBC_URL KEY_DIR [GRANT_TYPE [USER [PASSWORD]]]");
            System.exit(2);
        }
        GrantType type = GrantType.fromString(args.length > 2 ? args[2] : "RUNTIME");
        String user = args.length > 3 ? args[3] : "sa";
        String password = args.length > 4 ? args[4] : "";

        try (LicenseClient client = LicenseClient.builder()
                .grantType(type)
                .licenseJdbc(args[0], user, password)
                .verifyingKeyDir(Path.of(args[1]))
                .build()) {
            LicenseResult result = client.check();
            System.out.println(result);
        } catch (LicenseRejectedException e) {
            System.out.println("REJECTED: " + e.getMessage());
            System.exit(1);
        }
    }
}
