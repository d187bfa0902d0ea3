/*
 * Builds the JAX-RS responses that REST resources send, and maps Structure errors onto HTTP
 * statuses. Subclasses pass the plugin helper to the constructor and use it for issue-access
 * checks and the availability check; the static builders need no instance. The plain-text helpers
 * all go through error(Status, String...), while the entity helpers go through the errorObject
 * overloads or build the response directly. getErrorStatus is what turns an error's category into
 * a status for the error and errorObject overloads that take a StructureException or
 * StructureError.
 */
package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrorCategory;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResource {
  /**
   * Set up once in the static block below and attached to every response built in this class, so
   * replies carry no-cache and no-store.
   */
  public static final CacheControl NO_CACHE;

  static {
    NO_CACHE = new CacheControl();
    NO_CACHE.setNoCache(true);
    NO_CACHE.setNoStore(true);
  }

  protected static final Logger logger = LoggerFactory.getLogger(AbstractResource.class);
  protected static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * Computed once in the constructor and returned by toString, giving each resource instance a
   * stable label in logs.
   */
  private final String myName;
  protected final StructurePluginHelper myHelper;

  public AbstractResource(StructurePluginHelper helper) {
    myHelper = helper;
    String name = getClass().getName();
    // For example, com.x.FooResource with identity hash 12345 becomes "FooResource@12345"; a name
    // with no dot is kept whole.
    int dotIndex = name.lastIndexOf('.');
    if (dotIndex >= 0) name = name.substring(dotIndex + 1);
    myName = name + "@" + System.identityHashCode(this);
  }

  /**
   * Checks whether current user can list users. (Administer global permission or User picker permission)
   *
   * @return true if current user can list users
   */
  protected static boolean canBrowseUsers(GlobalPermissionManager permissionManager) {
    ApplicationUser user = StructureAuth.getUser();
    // Either permission is enough; ADMINISTER is checked first, so USER_PICKER is only consulted
    // for non-admins.
    return permissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user) ||
      permissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, user);
  }

  /**
   * Final, so every subclass reports the same name@hash label computed in the constructor.
   */
  @Override
  public final String toString() {
    return myName;
  }

  protected String createRequestHash() {
    // Long.hashCode XORs the high and low 32 bits of the millisecond time, and the next line folds
    // the high 16 bits into the low 16 and masks to 0..0xFFFF. For example, hash 0x00010002 gives
    // 0x00010002 ^ 0x00000001 = 0x00010003, masked to 0x0003, formatted as "0003". Calls in the
    // same millisecond get the same value.
    int hash = new Long(System.currentTimeMillis()).hashCode();
    int shortHash = (hash ^ (hash >> 16)) & 0xFFFF;
    return String.format("%04X", shortHash);
  }

  protected StructureError getIssueError(long issueId, boolean checkEdit) {
    return myHelper.getIssueError(issueId, checkEdit);
  }

  protected StructureError getIssueError(Issue issue, boolean checkEdit) {
    return myHelper.getIssueError(issue, checkEdit);
  }

  public static Response serverError(String... errors) {
    return error(Response.Status.INTERNAL_SERVER_ERROR, errors);
  }

  public static Response forbidden(String... errors) {
    return error(Response.Status.FORBIDDEN, errors);
  }

  public static Response unauthorized() {
    return error(Response.Status.UNAUTHORIZED);
  }

  public static Response badRequest(String... errors) {
    return error(Response.Status.BAD_REQUEST, errors);
  }


  public static Response badRequestWithEntity(Object reply) {
    return Response.status(Response.Status.BAD_REQUEST).cacheControl(NO_CACHE).entity(reply).build();
  }

  /**
   * With no messages the response has no body and no content type. With messages they are joined
   * by newlines as text/plain, so ("a", "b") sends "a\nb".
   */
  public static Response error(Response.Status status, String... errors) {
    Response.ResponseBuilder responseBuilder = Response.status(status).cacheControl(NO_CACHE);
    if (errors.length > 0)
      responseBuilder.type(MediaType.TEXT_PLAIN_TYPE).entity(StringUtils.join(errors, '\n'));
    return responseBuilder.build();
  }

  /**
   * Status comes from the exception's error category and the body is the exception's message.
   */
  public static Response error(StructureException e) {
    return error(getErrorStatus(e.getError()), e.getMessage());
  }

  public static Response error(StructureError e, String... messages) {
    return error(getErrorStatus(e), messages);
  }


  public static Response errorObject(StructureException e) {
    return errorObject(e, getErrorStatus(e.getError()));
  }

  /**
   * Categories are tested in order NOT_FOUND, NO_PERMISSION, INVALID_INPUT and the first match
   * wins; any other error becomes 500.
   */
  private static Response.Status getErrorStatus(StructureError error) {
    Response.Status status;
    if (error.is(StructureErrorCategory.NOT_FOUND))
      status = Response.Status.NOT_FOUND;
    else if (error.is(StructureErrorCategory.NO_PERMISSION))
      status = Response.Status.FORBIDDEN;
    else if (error.is(StructureErrorCategory.INVALID_INPUT))
      status = Response.Status.BAD_REQUEST;
    else
      status = Response.Status.INTERNAL_SERVER_ERROR;
    return status;
  }

  public static Response errorObject(StructureException e, Response.Status status) {
    return errorObject(RestStructureError.structureException(e), status);
  }

  public static Response errorObject(RestStructureError e, Response.Status status) {
    return Response.status(status).entity(e).cacheControl(NO_CACHE).build();
  }

  public static Response errorObject(List<?> errorMessages, Response.Status status) {
    return Response.status(status).entity(errorMessages).cacheControl(NO_CACHE).build();
  }

  public static Response fromInvalidGetProjectResult(ProjectService.GetProjectResult projectResult) {
    // The status comes from the most severe reason in the result's error collection, and the
    // messages are copied into a list sent as the entity.
    ErrorCollection.Reason worstReason = ErrorCollection.Reason.getWorstReason(projectResult.getErrorCollection().getReasons());
    Response.Status status = Response.Status.fromStatusCode(worstReason.getHttpStatusCode());
    List<String> messages = new ArrayList<>(projectResult.getErrorCollection().getErrorMessages());
    return errorObject(messages, status);
  }

  public static Response serviceUnavailable() {
    return Response.status(Response.Status.SERVICE_UNAVAILABLE).cacheControl(NO_CACHE).build();
  }

  public static Response ok(Object entity) {
    return Response.ok(entity).cacheControl(NO_CACHE).build();
  }

  public static Response noContent() {
    // Answers 200 with the RestEmpty.EMPTY entity rather than a 204 status.
    return Response.ok(RestEmpty.EMPTY).cacheControl(NO_CACHE).build();
  }

  public static Response response(Response.Status status, Object reply) {
    // The 200 set by ok is replaced by the given status, keeping the entity.
    return Response.ok(reply).status(status).cacheControl(NO_CACHE).build();
  }

  public boolean isStructureAvailableToUser() {
    return myHelper.isStructureAvailableToCurrentUser();
  }

  public static Response permissionViolation() {
    return forbidden("permission violation");
  }

  public static Response permissionViolationObject() {
    // Same meaning as permissionViolation, but sent as a RestStructureError entity instead of
    // plain text.
    return errorObject(RestStructureError.text("Permission violation"), Response.Status.FORBIDDEN);
  }

  public static Response featureDenied() {
    return forbidden("feature denied by the current license");
  }
}
