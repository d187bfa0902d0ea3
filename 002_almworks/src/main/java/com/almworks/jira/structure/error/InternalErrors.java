package com.almworks.jira.structure.error;

import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrorCategory;
import org.jetbrains.annotations.NotNull;

/**
 * Errors that the plug-in reports from its own code and that the API's {@code StructureErrors} does not name. The
 * codes follow the API's grouping (1xxx general, 2xxx invalid input, 4xxx missing or inaccessible, 5xxx refused
 * operations, 6xxx modules), in a part of each range that the API leaves free; the codes that the older API gave the
 * same names (1001, 1002, 2001, 2003) are kept.
 */
public enum InternalErrors implements StructureError {
  /**
   * Each code must stay unique within this enum; nothing here checks it.
   */
  JIRA_DATA_ACCESS_EXCEPTION(1001, StructureErrorCategory.GENERIC_ERROR),
  SEARCH_ERROR(1002, StructureErrorCategory.GENERIC_ERROR),
  CONCURRENT_UPDATE_FAILED(1901, StructureErrorCategory.GENERIC_ERROR),
  INVALID_JQL(2001, StructureErrorCategory.INVALID_INPUT),
  INACCESSIBLE_FILTER(2003, StructureErrorCategory.INVALID_INPUT),
  INVALID_SJQL(2901, StructureErrorCategory.INVALID_INPUT),
  INVALID_EXPR(2902, StructureErrorCategory.INVALID_INPUT),
  INVALID_PERSPECTIVE_PROPERTIES(2903, StructureErrorCategory.INVALID_INPUT),
  APPLY_RULE_NOT_APPLICABLE(2904, StructureErrorCategory.INVALID_INPUT),
  USER_NOT_EXISTS_OR_INACCESIBLE(4901, StructureErrorCategory.NOT_FOUND),
  ACTING_USER_NOT_FOUND(4902, StructureErrorCategory.NOT_FOUND),
  ENTITY_NOT_EXISTS_OR_INACCESSIBLE(4903, StructureErrorCategory.NOT_FOUND),
  /**
   * The category is set for each constant, not taken from the code's range: 4904 is NO_PERMISSION.
   */
  PERSPECTIVE_CREATION_DENIED(4904, StructureErrorCategory.NO_PERMISSION),
  GROUP_NOT_EXISTS_OR_INACCESSIBLE(4905, StructureErrorCategory.NOT_FOUND),
  PROJECT_NOT_EXISTS_OR_INACCESSIBLE(4906, StructureErrorCategory.NOT_FOUND),
  PROJECT_ROLE_NOT_EXISTS_OR_INACCESSIBLE(4907, StructureErrorCategory.NOT_FOUND),
  CAPABILITY_NOT_SUPPORTED_BY_MODULE(6901, StructureErrorCategory.MODULE_ERROR);

  private final int myCode;
  private final StructureErrorCategory myCategory;

  InternalErrors(int code, StructureErrorCategory category) {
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

  @Override
  public String toString() {
    // For example "SEARCH_ERROR[1002]".
    return name() + "[" + myCode + "]";
  }
}
