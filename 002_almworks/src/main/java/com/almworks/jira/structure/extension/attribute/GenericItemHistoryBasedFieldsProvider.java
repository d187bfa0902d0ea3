/*
 * Provides the "creator", "created" and "updated" attributes for memo and planning-task items by
 * replaying each item's history records. createLoadingState picks a
 * HistoryBasedLoadingStateSupplier from the attribute id and format, and returns null for any
 * other id. The resulting SyntheticFieldLoader depends on the "history" attribute, a list of
 * history group identities. It resolves those identities to GenericItemHistoryRecord objects,
 * feeds each record into a fresh state, and returns the state's value.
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
import com.almworks.jira.structure.memo.HistoryBasedLoadingStateSupplier;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemHistoryBasedFieldsProvider implements AttributeLoaderProvider {
  private final ItemResolver myItemResolver;
  private final UserManager myUserManager;
  private final UserHtmlRenderer myUserHtmlRenderer;

  public GenericItemHistoryBasedFieldsProvider(ItemResolver itemResolver, UserManager userManager, UserHtmlRenderer userHtmlRenderer) {
    myItemResolver = itemResolver;
    myUserManager = userManager;
    myUserHtmlRenderer = userHtmlRenderer;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
          throws StructureProviderException
  {
    HistoryBasedLoadingStateSupplier<?> loadingState = createLoadingState(attributeSpec);
    if (loadingState == null)
      return null;

    return createAttributeLoader(attributeSpec, loadingState);
  }

  /**
   * The spec is reinterpreted in the supplier's value format, so the loader's output type follows
   * the supplier rather than the format the caller requested.
   */
  public <T> AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull HistoryBasedLoadingStateSupplier<T> loadingState)
    throws StructureProviderException
  {
    return new SyntheticFieldLoader<>(attributeSpec.as(loadingState.getValueFormat()), loadingState, myItemResolver);
  }

  private HistoryBasedLoadingStateSupplier<?> createLoadingState(AttributeSpec<?> spec) {
    // The checks run in order: HTML first, then VALUE_FORMAT (creator identity), and any other
    // format falls back to the creator's user key.
    if ("creator".equals(spec.getId())) {
      if (spec.is(ValueFormat.HTML)) {
        // HTML output depends on the viewing user and on the trail, because each rendered creator
        // is recorded as a user identity.
        return new HistoryBasedLoadingStateSupplier.HistoryBasedLoadingStateSupplierImpl<>(
                ValueFormat.HTML, EnumSet.of(AttributeContextDependency.USER, AttributeContextDependency.TRAIL),
                () -> new HistoryBasedLoadingStateSupplier.CreatorState<>((userKey, context) -> {
                  // The user identity goes into the trail before the lookup, so it is recorded
                  // even when no user exists for the key.
                  context.addTrail(CoreIdentities.user(userKey));
                  ApplicationUser user = myUserManager.getUserByKey(userKey);
                  // For an unknown user key, the raw key string is returned in place of rendered
                  // HTML.
                  if (user == null)
                    return userKey;
                  // Unlike the field provider, the "view" parameter here is read each time a
                  // creator is rendered.
                  return myUserHtmlRenderer.render(user, spec.getParams().getString("view"));
                })
        );
      } else if (spec.is(ExtendedValueTools.VALUE_FORMAT)) {
        return HistoryBasedLoadingStateSupplier.creatorIdStateSupplier();
      } else {
        return HistoryBasedLoadingStateSupplier.creatorKeyStateSupplier();
      }
    } else if ("created".equals(spec.getId())) {
      // Created and updated times come from fixed suppliers whatever format was requested, and
      // their supplier format is applied in createAttributeLoader.
      return HistoryBasedLoadingStateSupplier.createdTimeStateSupplier();
    } else if ("updated".equals(spec.getId())) {
      return HistoryBasedLoadingStateSupplier.updatedTimeStateSupplier();
    } else {
      return null;
    }
  }

  private static class SyntheticFieldLoader<T> extends ItemTypeAttributeLoader<T> {
    /**
     * This id and format match what GenericItemHistoryProvider serves, so this loader's input is
     * that provider's list of history group identities per item.
     */
    private static final AttributeSpec<Object> HISTORY_SPEC = new AttributeSpec<>("history", ExtendedValueTools.VALUE_FORMAT);
    private final HistoryBasedLoadingStateSupplier<T> myLoadingStateSupplier;
    private final ItemResolver myItemResolver;

    public SyntheticFieldLoader(AttributeSpec<T> spec, HistoryBasedLoadingStateSupplier<T> loadingStateSupplier,
                                ItemResolver itemResolver) {
      // Only items of the memo and planning-task types passed here are handled by this loader.
      super(spec, new String[]{"com.almworks.jira.structure:type-memo", "com.almworks.jira.structure:type-planning-task"});
      myLoadingStateSupplier = loadingStateSupplier;
      myItemResolver = itemResolver;
    }

    @Override
    public @Nullable Set<AttributeSpec<?>> getAttributeDependencies() {
      return Collections.singleton(HISTORY_SPEC);
    }

    @Override
    public @Nullable Set<AttributeContextDependency> getContextDependencies() {
      return myLoadingStateSupplier.getContextDependencies();
    }

    @Nullable
    public AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      AttributeValue<Object> historyGroupsAV = context.getDependencyAttributeValue(HISTORY_SPEC);
      if (historyGroupsAV.getValue() instanceof List) {
        List<ItemIdentity> historyGroups = (List<ItemIdentity>) historyGroupsAV.getValue();
        // A new state is created for each item, so records observed for one item never affect
        // another item's value.
        HistoryBasedLoadingStateSupplier.HistoryBasedLoadingState<T> state = myLoadingStateSupplier.createState();
        myItemResolver.resolveItems(historyGroups, GenericItemHistoryRecord.class, (recordId, record) -> {
          state.observeRecord(record);
        });
        // The item context is cast to AttributeLoaderContext for getValue, which requires the
        // runtime context to implement that interface too.
        return AttributeValue.ofNullable(state.getValue((AttributeLoaderContext) context));
      } else {
        // A null history value is passed on by casting its AttributeValue to this loader's spec. A
        // non-null value that is not a List yields undefined.
        return historyGroupsAV.getValue() == null ? historyGroupsAV.cast(getAttributeSpec()) : AttributeValue.undefined();
      }
    }
  }
}
