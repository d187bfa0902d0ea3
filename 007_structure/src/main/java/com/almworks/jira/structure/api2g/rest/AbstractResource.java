/*
 * Shared base for REST resources: it names each instance for logging, exposes helper-backed
 * permission and issue checks, and offers static factories that build JAX-RS responses. Every
 * factory attaches the shared NO_CACHE control, so no response built here is cached by clients or
 * proxies. The error factories map StructureError kinds to HTTP status codes, choosing 403 for
 * permission errors and 500 otherwise, with errorObject adding 404 for not-found errors.
 */
package com.almworks.jira.structure.api2g.rest;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.util.ConsiderateLogger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.Response.Status.*;

/**
 * Base class for the functional portion of any REST resource class.
 */
public abstract class AbstractResource {
  protected static final Logger logger = LoggerFactory.getLogger(AbstractResource.class);
  protected static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * Shared instance, set once in the static block to both no-cache and no-store;
   * NoCacheRestInterceptor reuses it, so changing it changes every response that carries it.
   */
  protected static final CacheControl NO_CACHE = new CacheControl();
  static { NO_CACHE.setNoCache(true); NO_CACHE.setNoStore(true); }
  private final String myName;
  protected final StructurePluginHelper myHelper;

  public AbstractResource(StructurePluginHelper helper) {
    myHelper = helper;
    // Keeps only the simple class name, so a.b.FooResource becomes FooResource followed by @ and
    // the identity hash, letting toString tell instances apart.
    String name = getClass().getName();
    int pos = name.lastIndexOf('.');
    if (pos >= 0) {
      name = name.substring(pos + 1);
    }
    myName = name + "@" + System.identityHashCode(this);
  }

  /**
   * True when the current user holds either the global administer permission or the user-picker
   * permission.
   */
  protected static boolean canBrowseUsers(GlobalPermissionManager gpm) {
    ApplicationUser user = StructureAuth.getUser();
    return gpm.hasPermission(GlobalPermissionKey.ADMINISTER, user) || gpm.hasPermission(GlobalPermissionKey.USER_PICKER, user);
  }

  public final String toString() {
    return myName;
  }

  /**
   * Short tag for matching log lines, not unique. The hash of the millisecond clock is folded by
   * XORing its high 16 bits into the low 16 and masking. For h = 0x12345678 the result is 0x444C,
   * printed as four uppercase hex digits.
   */
  protected String createRequestHash() {
    int h = new Long(System.currentTimeMillis()).hashCode();
    h = (h ^ (h >> 16)) & 0xFFFF;
    return String.format("%04X", h);
  }

  protected StructureError getIssueError(long issueId, boolean checkEdit) {
    return myHelper.getIssueError(issueId, checkEdit);
  }

  protected StructureError getIssueError(Issue issue, boolean checkEdit) {
    return myHelper.getIssueError(issue, checkEdit);
  }

  public static Response serverError(String... messages) {
    return error(INTERNAL_SERVER_ERROR, messages);
  }

  public static Response forbidden(String... messages) {
    return error(FORBIDDEN, messages);
  }

  public static Response unauthorized() {
    return error(UNAUTHORIZED);
  }

  public static Response badRequest(String... messages) {
    return error(BAD_REQUEST, messages);
  }

  public static Response badRequestWithEntity(Object entity) {
    return Response.status(BAD_REQUEST).cacheControl(NO_CACHE).entity(entity).build();
  }

  /**
   * A plain-text body, with the messages joined by newlines, is added only when at least one
   * message is given; unauthorized() therefore sends an empty body.
   */
  public static Response error(Response.Status status, String... messages) {
    ResponseBuilder rb = Response.status(status).cacheControl(NO_CACHE);
    if (messages.length > 0) {
      rb.type(MediaType.TEXT_PLAIN_TYPE).entity(StringUtils.join(messages, '\n'));
    }
    return rb.build();
  }

  public static Response error(StructureException e) {
    return error(e.getError().isPermissionError() ? FORBIDDEN : INTERNAL_SERVER_ERROR, e.getMessage());
  }

  public static Response error(StructureError error, String... messages) {
    return error(error.isPermissionError() ? FORBIDDEN : INTERNAL_SERVER_ERROR, messages);
  }

  /**
   * A missing StructureError falls back to GENERIC_ERROR. Not-found is tested before permission,
   * so an error that reports both yields 404.
   */
  public static Response errorObject(StructureException e) {
    StructureError error = e.getError();
    if (error == null)
      error = StructureError.GENERIC_ERROR;
    return errorObject(e, error.isNotFoundError() ? NOT_FOUND : error.isPermissionError() ? FORBIDDEN : INTERNAL_SERVER_ERROR);
  }

  public static Response errorObject(StructureException e, Response.Status status) {
    return errorObject(RestStructureError.structureException(e), status);
  }

  public static Response errorObject(RestStructureError error, Response.Status status) {
    return Response.status(status).entity(error).cacheControl(NO_CACHE).build();
  }

  public static Response errorObject(List<?> errors, Response.Status status) {
    return Response.status(status).entity(errors).cacheControl(NO_CACHE).build();
  }

  public static Response serviceUnavailable() {
    return Response.status(SERVICE_UNAVAILABLE).cacheControl(NO_CACHE).build();
  }

  public static Response ok(Object entity) {
    return Response.ok(entity).cacheControl(NO_CACHE).build();
  }

  /**
   * Answers 200 with the shared RestEmpty body rather than a bodiless status.
   */
  public static Response noContent() {
    return Response.ok(RestEmpty.EMPTY).cacheControl(NO_CACHE).build();
  }

  /**
   * Starts from ok() and then overrides the status, so any status can carry an entity.
   */
  public static Response response(Response.Status status, Object entity) {
    return Response.ok(entity).status(status).cacheControl(NO_CACHE).build();
  }

  public boolean isStructureAvailableToUser() {
    return myHelper.isStructureAvailableToCurrentUser();
  }

  public static Response permissionViolation() {
    return forbidden("permission violation");
  }

  /**
   * Same 403 as permissionViolation, but with a RestStructureError entity instead of plain text.
   */
  public static Response permissionViolationObject() {
    return errorObject(RestStructureError.text("Permission violation"), FORBIDDEN);
  }

  public static Response featureDenied() {
    return forbidden("feature denied by the current license");
  }
}
