/*
 * A license summary for the app: either a serial with unlicensed false, or no serial with
 * unlicensed true.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.extension.license.LicenseData;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestAppLicenseInfo {
  @XmlElement
  @Nullable
  public String licenseSEN;

  @XmlElement
  public boolean unlicensed;

  public RestAppLicenseInfo(@Nullable String licenseSEN, boolean unlicensed) {
    this.licenseSEN = licenseSEN;
    this.unlicensed = unlicensed;
  }

  public static RestAppLicenseInfo withLicenseData(@NotNull LicenseData licenseData) {
    // DISABLED is matched by reference. It yields a null serial and unlicensed true, and every
    // other LicenseData yields its serial with unlicensed false.
    if (licenseData == LicenseData.DISABLED) {
      return new RestAppLicenseInfo(null, true);
    }
    return new RestAppLicenseInfo(licenseData.getSerial(), false);
  }
}
