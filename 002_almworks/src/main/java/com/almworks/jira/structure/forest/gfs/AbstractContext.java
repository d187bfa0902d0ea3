/*
 * Resolves rows and generator drivers for a generation context. Rows come from RowCache instances
 * built by one factory over the RowStore: checked lookups get one cache per user key, while
 * unchecked and security-overridden lookups share a single cache. Generator drivers are read from
 * a row's item, memoized by row id, and found for a row by walking the provenance list that
 * subclasses supply through accessProvenance.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("JavadocReference")
abstract class AbstractContext extends ContextWithObjects<Long> implements StructureGenerator.Context, GeneratorDriver.DriverContext
{
  private final RowCache.Factory myRowCacheFactory;

  /**
   * One cache per user key, created on first use in getRow.
   */
  private final Map<Object, RowCache> myRowCaches = new HashMap<>();
  private final RowCache myUncheckedRowCache;

  /**
   * May hold null for generator rows whose item yields no driver, so a hit is decided by
   * containsKey, not by a null value.
   */
  private final LongObjHppcOpenHashMap<GeneratorDriver> myDrivers = new LongObjHppcOpenHashMap<>();
  
  protected final RowStore myRowStore;
  protected final ForestAccessCache myPermissionsCache;

  AbstractContext(RowStore rowStore, ForestAccessCache permissionsCache, RowCache.Parameters rowCacheParameters) {
    myRowStore = rowStore;
    this.myPermissionsCache = permissionsCache;
    myRowCacheFactory = new RowCache.Factory(rowStore, rowCacheParameters);
    myUncheckedRowCache = myRowCacheFactory.newCache();
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId) throws MissingRowException {
    // These defaults select the shared cache and mark the item visible when a subclass turns
    // access checks off.
    Object cacheKey = Boolean.TRUE;
    Boolean itemVisible = Boolean.TRUE;
    if (isItemAccessChecked()) {
      cacheKey = StructureAuth.isSecurityOverridden() ? Boolean.TRUE : StructureAuth.getUserKey();
      // May be null, meaning visibility is unknown, and is passed on to RowCache as is.
      itemVisible = isItemVisible(rowId);
    }
    return getRow(rowId, cacheKey, itemVisible);
  }

  @NotNull
  @Override
  public StructureRow getRowUnchecked(long rowId) throws MissingRowException {
    return getRow(rowId, Boolean.TRUE, Boolean.TRUE);
  }

  protected boolean isItemAccessChecked() {
    return true;
  }

  /**
   * Checks the explicit access to row.
   * @return null if does not know
   */
  protected Boolean isItemVisible(long rowId) {
    return null;
  }

  protected StructureRow getRow(long rowId, Object cacheKey, Boolean itemVisible) {
    if (rowId == 0)
      return StructureRow.ROW_ZERO;
    // This is an identity comparison, so only the Boolean.TRUE constant selects the shared cache;
    // any user key gets its own cache.
    RowCache cache = (Boolean.TRUE == cacheKey) ? myUncheckedRowCache
      : myRowCaches.computeIfAbsent(cacheKey, k -> myRowCacheFactory.newCache());
    return cache.getRow(rowId, itemVisible);
  }

  @Override
  public LongList getProvenance(long rowId) {
    // Row 0 gets the one-element list [0] and never reaches accessProvenance.
    return rowId == 0 ? LongArray.create(0) : accessProvenance(rowId);
  }

  abstract LongList accessProvenance(long rowId) throws MissingRowException;

  @Override
  @Nullable
  public GeneratorDriver getGenerator(long rowId) throws MissingRowException {
    if (rowId == 0)
      return null;
    if (myDrivers.containsKey(rowId)) {
      // lget returns the value located by the containsKey call just before it, so these two calls
      // must stay in this order.
      return myDrivers.lget();
    }
//    since we call it from outside, we must be unchecked
    final StructureRow row = getRowUnchecked(rowId);
    GeneratorDriver driver = null;
    // Rows that are not generators are not memoized, so each such call reads the row again.
    if (CoreIdentities.isGenerator(row.getItemId())) {
      driver = row.getItem(GeneratorDriver.class);
      if (driver != null) {
        driver.setRowId(rowId);
      }
      myDrivers.put(rowId, driver); // possible multi insertion, but it will be same value
    }
    return driver;
  }

  public void putGenerators(List<GeneratorDriver> drivers) {
    drivers.forEach(gd -> {
      // A driver with a row id already present replaces the stored one.
      final GeneratorDriver driver = myDrivers.put(gd.getRowId(), gd);
    });
  }

  @Override
  public GeneratorDriver getCreator(long rowId) {
    // Element 0 of the provenance is taken as the creator; for row 0 the list is [0], so the
    // result is null.
    return getGenerator(getProvenance(rowId).get(0));
  }

  @Override
  public GeneratorDriver getSubstructure(long rowId) {
    // Returns the first SubStructureDriver in provenance order, or null if none is found.
    for (LongIterator it : getProvenance(rowId)) {
      final GeneratorDriver driver = getGenerator(it.value());
      if (driver instanceof SubStructureDriver)
        return driver;
    }
    return null;
  }
}
