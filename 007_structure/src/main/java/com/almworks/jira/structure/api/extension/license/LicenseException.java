package com.almworks.jira.structure.api.extension.license;

import org.jetbrains.annotations.NotNull;

/**
 * A license that cannot be used, with the reason.
 */
public class LicenseException extends Exception {
  private final StructureLicenseError myError;

  /**
   * A null error throws NullPointerException while the message is built.
   */
  public LicenseException(@NotNull StructureLicenseError error) {
    // The message is the name and code, e.g. "EXPIRED (1009)".
    super(error.name() + " (" + error.getCode() + ")");
    myError = error;
  }

  public LicenseException(@NotNull StructureLicenseError error, Throwable cause) {
    super(error.name() + " (" + error.getCode() + ")", cause);
    myError = error;
  }

  @NotNull
  public StructureLicenseError getError() {
    return myError;
  }
}
