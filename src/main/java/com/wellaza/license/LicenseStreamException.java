/*
 * IOException subtype with no constructors of its own, so only the implicit no-argument one
 * exists.
 */
package com.wellaza.license;

import java.io.IOException;

public class LicenseStreamException extends IOException {

	private static final long serialVersionUID = 8842155664431655080L;
 
}
