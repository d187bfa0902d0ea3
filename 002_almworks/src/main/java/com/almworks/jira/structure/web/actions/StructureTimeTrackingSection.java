/*
 * Builds a time-tracking graph for one issue, with totals aggregated over one structure. The
 * request supplies the issue id and the structure id. The action checks the time-tracking option,
 * issue visibility and view access to the structure, then asks ProgressCalculator for the
 * estimates. From those it builds a short-style graph bean. The view reads hasData,
 * getTimeTrackingGraphBean and showAction, which stay at their defaults when a check exits early.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.progress.ProgressCalculator;
import com.almworks.jira.structure.api.progress.ProgressInfo;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.util.AggregateTimeTrackingBean;
import com.atlassian.jira.web.bean.TimeTrackingGraphBean;
import com.atlassian.jira.web.bean.TimeTrackingGraphBeanFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureTimeTrackingSection extends StructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureTimeTrackingSection.class);

  private final ProgressCalculator myProgressCalculator;
  private final TimeTrackingGraphBeanFactory myTimeTrackingGraphBeanFactory;
  private final StructureManager myStructureManager;
  private long myId;
  private long myStructure;
  private TimeTrackingGraphBean myTimeTrackingGraphBean;
  private boolean myShowLogAction;

  public StructureTimeTrackingSection(ProgressCalculator progressCalculator, StructurePluginHelper helper, StructureManager structureManager) {
    super(helper);
    myProgressCalculator = progressCalculator;
    myStructureManager = structureManager;
    // The graph factory is looked up in the component registry when the action is constructed.
    myTimeTrackingGraphBeanFactory = (TimeTrackingGraphBeanFactory) ComponentAccessor.getComponentOfType(TimeTrackingGraphBeanFactory.class);
  }

  /**
   * Zero means absent and renders as an empty string.
   */
  public String getId() {
    return myId == 0 ? "" : String.valueOf(myId);
  }

  /**
   * Null or non-numeric input leaves 0, for example "abc" gives 0 and getId then returns "".
   */
  public void setId(String id) {
    try {
      myId = Long.parseLong(id);
    } catch (NumberFormatException e) {
      myId = 0;
    }
  }

  public String getStructure() {
    return myStructure == 0 ? "" : String.valueOf(myStructure);
  }

  public void setStructure(String structure) {
    try {
      myStructure = Long.parseLong(structure);
    } catch (NumberFormatException e) {
      myStructure = 0;
    }
  }

  protected String action() {
    // Missing ids or disabled time tracking return SUCCESS with no bean, so hasData is false. A
    // hidden issue or an inaccessible structure returns "securitybreach" instead.
    if (myId <= 0 || myStructure <= 0) return SUCCESS;
    if (!getApplicationProperties().getOption("jira.option.timetracking")) return SUCCESS;
    IssueManager issueManager = myHelper.getIssueManager();
    MutableIssue issue = issueManager.getIssueObject(myId);
    if (issue == null) return SUCCESS;
    if (myHelper.getIssueError(issue, false) != null) return "securitybreach";
    if (!myStructureManager.isAccessible(myStructure, myHelper.getUser(), PermissionLevel.VIEW, false))
      return "securitybreach";
    // If the calculation fails, the error is logged and ProgressInfo.ZERO goes on to the hasTime
    // check.
    ProgressInfo pi = ProgressInfo.ZERO;
    try {
      pi = myProgressCalculator.getProgressInfo(myStructure, issue);
    } catch(StructureException e) {
      logger.warn(this + ": cannot get progress for " + myStructure, e);
    }
    if (!pi.hasTime()) return SUCCESS;
    AggregateTimeTrackingBean bean = new AggregateTimeTrackingBean(pi.getOriginalEstimate(), pi.getCurrentEstimate(), pi.getTimeSpent(), 0);
    myTimeTrackingGraphBean = myTimeTrackingGraphBeanFactory.createBean(bean, TimeTrackingGraphBeanFactory.Style.SHORT, this);
    // 20 is the "work on issue" permission
    myShowLogAction = isHasIssuePermission(20, issue.getGenericValue()) && issueManager.isEditable(issue);
    return SUCCESS;
  }

  public boolean showAction() {
    return myShowLogAction;
  }

  public TimeTrackingGraphBean getTimeTrackingGraphBean() {
    return myTimeTrackingGraphBean;
  }

  public boolean hasData() {
    return myTimeTrackingGraphBean != null;
  }
}
