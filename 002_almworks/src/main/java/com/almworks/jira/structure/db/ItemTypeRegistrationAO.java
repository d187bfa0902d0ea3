package com.almworks.jira.structure.db;

import com.almworks.structure.commons.db.SystemEntity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A registered item type key and its numeric id: the same table as the 2.x type registry's entity, which it extends
 * (a system entity as that one: a restore keeps its table).
 */
@Preload
@Table(ItemTypeRegistrationAO.TABLE)
@SystemEntity
public interface ItemTypeRegistrationAO extends com.almworks.jira.structure.services2g.typereg.ItemTypeRegistrationAO {
}
