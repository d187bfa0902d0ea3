/*
 * Turns an attribute's per-row values into stored effects that write a field on issues or generic
 * items in a forest. produceEffects first gets an issue filter from getFilterPredicate. It then
 * scans the rows downwards. For each row, getSupport returns an ItemTypeEffectorSupport that binds
 * the row's item to the matching effect function, and that support is fed the row's attribute
 * value. Error values become warning effects naming the field and the item, while null values and
 * rows without support only advance progress. If the filter search throws, the run produces no
 * effects at all.
 */
package com.almworks.jira.structure.extension.effector;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.EffectCollector;
import com.almworks.jira.structure.api.effector.EffectorFunction;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.WarningEffectProvider;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <T> field type
 */
public class AttributeToFieldEffectorFunction<T> implements EffectorFunction {
  private static final Logger logger = LoggerFactory.getLogger(AttributeToFieldEffectorFunction.class);
  /**
   * Either effect function may be null, and getSupport checks each one before use, so an instance
   * can target issues, generic items, or both.
   */
  private final BiFunction<Issue, T, StoredEffect> myIssueEffectFunction;
  private final BiFunction<ItemIdentity, T, StoredEffect> myGenericItemEffectFunction;
  private final AttributeSpec<T> myAttributeSpec;
  private final String myFieldName;
  /**
   * A null query means no issue filtering: getFilterPredicate then accepts every ID.
   */
  @Nullable
  private final Query myQuery;
  private final boolean myWithNotification;
  private final StructureLuceneHelper myLuceneHelper;

  AttributeToFieldEffectorFunction(BiFunction<Issue, T, StoredEffect> issueEffectFunction, BiFunction<ItemIdentity, T, StoredEffect> genericItemEffectFunction, AttributeSpec<T> attributeSpec, String fieldName,
    @Nullable Query query, boolean withNotification, StructureLuceneHelper luceneHelper)
  {
    myGenericItemEffectFunction = genericItemEffectFunction;
    myAttributeSpec = attributeSpec;
    myIssueEffectFunction = issueEffectFunction;
    myQuery = query;
    myFieldName = fieldName;
    myWithNotification = withNotification;
    myLuceneHelper = luceneHelper;
  }

  @Override
  public void produceEffects(@NotNull ItemForest itemForest, @NotNull RowValues rowValues, @NotNull EffectCollector effectCollector,
    @NotNull ProgressSink progressSink)
  {
    LongPredicate filterPredicate;
    // Returning on a failed search, instead of running unfiltered, keeps the effector from writing
    // to issues the query would have excluded.
    try {
      filterPredicate = getFilterPredicate(itemForest);
    } catch (SearchException e) {
      // don't produce any effects at all
      logger.warn("Failed to perform issues filtering. Query: {}", myQuery, e);
      return;
    }
    Forest forest = itemForest.getForest();
    progressSink.initialize(forest.size());
    forest.scanDownwards((control, rowId) -> {
      // Cancellation is only requested here; the current row is still processed and counted before
      // the scan stops.
      if (progressSink.isCancelled()) {
        control.cancel();
      }

      StructureRow row = itemForest.getRow(rowId);
      ItemIdentity itemId = row.getItemId();
      // Null support means the row's item is not a handled type, has no matching function, failed
      // the issue filter, or could not be loaded.
      ItemTypeEffectorSupport<T> support = getSupport(itemId, row, filterPredicate);
      if (support != null) {
        AttributeValue<T> attributeValue = rowValues.getAttributeValue(rowId, myAttributeSpec);
        // A missing value yields nothing. An error value yields a warning instead of an update,
        // described by the issue key or the generic item name.
        if (attributeValue != null) {
          if (attributeValue.isError()) {
            I18nText i18nText = new I18nText("s.ext.effect.unaccessible-attribute", myFieldName, support.describeItem());
            List<ItemIdentity> items = Collections.singletonList(itemId);
            effectCollector.addEffect(CoreEffects.emitWarning(i18nText, items));
          } else {
            T value = attributeValue.getValue();
            StoredEffect storedEffect = support.produceStoredEffect(value);
            // The effect function may return null for a value, meaning this row needs no change.
            if (storedEffect != null) {
              effectCollector.addEffect(storedEffect);
            }
          }
        }
      }
      progressSink.increment();
    });
  }

  /**
   * Makes one pass that collects the issue IDs of all rows into a set, so repeated issues
   * collapse. It then has the Lucene helper match those IDs against the query, and the matched set
   * backs the predicate. Example: rows with issues 10, 11 and 12 and a query matching only 11 give
   * a predicate that is true for 11 alone.
   */
  private LongPredicate getFilterPredicate(ItemForest itemForest) throws SearchException {
    if (myQuery == null) {
      return v -> true;
    }
    LongOpenHashSet issues = new LongOpenHashSet();
    itemForest.getForest().scanDownwards((control, rowId) -> {
      StructureRow row = itemForest.getRow(rowId);
      if (CoreIdentities.isIssue(row.getItemId())) {
        issues.add(row.getItemId().getLongId());
      }
    });
    LongOpenHashSet filtered = new LongOpenHashSet();
    myLuceneHelper.matchIssues(issues.toArray(), myQuery, true, filtered);
    return filtered::contains;
  }

  private ItemTypeEffectorSupport<T> getSupport(ItemIdentity itemId, StructureRow row, LongPredicate filterPredicate) {
    // The filter is applied only to issues; generic items reach their branch without being tested
    // against the query.
    if (CoreIdentities.isIssue(itemId) && myIssueEffectFunction != null && filterPredicate.test(itemId.getLongId())) {
      Issue issue = row.getItem(Issue.class);
      if (issue != null) {
        return new ItemTypeEffectorSupport<>(issue::getKey, (value) -> {
          StoredEffect storedEffect = myIssueEffectFunction.apply(issue, value);
          // The sendNotifications parameter is added only when notifications were requested, and
          // warning effects are left unchanged.
          if (myWithNotification && !WarningEffectProvider.isWarning(storedEffect)) {
            storedEffect = new StoredEffect.Builder(storedEffect).setParameter("sendNotifications",
              true).build();
          }
          return storedEffect;
        });
      }
    } else if (GenericItemFieldsUtil.isFieldSupportingGenericItem(itemId) && myGenericItemEffectFunction != null) {
      GenericItem genericItem = row.getItem(GenericItem.class);
      if (genericItem != null) {
        return new ItemTypeEffectorSupport<>(genericItem::getName, (value) -> myGenericItemEffectFunction.apply(itemId, value));
      }
    }
    return null;
  }

  /**
   * Pairs a description supplier, used only in warning text, with a function that maps an
   * attribute value to this item's effect.
   */
  private static class ItemTypeEffectorSupport<T> {
    private final Supplier<String> myDescriptionSupplier;
    private final Function<T, StoredEffect> myEffectProducer;

    private ItemTypeEffectorSupport(Supplier<String> descriptionSupplier, Function<T, StoredEffect> effectProducer) {
      myDescriptionSupplier = descriptionSupplier;
      myEffectProducer = effectProducer;
    }

    public String describeItem() {
      return myDescriptionSupplier.get();
    }

    public StoredEffect produceStoredEffect(T value) {
      return myEffectProducer.apply(value);
    }
  }
}
