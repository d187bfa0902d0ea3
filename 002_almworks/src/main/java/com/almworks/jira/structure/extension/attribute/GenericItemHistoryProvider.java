/*
 * Supplies the "history" attribute for memo and planning-task items: for each item, a list of
 * identities of its change history groups. preload loads the records for a whole batch of items in
 * one call to the history manager. It builds a map from item identity to group identities and
 * stores it in the shared attribute context. loadValue then only looks up the requested item in
 * that map, returning an error value when preload has not stored a map in the context.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.generic.GenericItemHistoryManagerImpl;
import com.almworks.jira.structure.util.ExtendedValueTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemHistoryProvider implements AttributeLoaderProvider {
  public static final String HISTORY_ID = "history";

  private final GenericItemHistoryManagerImpl myGenericItemHistoryManager;

  public GenericItemHistoryProvider(GenericItemHistoryManagerImpl genericItemHistoryManager) {
    myGenericItemHistoryManager = genericItemHistoryManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
          throws StructureProviderException
  {
    // Any other attribute id returns null, so no loader is created for it.
    if (!HISTORY_ID.equals(attributeSpec.getId())) {
      return null;
    }
    return new GenericItemHistoryLoader(attributeSpec.as(ExtendedValueTools.VALUE_FORMAT), myGenericItemHistoryManager);
  }

  private static class GenericItemHistoryLoader extends ItemTypeAttributeLoader<Object> {
    /**
     * Key under which preload stores the item-to-groups map in the attribute context and loadValue
     * reads it back.
     */
    private static final String GENERIC_ITEM_HISTORY = "GENERIC_ITEM_HISTORY";
    private final GenericItemHistoryManagerImpl myGenericItemHistoryManager;

    public GenericItemHistoryLoader(AttributeSpec<Object> spec, GenericItemHistoryManagerImpl genericItemHistoryManager) {
      super(spec, new String[]{"com.almworks.jira.structure:type-memo", "com.almworks.jira.structure:type-planning-task"});
      myGenericItemHistoryManager = genericItemHistoryManager;
    }

    public void preload(@NotNull Collection<ItemIdentity> itemIds, @NotNull AttributeContext context) {
      Map<ItemIdentity, List<ItemIdentity>> records = new HashMap<>();
      // The map is stored before any records load, so even a batch with no records leaves a map in
      // place and loadValue does not report an error.
      context.putObject(GENERIC_ITEM_HISTORY, records);
      myGenericItemHistoryManager.loadRecordsForItems(itemIds, record -> {
        ItemIdentity memoId = record.getItemId();
        // Each record's id is turned into a memo change history group identity. A record without
        // an id throws NullPointerException and stops the preload.
        ItemIdentity recordId = CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId()));
        // Each record is offered for caching under its group identity, the same identities that
        // the history-based field loader later resolves into GenericItemHistoryRecord objects.
        LoaderCacheAccessor.considerItemCaching(record, recordId, context);
        // Group identities accumulate per item in the order the manager delivers records.
        records.computeIfAbsent(memoId, k -> new ArrayList<>()).add(recordId);
      });
    }

    @Nullable
    public AttributeValue<Object> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      Map<ItemIdentity, List<ItemIdentity>> records = (Map<ItemIdentity, List<ItemIdentity>>) context.getObject(GENERIC_ITEM_HISTORY);
      if (records == null) {
        return AttributeValue.error();
      }
      // An item with no history records has no map entry, so get returns null and the result holds
      // a null value.
      return AttributeValue.ofNullable(records.get(itemId));
    }
  }
}
