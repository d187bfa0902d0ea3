/*
 * Declares a single cleanup hook that an item tracker can expose.
 */
package com.almworks.jira.structure.item;

public interface ClearableItemTracker {
  void cleanup();
}
