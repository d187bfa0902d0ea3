/*
 * Maps a table of structures through Active Objects. Each row has an id generated by Entity, a
 * required name and an optional owner of at most 190 characters, an unbounded description, an
 * archived flag, and permissions kept as an unbounded JSON string. @Preload loads these columns
 * when the entity is read. Queries can use the column constants to name the same columns the
 * accessors use.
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
@Table(StructureAO.TABLE)
public interface StructureAO extends Entity {
    String TABLE = "STRUCTURE";
    String NAME = "C_NAME";
    String DESCRIPTION = "C_DESCRIPTION";
    String OWNER = "C_OWNER";
    String ARCHIVED = "C_ARCHIVED";
    String PERMISSIONS = "C_PERMISSONS";

    @Accessor(NAME) @NotNull @StringLength(190) String getName();
    @Mutator(NAME) void setName(String name);

    @Accessor(DESCRIPTION) @StringLength(StringLength.UNLIMITED) String getDescription();
    @Mutator(DESCRIPTION) void setDescription(String description);

    @Accessor(OWNER) @StringLength(190) String getOwner();
    @Mutator(OWNER) void setOwner(String owner);

    @Accessor(ARCHIVED) boolean isArchived();
    @Mutator(ARCHIVED) void setArchived(boolean archived);

    @Accessor(PERMISSIONS) @StringLength(StringLength.UNLIMITED) String getPermissionJSON();
    @Mutator(PERMISSIONS) public void setPermissionJSON(String permissionJSON);
}
