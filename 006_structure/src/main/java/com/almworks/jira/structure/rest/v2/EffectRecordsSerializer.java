/*
 * Turns effects into REST records for display, either as previews built from stored effects or as
 * records of effects already applied. Both paths first gather every affected item identity and
 * load a description and URL for all of them in one batch through the attribute service. They then
 * build one RestEffectRecord per input, in input order. A stored effect is resolved through the
 * effect provider registered for its module key, and a missing provider yields a shared error
 * response. Any I18nTextUnresolved message is resolved against the item resolver before it is
 * localized.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.process.EffectRecord;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.I18nTextUnresolved;
import com.almworks.jira.structure.effectprovider.ConflictSupportingEffectProvider;
import com.almworks.jira.structure.effectprovider.HtmlDescriptionEffectProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v2.data.RestEffectRecord;
import com.almworks.jira.structure.rest.v2.data.RestItemDescription;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EffectRecordsSerializer {
  /**
   * Shared error response, built once in the static block, that resolve returns whenever no
   * provider is registered for a module key.
   */
  private static final EffectResponse NO_EFFECT_PROVIDER;
  private final ExtensionService myExtensionService;
  private final StructureAttributeService myAttributeService;
  private final ItemResolver myItemResolver;

  static {
    I18nText unavailableText = new I18nText("s.ext.effect.unavailable-effect-provider");
    NO_EFFECT_PROVIDER = EffectResponse.error(unavailableText, unavailableText, Collections.emptyList());
  }

  public EffectRecordsSerializer(ExtensionService extensionService, StructureAttributeService attributeService,
    ItemResolver itemResolver)
  {
    myExtensionService = extensionService;
    myAttributeService = attributeService;
    myItemResolver = itemResolver;
  }

  /**
   * Each stored effect is resolved once and cached in an identity map, so two equal but distinct
   * effects keep separate responses. Records get consecutive indexes starting at firstIndex: three
   * effects with firstIndex 5 get 5, 6 and 7, and all of them share processId.
   */
  public List<RestEffectRecord> createRestPreviewRecords(List<StoredEffect> storedEffects, int firstIndex, long processId) {
    Map<StoredEffect, EffectResponse> responses = new IdentityHashMap<>();
    storedEffects.forEach(storedEffect -> responses.put(storedEffect, resolve(storedEffect)));

    ItemIdentitySet itemIds = new ItemIdentitySet();
    responses.values().forEach(effect -> itemIds.addAll(effect.getAffectedItems()));
    Map<ItemIdentity, ItemDescription> itemDescriptions = loadItemDescriptions(itemIds);

    List<RestEffectRecord> records = new ArrayList<>();
    for (StoredEffect se : storedEffects) {
      EffectResponse response = responses.get(se);
      RestEffectRecord record = new RestEffectRecord();
      if (response.isError()) {
        record.isError = true;
      }
      // The provider is looked up again here and may be null when resolve returned
      // NO_EFFECT_PROVIDER; null fails both instanceof tests and falls to the encoded-text branch.
      EffectProvider provider = myExtensionService.getStructureEffectProviders().getEffectProvider(se.getModuleKey());
      // A conflict-supporting provider gets the description after unresolved-text resolution,
      // while a plain HTML provider gets the raw description; error responses and all other
      // providers fall back to HTML-encoded text in the current user's locale.
      if (!response.isError() && provider instanceof ConflictSupportingEffectProvider) {
        ConflictSupportingEffectProvider aep = (ConflictSupportingEffectProvider) provider;
        record.effect = aep.getDescriptionHTML(se, resolveMessage(response.getDescription()));
      } else if (!response.isError() && provider instanceof HtmlDescriptionEffectProvider) {
        HtmlDescriptionEffectProvider hep = (HtmlDescriptionEffectProvider) provider;
        record.effect = hep.getDescriptionHTML(se, response.getDescription());
      } else {
        record.effect = TextUtils.htmlEncode(StructureUtil.getTextInCurrentUserLocale(resolveMessage(response.getDescription())));
      }
      // Every affected item is in itemDescriptions because the identities were gathered from these
      // same responses.
      record.affectedItems = createRestDescriptions(response.getAffectedItems(), itemDescriptions);
      record.processId = processId;
      record.index = firstIndex++;
      records.add(record);
    }
    return records;
  }

  /**
   * Items from all records are gathered first so that descriptions load in one batch; the output
   * list keeps the order of the input records.
   */
  public List<RestEffectRecord> createRestAppliedRecords(List<EffectRecord> records) {
    ItemIdentitySet itemIds = new ItemIdentitySet();
    records.stream().map(EffectRecord::getAffectedItems).flatMap(Collection::stream).forEach(itemIds::add);
    Map<ItemIdentity, ItemDescription> itemDescriptions = loadItemDescriptions(itemIds);
    return records.stream()
      .map(r -> createRestRecord(r, itemDescriptions))
      .collect(Collectors.toList());
  }

  /**
   * Error records carry no undo text, and successful records describe their undo effect, which is
   * null when there is none.
   */
  private RestEffectRecord createRestRecord(EffectRecord record, Map<ItemIdentity, ItemDescription> itemDescriptions) {
    RestEffectRecord restRecord = new RestEffectRecord();
    restRecord.effect = TextUtils.htmlEncode(StructureUtil.getTextInCurrentUserLocale(resolveMessage(record.getEffectMessage())));
    if (record.isError()) {
      restRecord.isError = true;
    } else {
      restRecord.undo = createUndo(record.getUndoEffect());
    }
    restRecord.affectedItems = createRestDescriptions(record.getAffectedItems(), itemDescriptions);
    restRecord.processId = record.getProcessId();
    restRecord.timestamp = record.getTimestamp();
    restRecord.index = record.getPreviewIndex();
    return restRecord;
  }


  /**
   * Only I18nTextUnresolved instances are resolved; any other text, including null, passes through
   * unchanged.
   */
  private I18nText resolveMessage(I18nText source) {
    return source instanceof I18nTextUnresolved
        ? ((I18nTextUnresolved) source).resolve(myItemResolver)
        : source;
  }

  @Nullable
  private String createUndo(@Nullable StoredEffect undo) {
    return undo == null
      ? null
      : TextUtils.htmlEncode(StructureUtil.getTextInCurrentUserLocale(resolveMessage(resolve(undo).getDescription())));
  }

  @NotNull
  private EffectResponse resolve(@NotNull StoredEffect se) {
    ExtensionService.StructureEffectProviders providers = myExtensionService.getStructureEffectProviders();
    EffectProvider provider = providers.getEffectProvider(se.getModuleKey());
    return provider == null ? NO_EFFECT_PROVIDER : provider.resolve(se);
  }

  @NotNull
  private List<RestItemDescription> createRestDescriptions(List<ItemIdentity> itemIds, Map<ItemIdentity, ItemDescription> itemDescriptions) {
    // Every identity must be a key in the map, since the looked-up description is dereferenced
    // without a check.
    return itemIds.stream()
      .map(itemId -> {
        ItemDescription desc = itemDescriptions.get(itemId);
        return new RestItemDescription(itemId.toString(), desc.description, desc.url);
      })
      .collect(Collectors.toList());
  }

  /**
   * Issues, and memos or planning tasks, are described by their KEY attribute, and every other
   * item by DISPLAYABLE_TEXT. The three groups are disjoint, so merging their maps never
   * overwrites an entry.
   */
  private Map<ItemIdentity, ItemDescription> loadItemDescriptions(ItemIdentitySet itemIds) {
    ItemIdentitySet issueIdSet = new ItemIdentitySet();
    ItemIdentitySet genericItemIdSet = new ItemIdentitySet();
    ItemIdentitySet nonIssueIdSet = new ItemIdentitySet();
    itemIds.forEach(itemId -> {
      if (CoreIdentities.isIssue(itemId)) {
        issueIdSet.add(itemId);
      } else if (CoreIdentities.isMemo(itemId) || CoreIdentities.isPlanningTask(itemId)) {
        genericItemIdSet.add(itemId);
      } else {
        nonIssueIdSet.add(itemId);
      }
    });
    Map<ItemIdentity, ItemDescription> descriptionMap = new HashMap<>();
    descriptionMap.putAll(load(issueIdSet, CoreAttributeSpecs.KEY));
    descriptionMap.putAll(load(genericItemIdSet, CoreAttributeSpecs.KEY));
    descriptionMap.putAll(load(nonIssueIdSet, CoreAttributeSpecs.DISPLAYABLE_TEXT));
    return descriptionMap;
  }

  /**
   * Builds a temporary forest with one row per identity, added in array order, and fetches the
   * chosen spec plus URL for those rows. The loop pairs the i-th row with itemIds[i], which relies
   * on getRows listing rows in the order nextRow added them. When the set is empty, the loop does
   * not run and the map is empty.
   */
  private Map<ItemIdentity, ItemDescription> load(ItemIdentitySet itemIdSet, AttributeSpec<String> spec) {
    ItemIdentity[] itemIds = itemIdSet.toArray(new ItemIdentity[0]);
    ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
    Arrays.stream(itemIds).forEach(builder::nextRow);
    ItemForest fragment = builder.build();
    LongList rows = fragment.getForest().getRows();
    List<AttributeSpec<?>> specs = Arrays.asList(spec, SharedAttributeSpecs.URL);
    RowValues values = myAttributeService.getAttributeValues(fragment, rows, specs);
    int i = 0;
    Map<ItemIdentity, ItemDescription> descriptionMap = new HashMap<>();
    for (LongIterator it : rows) {
      ItemDescription desc = new ItemDescription();
      desc.description = values.get(it.value(), spec);
      desc.url = values.get(it.value(), SharedAttributeSpecs.URL);
      descriptionMap.put(itemIds[i++], desc);
    }
    return descriptionMap;
  }

  /**
   * Holds the text and URL loaded for one item.
   */
  private static class ItemDescription {
    String description;
    String url;
  }
}
