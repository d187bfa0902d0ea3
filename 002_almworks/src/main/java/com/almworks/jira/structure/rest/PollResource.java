/*
 * Answers a client's periodic poll with what changed since the versions it reports: issue data
 * changes after a data version, forest changes of one structure after a base version, newer
 * history entries, changed issues of that structure that are now resolved, and which changed or
 * added issues match the client's search. Each part is filled in only when its parameters are
 * present and usable. A failure in one part mostly leaves that part empty instead of failing the
 * whole poll.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.util.SortedLongListIntersectionIterator;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.history.ForestVersion;
import com.almworks.jira.structure.history.HistoryUtil;
import com.almworks.jira.structure.rest.data.RestDataUpdate;
import com.almworks.jira.structure.rest.data.RestForestHistory;
import com.almworks.jira.structure.rest.data.RestPollResult;
import com.almworks.jira.structure.rest.data.TransferFormat;
import com.almworks.jira.structure.services.BackendBasedStructureManager;
import com.almworks.jira.structure.services.IssueDataTracker;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureSearchService;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/poll")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class PollResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(PollResource.class);
  private final IssueDataTracker myDataTracker;
  private final StructureSyncManager mySyncManager;
  private final StructureSearchService myStructureSearchService;

  public PollResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
    IssueDataTracker dataTracker, StructureSyncManager syncManager, StructureLicenseManager licenseManager,
    StructureSearchService structureSearchService)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    myDataTracker = dataTracker;
    mySyncManager = syncManager;
    myStructureSearchService = structureSearchService;
  }

  @GET
  public Response poll(
    @QueryParam("data") Long dataVersion,
    @QueryParam("sid") Long structureId,
    @QueryParam("base") Long structureVersion,
    @QueryParam("root") Long root, // used for update building
    @QueryParam("markResolved") Boolean markResolved,
    @QueryParam("hver") Integer historyCurrent,
    @QueryParam("htop") Integer historyLatest,
    @QueryParam("search") String searchType,
    @QueryParam("q") String searchQuery,
    @QueryParam("scope") String scopeJQL)
  {
    try {
      // the resource is anonymous, so perform auth here
      if (!isStructureAvailableToUser())
        return permissionViolation();

      if (logger.isTraceEnabled())
        logger.trace(this + ": GET /poll data=" + dataVersion + " sid=" + structureId + " base=" + structureVersion + " root=" + root + " " +
          "markResolved=" + markResolved);

      User user = myHelper.getUser();
      RestPollResult r = new RestPollResult();
      IssueDataTracker.DataUpdate dataUpdate = null;
      // A missing data version, or one of zero or less, asks for no data update; getUpdate may
      // also return null, which leaves r.data unset.
      if (dataVersion != null && dataVersion > 0) {
        dataUpdate = myDataTracker.getUpdate(dataVersion);
        if (dataUpdate != null)
          r.data = RestDataUpdate.fromDataUpdate(dataUpdate);
      }

      Structure structure = null;
      if (structureId != null && structureId > 0) {
        // A failed lookup is swallowed: structure stays null, and the forest, history, resolved
        // and search sections below are all skipped.
        try {
          structure = myStructureManager.getStructure(structureId, user, PermissionLevel.VIEW, false);
        } catch (StructureException e) {
        }
      }
      ForestUpdateBuilder forestUpdate = null;
      // Needs a readable structure and the client's base version. A StructureException during
      // build leaves r.forest unset, while forestUpdate itself stays non-null.
      if (structure != null && structureVersion != null) {
        forestUpdate = new ForestUpdateBuilder(myStructureManager, myHelper);
        try {
          forestUpdate.build(Util.nnl(structureId), Util.nnl(structureVersion), Util.nnl(root));
          r.forest = forestUpdate.getResponseEntity();
        } catch (StructureException ignore) {
        }
      }

      // History is sent only when the client's latest known version is behind the current forest
      // version, and it is built from the next version on; for example, htop=7 with a latest
      // version of 9 builds from 8.
      if (structure != null && historyLatest != null) {
        long latest = myStructureManager.getForestVersion(structureId, null, true);
        if (historyLatest < latest) {
          ForestHistoryBuilder builder = new ForestHistoryBuilder(myStructureManager, myHelper, mySyncManager);
          builder.build(structureId, historyLatest + 1, null, null, null);
          // A builder with errors, or a result with no versions, leaves r.history unset, so the
          // poll can still count as empty.
          if (!builder.hasErrors()) {
            RestForestHistory history = builder.getResponseEntity();
            if (history != null && history.versions != null && !history.versions.isEmpty())
              r.history = history;
          }
        }
      }

      // Runs only for an incremental data update, whose sorted changed-issue list is intersected
      // below with the structure's issues.
      if (Boolean.TRUE.equals(markResolved)
        && dataUpdate != null && !dataUpdate.isFullUpdateRequired() && structure != null)
      {
        LongList issuesSorted = dataUpdate.getChangedIssuesSorted();
        LongArray structureIssues = null;
        try {
          // Without hver the current forest is used. With hver, the forest at that history version
          // is used; only a BackendBasedStructureManager can provide it, and otherwise
          // structureIssues stays null and this section is skipped.
          if (historyCurrent == null) {
            structureIssues = new LongArray(structure.getForest(null, true).getIssues());
          } else if (myStructureManager instanceof BackendBasedStructureManager) {
            ForestVersion version = ((BackendBasedStructureManager) myStructureManager).getForestVersion(structureId, historyCurrent, null, true);
            structureIssues = HistoryUtil.getAllPresentedIssues(version);
          }
        } catch (StructureException ignored) {
        }
        if (structureIssues != null) {
          // The intersection iterator needs both inputs sorted, so the structure list is sorted
          // here; for example, changed [3,5,9] and structure [9,4,5] give [5,9].
          structureIssues.sort();
          LongArray changedStructureIssues =
            new LongArray(new SortedLongListIntersectionIterator(issuesSorted.iterator(), structureIssues.iterator()));
          try {
            LongArray resolvedIssues = new LongArray();
            // Only the changed structure issues are checked against the resolved query. A search
            // failure is logged and leaves r.resolvedInForest unset.
            myHelper.matchIssuesSorted(changedStructureIssues, user, myHelper.getResolvedQuery(), true, false, resolvedIssues);
            resolvedIssues.sort();
            r.resolvedInForest = TransferFormat.encodeSortedIdsArray(resolvedIssues);
          } catch (SearchException e) {
            logger.warn(this + ": cannot search for resolved issues", e);
          }
        }
      }

      // If either update is full, the search filtering below is skipped; it runs only on
      // incremental changes.
      boolean fullDataUpdate = dataUpdate != null && dataUpdate.isFullUpdateRequired();
      boolean fullForestUpdate = forestUpdate != null && forestUpdate.isFullUpdate();

      boolean hasDataUpdate = dataUpdate != null;
      boolean hasForestUpdate = forestUpdate != null && !forestUpdate.isEmpty();
      if (searchType != null && structure != null && !fullDataUpdate && !fullForestUpdate && (hasDataUpdate || hasForestUpdate)) {
        // Targets are the changed issues plus the issues added to the forest, sorted and
        // deduplicated; for example, changed [2,7] and added [7,4] give [2,4,7].
        LongArray targetIssues = new LongArray();
        if (hasDataUpdate)
          targetIssues.addAll(dataUpdate.getChangedIssuesSorted());
        if (hasForestUpdate)
          forestUpdate.collectAddedIssues(targetIssues);
        targetIssues.sortUnique();
        if(!targetIssues.isEmpty()){
          SearchUpdateParameters params = SearchUpdateParameters.fromQueryParams(searchType, searchQuery, scopeJQL);
          // Only these issues are rechecked against the client's search, limited by the optional
          // scope JQL; a null result leaves r.searchResult unset.
          LongList issues = params.getFilteredIssuesSorted(targetIssues, myStructureSearchService);
          if (issues != null) {
            r.searchResult = TransferFormat.encodeSortedIdsArray(issues);
          }
        }
      }

      // A searchResult or resolvedInForest alone does not make a poll non-empty; only data, forest
      // or history changes do.
      if (r.data == null && r.forest == null && r.history == null)
        r.empty = Boolean.TRUE;

      return ok(r);
    } catch (StructureStoppedException e) {
      RestPollResult r = new RestPollResult();
      r.empty = true;
      return ok(r);
    }
  }
}
