/*
 * Reads worklog rows for a list of issue ids through an OfBizSourceHelper set up for the Worklog
 * table with its id, issue, role-level and group-level columns. The query batch size defaults to
 * the delegator's batch size and can be overridden by a dark feature.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.extension.attribute.OfBizSourceHelper;
import com.atlassian.jira.ofbiz.DefaultOfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.util.List;

public class WorkLogOfBizSource {
  private static final String TABLE_NAME = "Worklog";
  private static final String WORKLOG_ID = "id";
  private static final String ISSUE_ID = "issue";
  private static final String ROLE_LEVEL = "rolelevel";
  private static final String GROUP_LEVEL = "grouplevel";

  private final OfBizDelegator myDelegator;
  private final OfBizSourceHelper myOfBizSourceHelper;

  public WorkLogOfBizSource(OfBizDelegator delegator) {
    myDelegator = delegator;
    myOfBizSourceHelper = new OfBizSourceHelper(myDelegator, TABLE_NAME, WORKLOG_ID, ISSUE_ID, ROLE_LEVEL, GROUP_LEVEL,
        DarkFeatures.getInteger("structure.feature.workLogs.ofbizBatchSize", DefaultOfBizDelegator.getQueryBatchSize()));
  }

  /**
   * Returns what the helper's findAll gives for these issue ids, with no filtering added here.
   */
  public List<OfBizSourceHelper.OfBizEntity> findWorkLogs(List<Long> issueIds) {
    return myOfBizSourceHelper.findAll(issueIds);
  }
}
