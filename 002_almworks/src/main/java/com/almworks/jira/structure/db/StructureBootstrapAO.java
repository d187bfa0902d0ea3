/*
 * A preloaded entity marked SystemEntity, backed by the BOOTSTRAP table with one boolean column;
 * LockCheckingAOWrapper lets typed calls on it through even while the lock is set.
 */
package com.almworks.jira.structure.db;

import com.almworks.jira.structure.services2g.entity.SystemEntity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * used to store the boolean IS_LOCKED value
 */
@Table(StructureBootstrapAO.TABLE)
@Preload
@SystemEntity
public interface StructureBootstrapAO extends Entity {
  String TABLE = "BOOTSTRAP";
  String IS_LOCKED = "C_IS_LOCKED";

  @Accessor(IS_LOCKED)
  boolean isLocked();

  @Mutator(IS_LOCKED)
  void setIsLocked(boolean isLocked);
}
