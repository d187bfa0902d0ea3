package com.almworks.jira.structure.structurefield.internalapi;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * What a field value needs to be turned into its extended form, e.g. the time zone in which a
 * date starts.
 */
public class StructureFieldValueContext {
  private final TimeZone myTimeZone;

  /**
   * Private, so instances come only from withTimezone, which requires a zone.
   */
  private StructureFieldValueContext(TimeZone timeZone) {
    myTimeZone = timeZone;
  }

  @NotNull
  public static StructureFieldValueContext withTimezone(@NotNull TimeZone timeZone) {
    return new StructureFieldValueContext(timeZone);
  }

  @NotNull
  public TimeZone getTimeZone() {
    return myTimeZone;
  }
}
