/*
 * Lists the keys of the built-in generators as string constants, one for each kind and variant:
 * inserters, extenders, groupers, sorters and filters. Each key is a prefix, a colon and a
 * generator name, and each constant's name repeats that generator name in upper case.
 */
package com.almworks.jira.structure.services.generator;

/**
 * A list of built-in generators
 */
public interface StructureGenerators {
  String INSERTER_JQL = "com.almworks.jira.structure:inserter-jql";
  String INSERTER_TEXT = "com.almworks.jira.structure:inserter-text";
  String INSERTER_SUBSTRUCTURE = "com.almworks.jira.structure:inserter-substructure";
  String INSERTER_RECENT_ISSUES = "com.almworks.jira.structure:inserter-recent-issues";
  String EXTENDER_SUBTASKS = "com.almworks.jira.structure:extender-subtasks";
  String EXTENDER_LINKS = "com.almworks.jira.structure:extender-links";
  String EXTENDER_AGILE = "com.almworks.jira.structure:extender-agile";
  String GROUPER_FIELD = "com.almworks.jira.structure:grouper-field";
  String GROUPER_AGILE_EPIC = "com.almworks.jira.structure:grouper-agile-epic";
  String SORTER_AGILE_RANK = "com.almworks.jira.structure:sorter-agile-rank";
  String SORTER_MANUAL = "com.almworks.jira.structure:sorter-manual";
  String SORTER_ATTRIBUTE = "com.almworks.jira.structure:sorter-attribute";
  String FILTER_JQL = "com.almworks.jira.structure:filter-jql";
  String FILTER_SJQL = "com.almworks.jira.structure:filter-sjql";
  String FILTER_INSERTER_EXTENDER_DUPLICATES = "com.almworks.jira.structure:filter-inserter-extender-duplicates";
  String FILTER_NUMBER_ATTRIBUTE = "com.almworks.jira.structure:filter-number-attribute";
  String FILTER_ITEM = "com.almworks.jira.structure:filter-item";

  /**
   * These two keys use the com.almworks.structure.pages prefix instead of
   * com.almworks.jira.structure, unlike the keys above.
   */
  String INSERTER_CQL = "com.almworks.structure.pages:inserter-confluence-pages";
  String INSERTER_RECENT_PAGES = "com.almworks.structure.pages:inserter-recent-pages";
}
