/*
 * Reads memos by id as generic items and wraps each found item in MemoImpl together with the known
 * structure fields. Changes go through a fresh MemoFieldsUpdateBuilder that shares this manager's
 * item manager, known fields and field config service.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.memo.Memo;
import com.almworks.jira.structure.api.memo.MemoManager;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoFieldValueManagerImpl implements MemoManager {
    private final GenericItemManager myGenericItemManager;
    private final KnownStructureFields myKnownStructureFields;
    private final MemoFieldConfigService myMemoFieldConfigService;

    public MemoFieldValueManagerImpl(GenericItemManager genericItemManager, KnownStructureFields knownStructureFields,
            MemoFieldConfigService memoFieldConfigService) {
        myGenericItemManager = genericItemManager;
        myKnownStructureFields = knownStructureFields;
        myMemoFieldConfigService = memoFieldConfigService;
    }

    @Nullable
    public Memo getMemo(long memoId) {
        // A missing item gives null rather than an exception.
        GenericItem item = myGenericItemManager.getItem(CoreIdentities.memo(memoId));
        if (item == null) {
            return null;
        }
        return new MemoImpl(item, myKnownStructureFields);
    }

    @NotNull
    public List<Memo> getMemos(@NotNull Collection<Long> memoIds) {
        // Ids with no item are dropped, so the list can be shorter than the input; order follows
        // the input and a repeated id yields the memo twice.
        return memoIds.stream().map(this::getMemo).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @NotNull
    @Override
    public MemoFieldsUpdateBuilder getUpdateBuilder(long memoId) {
        // Each call returns a new builder; the memo is not looked up until its update() runs.
        return new MemoFieldsUpdateBuilder(memoId, myGenericItemManager, myKnownStructureFields, myMemoFieldConfigService);
    }
}
