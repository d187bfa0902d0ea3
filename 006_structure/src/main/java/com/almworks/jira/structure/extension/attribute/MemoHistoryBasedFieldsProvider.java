/*
 * Provides the creator, created and updated attributes of memo items, derived from their history
 * records. createLoadingState chooses a HistoryBasedLoadingState by attribute id and, for creator,
 * by format, returning null for other ids so no loader is made. SyntheticFieldLoader depends on
 * the "history" attribute, resolves each listed history record, feeds it to the state's
 * observeRecord and then asks the state for the value. The same state instance is fed records for
 * every item its loader handles.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.memo.HistoryBasedLoadingState;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoHistoryBasedFieldsProvider implements AttributeLoaderProvider {
    private final ItemResolver myItemResolver;
    private final UserManager myUserManager;
    private final UserHtmlRenderer myUserHtmlRenderer;

    public MemoHistoryBasedFieldsProvider(ItemResolver itemResolver, UserManager userManager, UserHtmlRenderer userHtmlRenderer) {
        myItemResolver = itemResolver;
        myUserManager = userManager;
        myUserHtmlRenderer = userHtmlRenderer;
    }

    @Override
    @Nullable
    public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
        HistoryBasedLoadingState<?> loadingState = createLoadingState(attributeSpec);
        if (loadingState == null) {
            return null;
        }
        return createAttributeLoader(attributeSpec, loadingState);
    }

    /**
     * The loader's spec is retyped to the value format the state produces, whatever format was
     * requested.
     */
    public <T> AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull HistoryBasedLoadingState<T> loadingState)
        throws StructureProviderException
    {
        return new SyntheticFieldLoader<T>(attributeSpec.as(loadingState.getValueFormat()), loadingState, myItemResolver);
    }

    private HistoryBasedLoadingState<?> createLoadingState(AttributeSpec<?> spec) {
        // Creator as HTML renders the user, as the value format gives an identity, and otherwise
        // gives the user key.
        if ("creator".equals(spec.getId())) {
            if (spec.is(ValueFormat.HTML)) {
                return new HistoryBasedLoadingState.CreatorState<String>(ValueFormat.HTML,
                    EnumSet.of(AttributeContextDependency.USER, AttributeContextDependency.TRAIL),
                    (userKey, context) ->
                    {
                        // The trail entry is added before the lookup, so even an unknown key is
                        // tracked; an unknown user key is returned as plain text.
                        context.addTrail(CoreIdentities.user(userKey));
                        ApplicationUser user = myUserManager.getUserByKey(userKey);
                        if (user == null) {
                            return userKey;
                        }
                        return myUserHtmlRenderer.render(user, spec.getParams().getString("view"));
                    });
            }
            if (spec.is(ExtendedValueTools.VALUE_FORMAT)) {
                return HistoryBasedLoadingState.creatorIdState();
            }
            return HistoryBasedLoadingState.creatorKeyState();
        }
        if ("created".equals(spec.getId())) {
            return HistoryBasedLoadingState.createdTimeState();
        }
        if ("updated".equals(spec.getId())) {
            return HistoryBasedLoadingState.updatedTimeState();
        }
        return null;
    }

    private static class SyntheticFieldLoader<T> extends ItemTypeAttributeLoader<T> {
        /**
         * Declared through getAttributeDependencies so the history value is available from the
         * context when loadValue runs.
         */
        private static final AttributeSpec<Object> HISTORY_SPEC = new AttributeSpec("history", ExtendedValueTools.VALUE_FORMAT);
        private final HistoryBasedLoadingState<T> myLoadingState;
        private final ItemResolver myItemResolver;

        public SyntheticFieldLoader(AttributeSpec<T> spec, HistoryBasedLoadingState<T> loadingState, ItemResolver itemResolver) {
            super(spec, new String[]{"com.almworks.jira.structure:type-memo"});
            myLoadingState = loadingState;
            myItemResolver = itemResolver;
        }

        @Override
        @Nullable
        public Set<AttributeSpec<?>> getAttributeDependencies() {
            return Collections.singleton(HISTORY_SPEC);
        }

        @Override
        @Nullable
        public Set<AttributeContextDependency> getContextDependencies() {
            return myLoadingState.getContextDependencies();
        }

        @Nullable
        public AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
            AttributeValue<Object> historyGroupsAV = context.getDependencyAttributeValue(HISTORY_SPEC);
            // A list value holds history record identities; each is resolved as a
            // GenericItemHistoryRecord and observed in the order the resolver delivers them.
            if (historyGroupsAV.getValue() instanceof List) {
                List<ItemIdentity> historyGroups = (List) historyGroupsAV.getValue();
                myItemResolver.resolveItems(historyGroups, GenericItemHistoryRecord.class, (recordId, record) -> {
                    myLoadingState.observeRecord(record);
                });
                // The item context is cast to AttributeLoaderContext because the state reads its
                // value from that type.
                return AttributeValue.ofNullable(myLoadingState.getValue((AttributeLoaderContext) context));
            }
            // A null history value is passed through, recast to this loader's spec; any other
            // non-list value gives undefined.
            return historyGroupsAV.getValue() == null ? historyGroupsAV.cast(getAttributeSpec()) : AttributeValue.undefined();
        }
    }
}
