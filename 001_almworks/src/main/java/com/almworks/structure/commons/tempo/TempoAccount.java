/*
 * An immutable account value with a numeric id, key, name and status, where ordering compares keys
 * only. The NULL constant uses id -1 to mean no account. Both isNull checks test only for that id,
 * so any account built with id -1 counts as null.
 */
package com.almworks.structure.commons.tempo;

import org.jetbrains.annotations.NotNull;

public class TempoAccount implements Comparable<TempoAccount> {
  /**
   * The sentinel has CLOSED status, so isClosed is also true for it.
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
    // Uses plain String order on the key, case-sensitive, and ignores id, name and status; "A-10"
    // sorts before "A-2" because '1' is less than '2'.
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
    // Lets callers test a raw id without building an account object.
    return accountId == -1;
  }

  /**
   * Each status carries the i18n key used to look up its display text.
   */
  public enum Status {
    OPEN("s.tempo.accounts.status.open"),
    CLOSED("s.tempo.accounts.status.closed"),
    ARCHIVED("s.tempo.accounts.status.archived");

    private final String myI18nKey;

    Status(String i18nKey) {
      myI18nKey = i18nKey;
    }

    public String getI18nKey() {
      return myI18nKey;
    }
  }
}
