/*
 * Parses one decoded license blob into a record of solution name, service URL, seat count,
 * activation limit, trial days, access key part and extra field count. The text up to the
 * terminator is split on commas, and the field count or the first field chooses the layout parser.
 * A layout or number problem throws LicenseException with LDK_ERR_INVALID_CONFIG_FILE; isValid
 * then checks that every field holds a usable value.
 */
package com.wellaza.license;

import java.util.regex.Pattern;

class LicenseEntry {
  private float formatVersion;
  private String solutionName;
  private String serviceUrl;
  private int seatCount;
  private int activationLimit;
  private int trialDays;
  private String accessKeyPart;
  private int extraFieldCount;

  LicenseEntry(byte[] licenseBlob) {
    // The -1 limit keeps trailing empty fields, so a line ending in commas still counts them
    // toward the 12-field and 2k+11 length checks; the bytes are decoded with the platform default
    // charset.
    String[] fields = new String(licenseBlob, 0, LicenseKeyVerifier.nullTerminatedLength(licenseBlob, 0)).split(Pattern.quote(","), -1);
    this.seatCount = 0;
    this.activationLimit = 0;
    this.trialDays = 0;
    this.extraFieldCount = 0;
    if ((fields == null) || (fields.length == 0)) {
      throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
    } else if (fields.length == 12) {
      this.formatVersion = 1.0f;
      this.parseVersionOne(fields);
    } else {
      if (("2".compareTo(fields[0]) == 0) || ("2.0".compareTo(fields[0]) == 0)) {
        this.formatVersion = 2.0f;
        parseVersionTwo(fields);
      } else {
        this.formatVersion = -1.0f;
        throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
      }
    }
  }

  private void parseVersionOne(String[] fields) {
    // The first layout carries no count of its own, so one extra field is assumed; this keeps
    // isValid's nonzero check passing.
    this.extraFieldCount = 1;
    this.solutionName = fields[0];
    this.serviceUrl = fields[6];
    // Trailing semicolons are stripped from the last field, so "KEY;;" becomes "KEY".
    this.accessKeyPart = fields[11].replaceFirst(";+$", "");
    try {
      this.activationLimit = Integer.parseInt(fields[5]);
      this.seatCount = Integer.parseInt(fields[7]);
      this.trialDays = Integer.parseInt(fields[9]);
    } catch (NumberFormatException e) {
      throw new LicenseException(e, LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
    }
  }

  private void parseVersionTwo(String[] fields) {
    this.solutionName = fields[1];
    this.serviceUrl = fields[3];
    this.accessKeyPart = fields[9];
    this.extraFieldCount = 0;
    try {
      this.seatCount = Integer.parseInt(fields[5]);
      this.activationLimit = Integer.parseInt(fields[6]);
      this.trialDays = Integer.parseInt(fields[7]);
      this.extraFieldCount = Integer.parseInt(fields[10]);
    } catch (NumberFormatException e) {
      throw new LicenseException(e, LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
    }
    // Field 10 gives the count k of extra fields, which follow in pairs: k = 2 requires exactly 15
    // fields, and k = 0 requires 11 but then fails isValid.
    if ((this.extraFieldCount * 2) + 11 != fields.length) {
      throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
    }
  }

  float getFormatVersion() {
    return this.formatVersion;
  }

  String getSolutionName() {
    return this.solutionName;
  }

  String getServiceUrl() {
    return this.serviceUrl;
  }

  int getSeatCount() {
    return this.seatCount;
  }

  int getActivationLimit() {
    return this.activationLimit;
  }

  int getTrialDays() {
    return this.trialDays;
  }

  String getAccessKeyPart() {
    return this.accessKeyPart;
  }

  int getExtraFieldCount() {
    return this.extraFieldCount;
  }

  /**
   * Numbers only have to be nonzero, not positive, so a parsed negative count still passes; empty
   * strings fail.
   */
  boolean isValid() {
    return (this.formatVersion > 0.0f) &&
            (!this.solutionName.isEmpty()) &&
            (!this.serviceUrl.isEmpty()) &&
            (this.seatCount != 0) &&
            (this.activationLimit != 0) &&
            (this.trialDays != 0) &&
            (!this.accessKeyPart.isEmpty()) &&
            (this.extraFieldCount != 0);
  }
}
