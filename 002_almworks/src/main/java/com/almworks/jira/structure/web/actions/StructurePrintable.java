/*
 * Renders a printable view of a forest given as a JSON forest spec. action() parses the spec, then
 * configures and prepares a PrintableExporter with the view id, view spec and expand string. It
 * also counts the active user and requires the printable web resources. The page then reads the
 * exporter, the depth list, the per-depth padding and the title, all of which depend on action()
 * having run first.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.integers.IntProgression;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.export.printable.PrintableExporter;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.webwork.StructureActionSupport;

import java.util.List;

import webwork.action.ResultException;

public class StructurePrintable extends StructureActionSupport {
  private final ForestService myForestService;
  private final StructureStatisticsManager myStatisticsManager;
  private String myForestSpec;
  private long myViewId;
  private String myViewSpec;
  private String myExpand;
  private PrintableExporter myExporter;
  private ForestSpec mySpec;

  public StructurePrintable(StructurePluginHelper helper, ForestService forestService, StructureStatisticsManager statisticsManager) {
    super(helper);
    myForestService = forestService;
    myStatisticsManager = statisticsManager;
  }

  protected String action() throws ResultException {
    requireStructureAccessible();

    // A spec that parses to null, such as a missing one, produces an error page before any
    // exporter is created.
    RestForestSpec spec = StructureUtil.fromJson(myForestSpec, RestForestSpec.class);
    if (spec == null)
      throw new ResultException(ERROR, getText("s.error.forest.inaccessible"));

    mySpec = ForestSpec.fromRest(spec);
    myExporter = myHelper.instantiate(PrintableExporter.class);
    try {
      // configure must come before prepareExport; a StructureException from either is shown with
      // the configuration error text.
      myExporter.configure(myViewId, myViewSpec, mySpec, myExpand, null);
      myExporter.prepareExport();
    } catch (StructureException e) {
      throw new ResultException(ERROR, getText("s.printable.error.config") + " (" + e + ")");
    }

    myStatisticsManager.addUniqueUserCountAsync("activeUser");

    myHelper.requireResource("com.almworks.jira.structure:printable-rc");
    getWebResourceManager().requireResourcesForContext("structure.printable");
    return SUCCESS;
  }

  public List<Integer> getDepths() {
    // One entry per depth level from 0 up to the exporter's maximum depth, so the page can emit a
    // padding rule for each level.
    return IntProgression.range(myExporter.getMaximumDepth() + 1).toList();
  }

  public String getPadding(Integer depth) {
    // Three em per level plus a fixed half em: depth 0 gives "0.5em", and depth 2 gives "6.5em".
    return (depth * 3) + ".5em";
  }

  public long getViewId() {
    return myViewId;
  }

  public void setViewId(long viewId) {
    myViewId = viewId;
  }

  public String getViewSpec() {
    return myViewSpec;
  }

  public void setViewSpec(String viewSpec) {
    myViewSpec = viewSpec;
  }

  public void setExpand(String expand) {
    myExpand = expand;
  }

  public String getTitle() {
    // Uses the spec parsed in action(), so the title is available only after action() has run.
    return myForestService.getDisplayName(mySpec);
  }

  public void setForestSpec(String forestSpec) {
    myForestSpec = forestSpec;
  }

  public PrintableExporter getExporter() {
    return myExporter;
  }
}
