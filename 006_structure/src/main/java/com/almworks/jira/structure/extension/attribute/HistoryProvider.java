/*
 * Supplies a loader for the "history" attribute that turns an issue's change history, as returned
 * for the current user, into a list of read-only maps with one map per changed field.
 * createAttributeLoader matches the spec id and builds an issue loader that calls history for each
 * issue. Because history is fetched per user, the loader declares a user context dependency, so
 * values are not shared between users.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This provider exposes issue change history as a list of maps
 */
public class HistoryProvider implements AttributeLoaderProvider {
  private final ChangeHistoryManager myChangeHistoryManager;

  public HistoryProvider(ChangeHistoryManager changeHistoryManager) {
    myChangeHistoryManager = changeHistoryManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    // Any other attribute id makes this provider return no loader.
    if (!"history".equals(attributeSpec.getId()))
      return null;

    // we use ExtendedValue format because we have complex return values
    return AttributeLoaders.issueLoader(attributeSpec.as(ExtendedValueTools.VALUE_FORMAT))
      .valueFunctionAV(this::history).contextDependencies(AttributeContextDependency.USER).build();
  }

  /**
   * Gives an undefined value when the manager returns null, and otherwise a flat list over all
   * histories. For example, one history with two change items yields two records that share the
   * same author identity.
   */
  private AttributeValue<Object> history(Issue issue, ItemAttributeContext context) {
    ApplicationUser user = context.getUser();
    List<ChangeHistory> l = myChangeHistoryManager.getChangeHistoriesForUser(issue, user);
    if (l == null) {
      return AttributeValue.undefined();
    }
    List<Map<String, ?>> list = new ArrayList<>(l.size());
    for (ChangeHistory h : l) {
      List<ChangeItemBean> items = h.getChangeItemBeans();
      // A history with no item beans adds no records.
      if (items == null)
        continue;
      // The author identity is built once per history and reused for each of its items.
      ItemIdentity author = CoreIdentities.user(h.getAuthorKey()); // NOTE: can use ItemIdentity as value
      for (ChangeItemBean item : items) {
        Map<String, Object> rec = new HashMap<>();
        Timestamp d = item.getCreated();
        // The timestamp is stored as epoch milliseconds, and a missing timestamp stays null.
        rec.put("date", d == null ? null : d.getTime());
        rec.put("field", item.getField());
        rec.put("from", item.getFromString());
        rec.put("to", item.getToString());
        rec.put("author", author);
        // Each record is wrapped read-only, so consumers of the attribute value cannot change it.
        list.add(Collections.unmodifiableMap(rec));
      }
    }
    return AttributeValue.of(list);
  }

}
