/*
 * Maps views, each stored as one required, unbounded data string under a generated id, and
 * @Preload loads that string with the row.
 */
package com.almworks.jira.structure.services2g.entity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(ViewAO.TABLE)
public interface ViewAO extends Entity {
    String TABLE = "VIEW";
    String DATA = "C_DATA";

    @Accessor(DATA) @NotNull @StringLength(StringLength.UNLIMITED) String getData();
    @Mutator(DATA) void setData(String data);
}
