/*
 * Returns a new LicenseManager on every call, typed as LicenseHandler so callers see only that
 * base type.
 */
package com.wellaza.license;

public class LicenseManagerFactory {
  public static LicenseHandler createManager() {
    return new LicenseManager();
  }
}
