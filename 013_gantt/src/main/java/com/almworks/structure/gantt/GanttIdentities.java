/*
 * Static factories that wrap a numeric id in an ItemIdentity under a fixed namespace per kind:
 * gantt, config, config slices and gantt attributes. The same number under different factories
 * gives distinct identities.
 */
package com.almworks.structure.gantt;

import com.almworks.jira.structure.api.item.ItemIdentity;

public final class GanttIdentities {
  private GanttIdentities() {}

  public static ItemIdentity gantt(long ganttId) {
    final String gantt = "com.almworks.structure.gantt:gantt";
    return ItemIdentity.longId(gantt, ganttId);
  }

  public static ItemIdentity config(long configId) {
    final String config = "com.almworks.structure.gantt:config";
    return ItemIdentity.longId(config, configId);
  }

  /**
   * Keyed by gantt id, not config id, as is ganttAttributes.
   */
  public static ItemIdentity configSlices(long ganttId) {
    final String configSlices = "com.almworks.structure.gantt:config-slices";
    return ItemIdentity.longId(configSlices, ganttId);
  }

  public static ItemIdentity ganttAttributes(long ganttId) {
    final String gantt = "com.almworks.structure.gantt:gantt-attributes";
    return ItemIdentity.longId(gantt, ganttId);
  }
}
