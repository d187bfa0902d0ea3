package com.almworks.structure.gantt.calendar.index;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;

/**
 * The availability index of a resource (its calendar, availability and zone), or of the defaults.
 */
public interface AvailabilityIndexProvider {
  /**
   * maxCapacity caps every capacity of the index (a fraction, 1.0 is full).
   */
  @NotNull
  AvailabilityIndex getAvailabilityIndex(@NotNull ItemIdentity resourceItemId, double maxCapacity);

  @NotNull
  AvailabilityIndex getDefaultAvailabilityIndex(double maxCapacity);
}
