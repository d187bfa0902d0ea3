/*
 * Active Objects entity for the SYNC_INSTANCE table, where each row has a generated id and links a
 * structure id and a module key to an owner, a free-form parameters string and an enabled flag.
 * Structure id and enabled are indexed for lookups by structure or by state. The structure id and
 * module key have no mutators, so only the owner, parameters and flag can be changed later.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(SyncInstanceAO.TABLE)
@Preload
public interface SyncInstanceAO extends Entity {
  String TABLE = "SYNC_INSTANCE";

  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String MODULE_KEY = "C_MODULE_KEY";
  String OWNER = "C_OWNER";
  String PARAMETERS = "C_PARAMETERS";
  String ENABLED = "C_ENABLED";

  @Accessor(STRUCTURE_ID)
  @Indexed
  @NotNull
  int getStructureId();

  @Accessor(MODULE_KEY)
  @NotNull
  @StringLength(190)
  String getModuleKey();

  @Accessor(OWNER)
  @NotNull
  @StringLength(190)
  String getOwner();

  @Mutator(OWNER)
  void setOwner(String owner);

  @Accessor(PARAMETERS)
  @StringLength(StringLength.UNLIMITED)
  String getParameters();

  @Mutator(PARAMETERS)
  void setParameters(String parameters);

  /**
   * Indexed so that enabled and disabled instances can be selected without scanning the whole
   * table.
   */
  @Accessor(ENABLED)
  @Indexed
  @NotNull
  boolean isEnabled();

  @Mutator(ENABLED)
  void setEnabled(boolean enabled);
}
