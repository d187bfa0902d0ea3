package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;

/**
 * Grouping by agile sprint: the group of the rows that are in no sprint, which the sprint mover and the sprint filter
 * name. (The grouper itself is in the parts only in its 2.x form.)
 */
public class SprintGrouper {
  public static final ItemIdentity NO_SPRINT = CoreIdentities.i18nFolder("s.grouper.sprint.no-sprint");

  private SprintGrouper() {
  }
}
