package com.wellaza.license;

public enum LicenseError
{
    /// the operation succeeded.
    LDK_SUCCESS (0x0),

    /// unspecified error occurred.
    LDK_ERR_GENERAL (0x1),

    /// could not complete Internet connection.
    LDK_ERR_INET_CONN_BROKEN (0x2),

    /// can not access file.
    LDK_ERR_FILE_ACCESS (0x3),

    /// current client locked out (exceed number of concurrent connections).
    LDK_ERR_LOCKOUT (0x4),

    /// hardware changed from last operation.
    LDK_ERR_HDW_INCOMPATIBLE (0x5),

    /// hardware identifiers can not be obtained.
    LDK_ERR_HDW_ID_QUERY (0x6),

    /// hardware identifiers can be obtained but it is improper to release them.
    LDK_ERR_HDW_ID_RELEASE (0x7),

    /// no embedded license key passed on.
    LDK_ERR_NO_LICENSE_KEY (0x8),

    /// embedded license key corrupt or not proper for this solution.
    LDK_ERR_INVALID_LICENSE_KEY (0x9),

    /// no embedded access key passed on.
    LDK_ERR_NO_ACCESS_KEY (0xA),

    /// embedded access key corrupt or not proper for this solution.
    LDK_ERR_INVALID_ACCESS_KEY (0xB),

    /// invalid solution name(s) embedded.
    LDK_ERR_INVALID_SOLUTION_NAME (0xC),

    /// can not acquire configuration file stream.
    LDK_ERR_NO_CONFIG_FILE (0xD),

    /// invalid config file content.
    LDK_ERR_INVALID_CONFIG_FILE (0xE),

    /// license manger not correctly initialized.
    LDK_ERR_NOT_INITIALIZED (0xF),
    
    /// The license info is not provided
    LDK_ERR_NO_LICENSE_INFO (0x10),
    
    //!< The license info is not valid
    LDK_ERR_INVALID_LICENSE_INFO (0x11),
    
    //!< The license info is not matched with the current host
    LDK_ERR_INCOMPATIBLE_LICENSE (0x12),
    //!< The license could not be obtained
    LDK_ERR_OBTAINIG_LICENSE (0x13);

    public int getCode() {
        return code;
    }

    public short getShortCode() {
            return (short) code;
    }

    private LicenseError(int code) {
        this.code = code;
        getCodeMap().put(code, this);
    }

    private int code;

    public static LicenseError fromCode(int code) {
        return (LicenseError) getCodeMap().get(code);
    }

    private static java.util.HashMap codeMap;

    private static synchronized java.util.HashMap getCodeMap() {
        if (codeMap == null) {
            codeMap = new java.util.HashMap();
        }
        return codeMap;
    }
    

}
