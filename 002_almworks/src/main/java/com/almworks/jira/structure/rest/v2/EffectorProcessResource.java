/*
 * Serves REST endpoints for effector processes: reading status, cancelling, resuming, undoing and
 * acknowledging them, and paging through a process's effect records, its preview effects or the
 * list of processes. Most endpoints look a process up by id in the effector process manager and
 * turn the result into REST data through two serializers built once in the constructor. The paging
 * endpoints follow one pattern. validateRequest checks startAt and maxResults, the full list is
 * fetched and optionally filtered, getPage cuts out the requested slice, and
 * createPaginationResponse wraps it with the total. The endpoints that wait act only when the
 * process is in an allowed status, then report its state after a short pause.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.process.EffectRecord;
import com.almworks.jira.structure.api.effector.process.EffectorPreview;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.effector.process.EffectorProcessManager;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.WarningEffectProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestEffectRecord;
import com.almworks.jira.structure.rest.v2.data.RestEffectorProcess;
import com.almworks.jira.structure.rest.v2.data.RestEffectorProcessStatus;
import com.almworks.jira.structure.rest.v2.data.RestPaginationRequest;
import com.almworks.jira.structure.rest.v2.data.RestPaginationResponse;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.functions.ConsumerE;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.RestEmpty;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/effectorProcess")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class EffectorProcessResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(EffectorProcessResource.class);
  /**
   * Matches keys such as "MEMO:7" or "PT:42": an upper-case MEMO or PT prefix, a colon and a
   * positive number without leading zeros. "PT:042", "pt:42" and "PT:0" do not match.
   */
  private static final Pattern GENERIC_ITEM_PATTERN = Pattern.compile("^(MEMO|PT):([1-9][0-9]*)$");

  /**
   * The statuses in which cancelAndWait still calls cancel; in any other status it only returns
   * the process as it is.
   */
  private static final Set<EffectorProcess.Status> CANCELABLE_STATUSES = EnumSet.of(
      EffectorProcess.Status.PENDING,
      EffectorProcess.Status.CALCULATING,
      EffectorProcess.Status.CALCULATED,
      EffectorProcess.Status.QUEUED,
      EffectorProcess.Status.IN_PROGRESS
  );

  /**
   * resume acts only on a process whose apply was interrupted.
   */
  private static final Set<EffectorProcess.Status> RESUMABLE_STATUSES = EnumSet.of(
      EffectorProcess.Status.APPLY_INTERRUPTED
  );

  private final EffectorProcessManager myEffectorProcessManager;
  private final ExtensionService myExtensionService;
  private final ProcessHandleManager myProcessHandleManager;
  private final EffectRecordsSerializer myRecordsSerializer;
  private final EffectorProcessSerializer myProcessSerializer;

  public EffectorProcessResource(StructurePluginHelper helper, EffectorProcessManager effectorProcessManager,
    ExtensionService extensionService, StructureAttributeService attributeService,
    ProcessHandleManager processHandleManager, DateTimeFormatterFactory formatterFactory,
    StructureManager structureManager, ItemResolver itemResolver)
  {
    super(helper);
    myEffectorProcessManager = effectorProcessManager;
    myExtensionService = extensionService;
    myProcessHandleManager = processHandleManager;
    myRecordsSerializer = new EffectRecordsSerializer(extensionService, attributeService, itemResolver);
    // The date formatter is created once here, from the user logged in at construction time, with
    // the complete style, and is then reused by the process serializer.
    DateTimeFormatter formatter = formatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.COMPLETE);
    myProcessSerializer = new EffectorProcessSerializer(formatter, myProcessHandleManager, structureManager, extensionService, helper);
  }

  @GET
  @Path("/{processId}/status/")
  public Response getStatus(@PathParam("processId") long processId) throws StructureException {
    // The process handle id stored on the process gives the progress and the cancel flag. A
    // process whose handle cannot be found is reported as a generic error rather than as a partial
    // status.
    EffectorProcess process = myEffectorProcessManager.getProcess(processId);
    ProcessHandle handle = (ProcessHandle) myProcessHandleManager.getInfo(process.getProcessHandleId());
    if (handle == null) {
      String errorMessage = String.format("Cannot find process handle #%s", process.getProcessHandleId());
      throw StructureErrors.GENERIC_ERROR.withMessage(errorMessage);
    }
    return ok(new RestEffectorProcessStatus(process.getStatus(), handle.getPercentComplete(), handle.isCancelled()));
  }

  @POST
  @Path("/{processId}/cancel/")
  public Response cancel(@PathParam("processId") long processId) throws StructureException {
    // Unlike cancelAndWait, this calls cancel whatever the process's status is, and it returns an
    // empty body without reading the process again.
    myEffectorProcessManager.cancel(processId);
    return ok(RestEmpty.EMPTY);
  }

  @POST
  @Path("/{processId}/cancelAndWait/")
  public Response cancelAndWait(@PathParam("processId") long processId) throws StructureException {
    return updateProcess(processId, CANCELABLE_STATUSES, myEffectorProcessManager::cancel);
  }

  @POST
  @Path("/{processId}/resume/")
  public Response resume(@PathParam("processId") long processId) throws StructureException {
    return updateProcess(processId, RESUMABLE_STATUSES, myEffectorProcessManager::resumeInterrupted);
  }

  /**
   * Shared by cancelAndWait and resume. If the current status is not in allowedStatuses, the
   * process is returned unchanged and code is not called. Otherwise code runs, the thread pauses
   * about half a second, and the process is read again so the response shows the status the action
   * led to.
   */
  private Response updateProcess(long processId, Set<EffectorProcess.Status> allowedStatuses,
    ConsumerE<Long, StructureException> code)
    throws StructureException
  {
    EffectorProcess process = myEffectorProcessManager.getProcess(processId);
    if (!allowedStatuses.contains(process.getStatus())) {
      return ok(myProcessSerializer.createRestProcess(process));
    }
    code.accept(processId);
    shortSleep();
    return ok(myProcessSerializer.createRestProcess(myEffectorProcessManager.getProcess(processId)));
  }

  private void shortSleep() {
    final long interval = 500L;
    try {
      Thread.sleep(interval);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the caller's thread still sees the interruption; the pause
      // ends early and the process is read again sooner.
      Thread.currentThread().interrupt();
    }
  }

  @POST
  @Path("/{processId}/undo/")
  public Response undo(@PathParam("processId") long processId) {
    try {
      // A StructureException is turned into an error response here rather than thrown, unlike most
      // other endpoints in this resource.
      return ok(myEffectorProcessManager.startUndoProcess(processId, null));
    } catch (StructureException ex) {
      return errorObject(ex);
    }
  }

  @POST
  @Path("/{processId}/records/")
  public Response findRecords(@PathParam("processId") long processId, RestPaginationRequest request)
      throws ErrorResponseException, StructureException {
    validateRequest(request);
    // Filtering runs before paging, so total is the number of records left after the itemKey
    // filter; the error count is always 0 for records.
    List<EffectRecord> records = filterRecords(myEffectorProcessManager.getEffectRecords(processId), request.params);
    List<RestEffectRecord> restRecords = myRecordsSerializer.createRestAppliedRecords(getPage(records, request));
    return ok(createPaginationResponse(request, restRecords, records.size(), 0));
  }

  @POST
  @Path("/{processId}/preview/")
  public Response findPreview(@PathParam("processId") long processId, RestPaginationRequest request)
      throws ErrorResponseException, StructureException {
    validateRequest(request);
    EffectorProcess process = myEffectorProcessManager.getProcess(processId);
    EffectorPreview preview = process.getEffectorPreview();
    if (preview == null) {
      return error(Response.Status.NOT_FOUND, "No preview found");
    }
    List<StoredEffect> effects = preview.getPreviewEffects();
    List<RestEffectRecord> restRecords =
        myRecordsSerializer.createRestPreviewRecords(getPage(effects, request), request.startAt, processId);
    // Errors are counted over all preview effects, not only over the returned page.
    return ok(createPaginationResponse(request, restRecords, effects.size(), countErrors(effects)));
  }

  /**
   * An effect counts as an error if it is a warning, or if its module key has no registered effect
   * provider. The stream count is a long and is narrowed through Util.toInt.
   */
  private int countErrors(List<StoredEffect> effects) {
    final ExtensionService.StructureEffectProviders providers = myExtensionService.getStructureEffectProviders();
    final Predicate<StoredEffect> isError =
        se -> WarningEffectProvider.isWarning(se) || providers.getEffectProvider(se.getModuleKey()) == null;
    return Util.toInt(effects.stream().filter(isError).count());
  }

  @POST
  @Path("/list/")
  public Response getProcesses(RestPaginationRequest request)
    throws ErrorResponseException
  {
    validateRequest(request);
    // When the request has no params an empty map is used; otherwise the request's own map is the
    // one changed below.
    Map<String, String> params = Optional.ofNullable(request.params).orElse(new HashMap<>());
    ApplicationUser user = myHelper.getUser();
    // Anonymous callers, and users without a key, get a 404.
    if (user == null || user.getKey() == null) {
      return error(Response.Status.NOT_FOUND);
    }
    // Non-admins see only their own processes, because their key replaces any user filter the
    // client sent. Admins keep whatever user param was given, or none.
    if (!myHelper.isAdmin(user)) {
      params.put("user", user.getKey());
    }
    List<EffectorProcess> processes = findProcesses(params);
    List<RestEffectorProcess> restProcesses = myProcessSerializer.createRestProcesses(processes);
    return ok(createPaginationResponse(request, getPage(restProcesses, request), restProcesses.size(), 0));
  }

  /**
   * maxResults of -1 means no limit. startAt beyond the list size is not checked here, and
   * getPage returns an empty page for it.
   */
  private void validateRequest(RestPaginationRequest request) throws ErrorResponseException {
    if (request.startAt < 0) {
      throw new ErrorResponseException(badRequest("'startAt' cannot be negative"));
    }
    if (request.maxResults < -1) {
      throw new ErrorResponseException(badRequest("invalid 'maxResults' value"));
    }
  }

  /**
   * Builds the three filters from string params: the user by key, the status by enum name through
   * getStatus, and the structure id through StructureUtil.lvn. The manager then does the search.
   */
  private List<EffectorProcess> findProcesses(Map<String, String> params) {
    ApplicationUser user = JiraUsers.byKey(params.get("user"));
    EffectorProcess.Status status = getStatus(params.get("status"));
    Long structureId = StructureUtil.lvn(params.get("structure"));
    return myEffectorProcessManager.findProcesses(user, status, structureId);
  }

  /**
   * Returns null for a missing value or for a name that is not an exact Status constant, such as
   * "queued" instead of "QUEUED", so bad input is passed on as null instead of failing the
   * request.
   */
  private EffectorProcess.Status getStatus(String value) {
    if (value != null) {
      try {
        return EffectorProcess.Status.valueOf(value);
      } catch (IllegalArgumentException e) {
        // ignore
      }
    }
    return null;
  }

  /**
   * Returns a subList view of elements. With 10 elements, startAt 8 and maxResults 5 give indexes
   * 8 to 10, so two elements; startAt 12 clamps both ends to 10 and gives an empty page.
   * maxResults -1 becomes Integer.MAX_VALUE, and the sum is done in long so that startAt plus it
   * cannot overflow.
   */
  private <T> List<T> getPage(List<T> elements, RestPaginationRequest request) {
    int maxResults = request.maxResults == -1 ? Integer.MAX_VALUE : request.maxResults;
    int startAt = Math.min(request.startAt, elements.size());
    int endAt = (int) Math.min((long) request.startAt + maxResults, elements.size());
    return elements.subList(startAt, endAt);
  }

  private <T> RestPaginationResponse<T> createPaginationResponse(RestPaginationRequest request, List<T> items,
    int total, int errors)
  {
    RestPaginationResponse<T> response = new RestPaginationResponse<>();
    response.items = items;
    response.pagination = new RestPaginationResponse.Pagination();
    // startAt and maxResults are echoed as the client sent them, so -1 and an offset past the end
    // come back unchanged.
    response.pagination.maxResults = request.maxResults;
    response.pagination.startAt = request.startAt;
    response.pagination.total = total;
    response.pagination.errors = errors;
    return response;
  }

  @NotNull
  private List<EffectRecord> filterRecords(List<EffectRecord> records, Map<String, String> params) {
    // No params or no itemKey means no filtering, but an itemKey that matches nothing gives an
    // empty list rather than all records.
    if (params == null) {
      return records;
    }
    String itemKey = params.get("itemKey");
    if (itemKey != null) {
      // A hyphen after the first character marks a Jira issue key; the key is trimmed and
      // upper-cased, so " proj-12" is looked up as "PROJ-12".
      if (itemKey.indexOf("-") > 0) {
        // by JIRA issue key
        Issue issue = myHelper.getIssueManager().getIssueObject(itemKey.trim().toUpperCase(Locale.US));
        if (issue == null) {
          return Collections.emptyList();
        }
        return filterRecordsByItemId(records, CoreIdentities.issue(issue));
      }
      Matcher matcher = GENERIC_ITEM_PATTERN.matcher(itemKey.trim());
      // Group 1 is lower-cased to choose the identity kind and group 2 is the numeric id, so
      // "PT:42" selects planning task 42.
      if (matcher.find()) {
        String type = matcher.group(1).toLowerCase(Locale.US);
        long id = Long.parseLong(matcher.group(2));
        if ("memo".equals(type)) {
          return filterRecordsByItemId(records, CoreIdentities.memo(id));
        } else if ("pt".equals(type)) {
          return filterRecordsByItemId(records, CoreIdentities.planningTask(id));
        }
      }
      return Collections.emptyList();
    }
    return records;
  }

  @NotNull
  private List<EffectRecord> filterRecordsByItemId(List<EffectRecord> records, ItemIdentity itemId) {
    return itemId != null ? records.stream().filter(r -> r.getAffectedItems().contains(itemId)).collect(Collectors.toList())
        : Collections.emptyList();
  }

  @POST
  @Path("/acknowledge")
  public Response acknowledgeMany(List<Long> ids) {
    if (ids != null) {
      for (Long id : ids) {
        if (id != null) {
          try {
            myEffectorProcessManager.acknowledgeFinished(id);
          } catch (StructureException e) {
            logger.warn("Error acknowledging process #{}: {}", id, e.getProblemDetails());
          }
        }
      }
    }
    return noContent();
  }
}
