/*
 * A mutable context handed to attribute loaders during bulk value computation. initialize binds a
 * cache accessor and row source and publishes forest generation metadata, an item forest and a
 * row-id index as context objects. The caller then sets the current row with setRow and the
 * current loader with setLoader, and resets both with clear. Values for the current row or its
 * children are read from the accessor. The current loader's own spec is the default for the
 * no-argument aggregate and propagate reads, and the children's row ids are fetched lazily for
 * each row.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.column.ColumnContextKeys;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.services.columns.AbstractContext;
import com.almworks.jira.structure.services.generator.ForestGenerationMeta;
import com.almworks.jira.structure.util.LongListHashIndex;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.AbstractList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkLoaderContext<T>
  extends AbstractContext
  implements AttributeLoader.Context,
    AttributeLoader.AggregateContext<T>,
    AttributeLoader.PropagateContext<T>,
    SystemAttributeLoaderContext
{
  /**
   * Plain objects used as unique identity keys for putObject.
   */
  public static final Object FOREST_GENERATION_META = new Object();
  public static final Object FOREST_INDEX = new Object();

  private static final Logger logger = LoggerFactory.getLogger(BulkLoaderContext.class);

  private CacheAccessor myAccessor;
  private RowSource myRowSource;
  private LongListHashIndex myForestIndex;
  private StructureRow myRow;
  private AttributeLoader<T> myLoader;
  /**
   * Children of the current row, cached. clear resets it but setRow does not, so clear must run
   * before moving to another row or the previous row's children are reused.
   */
  private LongList myChildrenRowIds;

  public BulkLoaderContext(JiraAuthenticationContext authContext, ApplicationProperties appProperties) {
    super(authContext, appProperties);
  }

  /**
   * A null accessor publishes null metadata, a null item forest and a null index. A null row
   * source alone nulls only the item forest.
   */
  public void initialize(CacheAccessor accessor, RowSource rowSource) {
    myAccessor = accessor;
    myRowSource = rowSource;
    putMeta(accessor);
    putItemForest(accessor, rowSource);
    // Index built over the forest's row list at initialization; it does not follow later forest
    // changes.
    myForestIndex = accessor == null ? null : new LongListHashIndex(accessor.getForest().getRows());
    putObject(FOREST_INDEX, myForestIndex);
  }

  private void putMeta(final CacheAccessor accessor) {
    ForestGenerationMeta meta = accessor == null ? null : accessor.getForestGenerationMeta();
    putObject(FOREST_GENERATION_META, meta);
  }

  private void putItemForest(final CacheAccessor accessor, final RowSource rowSource) {
    // Forest and rows are fetched from the accessor and row source on each call, not copied here.
    ItemForest itemForest = accessor == null || rowSource == null ? null : new ItemForest() {
      @Override
      @NotNull
      public Forest getForest() {
        return accessor.getForest();
      }

      @Override
      @NotNull
      public StructureRow getRow(long rowId) throws MissingRowException {
        return rowSource.getRow(rowId);
      }
    };
    friendlyPutObject(ColumnContextKeys.AttributeData.ITEM_FOREST, itemForest);
  }

  LongListHashIndex getForestIndex() {
    return myForestIndex;
  }

  public void clear() {
    myRow = null;
    myLoader = null;
    myChildrenRowIds = null;
  }

  public void setRow(StructureRow row) {
    myRow = row;
  }

  @Override
  public StructureRow getRow() {
    return myRow;
  }

  /**
   * Retypes the same context object for the loader's value type with an unchecked cast, so the
   * T-typed methods read the loader's spec.
   */
  public static <T> BulkLoaderContext<T> setLoader(BulkLoaderContext<?> context, AttributeLoader<T> loader) {
    //noinspection unchecked
    BulkLoaderContext<T> contextT = (BulkLoaderContext<T>) context;
    contextT.myLoader = loader;
    return contextT;
  }

  @Override
  public <V> V getValue(AttributeSpec<V> dependency) {
    return valueOf(getAttributeValue(dependency));
  }

  @Override
  public <V> AttributeValue<V> getAttributeValue(AttributeSpec<V> dependency) {
    // Requires initialize and setRow first. OutdatedCacheException is not declared here, so it
    // must be unchecked and passes through to the caller.
    return myAccessor.getValue(myRow.getRowId(), dependency);
  }

  @Contract("null->null")
  private static <V> V valueOf(@Nullable AttributeValue<V> v) {
    return v == null ? null : v.getValue();
  }

  public T getValue() {
    return getValue(myLoader.getAttributeSpec());
  }

  public AttributeValue<T> getAttributeValue() {
    return getAttributeValue(myLoader.getAttributeSpec());
  }

  @Override
  public List<StructureRow> getChildren() {
    final LongList childrenRowIds = getChildrenRowIds();
    // A view whose get fetches each row from the row source on every call. Its size is the
    // child-id list captured here.
    return new AbstractList<StructureRow>() {
      @Override
      public StructureRow get(int index) {
        return myRowSource.getRow(childrenRowIds.get(index));
      }

      @Override
      public int size() {
        return childrenRowIds.size();
      }
    };
  }

  public List<AttributeValue<T>> getChildrenAttributeValues() {
    // Lists.transform gives a lazy view, so each element access reads the cache again.
    return Lists.transform(getChildren(), new Function<StructureRow, AttributeValue<T>>() {
      @Override
      public AttributeValue<T> apply(@Nullable StructureRow child) {
        return getChildAttributeValue(child);
      }
    });
  }

  public LongList getChildrenRowIds() {
    // Computed once per row from the forest and kept until clear.
    if (myChildrenRowIds == null) {
      myChildrenRowIds = myAccessor.getForest().getChildren(myRow.getRowId());
    }
    return myChildrenRowIds;
  }

  public <V> V getChildValue(StructureRow child, AttributeSpec<V> dependency) {
    return valueOf(getChildAttributeValue(child, dependency));
  }

  public <V> AttributeValue<V> getChildAttributeValue(StructureRow child, AttributeSpec<V> dependency) {
    return myAccessor.getValue(child.getRowId(), dependency);
  }

  public T getChildValue(StructureRow child) {
    return getChildValue(child, myLoader.getAttributeSpec());
  }

  public AttributeValue<T> getChildAttributeValue(StructureRow child) {
    return getChildAttributeValue(child, myLoader.getAttributeSpec());
  }

  /**
   * Copies the field to a local so the null check and the later calls see the same accessor.
   */
  public void reportBrokenAttribute(AttributeLoaderInfo<?> info, StructureRow row, Throwable exception) {
    CacheAccessor accessor = myAccessor;
    if (accessor != null) {
      AttributeSpec<?> spec = info.getSpec();
      String loader = null;
      // If the loader class cannot be linked, the error is ignored and the message names the
      // loader as null.
      try { loader = info.getLoader().getClass().getName(); } catch (LinkageError e) { /*ignore*/ }
      // Logging depends on the accessor's return value, so it decides which reports are logged.
      if (accessor.reportBrokenAttribute(spec)) {
        logger.warn("error calculating attribute " + spec + " with loader " + loader + " for row " + StructureUtil.getDebugRowString(row), exception);
      }
    }
  }

  @Override
  public boolean isUniqueInForest(ItemIdentity itemId) {
    return myAccessor.isUniqueInForest(itemId);
  }
}
