package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A stored generator: the module key of its kind, its parameters (serialized) and the structure that owns it, if any;
 * keyed by C_ID, as the generator manager deletes and restores it.
 */
@Preload
@Table(GeneratorAO.TABLE)
public interface GeneratorAO extends RawEntity<Integer> {
  String TABLE = "GENERATOR";
  String ID = "C_ID";

  String MODULE_KEY = "C_MODULE_KEY";
  String PARAMETERS = "C_PARAMETERS";
  String OWNING_STRUCTURE = "C_OWNING_STRUCTURE";

  /**
   * Keyed by an explicit C_ID column, so a deleted generator can be restored under the same id.
   */
  @AutoIncrement @NotNull @PrimaryKey(ID) @Accessor(ID) int getID();

  /**
   * Required and capped at 190 characters.
   */
  @Accessor(MODULE_KEY) @NotNull @StringLength(190) String getModuleKey();
  @Mutator(MODULE_KEY) void setModuleKey(String moduleKey);

  @Accessor(PARAMETERS) @StringLength(StringLength.UNLIMITED) String getParameters();
  @Mutator(PARAMETERS) void setParameters(String parameters);

  /**
   * Null for a generator that no structure owns.
   */
  @Accessor(OWNING_STRUCTURE) Long getOwningStructure();
  @Mutator(OWNING_STRUCTURE) void setOwningStructure(Long owningStructure);
}
