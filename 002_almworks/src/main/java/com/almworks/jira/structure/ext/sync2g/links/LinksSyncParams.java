/*
 * A typed view over a string-keyed parameter map for link synchronization. Each getter reads one
 * key through StructureUtil helpers and each setter writes that key back. Primacy, orphan action
 * and source of truth are stored as their codes and read back through fromCode. The map given to
 * the constructor is kept as the same object and returned by getMap, so writes through the setters
 * appear in the caller's map. verify reports the first inconsistency among the settings, and
 * fixForResync fills in a primacy of NONE from the source of truth.
 */
package com.almworks.jira.structure.ext.sync2g.links;

import com.almworks.jira.structure.api2g.sync.SourceOfTruth;
import com.almworks.jira.structure.util.StructureUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinksSyncParams {
  private final Map<String, Object> myMap;

  public LinksSyncParams() {
    this(new HashMap<String, Object>());
  }

  public LinksSyncParams(Map<String, Object> map) {
    // The reference is stored as given, without copying, so this object and the caller share one
    // map.
    myMap = map;
  }

  public Map<String, Object> getMap() {
    return myMap;
  }

  public long getLinkTypeId() {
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

  public long getParentFilterId() {
    return StructureUtil.nnl(StructureUtil.getSingleParameterLong(myMap, "parentFilterId"));
  }

  public void setParentFilterId(long parentFilterId) {
    myMap.put("parentFilterId", parentFilterId);
  }

  @Nullable
  public String getParentJql() {
    return StructureUtil.getSingleParameter(myMap, "parentJql");
  }

  public void setParentJql(String parentJql) {
    myMap.put("parentJql", parentJql);
  }

  public long getChildFilterId() {
    return StructureUtil.nnl(StructureUtil.getSingleParameterLong(myMap, "childFilterId"));
  }

  public void setChildFilterId(long childFilterId) {
    myMap.put("childFilterId", childFilterId);
  }

  @Nullable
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

  @NotNull
  public Primacy getPrimacy() {
    return Primacy.fromCode(StructureUtil.getSingleParameter(myMap, "primacy"));
  }

  public void setPrimacy(Primacy primacy) {
    // Storing the code keeps only plain values in the map; getPrimacy turns the code back into a
    // Primacy through fromCode.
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
    // Checks run in this order and the first failure's message is returned; null means every check
    // passed. A link type ID of 0 counts as not specified.
    if (getLinkTypeId() == 0)
      return "Link type ID is not specified";
    // A filter ID of 0 means no saved filter is set, so for example parentFilterId 10 together
    // with any parentJql fails here.
    if (getParentFilterId() != 0 && getParentJql() != null)
      return "Both parent filter ID and JQL query are specified";
    if (getChildFilterId() != 0 && getChildJql() != null)
      return "Both child filter ID and JQL query are specified";
    // Either expand flag combined with useAllLinks is rejected, because the two choices of scope
    // conflict.
    if ((isExpandChild() || isExpandParent()) && isUseAllLinks())
      return "Ambiguous scope: both 'use all links' and 'expand from structure' are specified";
    // && binds tighter than ||, so exactly two pairings are rejected: LINKS with STRUCTURE, and
    // STRUCTURE with JIRA. A primacy of NONE passes with any source of truth.
    if (getPrimacy() == Primacy.LINKS && getSourceOfTruth() == SourceOfTruth.STRUCTURE || 
      getPrimacy() == Primacy.STRUCTURE && getSourceOfTruth() == SourceOfTruth.JIRA)
    {
      return "Primacy " + getPrimacy() + " contradicts source of truth " + getSourceOfTruth();
    }
    return null;
  }

  /**
   * If primacy is not set, derives it from the source of truth.
   */
  public void fixForResync() {
    // JIRA yields LINKS and any other source yields STRUCTURE; both pairings are ones the primacy
    // check in verify accepts.
    if (getPrimacy() == Primacy.NONE)
      setPrimacy(getSourceOfTruth() == SourceOfTruth.JIRA ? Primacy.LINKS : Primacy.STRUCTURE);
  }
}
