package com.almworks.jira.structure.property;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.StructureAO;
import com.almworks.jira.structure.db.StructurePropertyAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;

import java.util.*;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.structure.commons.db.AOHelper.whereAnd;
import static com.almworks.structure.commons.db.AOHelper.whereEq;

/**
 * Structure properties stored in one table, cached per structure (all its properties at once) in a non-expiring
 * cache. As with the plug-in's properties, a missing name and an empty value both read as absent.
 */
public class AOBasedStructurePropertyService implements StructurePropertyService, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedStructurePropertyService.class);

  private final AOHelper myAO;
  private final Cache<Long, Map<String, String>> myCache;

  public AOBasedStructurePropertyService(AOHelper ao, SyncToolsFactory syncToolsFactory) {
    myAO = ao;
    myCache = syncToolsFactory.getNonExpiringCache("structureProperties", new Cache.Loader<Long, Map<String, String>>() {
      @NotNull
      @Override
      public Map<String, String> load(@NotNull Long structureId) {
        Map<String, String> properties = new HashMap<>();
        for (StructurePropertyAO ao : myAO.find(StructurePropertyAO.class, whereEq(StructurePropertyAO.STRUCTURE_ID, structureId))) {
          // Empty values are skipped while loading, so a name stored with an empty value reads as
          // absent.
          if (!StringUtils.isEmpty(ao.getValue())) properties.put(ao.getName(), ao.getValue());
        }
        // The cached map is unmodifiable, so a map handed to callers cannot change the cache.
        return Collections.unmodifiableMap(properties);
      }
    });
  }

  private Map<String, String> getProperties(long structureId) {
    try {
      return myCache.get(structureId);
    } catch (Cache.LoadException e) {
      // A failed load reads as no properties, so callers get their default values.
      logger.warn("error getting properties of structure " + structureId, e);
      return Collections.emptyMap();
    }
  }

  @Nullable
  @Override
  public String getString(long structureId, @NotNull String name, @Nullable String defaultValue) {
    String value = getProperties(structureId).get(name);
    return value != null ? value : defaultValue;
  }

  @Override
  public long getLong(long structureId, @NotNull String name, long defaultValue) {
    String value = getProperties(structureId).get(name);
    // A value that cannot be parsed gives the default, through the parser's fallback argument.
    return value != null ? StructureUtil.lv(value, defaultValue) : defaultValue;
  }

  @Override
  public void setValue(long structureId, @NotNull String name, @Nullable String value) {
    try {
      // Every row with this structure and name is found. A delete removes all of them, while an
      // update changes only the first.
      List<StructurePropertyAO> existing = myAO.find(StructurePropertyAO.class,
        whereAnd(whereEq(StructurePropertyAO.STRUCTURE_ID, structureId), whereEq(StructurePropertyAO.NAME, name)));
      if (StringUtils.isEmpty(value)) {
        if (!existing.isEmpty()) myAO.delete(StructurePropertyAO.class, existing.toArray(new StructurePropertyAO[0]));
      } else if (existing.isEmpty()) {
        myAO.create(StructurePropertyAO.class, new DBParam(StructurePropertyAO.STRUCTURE_ID, structureId),
          new DBParam(StructurePropertyAO.NAME, name), new DBParam(StructurePropertyAO.VALUE, value));
      } else {
        StructurePropertyAO ao = existing.get(0);
        ao.setValue(value);
        AOHelper.save(ao);
      }
    } finally {
      // The structure's whole cached map is dropped in finally, even if the write fails, so the
      // next read reloads all its properties.
      myCache.invalidate(structureId);
    }
  }

  @Override
  public void setValue(long structureId, @NotNull String name, long value) {
    setValue(structureId, name, String.valueOf(value));
  }

  @NotNull
  @Override
  public Set<String> getAllKeys(long structureId) {
    // A copy, so callers may change the set without touching the cached map.
    return new HashSet<>(getProperties(structureId).keySet());
  }

  @Override
  public void removeAllProperties(long structureId) {
    try {
      myAO.delete(StructurePropertyAO.class, whereEq(StructurePropertyAO.STRUCTURE_ID, structureId));
    } finally {
      myCache.invalidate(structureId);
    }
  }

  /**
   * Removes the properties of structures that no longer exist.
   */
  public boolean cleanupObsoleteProperties() {
    Set<Long> existing = new HashSet<>();
    for (StructureAO structure : myAO.find(StructureAO.class)) {
      // The id is widened to long to match the structure ids stored with the properties.
      existing.add((long) structure.getID());
    }
    Set<Long> obsolete = new HashSet<>();
    for (StructurePropertyAO ao : myAO.find(StructurePropertyAO.class)) {
      if (!existing.contains(ao.getStructureId())) obsolete.add(ao.getStructureId());
    }
    // Each obsolete structure is removed on its own, which also drops its cache entry.
    for (Long structureId : obsolete) {
      removeAllProperties(structureId);
    }
    logger.info("removed properties of " + obsolete.size() + " deleted structures");
    // Always returns true.
    return true;
  }

  @Override
  public void clearCaches() {
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {}
}
