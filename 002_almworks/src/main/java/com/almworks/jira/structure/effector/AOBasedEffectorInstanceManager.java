/*
 * Stores effector instances as EffectorInstanceAO rows and serves reads through a global cache
 * keyed by instance id. Each public operation first calls check(), then writes the row and
 * invalidates that id's cache entry so the next get() reloads it through EffectorInstanceLoader.
 * Create, update and delete also report the item to the ItemTracker, while restore does not.
 * Parameter maps are stored as JSON, and a null or empty map is stored as null.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.EffectorInstanceAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.error.StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE;
import static com.almworks.jira.structure.api.item.CoreIdentities.effector;
import static com.almworks.structure.commons.platform.CommonCacheSettings.slowlyExpiring;
import static com.almworks.structure.commons.util.CommonUtil.toInt;

public class AOBasedEffectorInstanceManager extends LifecycleAwareComponent implements EffectorInstanceManagerInternals,
  CachingComponent
{
  private final AOHelper myActiveObjects;
  private final ItemTracker myItemTracker;
  /**
   * Values are wrapped in Option so that a missing row is cached as none and is not reloaded on
   * every lookup.
   */
  private final Cache<Long, Option<EffectorInstance>> myCache;

  public AOBasedEffectorInstanceManager(AOHelper activeObjects, ItemTracker itemTracker, SyncToolsFactory syncToolsFactory) {
    myActiveObjects = activeObjects;
    myItemTracker = itemTracker;
    myCache = syncToolsFactory.getCache("effectorInstance", slowlyExpiring("structure.effectorInstance.cache.timeout"),
      new EffectorInstanceLoader());
  }

  @Override
  public long createEffectorInstance(@NotNull String moduleKey, @Nullable Map<String, Object> parameters,
    @Nullable Long owningStructure)
  {
    check();

    EffectorInstanceAO instanceAO = myActiveObjects.create(EffectorInstanceAO.class,
      new DBParam("C_MODULE_KEY", moduleKey),
      new DBParam("C_PARAMETERS", serializeParameters(parameters)),
      new DBParam("C_OWNING_STRUCTURE", owningStructure));
    long id = instanceAO.getID();
    // Invalidating a brand-new id still matters, because an earlier get() for the same id may have
    // cached Option.none().
    myCache.invalidate(id);
    myItemTracker.recordChange(effector(id));
    return id;
  }

  @Override
  public long restoreEffectorInstance(long instanceId, @NotNull String moduleKey, @Nullable Map<String, Object> parameters)
  {
    check();
    // Writes the row under the caller's id instead of a generated one; no owning structure is
    // passed, so that column is left unset.
    long id = myActiveObjects.createWithID(EffectorInstanceAO.class, toInt(instanceId),
      new DBParam("C_MODULE_KEY", moduleKey),
      new DBParam("C_PARAMETERS", serializeParameters(parameters)));
    myCache.invalidate(id);
    // no change event, it's restore
    return id;
  }

  @NotNull
  @Override
  public EffectorInstance getEffectorInstance(long id) throws StructureException {
    check();
    try {
      // Option.none() from the loader yields null here, which covers both a deleted and a
      // never-created id.
      EffectorInstance ei = myCache.get(id).getOrNull();
      if (ei == null) {
        // deleted
        throw ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(effector(id)).withoutMessage();
      }
      return ei;
    } catch (Cache.LoadException e) {
      throw new StorageSubsystemException(e);
    }
  }

  @Override
  public void updateEffectorInstance(long id, @NotNull String moduleKey, @Nullable Map<String, Object> parameters,
    @Nullable Long owningStructure) throws StructureException
  {
    check();
    // Reads the row directly instead of through the cache, so a stale cached entry cannot hide a
    // deletion.
    EffectorInstanceAO ao = myActiveObjects.get(EffectorInstanceAO.class, toInt(id));
    ItemIdentity itemId = effector(id);
    if (ao == null) {
      throw ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.
        forItem(itemId)
        .withMessage("Cannot find item #" + itemId + " or it is not accessible");
    }
    ao.setParameters(serializeParameters(parameters));
    ao.setModuleKey(moduleKey);
    ao.setOwningStructure(owningStructure);
    // Invalidation comes after the save, so a reload caused by a later get() reads the stored
    // values and not the old ones.
    AOHelper.save(ao);
    myCache.invalidate(id);
    myItemTracker.recordChange(itemId);
  }

  public void deleteEffectorInstance(long id) {
    check();
    // The cache is dropped and a change recorded only when a row was actually deleted, so deleting
    // an unknown id does nothing.
    if (myActiveObjects.deleteWithSQL(EffectorInstanceAO.class, myActiveObjects.idEquals(), toInt(id)) > 0) {
      myCache.invalidate(id);
      myItemTracker.recordChange(effector(id));
    }
  }

  @Nullable
  private String serializeParameters(@Nullable Map<?, ?> parameters) {
    // For example, null or an empty map gives null, while a map of "a" to 1 gives its JSON text;
    // the loader therefore sees null parameters in both empty cases.
    return parameters == null || parameters.isEmpty() ? null : StructureUtil.toJson(parameters);
  }

  @Override
  public void clearCaches() {
    // Drops every entry, so each following get() reads its row from the database again.
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // cache is global
  }

  /**
   * Fills the cache on a miss, turning an absent row into Option.none() and an existing row into
   * an EffectorInstanceImpl built from its columns.
   */
  private class EffectorInstanceLoader implements Cache.Loader<Long, Option<EffectorInstance>> {
    @NotNull
    @Override
    public Option<EffectorInstance> load(@NotNull Long key) throws Exception {
      final EffectorInstanceAO ao = myActiveObjects.get(EffectorInstanceAO.class, toInt(key));
      if (ao == null) {
        return Option.none();
      }
      return Option.some(
        new EffectorInstanceImpl(key, ao.getModuleKey(), ao.getOwningStructure(), StructureUtil.fromJson(ao.getParameters())));
    }
  }
}
