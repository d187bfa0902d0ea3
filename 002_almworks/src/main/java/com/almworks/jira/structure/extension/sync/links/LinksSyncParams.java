/*
 * Wraps a string-keyed map of link synchronization settings with typed accessors. Each setter
 * stores a plain value, or an enum's code, under a fixed key. Each getter reads that key back
 * through StructureUtil's single-parameter helpers, decoding enums with fromCode. verify checks
 * how the settings combine and returns the first problem or null, and fixForResync fills in a
 * missing primacy from the source of truth.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.jira.structure.api.sync.SourceOfTruth;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinksSyncParams {
  private final Map<String, Object> myMap;

  public LinksSyncParams() {
    myMap = new HashMap<>();
  }

  /**
   * Keeps the given map itself, so setters write into the caller's map, and changes the caller
   * makes to it show through the getters.
   */
  public LinksSyncParams(Map<String, Object> map) {
    myMap = map;
  }

  public Map<String, Object> getMap() {
    return myMap;
  }

  public long getLinkTypeId() {
    // verify treats 0 as no link type; the filter ids below use 0 the same way to mean no saved
    // filter.
    return StructureUtil.nnl(StructureUtil.getSingleParameterLong(myMap, "linkTypeId"));
  }

  public void setLinkTypeId(long linkTypeId) {
    myMap.put("linkTypeId", linkTypeId);
  }

  public boolean getChildIsLinkSource() {
    return StructureUtil.getSingleParameterBoolean(myMap, "childIsLinkSource");
  }

  public void setChildIsLinkSource(boolean childIsLinkSource) {
    myMap.put("childIsLinkSource", childIsLinkSource);
  }

  /**
   * Saved filter id for matching issue links
   */
  public long getParentFilterId() {
    return StructureUtil.nnl(StructureUtil.getSingleParameterLong(myMap, "parentFilterId"));
  }

  /**
   * Saved filter id for matching issue links
   */
  public void setParentFilterId(long parentFilterId) {
    myMap.put("parentFilterId", parentFilterId);
  }

  /**
   * JQL query for matching issue links
   * @see #getParentFilterId() 
   */
  public String getParentJql() {
    return StructureUtil.getSingleParameter(myMap, "parentJql");
  }

  public void setParentJql(String parentJql) {
    myMap.put("parentJql", parentJql);
  }

  /**
   * Saved filter id to filter sub-issues of a sync-ed issue to discover relations
   */
  public long getChildFilterId() {
    return StructureUtil.nnl(StructureUtil.getSingleParameterLong(myMap, "childFilterId"));
  }

  /**
   * Saved filter id to filter sub-issues of a sync-ed issue to discover relations
   */
  public void setChildFilterId(long childFilterId) {
    myMap.put("childFilterId", childFilterId);
  }

  /**
   * JQL query to filter sub-issues of a sync-ed issue to discover relations
   */
  public String getChildJql() {
    return StructureUtil.getSingleParameter(myMap, "childJql");
  }

  public void setChildJql(String childJql) {
    myMap.put("childJql", childJql);
  }

  public boolean isExpandChild() {
    return StructureUtil.getSingleParameterBoolean(myMap, "expandChild");
  }

  public void setExpandChild(boolean expandChild) {
    myMap.put("expandChild", expandChild);
  }

  public boolean isExpandParent() {
    return StructureUtil.getSingleParameterBoolean(myMap, "expandParent");
  }

  public void setExpandParent(boolean expandParent) {
    myMap.put("expandParent", expandParent);
  }

  public boolean isUseAllLinks() {
    return StructureUtil.getSingleParameterBoolean(myMap, "useAllLinks");
  }

  public void setUseAllLinks(boolean useAllLinks) {
    myMap.put("useAllLinks", useAllLinks);
  }

  /**
   * Links or structure, which one defines the data.
   */
  @NotNull
  public Primacy getPrimacy() {
    return Primacy.fromCode(StructureUtil.getSingleParameter(myMap, "primacy"));
  }

  public void setPrimacy(Primacy primacy) {
    myMap.put("primacy", primacy.getCode());
  }

  @NotNull
  public OrphanAction getOrphanAction() {
    return OrphanAction.fromCode(StructureUtil.getSingleParameter(myMap, "orphanAction"));
  }

  public void setOrphanAction(@NotNull OrphanAction orphanAction) {
    myMap.put("orphanAction", orphanAction.getCode());
  }

  @NotNull
  public SourceOfTruth getSourceOfTruth() {
    return SourceOfTruth.fromCode(StructureUtil.getSingleParameter(myMap, "sourceOfTruth"));
  }

  public void setSourceOfTruth(SourceOfTruth sourceOfTruth) {
    myMap.put("sourceOfTruth", sourceOfTruth.getCode());
  }

  @Nullable
  public String verify() {
    // Checks run in order and return at the first failure, so settings with several problems
    // report only the earliest one.
    if(getLinkTypeId() == 0) {
      return "Link type ID is not specified";
    }
    // A saved filter and a JQL query are alternatives for the same side; either may be set alone,
    // or neither.
    if(getParentFilterId() != 0 && getParentJql() != null) {
      return "Both parent filter ID and JQL query are specified";
    }
    if(getChildFilterId() != 0 && getChildJql() != null) {
      return "Both child filter ID and JQL query are specified";
    }
    // Expanding from the structure and using all links are exclusive ways of choosing the scope.
    if((isExpandChild() || isExpandParent()) && isUseAllLinks()) {
      return "Ambiguous scope: both 'use all links' and 'expand from structure' are specified";
    }
    // Only these two mismatched pairs are rejected: LINKS with STRUCTURE as source of truth, and
    // STRUCTURE with JIRA; primacy NONE passes.
    if(getPrimacy() == Primacy.LINKS && getSourceOfTruth() == SourceOfTruth.STRUCTURE
      || getPrimacy() == Primacy.STRUCTURE && getSourceOfTruth() == SourceOfTruth.JIRA)
    {
      return "Primacy " + getPrimacy() + " contradicts source of truth " + getSourceOfTruth();
    }
    return null;
  }

  public void fixForResync() {
    // derive primacy from the source of truth when it is not set
    if(getPrimacy() == Primacy.NONE) {
      // Example: primacy NONE with source of truth JIRA becomes LINKS, and any other source of
      // truth gives STRUCTURE. Either result agrees with the pairing that verify requires.
      setPrimacy(getSourceOfTruth() == SourceOfTruth.JIRA ? Primacy.LINKS : Primacy.STRUCTURE);
    }
  }
}
