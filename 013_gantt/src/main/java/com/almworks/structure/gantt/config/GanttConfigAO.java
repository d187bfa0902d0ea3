package com.almworks.structure.gantt.config;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A stored Gantt configuration: its data (the slices and their parameters) and its permissions, each as JSON.
 */
@Table(GanttConfigAO.TABLE)
public interface GanttConfigAO extends Entity {
  String TABLE = "GANTT_CONFIG";

  /**
   * The entity's accessors and mutators are bound to these column names; renaming one stops the
   * stored data from being read back.
   */
  String DATA = "C_DATA";
  String PERMISSIONS = "C_PERMISSIONS";

  @Accessor(DATA)
  @StringLength(StringLength.UNLIMITED)
  String getDataJSON();

  @Mutator(DATA)
  void setDataJSON(String dataJSON);

  @Accessor(PERMISSIONS)
  @StringLength(StringLength.UNLIMITED)
  String getPermissionsJSON();

  @Mutator(PERMISSIONS)
  void setPermissionsJSON(String permissionsJSON);
}
