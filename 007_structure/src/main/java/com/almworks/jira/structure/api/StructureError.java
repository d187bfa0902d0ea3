/*
 * Error kinds reported by the Structure API, each with a fixed numeric code. The thousands digit
 * groups the codes, and the 4xxx group covers permission and access failures. The withMessage
 * helpers build a StructureException that carries the constant.
 */
package com.almworks.jira.structure.api;

import com.almworks.jira.structure.api.util.StructureUtil;

public enum StructureError {
  GENERIC_ERROR(1000),
  JIRA_DATA_ACCESS_EXCEPTION(1001),
  SEARCH_ERROR(1002),
  LICENSE_PROBLEM(1020),

  INVALID_JQL(2001),
  INVALID_FILTER_ID(2002),
  INACCESSIBLE_FILTER(2003),

  ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE(4001),
  FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS(4002),

  PROJECT_NOT_ENABLED_FOR_STRUCTURE(4003),
  ISSUE_NOT_EDITABLE(4004),
  STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE(4005),
  NOT_ALLOWED_TO_CREATE_STRUCTURE(4006),

  STRUCTURE_ADMIN_DENIED(4007),
  STRUCTURE_EDIT_DENIED(4008),
  JIRA_ADMIN_DENIED(4009),
  STRUCTURE_PLUGIN_ACCESS_DENIED(4010),
  VERSION_NOT_EXISTS_OR_NOT_ACCESSIBLE(4011),

  ISSUE_MISSING_FROM_STRUCTURE(5001),
  INVALID_MOVE(5002),
  INVALID_PARAMETER(5003),
  LOCK_FAILED(5004);

  private final int myCode;

  StructureError(int code) {
    myCode = code;
  }

  public int getCode() {
    return myCode;
  }

  public boolean isPermissionError() {
    // Integer division keeps only the thousands digit, so every code from 4000 to 4999 counts:
    // 4010 / 1000 = 4 matches, while 5001 / 1000 = 5 does not.
    return myCode / 1000 == 4;
  }

  public StructureException withMessage(String message) {
    return new StructureException(this, message);
  }

  /**
   * The message is the text of the i18n key in the current user's locale.
   */
  public StructureException withLocalizedMessage(String i18nKey, Object... arguments) {
    // Uses the StructureUtil from the api.util package, not the one PermissionRule imports.
    return new StructureException(this, StructureUtil.getTextInCurrentUserLocale(i18nKey, arguments));
  }

  public boolean isNotFoundError() {
    // Includes ISSUE_MISSING_FROM_STRUCTURE (5001), which isPermissionError excludes. The other
    // three constants are in the 4xxx range and count as both.
    return this == ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE || this == STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE
      || this == VERSION_NOT_EXISTS_OR_NOT_ACCESSIBLE || this == ISSUE_MISSING_FROM_STRUCTURE;
  }

  @Override
  public String toString() {
    // Appends the code to the constant name, for example "LOCK_FAILED[5004]".
    return super.toString() + "[" + myCode + "]";
  }
}
