/*
 * Finds, for each issue, the value a named field had at a given timestamp by replaying the issue's
 * change history. Input values are flattened to item identities, and anything that is not an issue
 * is dropped. Each issue's "history" change groups are fetched, and their "changes" items are
 * narrowed to the requested field and to the expected full or incremental kind. One strategy is
 * chosen for the whole batch from the change counts. Per issue, the groups are sorted by timestamp
 * and handed to that strategy, and each result goes to a consumer. The reduce path handles a
 * chained stream of issues; the apply path handles a direct argument.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.Ref;
import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.extension.field.CustomFieldResolver;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.google.common.base.Functions;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Returns the value a field had at a given timestamp, based on the issue history.
 */
public class HistoricalValueFunction implements ExprChainableFunction {
  /**
   * The three managers are used only by resolveField to turn the expression field name into a Jira
   * field, or null.
   */
  private final FieldManager myFieldManager;
  private final CustomFieldManager myCustomFieldManager;
  private final CustomFieldResolver myCustomFieldResolver;

  public HistoricalValueFunction(FieldManager fieldManager, CustomFieldManager customFieldManager, CustomFieldResolver customFieldResolver) {
    myFieldManager = fieldManager;
    myCustomFieldManager = customFieldManager;
    myCustomFieldResolver = customFieldResolver;
  }

  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    // The chained stream supplies the issues, so only the field name and the timestamp come in as
    // arguments.
    arguments.require(2); // field and timestamp
    String fieldName = arguments.getString(0);
    long timestamp = arguments.getLong(1);
    // Nested arrays are flattened first, and any non-entity element raises VALUE_TYPE_ERROR
    // through toItemIdentity.
    List<ItemIdentity> issueIds = stream.flatMap(ExprValue::recursiveFlattenAndCompact).map(this::toItemIdentity).collect(Collectors.toList());
    List<ExprValue> values = new ArrayList<>(issueIds.size());
    // The arguments object must also be an ExprFunctionSupport. Each issue's result is flattened
    // into one flat list, so issues returning [a,b] and [c] yield [a,b,c], not nested arrays.
    apply0(issueIds, fieldName, timestamp, (ExprFunctionSupport) arguments,
      ev -> ev.recursiveFlattenAndCompact().forEach(values::add));
    return ArrayExprValue.wrap(values);
  }

  @Override
  @Nullable
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // Three arguments: an issue or an array of issues, the field name and the timestamp.
    arguments.require(3);
    ExprValue firstArgument = arguments.get(0);
    String fieldName = arguments.getString(1);
    long timestamp = arguments.getLong(2);
    if (firstArgument instanceof ArrayExprValue) {
      List<ItemIdentity> issueIds = firstArgument.recursiveFlattenAndCompact().map(this::toItemIdentity).collect(Collectors.toList());
      List<ExprValue> values = new ArrayList<>(issueIds.size());
      apply0(issueIds, fieldName, timestamp, (ExprFunctionSupport) arguments,
        ev -> ev.recursiveFlattenAndCompact().forEach(values::add));
      return ArrayExprValue.wrap(values);
    }
    else if (firstArgument instanceof EntityExprValue) {
      ItemIdentity issueId = toItemIdentity(firstArgument);
      Ref<ExprValue> valueRef = new Ref<>(SpecialExprValue.UNDEFINED);
      apply0(Collections.singletonList(issueId), fieldName, timestamp, (ExprFunctionSupport) arguments,
        ev -> valueRef.set(ev));
      return valueRef.get();
    }
    else if (firstArgument.isUndefined()) {
      return SpecialExprValue.UNDEFINED;
    }
    else {
      throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    }
  }

  private void apply0(List<ItemIdentity> itemIds, String fieldName, long timestamp, ExprFunctionSupport efs, Consumer<ExprValue> resultConsumer) {
    // A blank field name fails before any field lookup or history fetch.
    if (StringUtils.isBlank(fieldName)) {
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
    // Null here means the field could not be resolved, for example because it was deleted; the
    // later steps and the strategy choice handle that case.
    Field field = resolveField(fieldName);
    // only issues are considered
    List<ItemIdentity> issueIds = itemIds.stream().filter(CoreIdentities::isIssue).collect(Collectors.toList());
    Map<ItemIdentity, List<ItemIdentity>> issueToGroups = resolveGroups(issueIds, efs);
    Map<ItemIdentity, List<ItemIdentity>> groupToItems = resolveItems(issueToGroups, field, fieldName, efs);
    // The strategy is chosen once from the change counts of all issues together, not per issue.
    ChangeStrategy changeStrategy = resolveChangeStrategy(groupToItems, field, efs);
    // This loops over the filtered list, not the distinct set, so a repeated issue produces a
    // repeated result in input order.
    for (ItemIdentity issueIdentity : issueIds) {
      List<ItemIdentity> groupIds = issueToGroups.get(issueIdentity);
      if (groupIds == null) {
        continue;
      }
      List<FieldChanges> groupedChanges = packGroupedChanges(groupIds, groupToItems, efs);
      ExprValue result = changeStrategy.apply(issueIdentity, fieldName, timestamp, groupedChanges, efs);
      resultConsumer.accept(result);
    }
  }

  /**
   * Duplicates are removed so history is fetched once per issue in a single batched call. Each
   * history entity's "issue" field names its owner. Issues without history get an empty list, so
   * every distinct issue has a key.
   */
  private Map<ItemIdentity, List<ItemIdentity>> resolveGroups(List<ItemIdentity> issueIds, ExprFunctionSupport efs) {
    List<ItemIdentity> distinctIssueIds = new ArrayList<>(new HashSet<>(issueIds));
    Map<ItemIdentity, List<ItemIdentity>> groups = efs.getFieldValues(distinctIssueIds, "history")
      .stream().map(this::toItemIdentity)
      .collect(Collectors.groupingBy(e -> toItemIdentity(efs.getFieldValue(e, "issue"))));
    return distinctIssueIds.stream().collect(Collectors.toMap(Functions.identity(),
      i -> groups.getOrDefault(i, Collections.emptyList())));
  }

  /**
   * All change groups of all issues are queried together. An item is kept only if its "field"
   * matches the name predicate and its "incremental" flag matches the expected kind. Items are
   * then grouped by "changeGroup", so groups with no kept item are absent from the result.
   */
  private Map<ItemIdentity, List<ItemIdentity>> resolveItems(Map<ItemIdentity, List<ItemIdentity>> issueToGroups, Field field, String fieldName, ExprFunctionSupport efs) {
    Predicate<String> fieldNamePredicate = getFieldNamePredicate(field, fieldName);
    Predicate<ExprValue> incrementalPredicate = getIncrementalPredicate(fieldName);
    List<ItemIdentity> groupIds = issueToGroups.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    return efs.getFieldValues(groupIds, "changes")
      .stream().map(this::toItemIdentity)
      .filter(itemId -> fieldNamePredicate.test(efs.getStringValueInternal(efs.getFieldValue(itemId, "field"))))
      .filter(itemId -> incrementalPredicate.test(efs.getFieldValue(itemId, "incremental")))
      .collect(Collectors.groupingBy(itemId -> toItemIdentity(efs.getFieldValue(itemId, "changeGroup"))));
  }

  /**
   * The canonical, converted name is tried against FieldManager first. Only if that fails is the
   * raw name passed to the custom field resolver. The result is null when neither finds a field.
   */
  private Field resolveField(String fieldName) {
    String fieldIdOrName = ExprExecutorUtil.convertExprFieldNameToFieldId(ExprExecutorUtil.canonicalName(fieldName));
    Field field = myFieldManager.getField(fieldIdOrName);
    if (field == null) {
      Long customFieldId = myCustomFieldResolver.getCustomField(fieldName);
      if (customFieldId != null) {
        field = myCustomFieldManager.getCustomFieldObject(customFieldId);
      }
    }
    return field;
  }

  /**
   * The check order matters. An unresolved field is matched against the raw name with the
   * collator. Custom fields use their display name. The two version fields compare against the
   * canonical name. Everything else compares against the converted field id.
   */
  private Predicate<String> getFieldNamePredicate(Field field, String fieldName) {
    if (field == null) {
      // in fact, this field might have been deleted, so even its type is unknown
      Collator collator = ExprEqualityComparer.getCollator();
      return name -> collator.compare(fieldName, name) == 0;
    }
    else if (field instanceof CustomField) {
      // custom field changes are matched by the field name
      return field.getName()::equals;
    }
    String canonicalName = ExprExecutorUtil.canonicalName(fieldName);
    if ("affectedversions".equals(canonicalName) || "fixversions".equals(canonicalName)) {
      return canonicalName::equals;
    }
    String fieldIdOrName = ExprExecutorUtil.convertExprFieldNameToFieldId(canonicalName);
    return fieldIdOrName::equals;
  }

  /**
   * Only versions, fixVersions and components are expected to have incremental changes. For
   * example, "components" keeps only items whose "incremental" is truthy, and any other field
   * keeps only falsy ones.
   */
  private Predicate<ExprValue> getIncrementalPredicate(String fieldName) {
    String fieldIdOrName = ExprExecutorUtil.convertExprFieldNameToFieldId(ExprExecutorUtil.canonicalName(fieldName));
    boolean incremental = "versions".equals(fieldIdOrName) || "fixVersions".equals(fieldIdOrName) ||
      "components".equals(fieldIdOrName);
    return ev -> ev.isTruthy() == incremental;
  }

  /**
   * Groups without kept items are skipped. Sorting mutates the lists stored in groupToItems.
   */
  private List<FieldChanges> packGroupedChanges(List<ItemIdentity> groupIds, Map<ItemIdentity, List<ItemIdentity>> groupToItems, ExprFunctionSupport efs) {
    List<FieldChanges> groupedChanges = new ArrayList<>(groupIds.size());
    for (ItemIdentity groupId : groupIds) {
      List<ItemIdentity> items = groupToItems.get(groupId);
      if (items != null && !items.isEmpty()) {
        // ordering by itemId arranges items in the order of adding
        items.sort(Comparator.comparingLong(ItemIdentity::getLongId));
        // A group timestamp must be numeric. A non-number raises INTERNAL_ERROR, and
        // longValueExact throws if the number is fractional or beyond long range.
        ExprValue timestampValue = efs.getFieldValue(groupId, "timestamp");
        BigDecimal groupValueNumber = efs.getNumberValueInternal(timestampValue);
        if (groupValueNumber != null) {
          long groupTimestamp = groupValueNumber.longValueExact();
          groupedChanges.add(new FieldChanges(groupTimestamp, items));
        }
        else {
          throw new ErrorValueException(SpecialExprValue.INTERNAL_ERROR);
        }
      }
    }
    // order groups by timestamp
    Collections.sort(groupedChanges);
    return groupedChanges;
  }

  private ChangeStrategy resolveChangeStrategy(Map<ItemIdentity, List<ItemIdentity>> groupToItems, Field field, ExprFunctionSupport efs) {
    // changesCount counts every kept item. incrementalCount sums the numeric "incremental" flags
    // as exact ints. For example, three items flagged 1, 1, 1 give 3 == 3, which selects the
    // incremental strategy.
    int changesCount = groupToItems.values().stream().mapToInt(List::size).sum();
    int incrementalCount = groupToItems.values().stream()
      .flatMap(Collection::stream)
      .map(itemId -> efs.getNumberValueInternal(efs.getFieldValue(itemId, "incremental")))
      .filter(Objects::nonNull).mapToInt(BigDecimal::intValueExact).sum();
    // With no changes and a resolved field, the current value is the historical one. With no
    // changes and a null field, incrementalCount is 0, so the full strategy in inaccessible mode
    // is chosen and returns undefined.
    if (changesCount == 0 && field != null) {
      return new GetCurrentValueStrategy();
    }
    else if (incrementalCount == 0) {
      // means all field changes are full or field is inaccessible
      return new FullChangeStrategy(field == null);
    }
    // incrementalCount == changesCount means all field changes are incremental
    else if (incrementalCount == changesCount) {
      return new IncrementalChangeStrategy();
    }
    else {
      // broken history (a field has changes of both types)
      throw new ErrorValueException(SpecialExprValue.INTERNAL_ERROR);
    }
  }

  /**
   * Only entity values carry an item identity; every other value is rejected as a type error.
   */
  private ItemIdentity toItemIdentity(ExprValue exprValue) {
    if (exprValue instanceof EntityExprValue) {
      EntityExprValue eev = (EntityExprValue) exprValue;
      return eev.getItemIdentity();
    }
    throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
  }

  /**
   * Receives the issue, the field name, the timestamp and that issue's change groups sorted by
   * ascending timestamp.
   */
  interface ChangeStrategy {
    ExprValue apply(ItemIdentity issueIdentity, String field, long timestamp, List<FieldChanges> groupedChanges, ExprFunctionSupport efs);
  }

  /**
   * History is ignored here because no change was found, so the issue's current value is returned.
   */
  private static class GetCurrentValueStrategy implements ChangeStrategy {
    @Override
    public ExprValue apply(ItemIdentity issueIdentity, String field, long timestamp, List<FieldChanges> groupedChanges, ExprFunctionSupport efs) {
      return efs.getFieldValue(issueIdentity, field);
    }
  }

  private static class FullChangeStrategy implements ChangeStrategy {
    /**
     * True when the field could not be resolved, so its current value cannot be read and the last
     * recorded "to" is used instead.
     */
    private final boolean myFieldIsInaccessible;

    private FullChangeStrategy(boolean fieldIsInaccessible) {
      myFieldIsInaccessible = fieldIsInaccessible;
    }

    @Override
    public ExprValue apply(ItemIdentity issueIdentity, String field, long timestamp, List<FieldChanges> groupedChanges, ExprFunctionSupport efs) {
      // all changes are full, example: foo -> [bar] -> [baz] -> qux
      // the value at the timestamp is the "from" of the first item of the first group after the timestamp
      int index = 0;
      for (; index < groupedChanges.size(); index++) {
        FieldChanges changes = groupedChanges.get(index);
        // Strictly greater, so a change at exactly the timestamp counts as already applied. For
        // example, with groups at 100 (a to b) and 200 (b to c), a timestamp of 150 stops at index
        // 1 and returns b.
        if (changes.myTimestamp > timestamp) {
          // group which goes after - find its first item and this is what we need.
          break;
        }
      }
      if (index >= groupedChanges.size()) {
        // no changes after the timestamp
        if (myFieldIsInaccessible) {
          if (groupedChanges.isEmpty()) {
            return ExprValue.undefined();
          }
          // last element
          index = groupedChanges.size() - 1;
          List<ItemIdentity> itemIds = groupedChanges.get(index).myItems;
          // to here a list can't be empty
          index = itemIds.size() - 1;
          // packGroupedChanges adds only groups that have items, so this list has at least one
          // element. With the example above and a timestamp of 250, this returns c.
          return efs.getFieldValue(itemIds.get(index), "to");
        }
        else {
          // field is still accessible thus trying to retrieve its value
          return efs.getFieldValue(issueIdentity, field);
        }
      }
      ItemIdentity itemId = groupedChanges.get(index).myItems.get(0);
      return efs.getFieldValue(itemId, "from");
    }
  }

  /**
   * Incremental changes add or remove elements of a multi-value field, so the current value is
   * rolled back instead of read from a single "from".
   */
  private static class IncrementalChangeStrategy implements ChangeStrategy {

    @Override
    public ExprValue apply(ItemIdentity issueIdentity, String field, long timestamp, List<FieldChanges> groupedChanges, ExprFunctionSupport efs) {
      List<ExprValue> initialValues = efs.getFieldValue(issueIdentity, field).toArrayValue();
      // A LinkedHashSet drops duplicate elements and keeps the current order, while values put
      // back are appended at the end.
      LinkedHashSet<ExprValue> values = new LinkedHashSet<>(initialValues);
      // undo changes newer than the timestamp, newest first
      for (int i = groupedChanges.size() - 1; i >= 0; i--) {
        FieldChanges changes = groupedChanges.get(i);
        // Walking newest first, the first group that is not newer ends the loop. For example,
        // current [x,y], with y added at 200 and a timestamp of 150, rolls back to [x].
        if (changes.myTimestamp <= timestamp) {
          // remaining groups are not newer than the timestamp
          break;
        }
        changes.myItems.forEach(itemId -> {
          // reverting=removing ADD and putting back REMOVE again
          values.removeAll(efs.getFieldValue(itemId, "to").toArrayValue());
          values.addAll(efs.getFieldValue(itemId, "from").toArrayValue());
        });
      }
      return ArrayExprValue.wrap(new ArrayList<>(values));
    }
  }

  /**
   * Holds one change group's timestamp and its kept items in id order. Ordering compares
   * timestamps only.
   */
  private static class FieldChanges implements Comparable<FieldChanges> {
    private final long myTimestamp;
    private final List<ItemIdentity> myItems;

    FieldChanges(long timestamp, List<ItemIdentity> items) {
      myTimestamp = timestamp;
      myItems = items;
    }

    @Override
    public int compareTo(@NotNull FieldChanges o) {
      return Long.compare(myTimestamp, o.myTimestamp);
    }
  }
}
