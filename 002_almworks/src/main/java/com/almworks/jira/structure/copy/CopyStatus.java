package com.almworks.jira.structure.copy;

/**
 * The status of the current step of a structure copy.
 */
public enum CopyStatus {
  QUEUED("queued"), RUNNING("running"), SUCCESS("success"), FAILED("failed");

  private final String myI18nKey;

  CopyStatus(String key) {
    myI18nKey = key;
  }

  public boolean isQueued() {
    return this == QUEUED;
  }

  public boolean isRunning() {
    return this == RUNNING;
  }

  public boolean isSuccess() {
    return this == SUCCESS;
  }

  public boolean isFailed() {
    return this == FAILED;
  }

  /**
   * QUEUED counts as in progress. A job that ends in either status is turned into FAILED.
   */
  public boolean isInProgress() {
    return this == RUNNING || this == QUEUED;
  }

  public String getTitleI18nKey() {
    // Example: FAILED gives "s.manage.copy.status.failed.title".
    return "s.manage.copy.status." + myI18nKey + ".title";
  }

  public String getDescriptionI18nKey() {
    return "s.manage.copy.status." + myI18nKey + ".description";
  }
}
