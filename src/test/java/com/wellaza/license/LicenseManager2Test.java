/*
 * Tests LicenseManager2 directly. JUnit builds a fresh instance for each test, so each test starts
 * with an uninitialized manager and calls initialize itself where needed. Expected keys are
 * rebuilt through LicenseKeyVerifier from this host's name and MAC address. Failures are checked
 * two ways: LicenseException codes through the shared assertError helper, and checkLicenseInfo
 * failures as a RuntimeException whose message is the error name.
 */
package com.wellaza.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static com.wellaza.license.LicenseManagerTest.assertError;

import java.io.File;
import java.net.InetAddress;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManager2Test
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LicenseManager2 manager = new LicenseManager2();
    private String machineCode;

    @Before
    public void setUp() throws Exception {
        // The expected machine code comes from the local host name, so the assertions hold on
        // whichever machine runs them.
        machineCode = LicenseKeyVerifier.buildMachineCode(InetAddress.getLocalHost().getHostName());
    }

    private void initialize() throws Exception {
        File config = folder.newFile();
        // Any non-empty text will do, since an empty file is refused as an invalid config.
        java.nio.file.Files.writeString(config.toPath(), "config");
        manager.initialize(config.getPath());
    }

    /**
     * checkLicenseInfo signals failure with a plain RuntimeException carrying the error's name, so
     * this compares messages rather than error codes.
     */
    private static void assertFailure(LicenseError expected, org.junit.function.ThrowingRunnable call) {
        assertEquals(expected.toString(), assertThrows(RuntimeException.class, call).getMessage());
    }

    @Test
    public void initializeNeedsReadableNonEmptyFiles() throws Exception {
        assertError(LicenseError.LDK_ERR_NO_CONFIG_FILE, () -> manager.initialize(folder.getRoot() + "/missing.cfg"));
        assertError(LicenseError.LDK_ERR_INVALID_CONFIG_FILE, () -> manager.initialize(folder.newFile().getPath()));
    }

    @Test
    public void generateLicenseKeyUsesHardwareIdOrAccessKey() throws Exception {
        assertError(LicenseError.LDK_ERR_NOT_INITIALIZED, () -> manager.generateLicenseKey(null));
        initialize();

        // With null, the key is "1" followed by this machine's MAC address and then the machine
        // code.
        assertEquals("1" + LicenseKeyVerifier.getMacAddress() + machineCode, manager.generateLicenseKey(null));
        // The dashes are dropped: "ABCD-EFGH-IJKL-MNOP-QRST" becomes the 20 letters that follow
        // the leading "1".
        assertEquals("1ABCDEFGHIJKLMNOPQRST" + machineCode, manager.generateLicenseKey("ABCD-EFGH-IJKL-MNOP-QRST"));
        // A key of only two dash-separated groups is refused.
        assertError(LicenseError.LDK_ERR_INVALID_ACCESS_KEY, () -> manager.generateLicenseKey("ABCD-EFGH"));
    }

    @Test
    public void validateLicenseNeedsAKey() throws Exception {
        initialize();
        // There is no assertion here; the test passes as long as a quoted header, a dot and an
        // encoded body with a SEEDA entry are accepted without throwing.
        manager.validateLicense("\"h\"." + LicenseKeyVerifier.computeLicenseCode("[{\"id\"}(\"v\")]{(SEEDA,\"abcdef\")}"));
        assertError(LicenseError.LDK_ERR_NO_LICENSE_KEY, () -> manager.validateLicense(""));
    }

    @Test
    public void licenseInfoMatchesOnlyThisHost() throws Exception {
        initialize();
        // Round trip: information encoded on this host must be accepted on the same host.
        manager.checkLicenseInfo(manager.encodeLicenseInfo());

        // A foreign host name paired with a MAC address of all zeros is reported as incompatible.
        assertFailure(LicenseError.LDK_ERR_INCOMPATIBLE_LICENSE,
                () -> manager.checkLicenseInfo(LicenseKeyVerifier.computeLicenseCode("host,00-00-00-00-00-00")));
        // An empty host part is invalid even when the MAC address is this machine's.
        assertFailure(LicenseError.LDK_ERR_INVALID_LICENSE_INFO,
                () -> manager.checkLicenseInfo(LicenseKeyVerifier.computeLicenseCode("," + LicenseKeyVerifier.getMacAddress())));
    }
}
