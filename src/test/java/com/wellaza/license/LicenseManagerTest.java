/*
 * Tests the LicenseHandler from LicenseManagerFactory through its public calls. Config, key and
 * info files are written to a temporary folder as text encoded by
 * LicenseKeyVerifier.computeLicenseCode. Encoded answers are decoded back to text with
 * decodeKeyString so they can be compared as plain strings. isValid, generateLicenseKey and
 * getAccessKey are exercised after initialize, while encode, decode, getHardwareId,
 * getSolutionInfo and mergeLicenses are called without it. The access-key test starts
 * LicenseServiceStandIn on a free port to get a real service answer.
 */
package com.wellaza.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wellaza.stubs.LicenseServiceStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jakarta.xml.ws.Endpoint;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LicenseHandler manager = LicenseManagerFactory.createManager();

    /**
     * The file holds the encoded text as ASCII, the form that initialize and getSolutionInfo read.
     * The path is returned so it can be joined with others by ";".
     */
    private String encodedFile(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), LicenseKeyVerifier.computeLicenseCode(text).getBytes(StandardCharsets.US_ASCII));
        return file.getPath();
    }

    /**
     * Produces a twelve-field version-one line: solution "Sol", the URL in the seventh field and
     * access key "ACCESS" last, with empty fields kept by adjacent commas.
     */
    private static String versionOne(String url) {
        return "Sol,,,,,5," + url + ",3,,30,,ACCESS";
    }

    /**
     * Decoding starts at offset 0, and the string stops at the first zero byte rather than at the
     * end of the array.
     */
    static String decoded(String code) {
        byte[] bytes = LicenseKeyVerifier.decodeKeyString(code.getBytes(StandardCharsets.US_ASCII), 0);
        return new String(bytes, 0, LicenseKeyVerifier.nullTerminatedLength(bytes, 0));
    }

    /**
     * For prefix "Sol" and two MACs a and b, the result is "Sol,Ma,Mb", which is what the machine
     * part of a key decodes to.
     */
    private static String machineCodeText(String prefix) {
        StringBuilder text = new StringBuilder(prefix);
        for (String mac : LicenseKeyVerifier.getMacAddresses()) {
            text.append(",M").append(mac);
        }
        return text.toString();
    }

    /**
     * Port 0 lets the operating system choose an unused port; the socket is closed so the manager
     * and the service can use that port afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * This helper is shared with LicenseManager2Test. It checks both that a LicenseException is
     * thrown and which error it carries.
     */
    static void assertError(LicenseError expected, org.junit.function.ThrowingRunnable call) {
        assertEquals(expected, assertThrows(LicenseException.class, call).getError());
    }

    @Test
    public void initializeReadsBothVersionsAndMatchingFiles() throws Exception {
        String v1 = encodedFile(versionOne("http://localhost/ws"));
        // A version-two line starts with "2" and ends with a pair count, here 1, followed by that
        // many name/value pairs.
        String v2 = encodedFile("2,Sol,,http://localhost/ws,,3,5,30,,ACCESS2,1,name,value");

        // The same manager is initialized again on each pass: once with the v1 file, once with the
        // v2 file, and once with both joined by ";", which must agree.
        for (String files : new String[] {v1, v2, v1 + ";" + v2}) {
            manager.initialize(files);
            assertTrue(manager.isValid("Sol"));
            assertFalse(manager.isValid("Other"));
        }
    }

    /**
     * The count comes from /proc/self/fd, so the check depends on a Linux-style proc filesystem.
     */
    private static long openFiles() throws Exception {
        try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
            return files.count();
        }
    }

    @Test
    public void initializeClosesTheConfigFiles() throws Exception {
        String v1 = encodedFile(versionOne("http://localhost/ws"));
        manager.initialize(v1);
        long before = openFiles();
        for (int i = 0; i < 20; i++) {
            manager.initialize(v1);
        }
        // Twenty initializations may leave fewer than five extra descriptors, so each one must
        // close the files it read; the slack allows for descriptors opened elsewhere in the
        // process.
        assertTrue(openFiles() - before < 5);
    }

    @Test
    public void initializeRejectsMissingBadAndDisagreeingFiles() throws Exception {
        assertError(LicenseError.LDK_ERR_NOT_INITIALIZED, () -> manager.isValid("Sol"));
        // An empty path string is reported as a missing file, not as a bad one.
        assertError(LicenseError.LDK_ERR_NO_CONFIG_FILE, () -> manager.initialize(""));
        assertError(LicenseError.LDK_ERR_NO_CONFIG_FILE, () -> manager.initialize(folder.getRoot() + "/missing.cfg"));
        // The line declares two pairs but holds only one.
        String wrongPairCount = encodedFile("2,Sol,,http://localhost/ws,,3,5,30,,ACCESS2,2,name,value");
        assertError(LicenseError.LDK_ERR_INVALID_CONFIG_FILE, () -> manager.initialize(wrongPairCount));
        // The two files differ only in their URL, and disagreeing files are refused as a whole.
        String files = encodedFile(versionOne("http://localhost/ws")) + ";" + encodedFile(versionOne("http://localhost/other"));
        assertError(LicenseError.LDK_ERR_INVALID_CONFIG_FILE, () -> manager.initialize(files));
    }

    @Test
    public void generateLicenseKeyJoinsAccessAndMachineParts() throws Exception {
        String v1 = encodedFile(versionOne("http://localhost/ws"));
        manager.initialize(v1);
        String key = manager.generateLicenseKey(null);
        assertTrue(key.startsWith("1ACCESS"));
        // The key is "1ACCESS" followed by the encoded machine text "Sol,M" plus each MAC address.
        assertEquals(machineCodeText("Sol"), decoded(key.substring("1ACCESS".length())));

        manager.initialize(v1 + ";" + encodedFile(versionOne("http://localhost/ws")));
        // With two config files the prefix becomes "2". Two ";"-separated access keys are
        // expected: the first loses its dashes and is joined to the second by a comma.
        assertTrue(manager.generateLicenseKey("ABCD-EFGH-IJKL-MNOP-QRST;K2").startsWith("2ABCDEFGHIJKLMNOPQRST,K2"));
        // A single access key is refused when two config files are loaded.
        assertError(LicenseError.LDK_ERR_INVALID_ACCESS_KEY, () -> manager.generateLicenseKey("K1"));
    }

    @Test
    public void encodeDecodeAndHardwareIdReadTheKeySeeds() {
        // The key is a quoted header, a dot and an encoded body. The body holds id and value
        // lists, then seed pairs in braces joined by "&".
        String key = "\"header\"." + LicenseKeyVerifier.computeLicenseCode(
                "[{\"id\",\"id2\"}(\"value\",\"value2\")]{(MAC,\"M00-11-22-33-44-55\")&(SEEDA,\"abcdef\")"
                + "&(SEEDB,\"text\")&(SEEDC,\"x\",\"hardware id\")}");

        // Each call reads a different seed: encode maps SEEDA "abcdef" to "decabf", decode returns
        // SEEDB's text, and getHardwareId returns the last value of SEEDC.
        assertEquals("decabf", manager.encode(key));
        assertEquals("text", manager.decode(key));
        assertEquals("hardware id", manager.getHardwareId(key));
    }

    @Test
    public void getSolutionInfoKeepsOnlyThePublicLicenseFields() throws Exception {
        String info = encodedFile("<Solution Version=\"1.0\"><License><LicenseKey>K1</LicenseKey><Parent>P</Parent>"
                + "<Product>Pr</Product><Platforms>W</Platforms><Secret>s</Secret></License></Solution>");

        // getSolutionInfo returns Base64 text of AES/CBC/PKCS5Padding ciphertext. Decrypting it
        // with the key and IV built here yields the XML to compare.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        String xml = new String(cipher.doFinal(Base64.getDecoder().decode(manager.getSolutionInfo(info))), StandardCharsets.US_ASCII);

        // Only LicenseKey, Parent, Product and Platforms survive and Secret is dropped. The root
        // becomes Licenses and gains an XML declaration.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><Licenses><License><LicenseKey>K1</LicenseKey><Parent>P</Parent>"
                + "<Product>Pr</Product><Platforms>W</Platforms></License></Licenses>", xml);
        // A Solution with any version other than "1.0", here "2.0", gives null rather than an
        // error.
        assertNull(manager.getSolutionInfo(encodedFile("<Solution Version=\"2.0\"><License/></Solution>")));
    }

    @Test
    public void mergeLicensesEncodesBothKeysAndThisMachinesMac() {
        // The result decodes to both keys and this machine's MAC address, joined by commas.
        assertEquals("trial,user," + LicenseKeyVerifier.getMacAddress(), decoded(manager.mergeLicenses("trial", "user")));
    }

    @Test
    public void getAccessKeyMapsTheServiceAnswer() throws Exception {
        assertError(LicenseError.LDK_ERR_NOT_INITIALIZED, () -> manager.getAccessKey(null));

        int port = freePort();
        // The URL points at a free port where nothing listens yet, so the first call cannot
        // connect.
        manager.initialize(encodedFile(versionOne("http://localhost:" + port + "/LicenseService?wsdl")));
        assertError(LicenseError.LDK_ERR_INET_CONN_BROKEN, () -> manager.getAccessKey(null));

        Endpoint service = LicenseServiceStandIn.start(port);
        try {
            // The service refuses every request with result code -50, which surfaces as
            // LDK_ERR_INVALID_ACCESS_KEY. Stopping it in finally releases the port even if the
            // assertion fails.
            assertError(LicenseError.LDK_ERR_INVALID_ACCESS_KEY, () -> manager.getAccessKey(null));
        } finally {
            service.stop();
        }
    }
}
