package com.almworks.structure.commons.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * The one-row table whose flag tells that the plug-in's tables are locked for a restore or
 * migration ({@link AOLockImpl}).
 */
@Table(StructureBootstrapAO.TABLE)
@Preload
@SystemEntity
public interface StructureBootstrapAO extends Entity {
  /**
   * These names are the stored table and column names; changing them points the entity at a
   * different table or column.
   */
  String TABLE = "BOOTSTRAP";
  String C_IS_LOCKED = "C_IS_LOCKED";

  @Accessor(C_IS_LOCKED)
  boolean isLocked();

  @Mutator(C_IS_LOCKED)
  void setIsLocked(boolean isLocked);
}
