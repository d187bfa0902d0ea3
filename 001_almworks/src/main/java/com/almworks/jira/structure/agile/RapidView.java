/*
 * Immutable description of a rapid view: name, numeric id and whether sprint support is enabled.
 * RAPID_VIEW_NAME extracts the name and NAME_ORDER sorts views by it.
 */
package com.almworks.jira.structure.agile;

import com.almworks.jira.structure.api.util.La;

import java.util.Comparator;

import org.apache.commons.collections.ComparatorUtils;

public class RapidView {
  public static final La<RapidView, String> RAPID_VIEW_NAME = new La<RapidView, String>() {
    @Override
    public String la(RapidView argument) {
      // A null view maps to a null name instead of throwing.
      return argument == null ? null : argument.getName();
    }
  };
  /**
   * Compares names ignoring case and puts null names after all non-null ones, so unnamed views
   * come last in ascending order.
   */
  public static final Comparator<RapidView> NAME_ORDER = RAPID_VIEW_NAME.comparator(ComparatorUtils.nullHighComparator(
    String.CASE_INSENSITIVE_ORDER));

  private final String name;
  private final long id;
  private final boolean sprintSupportEnabled;

  public RapidView(String name, long id, boolean sprintSupportEnabled) {
    this.name = name;
    this.id = id;
    this.sprintSupportEnabled = sprintSupportEnabled;
  }

  public String getName() {
    return name;
  }

  public long getId() {
    return id;
  }

  public boolean isSprintSupportEnabled() {
    return sprintSupportEnabled;
  }
}
