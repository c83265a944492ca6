/*
 * Checked IOException subtype that carries only a caller-supplied message.
 */
package com.wellaza.license;

import java.io.IOException;

public class LicenseIoException extends IOException {

    private static final long serialVersionUID = 5894254030258105631L;

    public LicenseIoException(String message) {
        super(message);
    }
}
