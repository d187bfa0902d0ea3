/*
 * Derives one item attribute from the item's history records. A caller feeds each record to
 * observeRecord and then asks getValue for the result, passing a loader context that only some
 * states use. Each state keeps what it has seen in a mutable field, so an instance reflects every
 * record fed to it since it was built. The static factories give states for the creator as an
 * identity, the creator as a raw key, the creation time and the last update time.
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

public interface HistoryBasedLoadingState<T> {
  T getValue(AttributeLoaderContext context);

  /**
   * Implementations keep only what they need from each record, so record order affects the creator
   * and created states, which overwrite, but not the updated state, which keeps a maximum.
   */
  void observeRecord(GenericItemHistoryRecord record);

  ValueFormat<T> getValueFormat();

  Set<AttributeContextDependency> getContextDependencies();


  /**
   * The converter ignores the context and wraps the stored author key as a user identity; there
   * are no context dependencies.
   */
  static HistoryBasedLoadingState<Object> creatorIdState() {
    return new CreatorState<>(ExtendedValueTools.VALUE_FORMAT, Collections.emptySet(),
      (userKey, context) -> CoreIdentities.user(userKey));
  }

  static HistoryBasedLoadingState<String> creatorKeyState() {
    // Same creator tracking as above, but the author key itself is the text value.
    return new CreatorState<>(ValueFormat.TEXT, Collections.emptySet(), (userKey, context) -> userKey);
  }

  static HistoryBasedLoadingState<Long> createdTimeState() {
    return new CreatedState();
  }

  static HistoryBasedLoadingState<Long> updatedTimeState() {
    return new UpdatedState();
  }

  /**
   * Remembers the author key of the last create record seen and converts it only when getValue is
   * called.
   */
  class CreatorState<T> implements HistoryBasedLoadingState<T> {
    private final ValueFormat<T> myValueFormat;

    private final BiFunction<String, AttributeLoaderContext, T> myValueConverter;

    private final Set<AttributeContextDependency> myContextDependencies;
    private String myUserKey;

    public CreatorState(ValueFormat<T> valueFormat, Set<AttributeContextDependency> contextDependencies,
      BiFunction<String, AttributeLoaderContext, T> valueConverter)
    {
      myValueFormat = valueFormat;
      myContextDependencies = contextDependencies;
      myValueConverter = valueConverter;
    }

    @Override
    public T getValue(AttributeLoaderContext context) {
      // Stays null, without calling the converter, until some create record has been observed.
      return myUserKey == null ? null : myValueConverter.apply(myUserKey, context);
    }

    @Override
    public void observeRecord(GenericItemHistoryRecord record) {
      if (record.isCreate()) {
        // A later create record replaces the key taken from an earlier one.
        myUserKey = record.getAuthorKey();
      }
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

  /**
   * Holds the timestamp of the last create record seen, or null if none arrived.
   */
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

    @Override
    public ValueFormat<Long> getValueFormat() {
      return ValueFormat.TIME;
    }

    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return Collections.emptySet();
    }
  }

  /**
   * Keeps the largest timestamp among all records of any kind, so records may arrive in any order:
   * timestamps 100, 300, 200 leave 300.
   */
  class UpdatedState implements HistoryBasedLoadingState<Long> {
    private Long myTimestamp;


    @Override
    public Long getValue(AttributeLoaderContext context) {
      return myTimestamp;
    }

    @Override
    public void observeRecord(GenericItemHistoryRecord record) {
      // The null test lets the first record always set the value; an equal timestamp leaves it
      // unchanged.
      if (myTimestamp == null || record.getTimestamp() > myTimestamp) {
        myTimestamp = record.getTimestamp();
      }
    }

    @Override
    public ValueFormat<Long> getValueFormat() {
      return ValueFormat.TIME;
    }

    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return Collections.emptySet();
    }
  }
}
