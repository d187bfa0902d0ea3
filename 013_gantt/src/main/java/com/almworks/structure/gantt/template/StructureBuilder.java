/*
 * Assembles the contents of a new Gantt structure row by row. Each generator method creates a
 * generator through the generator manager and appends it as the next row of an in-memory forest.
 * createFolder adds a folder row and descends into it, so later rows nest under it until levelUp;
 * rows therefore appear in call order at the current depth. build then adds the whole accumulated
 * forest to the given structure in one forest action, so it is called last. Most generators
 * receive disableActions from a dark feature flag read once when the builder is created.
 */
package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

class StructureBuilder {
  /**
   * Row limit passed to the JQL inserter.
   */
  private static final long LIMIT = 1000;
  /**
   * Depth passed as the "to" parameter of the subtask, agile and link extenders.
   */
  private static final int EXTENDER_LEVEL_TO = 10;
  private final ItemForestBuilderImpl myBuilder;
  private final GeneratorManager myGeneratorManager;
  private final FolderManager myFolderManager;
  /**
   * Read once in the constructor, so changing the flag later does not affect generators made by
   * this instance.
   */
  private final boolean myUpdatesDisabled;

  StructureBuilder(GeneratorManager generatorManager, FolderManager folderManager) {
    myGeneratorManager = generatorManager;
    myFolderManager = folderManager;
    myBuilder = new ItemForestBuilderImpl();
    myUpdatesDisabled = DarkFeatures.getBoolean("structure.generator.defaults.disableUpdates");
  }

  void jqlFilter(String jql) throws StructureException {
    appendGenerator("com.almworks.jira.structure:filter-jql", ImmutableMap.<String, Object>of(
      "keepNonIssues", Boolean.FALSE,
      "jql", jql
    ));
  }

  void subTaskExtender() throws StructureException {
    appendGenerator("com.almworks.jira.structure:extender-subtasks", ImmutableMap.<String, Object>of(
      "disableActions", myUpdatesDisabled,
      "typeIds", Collections.<Long>emptySet(),
      "allTypes", Boolean.TRUE,
      "to", EXTENDER_LEVEL_TO
    ));
  }

  void jqlInserter(String jql) throws StructureException {
    appendGenerator("com.almworks.jira.structure:inserter-jql", ImmutableMap.<String, Object>of(
      "jql", jql,
      "limit", LIMIT
    ));
  }

  void rankSorter(long rankFieldId) throws StructureException {
    appendGenerator("com.almworks.jira.structure:sorter-agile-rank", ImmutableMap.<String, Object>of(
      "disableActions", myUpdatesDisabled,
      "fieldId", rankFieldId
    ));
  }

  void projectSorter() throws StructureException {
    appendGenerator("com.almworks.jira.structure:sorter-attribute", ImmutableMap.<String, Object>of(
      "disableActions", myUpdatesDisabled,
      "attribute", ImmutableMap.of(
        "id", "project",
        "format", ValueFormat.ORDER.getFormatId()
      )
    ));
  }

  void manualSorter() throws StructureException {
    // The manual sorter takes no parameters, so null is passed, which appendGenerator accepts.
    appendGenerator("com.almworks.jira.structure:sorter-manual", null);
  }

  void agileExtender() throws StructureException {
    appendGenerator("com.almworks.jira.structure:extender-agile", ImmutableMap.<String, Object>of(
      "disableActions", myUpdatesDisabled,
      "to", EXTENDER_LEVEL_TO
    ));
  }

  void linkExtender(Long linkTypeId, String direction) throws StructureException {
    // ImmutableMap rejects null values, so a null linkTypeId or direction fails with
    // NullPointerException before any generator is created.
    ImmutableMap<String, Object> params = ImmutableMap.<String, Object>of(
      "disableActions", myUpdatesDisabled,
      "linkTypeId", linkTypeId,
      "direction", direction,
      "to", EXTENDER_LEVEL_TO
    );
    appendGenerator("com.almworks.jira.structure:extender-links", params);
  }

  void portfolioExtender() throws StructureException {
    appendGenerator("com.almworks.jira.structure:extender-portfolio-children", ImmutableMap.<String, Object>of(
      "disableActions", myUpdatesDisabled
    ));
  }

  void portfolioGrouper() throws StructureException {
    appendGenerator("com.almworks.jira.structure:grouper-portfolio-parent", ImmutableMap.<String, Object>of(
      "disableActions", myUpdatesDisabled,
      "includeGroups", true
    ));
  }

  void createFolder(String name) throws StructureException {
    // The folder entity is created immediately; only its row waits for build.
    long folderId = myFolderManager.createFolder(Folder.named(name).build());
    myBuilder.nextRow(ItemIdentity.longId("com.almworks.jira.structure:type-folder", folderId));
    // Later rows become children of this folder until levelUp is called, so calls to the two need
    // to stay balanced.
    myBuilder.nextLevel();
  }

  void levelUp() {
    myBuilder.prevLevel();
  }

  void removeDuplicatesFilter() throws StructureException {
    appendGenerator("com.almworks.jira.structure:filter-inserter-extender-duplicates", ImmutableMap.<String, Object>of(
      "showSubItems", Boolean.FALSE,
      "level", 1
    ));
  }

  /**
   * Returns null when the rank service is unavailable or reports no default rank field;
   * epicsGrouper then leaves out the rank field id.
   */
  public static CustomField getRankField() {
    RankService rankService = RankAPIAccessor.getRankService();
    if(rankService != null) {
      ServiceOutcome<CustomField> rankFieldResult = rankService.getDefaultRankField();
      CustomField rankField = rankFieldResult.get();
      if(rankField != null) {
        return rankField;
      }
    }
    return null;
  }

  public void epicsGrouper() throws StructureException {
    Map<String, Object> parameters = ImmutableMap.<String, Object>of(
      "disableActions", myUpdatesDisabled,
      "showSubItems", Boolean.FALSE,
      "level", Integer.valueOf(1)
    );
    CustomField rankField = getRankField();
    if(rankField != null) {
      // ImmutableMap cannot be modified, so the parameters are copied into a HashMap to add the
      // rank field id.
      HashMap<String, Object> map = new HashMap<>(parameters);
      map.put("rankFieldId", rankField.getIdAsLong());
      parameters = map;
    }
    appendGenerator("com.almworks.jira.structure:grouper-agile-epic", parameters);
  }

  private void appendGenerator(String key, @Nullable Map<String, Object> params) throws StructureException {
    // The generator is stored first, and the row added next refers to it only by its id.
    long id = myGeneratorManager.createGenerator(key, params, null);
    myBuilder.nextRow(ItemIdentity.longId("com.almworks.jira.structure:type-generator", id));
  }

  void build(ForestService forestService, Structure structure) throws StructureException {
    // Looks up the forest source for the structure's id, then Add inserts the entire built forest
    // in a single action.
    ForestSource forestSource = forestService.getForestSource(ForestSpec.unsecuredStructure(structure.getId()));
    forestSource.apply(new ForestAction.Add(myBuilder.build(), 0, 0, 0));
  }
}
