package com.wellaza.license;

public class LicenseException extends RuntimeException
{
    LicenseError error;

    public LicenseError getError() {
        return error;
    }

    public LicenseException(LicenseError error, String message) {
        super(message);
        this.error = error;
    }

    public LicenseException(Throwable cause, LicenseError error) {
        super(cause);
        this.error = error;
    }

    public LicenseException(LicenseError error) {
        this.error = error;
    }
}
