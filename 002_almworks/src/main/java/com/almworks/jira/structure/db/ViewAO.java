/*
 * Active Objects entity for the VIEW table, where each row has a generated id and one required,
 * unlimited-length data string that can be replaced through its mutator.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(ViewAO.TABLE)
@Preload
public interface ViewAO extends Entity {
  String TABLE = "VIEW";

  String DATA = "C_DATA";

  @Accessor(DATA)
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  String getData();

  @Mutator(DATA)
  void setData(String data);
}
