package com.wellaza.license;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class LicenseManager2 extends LicenseHandler
{


    private final int accessKeyLength = 24;
    private String configPaths = "";
    private boolean initialized = false; //Check if the Initialize() methode is called
    private String machineName = "";
    private String hostId = "";//hardware id

    @Override
    public boolean isValid(String licenseKey)
    {
        return false;
    }

    @Override
    public String encode(String data)
    {
        return "";
    }

    @Override
    public String decode(String encdata)
    {
        return "";
    }

    @Override
    public String mergeLicenses(String licenseKey, String addLicenseKey)
    {
       return "";
    }

    @Override
    public String getHardwareId(String accessKey) {
        return "";
    }

    @Override
    public void setLicenseKey(String licKey) {
    }

    @Override
    public String getSolutionInfo(String accessKey) {
        return "";
    }

    @Override
    public String getAccessKey(String licenseKey) {
        return null;
    }

    @Override
    public String generateLicenseKey(String accessKey) {
        Holder keyPart = new Holder(null);

        if (!initialized) {
            throw new LicenseException(LicenseError.LDK_ERR_NOT_INITIALIZED);
        }

        keyPart.value = hostId;
        if (accessKey == null || accessKey.equals("")) {
            setHolderValue(keyPart, hostId);
        } else { //Convert from access key to host Id
            if (accessKey.length() != this.accessKeyLength) {
                throw new LicenseException(LicenseError.LDK_ERR_INVALID_ACCESS_KEY);
            }
            setHolderValue(keyPart, accessKey);
            keyPart.value = stripDashes((String) keyPart.value);
        }
        String machineCode = LicenseKeyVerifier.buildMachineCode(this.machineName);
        String licKey = "1" + keyPart.value;
        licKey = licKey + machineCode;
        return licKey;
    }

    public String getSolutionName() {
        throw new LicenseException(LicenseError.LDK_ERR_NOT_INITIALIZED);
    }

    public void validateLicense(String licKey)
    {
        String licenseKey = licKey;
        Holder p3 = new Holder(null);//string to hold the hardware id

        boolean result;

        if (!initialized) {
            throw new LicenseException(LicenseError.LDK_ERR_NOT_INITIALIZED);
        }

        if ((licenseKey == null) || isEqual(licenseKey, "")){
            throw new LicenseException(LicenseError.LDK_ERR_NO_LICENSE_KEY);
        }

        result = checkHardwareCompatible(licenseKey, p3);

        if (result) {
            throw new LicenseException(LicenseError.LDK_ERR_HDW_INCOMPATIBLE);
        }
    }

    boolean isEqual(String s1, String s2) {
        return ((s1 == null) && (s2 == null)) || ((s1 != null) && (s1.equals(s2)));
    }

    @Override
    public void initialize(String configFileName) {
        if ((configFileName == null) || configFileName.isEmpty()) {
            throw new LicenseException(LicenseError.LDK_ERR_NO_CONFIG_FILE);
        }
        this.configPaths = configFileName;
        String[] paths = this.configPaths.split(Pattern.quote(";"), -1);
        for (String path : paths) {
            byte[] configBytes = null;
            try {
                configBytes = readFileBytes(path);
            } catch (FileNotFoundException e) {
                throw new LicenseException(e, LicenseError.LDK_ERR_NO_CONFIG_FILE);
            } catch (IOException e) {
                throw new LicenseException(e, LicenseError.LDK_ERR_NO_CONFIG_FILE);
            }

            if (configBytes == null || configBytes.length == 0) {
                throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
            }
        }
        try {
            this.machineName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new LicenseException(e, LicenseError.LDK_ERR_HDW_ID_QUERY);
        }
        this.hostId = LicenseKeyVerifier.getMacAddress();
        this.initialized = true;
    }

    boolean checkHardwareCompatible(String licenseKey, Holder p3Ptr) {
        String licKey = licenseKey;
        byte[] pData = licKey.getBytes();

        LicenseKeyVerifier verifier = new LicenseKeyVerifier();
        verifier.verify (pData);
        return false;
    }

    public static byte[] readFileBytes(String filename) throws IOException  {
        try (RandomAccessFile f = new RandomAccessFile(filename, "r")) {
            byte[] b = new byte[(int)f.length()];
            f.readFully(b);
            return b;
        }
    }

    String stripDashes(String str) {
        return str.replace("-", "");
    }


    public void clearLicense() {
        throw new RuntimeException("Is not supported");
    }


    public long getTimestamp() {
        throw new RuntimeException("Is not supported");
    }

    void setHolderValue(Holder holder, String value) {
        holder.value = value;
    }

    public String encodeLicenseInfo() {

        Holder licInfo = new Holder(this.machineName);

        if (!initialized) {
            throw new LicenseException(LicenseError.LDK_ERR_NOT_INITIALIZED);
        }

        licInfo.value = licInfo.value + ",";
        licInfo.value = licInfo.value + this.hostId;

        return LicenseKeyVerifier.computeLicenseCode((String)licInfo.value);
    }

    public void checkLicenseInfo(String licInfoCode) {

        if (!initialized) {
            throw new RuntimeException(LicenseError.LDK_ERR_NOT_INITIALIZED.toString());
        }

        if ((licInfoCode == null) || isEqual(licInfoCode, "")) {
            throw new RuntimeException(LicenseError.LDK_ERR_NO_LICENSE_INFO.toString());
        }

        byte[] pLicInfo = LicenseKeyVerifier.decodeKeyString(licInfoCode.getBytes(),0);
        String licInfo = new String(pLicInfo, 0, LicenseKeyVerifier.nullTerminatedLength(pLicInfo, 0));

        String szMachineName = licInfo.split(",")[0];
        String szHardwareId = licInfo.split(",")[1];

        if ((szMachineName == null) || szMachineName.equals("")) {
            throw new RuntimeException(LicenseError.LDK_ERR_INVALID_LICENSE_INFO.toString());
        }

        if ((szHardwareId == null) || szHardwareId.equals("")) {
            throw new RuntimeException(LicenseError.LDK_ERR_INVALID_LICENSE_INFO.toString());
        }

        if (!isEqual(szHardwareId, this.hostId)) {
            throw new RuntimeException(LicenseError.LDK_ERR_INCOMPATIBLE_LICENSE.toString());
        }
    }
}
