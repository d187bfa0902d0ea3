package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.export.excel.ExcelCell;
import com.almworks.jira.structure.api.export.excel.ExcelColumn;
import com.almworks.jira.structure.api.export.printable.PrintableCell;
import com.almworks.jira.structure.api.export.printable.PrintableColumn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A format that a structure can be exported to, with the kinds of cells and columns its renderers fill.
 */
public final class ExportFormat {
  /**
   * The only two formats; forExternalName checks each one, so a new constant must be added there
   * too.
   */
  public static final ExportFormat MS_EXCEL = new ExportFormat("ms-excel", ExcelCell.class, ExcelColumn.class);
  public static final ExportFormat PRINTABLE = new ExportFormat("printable", PrintableCell.class, PrintableColumn.class);

  @NotNull
  private final String myExternalName;
  @NotNull
  private final Class<? extends ExportCell> myCellClass;
  @NotNull
  private final Class<?> myColumnClass;

  /**
   * Private so only the constants exist, which makes comparing formats by identity valid.
   */
  private ExportFormat(@NotNull String externalName, @NotNull Class<? extends ExportCell> cellClass, @NotNull Class<?> columnClass) {
    myExternalName = externalName;
    myCellClass = cellClass;
    myColumnClass = columnClass;
  }

  /** The name the format has in requests and module descriptors. */
  @NotNull
  public String getExternalName() {
    return myExternalName;
  }

  @NotNull
  public Class<? extends ExportCell> getCellClass() {
    return myCellClass;
  }

  @NotNull
  public Class<?> getColumnClass() {
    return myColumnClass;
  }

  @Nullable
  public static ExportFormat forExternalName(@Nullable String name) {
    // Called on the constant, so a null name returns null instead of throwing.
    if (MS_EXCEL.myExternalName.equals(name)) return MS_EXCEL;
    if (PRINTABLE.myExternalName.equals(name)) return PRINTABLE;
    return null;
  }

  @Override
  public String toString() {
    return myExternalName;
  }
}
