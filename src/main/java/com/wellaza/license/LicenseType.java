package com.wellaza.license;

// The enum is used to indicate the type of the loaded license.
enum LicenseType
{
    /// The evaluation license will enable the SDK for evaluation mode.
    EVALUATION    (1),

    /// The development license will enable the SDK for development mode.
    DEVELOPMENT   (2),

    /// The deployment license will enable the SDK for using in a fully licensed mode.
    DEPLOYMENT    (3);

    private LicenseType(int code) {
        this.code = code;
        getCodeMap().put(code, this);
    }

    public int getCode() {
        return code;
    }

    public static LicenseType fromCode(int code) {
        return (LicenseType) getCodeMap().get(code);
    }

    private int code;





    private static java.util.HashMap codeMap;

    private static synchronized java.util.HashMap getCodeMap() {
        if (codeMap == null) {
            codeMap = new java.util.HashMap();
        }
        return codeMap;
    }




}
