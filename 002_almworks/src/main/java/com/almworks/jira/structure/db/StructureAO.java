package com.almworks.jira.structure.db;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A structure's row: the same table and columns as the 2.x storage's entity, which it extends.
 */
@Preload
@Table(StructureAO.TABLE)
public interface StructureAO extends com.almworks.jira.structure.services2g.entity.StructureAO {
}
