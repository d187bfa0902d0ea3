package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * An effector instance: the effector module's key, its parameters (serialized) and the structure that owns it, if any.
 */
@Table(EffectorInstanceAO.TABLE)
public interface EffectorInstanceAO extends Entity {
  String TABLE = "EFFECTOR_INSTANCE";

  @Accessor("C_MODULE_KEY") @NotNull String getModuleKey();
  @Mutator("C_MODULE_KEY") void setModuleKey(String moduleKey);

  /**
   * No length limit, so the serialized parameters may be long text.
   */
  @Accessor("C_PARAMETERS") @StringLength(StringLength.UNLIMITED) String getParameters();
  @Mutator("C_PARAMETERS") void setParameters(String parameters);

  /**
   * Null when no structure owns the instance.
   */
  @Accessor("C_OWNING_STRUCTURE") Long getOwningStructure();
  @Mutator("C_OWNING_STRUCTURE") void setOwningStructure(Long owningStructure);
}
