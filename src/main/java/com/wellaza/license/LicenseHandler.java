package com.wellaza.license;

public abstract class LicenseHandler
{
    public abstract void setLicenseKey(String key);

    public abstract void initialize(String configFilename);
    public abstract String getAccessKey(String licenseKey);
    public abstract String generateLicenseKey(String accessKey);
    public abstract boolean isValid(String licenseKey);
    public abstract String encode(String accessKey);
    public abstract String decode(String encodedAccessKey);
    public abstract String mergeLicenses(String licenseKey, String addLicenseKey);
    public abstract String getHardwareId(String accessKey);
    public abstract String getSolutionInfo(String accessKey);
}
