package com.almworks.jira.structure.api.error;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Errors of the Structure API. Codes group by thousands: 1xxx general, 2xxx invalid input,
 * 4xxx missing or inaccessible objects and denied permissions, 5xxx refused operations, 6xxx modules.
 */
public enum StructureErrors implements StructureError {
  /**
   * Callers match errors by code (fromCode, isOneOf), so codes must stay unique. A duplicate code
   * would make fromCode return the first constant declared with it.
   */
  GENERIC_ERROR(1000, StructureErrorCategory.GENERIC_ERROR),
  JIRA_DATA_ACCESS_EXCEPTION(1001, StructureErrorCategory.GENERIC_ERROR),
  SEARCH_ERROR(1002, StructureErrorCategory.GENERIC_ERROR),
  LOCK_FAILED(1010, StructureErrorCategory.GENERIC_ERROR),
  CONSISTENT_OPERATION_FAILED(1011, StructureErrorCategory.GENERIC_ERROR),
  LICENSE_PROBLEM(1020, StructureErrorCategory.GENERIC_ERROR),
  INVALID_PARAMETER(2000, StructureErrorCategory.INVALID_INPUT),
  INVALID_JQL(2001, StructureErrorCategory.INVALID_INPUT),
  INVALID_FILTER_ID(2002, StructureErrorCategory.INVALID_INPUT),
  SIGNATURE_MISMATCH(2010, StructureErrorCategory.INVALID_INPUT),
  ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE(4001, StructureErrorCategory.NOT_FOUND),
  FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS(4002, StructureErrorCategory.NO_PERMISSION),
  PROJECT_NOT_ENABLED_FOR_STRUCTURE(4003, StructureErrorCategory.NO_PERMISSION),
  ITEM_EDIT_DENIED(4004, StructureErrorCategory.NO_PERMISSION),
  STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE(4005, StructureErrorCategory.NOT_FOUND),
  NOT_ALLOWED_TO_CREATE_STRUCTURE(4006, StructureErrorCategory.NO_PERMISSION),
  STRUCTURE_ADMIN_DENIED(4007, StructureErrorCategory.NO_PERMISSION),
  STRUCTURE_EDIT_DENIED(4008, StructureErrorCategory.NO_PERMISSION),
  JIRA_ADMIN_DENIED(4009, StructureErrorCategory.NO_PERMISSION),
  STRUCTURE_PLUGIN_ACCESS_DENIED(4010, StructureErrorCategory.NO_PERMISSION),
  VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE(4012, StructureErrorCategory.NOT_FOUND),
  VIEW_EDIT_DENIED(4013, StructureErrorCategory.NO_PERMISSION),
  VIEW_ADMIN_DENIED(4014, StructureErrorCategory.NO_PERMISSION),
  VIEW_CREATION_DENIED(4015, StructureErrorCategory.NO_PERMISSION),
  STRUCTURE_OWNER_EDIT_DENIED(4016, StructureErrorCategory.NO_PERMISSION),
  ARCHIVED_STRUCTURE_EDIT_DENIED(4017, StructureErrorCategory.NO_PERMISSION),
  STRUCTURE_AUTOMATION_EDIT_DENIED(4018, StructureErrorCategory.NO_PERMISSION),
  AUTOMATION_ACCESS_DENIED(4019, StructureErrorCategory.NO_PERMISSION),
  EFFECTOR_EXECUTION_DENIED(4020, StructureErrorCategory.NO_PERMISSION),
  SAVED_COLUMN_NOT_EXISTS_OR_NOT_ACCESSIBLE(4021, StructureErrorCategory.NOT_FOUND),
  SAVED_COLUMN_MANAGEMENT_DENIED(4022, StructureErrorCategory.NO_PERMISSION),
  SUBSCRIPTION_NOT_EXISTS_OR_NOT_ACCESSIBLE(4023, StructureErrorCategory.NOT_FOUND),
  NOTE_NOT_EXISTS_OR_NOT_ACCESSIBLE(4024, StructureErrorCategory.NOT_FOUND),
  NOTE_EDIT_DENIED(4025, StructureErrorCategory.NO_PERMISSION),
  JOB_NOT_EXISTS(4026, StructureErrorCategory.NOT_FOUND),
  INVALID_FOREST_OPERATION(5002, StructureErrorCategory.INVALID_OPERATION),
  UNSUPPORTED_FOREST_SOURCE_OPERATION(5003, StructureErrorCategory.INVALID_OPERATION),
  FOREST_SOURCE_ACTION_FAILED(5004, StructureErrorCategory.INVALID_OPERATION),
  CREATE_ITEM_FAILED(5005, StructureErrorCategory.INVALID_OPERATION),
  UPDATE_ITEM_FAILED(5006, StructureErrorCategory.INVALID_OPERATION),
  AUTOMATION_FAILED(5007, StructureErrorCategory.INVALID_OPERATION),
  UNAVAILABLE_MODULE(6001, StructureErrorCategory.MODULE_ERROR),
  MODULE_ERROR(6002, StructureErrorCategory.MODULE_ERROR);

  private final int myCode;
  private final StructureErrorCategory myCategory;

  StructureErrors(int code, StructureErrorCategory category) {
    myCode = code;
    myCategory = category;
  }

  @Override
  public int getCode() {
    return myCode;
  }

  @NotNull
  @Override
  public StructureErrorCategory getCategory() {
    return myCategory;
  }

  @Nullable
  public static StructureErrors fromCode(int code) {
    for (StructureErrors error : values()) {
      if (error.myCode == code) return error;
    }
    return null;
  }

  @Override
  public String toString() {
    // For example "INVALID_JQL[2001]".
    return name() + "[" + myCode + "]";
  }
}
