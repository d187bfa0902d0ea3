/*
 * Serves the time-tracking panel for one structure row or issue as an asynchronous GET that is
 * polled. The first request submits a background job and hands back its id, and later requests
 * with that id wait briefly for the job's result. The job validates the inputs, checks the time
 * tracking option, structure view access and issue visibility, and maps between row id and issue
 * id. It then reads the three total-time attributes of that row in the structure's forest. When
 * the result arrives, action() turns it into a short-style graph bean and records whether the
 * log-work action may be shown, and the template reads both through the getters.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.StructurePluginHelperInternal;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.util.AggregateTimeTrackingBean;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.bean.TimeTrackingGraphBean;
import com.atlassian.jira.web.bean.TimeTrackingGraphBeanFactory;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET})
public class StructureTimeTrackingSection extends StructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureTimeTrackingSection.class);

  // The three aggregate time attributes read for the single row in action0; each value is divided
  // by 1000 there before the bean is built.
  private static final ImmutableList<AttributeSpec<?>> ATTRIBUTES =
    ImmutableList.<AttributeSpec<?>>of(CoreAttributeSpecs.TOTAL_TIME_SPENT, CoreAttributeSpecs.TOTAL_ORIGINAL_ESTIMATE,
      CoreAttributeSpecs.TOTAL_REMAINING_ESTIMATE);

  private final TimeTrackingGraphBeanFactory myTimeTrackingGraphBeanFactory;
  private final StructureManager myStructureManager;
  private final StructureAttributeService myAttributeService;
  private final RowManager myRowManager;
  private final ForestService myForestService;
  private final StructureJobManager myJobManager;
  // Read once per instance from a system property, defaulting to 0; a positive value makes every
  // job sleep that many milliseconds before doing any work.
  private final long myForcedDelay = getForcedDelay();

  private long myIssueId;
  private long myRowId;
  private long myStructureId;
  // 0 means no job is pending; action() stores the id of a submitted job here and resets it to 0
  // once the job has finished, vanished or failed, so the page keeps polling only while it is
  // non-zero.
  private long myJobId;
  private TimeTrackingGraphBean myTimeTrackingGraphBean;
  private boolean myShowLogAction;

  public StructureTimeTrackingSection(StructurePluginHelper helper, StructureManager structureManager, StructureAttributeService attributeService,
    RowManager rowManager, ForestService forestService, StructureJobManager jobManager)
  {
    super(helper);
    myStructureManager = structureManager;
    myAttributeService = attributeService;
    myRowManager = rowManager;
    myForestService = forestService;
    myJobManager = jobManager;
    myTimeTrackingGraphBeanFactory =
      JiraComponents.getComponentOfType(TimeTrackingGraphBeanFactory.class);
  }

  public void setRowId(long rowId) {
    myRowId = rowId;
  }

  public void setIssueId(long issueId) {
    myIssueId = issueId;
  }

  public void setStructureId(long structureId) {
    myStructureId = structureId;
  }

  public void setJobId(long jobId) {
    myJobId = jobId;
  }

  protected String action() {
    // With no job id a new job is submitted; otherwise this request only polls an earlier job. The
    // parameters are copied into final locals so the job uses the values present at submission,
    // not the mutable fields.
    if (myJobId == 0) {
      try {
        final long structureId = myStructureId;
        final long rowId = myRowId;
        final long issueId = myIssueId;
        myJobId = myJobManager.execute(new SimpleCallable<TimeTrackingResult>() {
          public TimeTrackingResult call() throws RuntimeException {
            return action0(structureId, rowId, issueId);
          }
        }, "attribute");
      } catch (StructureJobException e) {
        logger.warn("Error submitting job", e);
        return "success";
      }
    }
    Future<TimeTrackingResult> future = myJobManager.getFuture(myJobId);
    // A null future means the job manager no longer knows this id; clearing it stops the page from
    // polling a job that will never answer.
    if (future == null) {
      logger.warn("No future for jobID " + myJobId);
      myJobId = 0;
      return "success";
    }
    try {
      // Waits at most the configured REST async timeout. On success the job is cancelled so the
      // manager can drop it, and the id is cleared. On timeout the id is kept, so "success" is
      // rendered with the same id for the next poll.
      TimeTrackingResult result = future.get(getHelperInternal().getRestAsyncTimeout(), TimeUnit.MILLISECONDS);
      myJobManager.cancel(myJobId);
      myJobId = 0;
      myIssueId = result.issueId;
      myTimeTrackingGraphBean =
        result.bean == null ? null : myTimeTrackingGraphBeanFactory.createBean(result.bean, TimeTrackingGraphBeanFactory.Style.SHORT, this);
      myShowLogAction = result.showLogAction;
      return result.result;
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      logger.warn("Error calculating time tracking data", e.getCause());
      myJobId = 0;
      // failed to calculate
    } catch (ClassCastException e) {
      logger.warn("Incorrect jobID " + myJobId, e);
      myJobId = 0;
    } catch (TimeoutException e) {
      // not finished yet
    }
    return "success";
  }

  @NotNull
  private TimeTrackingResult action0(long structureId, long rowId, long issueId) {
    // Rejects a non-positive structure, a negative row, or a request with neither row nor issue;
    // e.g. structureId 5, rowId 0, issueId 0 gives a bare "success" with no bean, so hasData() is
    // false.
    if (structureId <= 0 || rowId < 0 || rowId == 0 && issueId == 0)
      return new TimeTrackingResult("success");

    if (!getApplicationProperties().getOption("jira.option.timetracking"))
      return new TimeTrackingResult("success");

    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW))
      return new TimeTrackingResult("securitybreach");

    if (myForcedDelay > 0) {
      try {
        logger.info("Sleeping {}ms", myForcedDelay);
        Thread.sleep(myForcedDelay);
      } catch (InterruptedException ignored) {
        logger.warn("Interrupted while sleeping");
      }
    }

    // A row id takes precedence over the issue id: the issue is taken from the row, and a row
    // whose item is not an issue yields no data.
    if (rowId != 0) {
      issueId = extractIssueIdFromRowId(rowId);
      if (issueId == 0)
        return new TimeTrackingResult("success");
    }

    IssueManager issueManager = myHelper.getIssueManager();
    MutableIssue issue = issueManager.getIssueObject(issueId);
    if (issue == null)
      return new TimeTrackingResult("success");
    if (myHelper.getIssueError(issue, false, true) != null)
      return new TimeTrackingResult("success");

    // The forest spec is unsecured; structure view access and issue visibility have already been
    // checked above.
    ForestSpec spec = ForestSpec.unsecuredStructure(structureId);
    // Given only an issue, the first row in forest order that holds it is used, via
    // extractRowIdFromIssueId.
    if (rowId == 0) {
      rowId = extractRowIdFromIssueId(spec, issueId);
      if (rowId == 0)
        return new TimeTrackingResult("success");
    }

    RowValues values = myAttributeService.getAttributeValues(spec, LongArray.create(rowId), ATTRIBUTES);
    // The division by 1000 scales each attribute value before it goes into the bean; e.g. 7200000
    // becomes 7200.
    long original = StructureUtil.nnl(values.get(rowId, CoreAttributeSpecs.TOTAL_ORIGINAL_ESTIMATE)) / 1000;
    long remaining = StructureUtil.nnl(values.get(rowId, CoreAttributeSpecs.TOTAL_REMAINING_ESTIMATE)) / 1000;
    long timeSpent = StructureUtil.nnl(values.get(rowId, CoreAttributeSpecs.TOTAL_TIME_SPENT)) / 1000;

    // When no value is positive no graph is shown.
    if (original <= 0 && remaining <= 0 && timeSpent <= 0)
      return new TimeTrackingResult("success");

    TimeTrackingResult result = new TimeTrackingResult("success");
    result.issueId = issueId;
    result.bean = new AggregateTimeTrackingBean(original, remaining, timeSpent, 0);
    // The log action is offered only when the user holds the permission checked here and the issue
    // is also editable.
    result.showLogAction = hasIssuePermission(20, issue) && issueManager.isEditable(issue);
    return result;
  }

  // Returns 0 both for a missing row, which is logged, and for a row whose item is not an issue.
  private long extractIssueIdFromRowId(long rowId) {
    try {
      StructureRow row = myRowManager.getRow(rowId);
      ItemIdentity itemId = row.getItemId();
      return CoreIdentities.isIssue(itemId) ? itemId.getLongId() : 0;
    } catch (MissingRowException e) {
      logger.warn("time tracking info requested for non-existent row " + rowId);
      return 0;
    }
  }

  // Collects every row that holds the issue, then walks the structure's latest forest in order and
  // returns the first row that is in that set. The result is 0 when no row holds the issue, none
  // is in this forest, or the forest source fails.
  private long extractRowIdFromIssueId(ForestSpec spec, long issueId) {
    assert issueId > 0 : issueId;
    assert !spec.isSecured() : spec; // only for unsecured special cases
    try {
      LongOpenHashSet allRows = new LongOpenHashSet();
      myRowManager.findRows(CoreIdentities.issue(issueId), allRows::add);
      if (allRows.isEmpty()) return 0;
      ForestSource source = myForestService.getForestSource(spec);
      LongList rows = source.getLatest().getForest().getRows();
      for (LongIterator ii : rows) {
        if (allRows.contains(ii.value()))
          return ii.value();
      }
    } catch (StructureException e) {
      logger.warn("cannot get forest source " + spec + " for time tracking page");
    }
    return 0;
  }

  public long getJobId() {
    return myJobId;
  }

  public boolean hasData() {
    return myTimeTrackingGraphBean != null;
  }

  public boolean showAction() {
    // Both the permission flag and a known issue id are needed, so a result without data never
    // shows the action.
    return myShowLogAction && myIssueId > 0;
  }

  public String getIssueIdForAction() {
    // The template gets an empty string rather than "0" when no issue is known.
    return myIssueId == 0 ? "" : String.valueOf(myIssueId);
  }

  public TimeTrackingGraphBean getTimeTrackingGraphBean() {
    return myTimeTrackingGraphBean;
  }

  public boolean isRestAsyncBackoffOverridden() {
    return ((StructurePluginHelperInternal) myHelper).getRestAsyncBackoff() != null;
  }

  public String getRestAsyncBackoff() {
    List<Integer> backoff = ((StructurePluginHelperInternal) myHelper).getRestAsyncBackoff();
    // Joins the overridden backoff values with commas, e.g. [500, 1000] gives "500,1000", or
    // returns an empty string when nothing is overridden.
    return backoff == null ? "" : backoff.stream().map(String::valueOf).collect(Collectors.joining(","));
  }

  private static long getForcedDelay() {
    return Long.getLong("structure.testing.rest.async.forceDelay", 0);
  }

  // Carries a job's outcome back to action(): result is the view name and is always set, while a
  // null bean means there is no time data to draw.
  private static class TimeTrackingResult {
    public String result;
    public AggregateTimeTrackingBean bean;
    public long issueId;
    public boolean showLogAction;

    public TimeTrackingResult(String result) {
      this.result = result;
    }
  }
}
