/*
 * Defines per-item states that scan history records and then report a value, with factories for
 * creator id, creator key, created time and updated time. A supplier pairs a value format and
 * context dependencies with a factory for fresh state objects; the caller creates a state, calls
 * observeRecord for each record, then calls getValue. The creator and created states keep data
 * from the last create record observed, whereas the updated state keeps the highest timestamp
 * seen, so only the updated state ignores record order. All four factories declare no context
 * dependencies.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.util.ExtendedValueTools;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public interface HistoryBasedLoadingStateSupplier<T> {
  /**
   * observeRecord must be fed records before getValue; a state that has seen no matching record
   * returns null.
   */
  interface HistoryBasedLoadingState<T> {
    T getValue(AttributeLoaderContext context);

    void observeRecord(GenericItemHistoryRecord record);
  }

  HistoryBasedLoadingState<T> createState();

  ValueFormat<T> getValueFormat();

  Set<AttributeContextDependency> getContextDependencies();

  /**
   * Converts the creator's user key into a user item identity, formatted with
   * ExtendedValueTools.VALUE_FORMAT.
   */
  static HistoryBasedLoadingStateSupplier<Object> creatorIdStateSupplier() {
    return new HistoryBasedLoadingStateSupplierImpl<>(
        ExtendedValueTools.VALUE_FORMAT,
        Collections.emptySet(),
        () -> new CreatorState<>((userKey, context) -> CoreIdentities.user(userKey)));
  }

  static HistoryBasedLoadingStateSupplier<String> creatorKeyStateSupplier() {
    return new HistoryBasedLoadingStateSupplierImpl<>(
        ValueFormat.TEXT,
        Collections.emptySet(),
        () -> new CreatorState<>((userKey, context) -> userKey));
  }

  static HistoryBasedLoadingStateSupplier<Long> createdTimeStateSupplier() {
    return new HistoryBasedLoadingStateSupplierImpl<>(
        ValueFormat.TIME, Collections.emptySet(), CreatedState::new);
  }

  static HistoryBasedLoadingStateSupplier<Long> updatedTimeStateSupplier() {
    return new HistoryBasedLoadingStateSupplierImpl<>(
        ValueFormat.TIME, Collections.emptySet(), UpdatedState::new);
  }

  /**
   * Each createState call invokes the stored factory; the four factories above build a new object
   * on every call, so states are not shared between items.
   */
  class HistoryBasedLoadingStateSupplierImpl<T> implements HistoryBasedLoadingStateSupplier<T> {
    private final ValueFormat<T> myValueFormat;
    private final Set<AttributeContextDependency> myContextDependencies;
    private final Supplier<HistoryBasedLoadingState<T>> myHistoryBasedLoadingStateSupplier;

    public HistoryBasedLoadingStateSupplierImpl(
        ValueFormat<T> valueFormat,
        Set<AttributeContextDependency> contextDependencies,
        Supplier<HistoryBasedLoadingState<T>> historyBasedLoadingStateSupplier) {
      myValueFormat = valueFormat;
      myContextDependencies = contextDependencies;
      myHistoryBasedLoadingStateSupplier = historyBasedLoadingStateSupplier;
    }

    @Override
    public HistoryBasedLoadingState<T> createState() {
      return myHistoryBasedLoadingStateSupplier.get();
    }

    @Override
    public ValueFormat<T> getValueFormat() {
      return myValueFormat;
    }

    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return myContextDependencies;
    }
  }

  class CreatorState<T> implements HistoryBasedLoadingState<T> {
    private final BiFunction<String, AttributeLoaderContext, T> myValueConverter;

    /**
     * Null until a create record is observed; a later create record overwrites it.
     */
    private String myUserKey;

    public CreatorState(BiFunction<String, AttributeLoaderContext, T> valueConverter) {
      myValueConverter = valueConverter;
    }

    @Override
    public T getValue(AttributeLoaderContext context) {
      return myUserKey == null ? null : myValueConverter.apply(myUserKey, context);
    }

    @Override
    public void observeRecord(GenericItemHistoryRecord record) {
      if (record.isCreate()) {
        myUserKey = record.getAuthorKey();
      }
    }
  }

  class CreatedState implements HistoryBasedLoadingState<Long> {
    private Long myTimestamp;

    @Override
    public Long getValue(AttributeLoaderContext context) {
      return myTimestamp;
    }

    @Override
    public void observeRecord(GenericItemHistoryRecord record) {
      if (record.isCreate()) {
        myTimestamp = record.getTimestamp();
      }
    }
  }

  class UpdatedState implements HistoryBasedLoadingState<Long> {
    private Long myTimestamp;

    @Override
    public Long getValue(AttributeLoaderContext context) {
      return myTimestamp;
    }

    @Override
    public void observeRecord(GenericItemHistoryRecord record) {
      // Takes the first record's timestamp and afterwards only strictly greater ones; for example,
      // records at 100, 300 and 200 leave 300.
      if (myTimestamp == null || record.getTimestamp() > myTimestamp) {
        myTimestamp = record.getTimestamp();
      }
    }
  }
}
