package com.almworks.structure.pages;

import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrorCategory;

import org.jetbrains.annotations.NotNull;

/**
 * Errors of the pages add-on.
 */
public enum PagesErrors implements StructureError {
  /** Confluence could not be reached or refused the request. */
  CONFLUENCE_EXCEPTION(9001, StructureErrorCategory.GENERIC_ERROR);

  private final int myCode;
  private final StructureErrorCategory myCategory;

  PagesErrors(int code, StructureErrorCategory category) {
    myCode = code;
    myCategory = category;
  }

  @Override
  public int getCode() {
    // The code is fixed per constant, so it identifies the error regardless of the constant's name
    // or its order in the enum.
    return myCode;
  }

  @NotNull
  @Override
  public StructureErrorCategory getCategory() {
    return myCategory;
  }
}
