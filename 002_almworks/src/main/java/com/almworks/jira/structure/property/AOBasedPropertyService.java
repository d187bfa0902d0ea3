package com.almworks.jira.structure.property;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.jira.structure.db.PropertyAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.TreeMap;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Key/value properties stored in one table and cached per key in a non-expiring cache. A missing
 * key and an empty value both read as "absent".
 */
public class AOBasedPropertyService implements PropertyService, CachingComponent {
  private final AOHelper myAO;
  /**
   * Option.none is cached for missing keys, so repeated lookups of an absent key do not go to the
   * database.
   */
  private final Cache<String, Option<String>> myPropertyCache;
  private final PropertyIO myPropertyIO;
  private final ConsiderateLogger myLogger;

  public AOBasedPropertyService(AOHelper ao, SyncToolsFactory syncToolsFactory) {
    myAO = ao;
    myPropertyIO = new PropertyIO();
    myPropertyCache = syncToolsFactory.getNonExpiringCache("properties", myPropertyIO);
    myLogger = new ConsiderateLogger(LoggerFactory.getLogger(PropertyService.class));
  }

  private Option<String> getValue(@NotNull String key) {
    try {
      return myPropertyCache.get(key);
    } catch (Cache.LoadException e) {
      // A failed load reads as absent, so callers get their default value.
      myLogger.warn(key, "error getting value for key " + key);
      return Option.none();
    }
  }

  @Override
  @Contract("_, null -> _; _, !null -> !null")
  public String getString(@NotNull String key, @Nullable String defaultValue) {
    return getValue(key).getOrElse(defaultValue);
  }

  @Override
  public boolean getBoolean(@NotNull String key, boolean defaultValue) {
    Option<String> value = getValue(key);
    // Only the exact lowercase string "true" counts as true. Any other stored value gives false,
    // not the default.
    return value.isDefined() ? value.get().equals("true") : defaultValue;
  }

  @Override
  public long getLong(@NotNull String key, long defaultValue) {
    Option<String> value = getValue(key);
    // Values that cannot be parsed give the default through the parser's fallback argument.
    return value.isDefined() ? StructureUtil.lv(value.get(), defaultValue) : defaultValue;
  }

  @NotNull
  public Map<String, String> getAllProperties() {
    // Reads the table directly, bypassing the cache. Keys come back sorted, and values are
    // returned as stored.
    return myPropertyIO.getAllProperties();
  }

  @Override
  public void invalidate(@NotNull String key) {
    // Drops only this cached entry; the next read reloads it from the database.
    myPropertyCache.invalidate(key);
  }

  @Override
  public void set(@NotNull String key, @Nullable String value) {
    myPropertyIO.set(key, value);
  }

  @Override
  public void remove(@NotNull String key) {
    // Removal is a set to null, which deletes the row.
    myPropertyIO.set(key, null);
  }

  @Override
  public void set(@NotNull String key, boolean value) {
    // Stored as "true" or "false", the exact texts that getBoolean reads back.
    myPropertyIO.set(key, String.valueOf(value));
  }

  @Override
  public void set(@NotNull String key, long value) {
    // Stored as decimal text; for example, 42 is stored as "42".
    myPropertyIO.set(key, String.valueOf(value));
  }

  @Override
  public void clearCaches() {
    myPropertyCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {}

  private class PropertyIO implements Cache.Loader<String, Option<String>> {
    @Override
    @NotNull
    public Option<String> load(@NotNull String key) {
      PropertyAO ao = myAO.get(PropertyAO.class, key);
      if (ao == null)
        return Option.none();
      String value = ao.getValue();
      // A row with a null value reads as absent, like a missing row. Either result is cached.
      return value == null ? Option.<String>none() : Option.some(value);
    }

    public void set(@NotNull String key, @Nullable String value) {
      try {
        // A null or empty value deletes the key instead of storing it. That is why remove() passes
        // null here.
        if (!StringUtils.isEmpty(value)) {
          // Reading and then creating is not atomic. Two writers can both find no row, and the
          // constraint handling in create covers that case.
          PropertyAO ao = myAO.get(PropertyAO.class, key);
          if (ao == null)
            create(key, value);
          else
            update(ao, value);
        } else {
          myAO.delete(PropertyAO.class, AOHelper.whereEq(PropertyAO.KEY, key));
        }
      } finally {
        // Invalidating in finally drops the cached entry even when the write fails, so the next
        // read sees the database as it is.
        myPropertyCache.invalidate(key);
      }
    }

    private void create(String key, String value) {
      try {
        myAO.create(PropertyAO.class, new DBParam(PropertyAO.KEY, key), new DBParam(PropertyAO.VALUE, value));
      } catch (StorageSubsystemException e) {
        // A constraint violation means the key was inserted at the same moment by another writer.
        // It is ignored, so that writer's value may be the one kept.
        if (!AOUtil.isConstraintViolationException(e))
          throw e;
      }
    }

    private void update(PropertyAO ao, String value) {
      ao.setValue(value);
      AOHelper.save(ao);
    }

    public Map<String, String> getAllProperties() {
      Map<String, String> result = new TreeMap<String, String>();
      for (PropertyAO ao : myAO.find(PropertyAO.class)) {
        result.put(ao.getKey(), ao.getValue());
      }
      return result;
    }
  }
}
