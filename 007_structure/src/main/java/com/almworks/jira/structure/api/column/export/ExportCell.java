package com.almworks.jira.structure.api.column.export;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A cell of an exported table, which a renderer fills with a typed value; a null value leaves the cell empty.
 */
public interface ExportCell {
  /**
   * Each setter fills the cell with one kind of value. Null from any setter leaves the cell empty,
   * and a percentage of 0.5 means 50%.
   */
  void setText(@Nullable String text);

  void setNumber(@Nullable Number number);

  /** A fraction, 1.0 for 100%. */
  void setPercentage(@Nullable Double percentage);

  void setDate(@Nullable Date date);

  void setDatetime(@Nullable Date date);

  /** Seconds, as the host keeps time-tracking values. */
  void setDuration(@Nullable Long duration);

  void setHyperlink(@Nullable String text, @Nullable String url);
}
