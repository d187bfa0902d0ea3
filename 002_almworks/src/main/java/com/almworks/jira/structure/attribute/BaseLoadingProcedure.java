package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;

import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The calculation of one attribute's values in one load: the values go to a value cache keyed by {@code K}
 * (row or item), and from there to the receiver, per requested row.
 */
abstract class BaseLoadingProcedure<K, T> {
  @NotNull
  protected final AttributeLoaderInfo<T> myAttributeInfo;
  @NotNull
  protected final AttributeSpec<T> myAttribute;
  @NotNull
  protected final BulkLoaderContext myContext;
  @NotNull
  protected final CachedValueColumn<K, T> myValueCache;
  /** The values depend on the current time: they expire even when the loader sets no expiration. */
  protected final boolean myDependsOnNow;
  @NotNull
  private final Function<CachedValueColumn<K, T>, ValueColumn<Long, T>> myResultColumnMapper;

  protected BaseLoadingProcedure(@NotNull AttributeLoaderInfo<T> attributeInfo, @NotNull BulkLoaderContext context,
    @NotNull CachedValueColumn<K, T> valueCache, @NotNull Function<CachedValueColumn<K, T>, ValueColumn<Long, T>> resultColumnMapper)
  {
    myAttributeInfo = attributeInfo;
    myAttribute = attributeInfo.getSpec();
    myContext = context;
    myValueCache = valueCache;
    myResultColumnMapper = resultColumnMapper;
    // Read once per procedure from the loader's declared context dependencies.
    myDependsOnNow = attributeInfo.getContextDependencies().contains(AttributeContextDependency.CURRENT_TIME);
  }

  /**
   * Runs the loader; a loader that fails gives an error value, and the failure is reported once per attribute.
   */
  @NotNull
  protected AttributeValue<T> loadSafe(@NotNull Supplier<AttributeValue<T>> loader, @Nullable StructureRow row,
    @Nullable ItemIdentity item) throws AttributeProcessException
  {
    AttributeValue<T> value;
    try {
      value = loader.get();
    } catch (RuntimeException | LinkageError e) {
      handleBrokenAttribute(e, row, item);
      return AttributeValue.error();
    }
    // a loader may run long: a cancelled load stops here
    myContext.checkCancelled();
    // A loader that returns null gives an undefined value, never a null one.
    return value == null ? AttributeValue.undefined() : value;
  }

  protected void handleBrokenAttribute(@NotNull Throwable e, @Nullable StructureRow row, @Nullable ItemIdentity item) {
    myContext.reportBrokenAttribute(AttributePerformanceEvent.LOADER_FAILURE, myAttributeInfo, row, item, e);
  }

  protected static boolean isValuePresent(@Nullable CachedValue<?> value) {
    return value != null && value.isPresent();
  }

  /** Gives the receiver the values of the requested rows that the user may see. */
  protected void notifyReceiver() {
    // The column is filtered by the context before it is given to the receiver, so rows the user
    // may not see are never passed on.
    ValueColumn<Long, T> column = myResultColumnMapper.apply(myValueCache);
    myContext.getReceiver().receiveValues(myAttribute, myContext.filteredColumn(column));
  }
}
