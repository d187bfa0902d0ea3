/*
 * Converts planning-task items in a structure into issues. getEffectorFunction parses the
 * "selectedItems" parameter into identities, dropping entries that fail to parse, and builds a
 * ConversionEffectorFunction limited to them. The skipItemReplace flag passes from the form to the
 * parameters and then to each conversion effect. The function scans the forest and emits one
 * conversion effect per distinct planning task that passes the selection, has an owning structure
 * and is visible to the current user.
 */
package com.almworks.jira.structure.extension.effector;

import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.EffectCollector;
import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.effector.EffectorContext;
import com.almworks.jira.structure.api.effector.EffectorFunction;
import com.almworks.jira.structure.api.effector.EffectorFunctionResponse;
import com.almworks.jira.structure.api.effector.EffectorUnavailableException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.ConversionEffectProvider;
import com.almworks.jira.structure.extension.item.generic.PlanningTaskItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.jira.util.ErrorCollection;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConversionEffector implements Effector {
  /**
   * Boolean parameter key passed through to convertToIssueEffect; when absent it is treated as
   * false.
   */
  public static final String SKIP_ITEM_REPLACE = "skipItemReplace";
  public static final boolean SKIP_ITEM_REPLACE_DEFAULT = false;

  private final GenericItemManager myGenericItemManager;
  private final ExtensionService myExtensionService;

  public ConversionEffector(GenericItemManager genericItemManager, ExtensionService extensionService) {
    myGenericItemManager = genericItemManager;
    myExtensionService = extensionService;
  }

  @Override
  @NotNull
  public EffectorFunctionResponse getEffectorFunction(@NotNull Map<String, Object> parameters, @NotNull EffectorContext context) {
    List<ItemIdentity> selectedItems = StructureUtil.getMultiParameter(parameters, "selectedItems").stream()
      .map(ConversionEffector::parseItemIdentity).filter(Objects::nonNull).collect(Collectors.toList());
    // An empty list accepts every item, and this includes the case where every entry failed to
    // parse: ["bad"] parses to nothing, so every planning task is converted.
    Predicate<ItemIdentity> itemPredicate = selectedItems.isEmpty() ? i -> true : new HashSet<>(selectedItems)::contains;
    Long structureId = context.getForestSpec().getStructureId();
    // Only forest specs that name a structure are accepted, though the ID is not passed on; each
    // conversion uses the generic item's own owning structure instead.
    if (structureId == null) {
      return EffectorFunctionResponse.error("s.ext.effect.conversion.error.structure-not-found");
    }
    boolean skipItemReplace = shouldSkipItemReplacement(parameters);
    return EffectorFunctionResponse.valid(new ConversionEffectorFunction(itemPredicate, myGenericItemManager, myExtensionService, skipItemReplace));
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws EffectorUnavailableException {
    form.put(SKIP_ITEM_REPLACE, SKIP_ITEM_REPLACE_DEFAULT);
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws EffectorUnavailableException {
    form.put(SKIP_ITEM_REPLACE, shouldSkipItemReplacement(parameters));
  }

  public static boolean shouldSkipItemReplacement(@NotNull Map<String, Object> parameters) {
    // Reads the flag only when the key is present and returns false otherwise, so older parameter
    // maps without it still work.
    return parameters.containsKey(SKIP_ITEM_REPLACE) ? StructureUtil.getSingleParameterBoolean(parameters, SKIP_ITEM_REPLACE) : false;
  }

  @Override
  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws EffectorUnavailableException {
    // The stored parameters hold only this single flag.
    return Collections.singletonMap(SKIP_ITEM_REPLACE, StructureUtil.getSingleParameterBoolean(form, SKIP_ITEM_REPLACE));
  }

  static class ConversionEffectorFunction implements EffectorFunction {
    private final Predicate<ItemIdentity> myItemPredicate;
    private final GenericItemManager myGenericItemManager;
    private final ExtensionService myExtensionService;
    private final boolean mySkipItemReplace;

    ConversionEffectorFunction(Predicate<ItemIdentity> itemPredicate, GenericItemManager genericItemManager, ExtensionService extensionService, boolean skipItemReplace) {
      myItemPredicate = itemPredicate;
      myGenericItemManager = genericItemManager;
      myExtensionService = extensionService;
      mySkipItemReplace = skipItemReplace;
    }

    @Override
    public void produceEffects(@NotNull ItemForest itemForest, @NotNull RowValues rowValues, @NotNull EffectCollector effectCollector,
      @NotNull ProgressSink progressSink) {
      Forest forest = itemForest.getForest();
      progressSink.initialize(forest.size());
      // Collects identities already handled; add returns false for a repeat, so a task shown in
      // several rows yields one effect.
      ItemIdentitySet items = new ItemIdentitySet();
      forest.scanDownwards(((control, rowId) -> {
        if (progressSink.isCancelled()) {
          control.cancel();
        }
        StructureRow row = itemForest.getRow(rowId);
        ItemIdentity itemId = row.getItemId();
        if (CoreIdentities.isPlanningTask(itemId) && myItemPredicate.test(itemId) && items.add(itemId)) {
          GenericItem genericItem = myGenericItemManager.getItem(itemId);
          Long structureId = genericItem == null ? null : genericItem.getOwningStructure();
          // Reached only for planning-task identities, which is what the cast to
          // PlanningTaskItemType depends on.
          PlanningTaskItemType itemType = (PlanningTaskItemType) myExtensionService.getStructureItemTypes().getItemType(itemId);
          // Tasks the manager returns null for, tasks without an owning structure and tasks hidden
          // from the current user are skipped without a warning.
          if (genericItem != null && structureId != null && itemType.isVisible(genericItem, StructureAuth.getUser())) {
            StoredEffect effect = ConversionEffectProvider.Companion.convertToIssueEffect(itemId, structureId, mySkipItemReplace);
            effectCollector.addEffect(effect);
          }
        }
        progressSink.increment();
      }));
    }
  }

  /**
   * Returns null instead of throwing so the stream filter above can drop malformed identities.
   */
  @Nullable
  private static ItemIdentity parseItemIdentity(String itemIdentity) {
    try {
      return ItemIdentity.parse(itemIdentity);
    } catch (ParseException e) {
      return null;
    }
  }
}
