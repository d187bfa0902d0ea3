package com.almworks.jira.structure.api.column.export;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A format a structure is exported to. Its renderers get {@code ExcelCell}/{@code ExcelColumn} or
 * {@code PrintableCell}/{@code PrintableColumn}. The external name is the one plug-in descriptors give in
 * {@code export-format}.
 */
public final class ExportFormat {
  /**
   * These two constants are the only instances: the constructor is private, and forExternalName
   * returns one of them, so comparing by identity works.
   */
  public static final ExportFormat MS_EXCEL = new ExportFormat("ms-excel");
  public static final ExportFormat PRINTABLE = new ExportFormat("printable");

  @NotNull
  private final String myExternalName;

  private ExportFormat(@NotNull String externalName) {
    myExternalName = externalName;
  }

  @NotNull
  public String getExternalName() {
    return myExternalName;
  }

  @Nullable
  public static ExportFormat forExternalName(@Nullable String name) {
    // The constant's equals is called with the name, so a null name does not throw; any unknown or
    // null name gives null.
    if (MS_EXCEL.myExternalName.equals(name)) return MS_EXCEL;
    if (PRINTABLE.myExternalName.equals(name)) return PRINTABLE;
    return null;
  }

  @Override
  public String toString() {
    return myExternalName;
  }
}
