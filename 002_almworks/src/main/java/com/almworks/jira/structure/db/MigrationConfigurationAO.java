package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A cloud migration configuration (jcma.MigrationConfiguration): its name and status, the structures
 * (encoded long list) and extension keys (a JSON array, null when none) it takes, when it last ran and
 * who last edited it when.
 */
@Table(MigrationConfigurationAO.TABLE)
public interface MigrationConfigurationAO extends Entity {
  String TABLE = "MIGRATION_CONFIG";

  @Accessor("C_NAME") @NotNull String getName();
  @Mutator("C_NAME") void setName(String name);

  @Accessor("C_STATUS") @NotNull String getStatus();
  @Mutator("C_STATUS") void setStatus(String status);

  /**
   * The structures as an encoded long list.
   */
  @Accessor("C_STRUCTURE_IDS") @StringLength(StringLength.UNLIMITED) String getStructureIds();
  @Mutator("C_STRUCTURE_IDS") void setStructureIds(String structureIds);

  /**
   * A JSON array of extension keys, or null when there are none.
   */
  @Accessor("C_EXTENSION_KEYS") @StringLength(StringLength.UNLIMITED) String getExtensionKeys();
  @Mutator("C_EXTENSION_KEYS") void setExtensionKeys(String extensionKeys);

  /**
   * Boxed, so it may be null; the edit time is a primitive.
   */
  @Accessor("C_RUN_AT") Long getRunAt();
  @Mutator("C_RUN_AT") void setRunAt(Long runAt);

  @Accessor("C_EDITED_AT") long getEditedAt();
  @Mutator("C_EDITED_AT") void setEditedAt(long editedAt);

  /**
   * The user who last edited the configuration.
   */
  @Accessor("C_EDITED_BY") String getEditedBy();
  @Mutator("C_EDITED_BY") void setEditedBy(String editedBy);
}
