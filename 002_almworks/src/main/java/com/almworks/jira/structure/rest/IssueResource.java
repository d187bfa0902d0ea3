/*
 * Exposes REST endpoints that update an existing issue from JSON and create a new one. The update
 * path checks permission and license, parses the body and loads the issue. It builds input
 * parameters that keep unspecified values, then patches time tracking so a single estimate can
 * change alone. After validating and applying the update, it may report an explicit change event
 * for the Epic Link field and may test whether the issue still matches a given search. It returns
 * a result object with the new data version. Creation is handed to a fresh CreateIssueOp per
 * request.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.rest.data.RestIssueUpdateResult;
import com.almworks.jira.structure.services.IssueDataTracker;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureSearchService;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/issue")
@Produces({"application/json", "application/xml"})
@Consumes({"application/json", "application/xml"})
public class IssueResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(IssueResource.class);

  private final IssueService myIssueService;
  private final IssueDataTracker myDataTracker;
  private final FieldManager myFieldManager;
  private final StructureSearchService myStructureSearchService;
  private final GreenHopperIntegration myAgileIntegration;
  private final IssueEventBridge myEventBridge;

  public IssueResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, StructurePluginHelper structureHelper, StructureManager structureManager,
    IssueService issueService, IssueDataTracker dataTracker, FieldManager fieldManager,
    StructureLicenseManager licenseManager, StructureSearchService structureSearchService,
    GreenHopperIntegration agileIntegration, IssueEventBridge eventBridge)
  {
    super(issueManager, authenticationContext, permissionManager, structureHelper, structureManager, licenseManager);
    myIssueService = issueService;
    myDataTracker = dataTracker;
    myFieldManager = fieldManager;
    myStructureSearchService = structureSearchService;
    myAgileIntegration = agileIntegration;
    myEventBridge = eventBridge;
  }

  // Validation and update failures come back with an OK status, success=false and the errors. Only
  // a missing issue (404), bad JSON (400), a server error or an ErrorResponseException produce a
  // non-OK status.
  @POST
  @Path("{id}/update")
  public Response updateIssue(@PathParam("id") long id, Reader jsonContent) {
    if (!isStructureAvailableToUser()) return permissionViolation();
    if (!isStructureLicensed()) return featureDenied();
    JSONRequest rq = JSONRequest.parse(jsonContent);
    if (logger.isInfoEnabled())
      logger.info("/issue/" + id + "/update POST " + rq.getInput());
    try {
      JSONObject object = rq.getObject();
      // A body that did not parse to an object returns the parser's own error response.
      if (object == null)
        return rq.getError();
      User user = myAuthenticationContext.getLoggedInUser();
      MutableIssue issue = myIssueManager.getIssueObject(id);
      if (issue == null) {
        logger.warn("cannot get issue with id " + id);
        return error(Response.Status.NOT_FOUND, "cannot find issue with id " + id);
      }
      // An issue that fails the helper's check is rejected with that error as the response status.
      StructureError error = getIssueError(issue, true);
      if (error != null)
        return error(error, "cannot update issue " + id + ", code " + error);
      JSONObject update = object.getJSONObject("issue");
      // The "search" member is optional; without it no search result is reported.
      SearchUpdateParameters searchUpdate = object.has("search") ? SearchUpdateParameters.fromJSON(object.getJSONObject("search")) : null;

      Map<String, String[]> inputDataMap = RestUtil.getInputDataMap(update);

      IssueInputParameters  params = myIssueService.newIssueInputParameters(inputDataMap);

      // keep existing values for parameters that are not provided, so only the given time tracking values change
      params.setRetainExistingValuesWhenParameterNotProvided(true);
      // Must follow the retain flag and precede validateUpdate, because validation reads these
      // parameters.
      adjustTimeTrackingParams(params, issue);

      IssueService.UpdateValidationResult vr = myIssueService.validateUpdate(user, id, params);
      RestIssueUpdateResult r = new RestIssueUpdateResult();
      r.success = vr.isValid();
      if (!r.success) {
        r.setErrors(vr.getErrorCollection());
        return ok(r);
      }
      // Any throwable from the update becomes a server error carrying its text.
      try {
        IssueService.IssueResult ur = myIssueService.update(user, vr);
        r.success = ur.isValid();
        if (!r.success) {
          r.setErrors(ur.getErrorCollection());
          return ok(r);
        }

        String epicLinkField = myAgileIntegration.getEpicLinkFieldId();
        if (epicLinkField != null && inputDataMap.containsKey(epicLinkField))
          // report the update explicitly when the Epic Link field was changed
          myEventBridge.reportEvent(new IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, id, null));
      } catch(Throwable e)  {
        return serverError(e.toString());
      }
      // searchResult stays unset unless a non-empty search was given and filtering returned a
      // list; it is true when the updated issue remains in that list.
      if (searchUpdate != null && !searchUpdate.isEmpty()) {
        LongList l = searchUpdate.getFilteredIssuesSorted(LongArray.create(id), myStructureSearchService);
        if (l != null)
          r.searchResult = l.contains(id);
      }
      r.newDataVersion = CreateIssueOp.getValidNewDataVersion(id, myDataTracker);
      return ok(r);
    } catch (ErrorResponseException e) {
      return e.getResponse();
    } catch (JSONException e) {
      return error(Response.Status.BAD_REQUEST, "error (" + e.getMessage() + ") : (" + rq.getInput() + ")");
    }
  }

  // When only one of the two estimates is supplied, the other is filled with the issue's current
  // display value so it is not cleared. For example, a request with only original estimate "2h" on
  // an issue whose remaining estimate is "1h" gets remaining "1h" added. When neither estimate is
  // supplied, nothing is changed.
  private void adjustTimeTrackingParams(IssueInputParameters params, MutableIssue issue) {
    Map<String, String[]> actionParameters = params.getActionParameters();
    final boolean hasOriginalEstimate = actionParameters.containsKey("timetracking_originalestimate");
    final boolean hasRemainingEstimate = actionParameters.containsKey("timetracking_remainingestimate");
    if (hasOriginalEstimate || hasRemainingEstimate) {
      // make sure the timetracking parameter is present
      if (!actionParameters.containsKey("timetracking")) {
        // An empty array is added only to ensure the key is present, so a time tracking parameter
        // exists for the supplied estimates.
        actionParameters.put("timetracking", new String[0]);
      }

      if (!hasOriginalEstimate || !hasRemainingEstimate) {
        // one of the fields is present, for the other one we set the current value so it does not change
        OrderableField field = myFieldManager.getOrderableField("timetracking");
        if (field != null) {
          // Raw map filled by the field with the issue's current values, keyed by field id.
          HashMap fvh = new HashMap();
          field.populateFromIssue(fvh, issue);
          String keepField = hasOriginalEstimate ? "timetracking_remainingestimate" : "timetracking_originalestimate";
          Object value = fvh.get("timetracking");
          // If the field produced no TimeTrackingValue, the missing estimate is left unset.
          if (value instanceof TimeTrackingSystemField.TimeTrackingValue) {
            TimeTrackingSystemField.TimeTrackingValue ttv = (TimeTrackingSystemField.TimeTrackingValue) value;
            String s = hasOriginalEstimate ? ttv.getRemainingEstimateDisplayValue() : ttv.getOriginalEstimateDisplayValue();
            actionParameters.put(keepField, new String[] {s});
          }
        }
      }
    }
  }

  // Each request gets its own CreateIssueOp instance, fed the body and processed. An
  // ErrorResponseException is logged and its response returned.
  @POST
  @Path("/create")
  public Response createIssue(Reader jsonContent) {
    if (!isStructureAvailableToUser()) return permissionViolation();
    if (!isStructureLicensed()) return featureDenied();
    try {
      CreateIssueOp op = myHelper.instantiate(CreateIssueOp.class);
      op.setInput(jsonContent);
      if (logger.isInfoEnabled())
        logger.info("/issue/create POST " + op.getInputString());
      Response r = op.process();
      if (logger.isInfoEnabled())
        logger.info("/issue/create: reply " + RestUtil.toString(r));
      return r;
    } catch (ErrorResponseException e) {
      logger.warn("failed", e);
      return e.getResponse();
    }
  }
}
