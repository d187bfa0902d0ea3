/*
 * Supplies the activity-stream filter choices for structures: a select of structures the current
 * user can view, a free list for ancestor items, and a select of synchronizers on structures the
 * user can administer, plus the item activities from IssueActivities. Select values are keyed as
 * "index:id", with the index space-padded to a common width and the display name as the value. The
 * maps are rebuilt on each getFilterOptions call, so they follow the current permissions.
 */
package com.almworks.jira.structure.streams;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.StreamsFilterOption;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StructureOptionProvider implements StreamsFilterOptionProvider {
  private final I18nResolver myI18nResolver;
  private final JiraAuthenticationContext myAuthContext;
  private final StructureManager myStructureManager;
  private final StructureSyncManager mySyncManager;

  public StructureOptionProvider(I18nResolver i18nResolver, JiraAuthenticationContext authContext, StructureManager structureManager, StructureSyncManager syncManager) {
    myI18nResolver = i18nResolver;
    myAuthContext = authContext;
    myStructureManager = structureManager;
    mySyncManager = syncManager;
  }

  @Override
  public Iterable<StreamsFilterOption> getFilterOptions() {
    return ImmutableList.of(getStructureOption(), getAncestorOption(), getSynchronizerOption());
  }

  private StreamsFilterOption getStructureOption() {
    return new StreamsFilterOption.Builder(StructureStreams.STRUCTURE_KEY, StreamsFilterType.SELECT)
        .displayName(myI18nResolver.getText("s.streams.option.structure.name"))
        .i18nKey("s.streams.option.structure.name")
        .values(getStructuresMap()).build();
  }

  private Map<String, String> getStructuresMap() {
    List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.VIEW, false);
    // getKeyFormat(0) would yield a format with zero width, so the empty case returns before it is
    // reached.
    if (structures.isEmpty())
      return Collections.emptyMap();
    Map<String, String> map = new LinkedHashMap<String, String>();
    // With 12 structures the format is "%2d:%d", so a first structure with id 101 gets the key "
    // 0:101" and the twelfth gets "11:" followed by its id.
    String format = getKeyFormat(structures.size());
    int i=0;
    for (Structure s : structures)
      map.put(String.format(format, i++, s.getId()), s.getName());
    return map;
  }

  /**
   * Counts the decimal digits of size by repeated division: 9 gives 1, 10 gives 2, 120 gives 3.
   * Padding every index with spaces to that width makes all keys in one map the same width, so
   * they compare as strings in insertion order.
   */
  private String getKeyFormat(int size) {
    int log10 = 0;
    while (size > 0 ) {
      log10 += 1;
      size /= 10;
    }
    return "%" + log10 + "d:%d";
  }

  private StreamsFilterOption getAncestorOption() {
    // A LIST option marked unique, with no preset values, unlike the two selects.
    return new StreamsFilterOption.Builder(StructureStreams.ANCESTOR_KEY, StreamsFilterType.LIST)
        .displayName(myI18nResolver.getText("s.streams.option.ancestor.name"))
        .i18nKey("s.streams.option.ancestor.name")
        .unique(true)
        .build();
  }

  private StreamsFilterOption getSynchronizerOption() {
    return new StreamsFilterOption.Builder(StructureStreams.SYNCHRONIZER_KEY, StreamsFilterType.SELECT)
        .displayName(myI18nResolver.getText("s.streams.option.synchronizer.name"))
        .i18nKey("s.streams.option.synchronizer.name")
        .values(getSynchronizersMap()).build();
  }

  private Map<String, String> getSynchronizersMap() {
    // Synchronizers are collected only from structures the user can administer.
    List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.ADMIN, false);
    Map<String, SyncInstance> orderedSyncs = new LinkedHashMap<>();
    for (Structure structure : structures) {
      List<SyncInstance> syncs = mySyncManager.getInstalledSynchronizersForStructure(structure.getId());
      for (SyncInstance sync : syncs) {
        // Labels with the same text share one map key; the later synchronizer replaces the earlier
        // value but keeps the first one's position.
        String key = structure.getName()+ ": " + sync.getSynchronizer().getConfigDescription(sync.getParameters());
        orderedSyncs.put(key, sync);
      }
    }
    // The +2 makes room for the two special entries: 8 synchronizers give 10 entries and width 2,
    // so the "none" key is " 0:-2" and the "any" key is " 1:-1".
    String format = getKeyFormat(orderedSyncs.size() + 2);
    Map<String, String> map = new LinkedHashMap<>();
    int i=0;
    // special ids: -2 stands for "no synchronizer", -1 for "any synchronizer"
    map.put(String.format(format, i++, -2L), myI18nResolver.getText("s.streams.option.synchronizer.none"));
    map.put(String.format(format, i++, -1L), myI18nResolver.getText("s.streams.option.synchronizer.any"));
    for (Map.Entry<String, SyncInstance> e : orderedSyncs.entrySet())
      map.put(String.format(format, i++, e.getValue().getInstanceId()), e.getKey());
    return map;
  }

  @Override
  public Iterable<ActivityOption> getActivities() {
    // The transform is lazy, so each walk of the iterable resolves the labels again.
    return Iterables.transform(IssueActivities.ACTIVITIES, toOption);
  }

  /**
   * The label key is built from the pair's object-type key and verb key; myI18nResolver is read
   * only when apply runs, which is after the constructor has set it.
   */
  private final Function<Pair<ActivityObjectType, ActivityVerb>, ActivityOption> toOption = new Function<Pair<ActivityObjectType, ActivityVerb>, ActivityOption>() {
    @Override
    public ActivityOption apply(Pair<ActivityObjectType,ActivityVerb> pair) {
      String i18nkey = String.format("s.streams.activity.%s.%s.name", pair.first().key(), pair.second().key());
      return new ActivityOption(myI18nResolver.getText(i18nkey), pair.first(), pair.second());
    }
  };
}
