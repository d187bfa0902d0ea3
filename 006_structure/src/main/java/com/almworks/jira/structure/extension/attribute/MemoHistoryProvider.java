/*
 * Supplies the loader for the "history" attribute of memo items, which yields, for each memo, the
 * identities of its change-history records. The provider answers only specs whose id is "history"
 * and returns null for all others. The loader has two steps that must run in order. preload reads
 * the history records for the whole batch once and stores them in the attribute context, grouped
 * by memo. loadValue then only looks up one memo in that shared map.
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

public class MemoHistoryProvider implements AttributeLoaderProvider {
  private final GenericItemHistoryManagerImpl myGenericItemHistoryManager;

  public MemoHistoryProvider(GenericItemHistoryManagerImpl genericItemHistoryManager) {
    myGenericItemHistoryManager = genericItemHistoryManager;
  }

  @Override
  @Nullable
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    if (!"history".equals(attributeSpec.getId())) return null;
    // The spec is converted to the extended value format, which matches the loader's Object value
    // type.
    return new MemoHistoryLoader(attributeSpec.as(ExtendedValueTools.VALUE_FORMAT), myGenericItemHistoryManager);
  }

  private static class MemoHistoryLoader extends ItemTypeAttributeLoader<Object> {
    private static final String MEMO_HISTORY = "MEMO_HISTORY";
    private final GenericItemHistoryManagerImpl myGenericItemHistoryManager;

    public MemoHistoryLoader(AttributeSpec<Object> spec, GenericItemHistoryManagerImpl genericItemHistoryManager) {
      // Binds the loader to the single item type key given here.
      super(spec, new String[]{"com.almworks.jira.structure:type-memo"});
      myGenericItemHistoryManager = genericItemHistoryManager;
    }

    @Override
    public void preload(@NotNull Collection<ItemIdentity> itemIds, @NotNull AttributeContext context) {
      // history record ids grouped by memo, read back in loadValue
      Map<ItemIdentity, List<ItemIdentity>> records = new HashMap<>();
      // The map is put into the context before it is filled. The callback below adds to this same
      // instance, so loadValue sees every record the history manager delivers.
      context.putObject(MEMO_HISTORY, records);
      myGenericItemHistoryManager.loadRecordsForItems(itemIds, record -> {
        ItemIdentity memoId = record.getItemId();
        // A record without an id makes requireNonNull throw, which aborts the preload for the
        // whole batch.
        ItemIdentity recordId = CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId()));
        LoaderCacheAccessor.considerItemCaching(record, recordId, context);
        // Records are appended in the order the manager reports them. For example, two records for
        // memo M and one for memo N give M → [r1, r2] and N → [r3].
        records.computeIfAbsent(memoId, k -> new ArrayList<>()).add(recordId);
      });
    }

    @Nullable
    @Override
    public AttributeValue<Object> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      Map<ItemIdentity, List<ItemIdentity>> records = (Map<ItemIdentity, List<ItemIdentity>>) context.getObject(MEMO_HISTORY);
      // A missing map means preload did not run in this context, and this is reported as an error
      // value rather than as an empty history.
      if (records == null) {
        return AttributeValue.error();
      }

      // A memo with no records has no map entry, so null reaches ofNullable.
      return AttributeValue.ofNullable(records.get(itemId));
    }
  }
}
