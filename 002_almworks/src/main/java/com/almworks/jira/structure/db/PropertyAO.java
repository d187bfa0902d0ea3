package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A stored property of the plug-in: its value under its key.
 */
@Preload
@Table(PropertyAO.TABLE)
public interface PropertyAO extends RawEntity<String> {
  String TABLE = "PROPERTY";

  String KEY = "C_KEY";
  String VALUE = "C_VALUE";

  /**
   * The key is the primary key, so there is one value per key; capped at 190 characters.
   */
  @PrimaryKey(KEY) @Accessor(KEY) @NotNull @StringLength(190) String getKey();

  @Accessor(VALUE) @StringLength(StringLength.UNLIMITED) String getValue();
  @Mutator(VALUE) void setValue(String value);
}
