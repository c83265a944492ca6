/*
 * Runs the licence API once from start to end and prints each answer. The handler from
 * LicenseManagerFactory must be initialized from a config file before isValid, generateLicenseKey
 * and getAccessKey are called. The later calls work on the text of a key file or an info file.
 */
import com.wellaza.license.LicenseException;
import com.wellaza.license.LicenseHandler;
import com.wellaza.license.LicenseManagerFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Uses the library as a caller would. Run from the project's root, with the
 * licence service stand-in listening on port 8088 (see the README).
 */
public class Example
{
    public static void main(String[] args) throws Exception {
        LicenseHandler manager = LicenseManagerFactory.createManager();
        manager.initialize("examples/example.cfg");
        System.out.println("isValid(ExampleSolution): " + manager.isValid("ExampleSolution"));

        // Passing null asks for a key built from the configured access key and this machine, not
        // from an access key the caller supplies.
        String licenseKey = manager.generateLicenseKey(null);
        System.out.println("generateLicenseKey: " + licenseKey);
        // A refused or unreachable service arrives as a LicenseException, so catching it here lets
        // the rest of the run go on.
        try {
            System.out.println("getAccessKey: " + manager.getAccessKey(null));
        } catch (LicenseException e) {
            System.out.println("getAccessKey refused: " + e.getError());
        }

        String key = new String(Files.readAllBytes(Paths.get("examples/example.key")));
        System.out.println("encode: " + manager.encode(key));
        System.out.println("decode: " + manager.decode(key));
        System.out.println("getHardwareId: " + manager.getHardwareId(key));
        System.out.println("getSolutionInfo: " + manager.getSolutionInfo("examples/solution.info"));
        System.out.println("mergeLicenses: " + manager.mergeLicenses("trial", "user"));
    }
}
