/*
 * Base class for the REST resources. It holds the Jira and plugin services that subclasses share
 * and names each instance for logging. It also provides static builders that attach a shared
 * no-cache, no-store policy to every response. Error helpers map a structure error to 404, 403 or
 * 500, either as plain text joined by newlines or as a serialized error object. Permission helpers
 * decide whether a user may see other users.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.rest.data.RestEmpty;
import com.almworks.jira.structure.rest.data.RestStructureError;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;

import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResource {
  protected static final Logger logger = LoggerFactory.getLogger(AbstractResource.class);
  /**
   * One CacheControl instance is shared by every response helper here, so anything set on it
   * applies to all replies.
   */
  protected static final CacheControl NO_CACHE = new CacheControl();
  static {
    NO_CACHE.setNoCache(true);
    NO_CACHE.setNoStore(true);
  }

  private final String myName;

  protected final IssueManager myIssueManager;
  protected final PermissionManager myPermissionManager;
  protected final JiraAuthenticationContext myAuthenticationContext;
  protected final StructurePluginHelper myHelper;
  protected final StructureManager myStructureManager;
  protected final StructureLicenseManager myLicenseManager;

  public AbstractResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
          PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
          StructureLicenseManager licenseManager)
  {
    myIssueManager = issueManager;
    myAuthenticationContext = authenticationContext;
    myPermissionManager = permissionManager;
    myHelper = helper;
    myStructureManager = structureManager;
    myLicenseManager = licenseManager;
    // The name is the class name without its package, plus the identity hash, for example
    // "ConfigResource@1a2b3c". The dot check keeps the whole name when the class has no package.
    String name = getClass().getName();
    int lastDot = name.lastIndexOf('.');
    if (lastDot >= 0)
      name = name.substring(lastDot + 1);
    myName = name + "@" + System.identityHashCode(this);
  }

  @Override
  public final String toString() {
    return myName;
  }

  protected String createRequestHash() {
    // Long.hashCode folds the two 32-bit halves of the millisecond time into one int.
    int hash = new Long(System.currentTimeMillis()).hashCode();
    // This folds the upper 16 bits into the lower 16 and keeps only 16 bits. For example, a hash
    // of 0x12345678 gives 0x5678 ^ 0x1234 = 0x444C, formatted as "444C". Two requests in the same
    // millisecond get the same value.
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

  /**
   * Use this method when you need to return an unsuccessful (code 400) reply
   * with an object structure that can be deserialized into Java.
   */
  public static Response badRequestWithEntity(Object reply) {
    return Response.status(Response.Status.BAD_REQUEST).cacheControl(NO_CACHE).entity(reply).build();
  }

  public static Response error(Response.Status status, String... errors) {
    Response.ResponseBuilder rb = Response.status(status).cacheControl(NO_CACHE);
    // With no messages the response has no body and no content type. For example, unauthorized()
    // yields a bare 401.
    if (errors.length > 0) {
      rb.type(MediaType.TEXT_PLAIN_TYPE).entity(StringUtils.join(errors, '\n'));
    }
    return rb.build();
  }

  /**
   * Only permission errors become 403. Every other error, whatever its kind, becomes 500, with the
   * exception message as the text body.
   */
  public static Response error(StructureException e) {
    return error(e.getError().isPermissionError() ? Response.Status.FORBIDDEN : Response.Status.INTERNAL_SERVER_ERROR,
            e.getMessage());
  }

  public static Response error(StructureError e, String... messages) {
    return error(e.isPermissionError() ? Response.Status.FORBIDDEN : Response.Status.INTERNAL_SERVER_ERROR,
            messages);
  }


  public static Response errorObject(StructureException e) {
    StructureError error = e.getError();
    // A missing error is treated as the generic error, so the status checks below always have
    // something to test.
    if (error == null)
      error = StructureError.GENERIC_ERROR;
    // Not-found is tested before permission, so an error flagged as both returns 404.
    return errorObject(e, (error.isNotFoundError() ? Response.Status.NOT_FOUND : (error.isPermissionError() ? Response.Status.FORBIDDEN : Response.Status.INTERNAL_SERVER_ERROR)));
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

  static Response serviceUnavailable() {
    return Response.status(Response.Status.SERVICE_UNAVAILABLE).cacheControl(NO_CACHE).build();
  }

  public static Response ok(Object entity) {
    return Response.ok(entity).cacheControl(NO_CACHE).build();
  }

  public static Response noContent() {
    // Response.ok makes this a 200 with the RestEmpty entity, not a 204.
    return Response.ok(RestEmpty.EMPTY).cacheControl(NO_CACHE).build();
  }

  public static Response response(Response.Status status, Object reply) {
    // Response.ok sets 200 first; status() then replaces it with the given status, keeping the
    // entity.
    return Response.ok(reply).status(status).cacheControl(NO_CACHE).build();
  }

  protected boolean isStructureAvailableToUser() {
    return myHelper.isStructureAvailableToCurrentUser();
  }

  protected boolean isStructureLicensed() {
    return myLicenseManager.isLicensed();
  }

  protected static Response permissionViolation() {
    return forbidden("permission violation");
  }

  protected static Response permissionViolationObject() {
    return errorObject(RestStructureError.text("Permission violation"), Response.Status.FORBIDDEN);
  }

  protected static Response featureDenied() {
    return forbidden("feature denied by the current license");
  }

  protected boolean canDiscoverPermissionSubject(User user, PermissionSubject subject) {
    // A user can always discover a subject that matches them. A null subject, or one that does not
    // match, falls back to the browse-users check.
    return (subject != null && subject.matches(user)) || canBrowseUsers(user);
  }

  protected boolean canBrowseUsers(User user) {
    // global permissions: 0 - administer, 27 - browse users
    return myPermissionManager.hasPermission(0, user) || myPermissionManager.hasPermission(27, user);
  }
}
