/*
 * Immutable snapshot of a Tempo account's id, key, name and status, with a sentinel for "no
 * account".
 */
package com.almworks.jira.structure.integration.tempo;

import org.jetbrains.annotations.NotNull;

/**
 * Local copy of a Tempo account.
 */
public class TempoAccount implements Comparable<TempoAccount> {
  /**
   * Sentinel with id -1; isNull() tests only the id, so any account built with id -1 counts as
   * null.
   */
  public static final TempoAccount NULL = new TempoAccount(-1, "", "", Status.CLOSED);

  private final int myId;
  private final String myKey;
  private final String myName;
  private final Status myStatus;

  public TempoAccount(int id, @NotNull String key, @NotNull String name, Status status) {
    myId = id;
    myKey = key;
    myName = name;
    myStatus = status;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  public int getId() {
    return myId;
  }
  @Override
  public int compareTo(@NotNull TempoAccount account) {
    return myKey.compareTo(account.myKey);
  }

  public Status getStatus() {
    return myStatus;
  }

  public boolean isOpen() {
    return myStatus == Status.OPEN;
  }

  public boolean isClosed() {
    return myStatus == Status.CLOSED;
  }

  public boolean isArchived() {
    return myStatus == Status.ARCHIVED;
  }

  public boolean isNull() {
    return myId == -1;
  }

  public static boolean isNull(int accountId) {
    return accountId == -1;
  }

  /**
   * Account status, matched by name with the Tempo account status.
   */
  public enum Status {
    /**
     * Constant names must match the Tempo status names, since conversion goes by name; each
     * carries the message key for its label.
     */
    OPEN("s.tempo.accounts.status.open"), CLOSED("s.tempo.accounts.status.closed"), ARCHIVED(
        "s.tempo.accounts.status.archived");

    private final String myI18nKey;

    Status(String i18nKey) {
      myI18nKey = i18nKey;
    }

    public String getI18nKey() {
      return myI18nKey;
    }
  }
}
