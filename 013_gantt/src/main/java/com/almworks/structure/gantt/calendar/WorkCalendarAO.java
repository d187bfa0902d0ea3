package com.almworks.structure.gantt.calendar;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A stored work calendar: its name, description, definition (JSON, see {@link WorkCalendarDefinition}) and the
 * calendar it extends (0: none).
 */
@Table(WorkCalendarAO.TABLE)
public interface WorkCalendarAO extends Entity {
  /**
   * Table name, also used by the manager's queries.
   */
  String TABLE = "WORK_CALENDAR";

  /**
   * Column names serve both the accessors below and raw query strings such as the parent lookup,
   * so renaming one changes both the schema and those queries.
   */
  String PARENT_ID = "C_PARENT_ID";
  String NAME = "C_NAME";
  String DEFINITION = "C_DEFINITION";
  String DESCRIPTION = "C_DESCRIPTION";

  @Accessor(PARENT_ID)
  long getParentId();

  @Mutator(PARENT_ID)
  void setParentId(long parentId);

  @Accessor(NAME)
  String getName();

  @Mutator(NAME)
  void setName(String name);

  /**
   * Unlimited length: a definition with many dated days can outgrow the default string column.
   */
  @Accessor(DEFINITION)
  @StringLength(StringLength.UNLIMITED)
  String getDefinition();

  @Mutator(DEFINITION)
  void setDefinition(String definition);

  @Accessor(DESCRIPTION)
  @StringLength(StringLength.UNLIMITED)
  String getDescription();

  @Mutator(DESCRIPTION)
  void setDescription(String description);
}
