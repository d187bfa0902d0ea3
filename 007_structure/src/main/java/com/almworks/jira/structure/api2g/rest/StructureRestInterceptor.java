/*
 * Runs around every REST resource method call that it intercepts, wrapping each call in a
 * RestOperation. That operation first checks the login requirement, then checks access rights,
 * then invokes the method. Any failure along the way is turned into an error Response that
 * replaces the one in the HTTP context. When debug logging is on, it logs the call on entry and
 * the final response on exit. Both log lines use a request description that is built once and then
 * cached.
 */
package com.almworks.jira.structure.api2g.rest;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.StructureStoppedException;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.google.common.base.Throwables;
import com.sun.jersey.api.model.Parameter;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureRestInterceptor implements ResourceInterceptor {
  private static final Logger logger = LoggerFactory.getLogger(StructureRestInterceptor.class);

  /**
   * Supplies the admin and Structure-availability checks used in isAccessGranted.
   */
  private final StructurePluginHelper myHelper;

  public StructureRestInterceptor(StructurePluginHelper helper) {
    myHelper = helper;
  }

  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    new RestOperation(invocation).perform();
  }

  public class RestOperation {
    private final MethodInvocation myInvocation;
    /**
     * Cached description from buildDebugName, built lazily on the first toString.
     */
    private String myName;

    public RestOperation(MethodInvocation invocation) {
      myInvocation = invocation;
    }

    public String toString() {
      if (myName == null) {
        myName = buildDebugName();
      }
      return myName;
    }

    /**
     * Example: a GET on path "x" with parameters id=5 and body=null gives "GET /x id=5". Null
     * values and HttpServletRequest arguments are left out, and a parameter with no source name is
     * shown as "?".
     */
    protected String buildDebugName() {
      StringBuilder r = new StringBuilder();
      r.append(myInvocation.getMethod().getHttpMethod()).append(" /");
      r.append(myInvocation.getHttpContext().getUriInfo().getPath());
      List<Parameter> parameters = myInvocation.getMethod().getParameters();
      Object[] values = myInvocation.getParameters();
      if (parameters != null && !parameters.isEmpty()) {
        for (int i = 0; i < parameters.size(); i++) {
          Parameter parameter = parameters.get(i);
          String name = parameter == null ? null : parameter.getSourceName();
          Object value = values != null && i < values.length ? values[i] : null;
          if (value != null && !(value instanceof HttpServletRequest)) {
            r.append(" ").append(name == null ? "?" : name).append("=");
            appendValue(r, value);
          }
        }
      }
      return r.toString();
    }

    /**
     * Strings, numbers and booleans are written as they are, and a Reader is shown only as a
     * placeholder. Any other value is written as debug JSON, shortened by debugAbbreviate.
     */
    private void appendValue(StringBuilder r, Object v) {
      if (v == null) {
        r.append("null");
      } else if (v instanceof String || v instanceof Number || v instanceof Boolean) {
        r.append(v);
      } else if (v instanceof Reader) {
        r.append("<Reader>");
      } else {
        r.append(RestUtil.debugAbbreviate(StructureUtil.toDebugJson(v)));
      }
    }

    /**
     * The resource method's own response is replaced only when perform0 returns an error. The exit
     * log therefore shows whichever response is actually sent.
     */
    public void perform() {
      boolean debug = logger.isDebugEnabled();
      if (debug) logger.debug(">>>>>> " + this);
      Response error = perform0();
      if (error != null) {
        myInvocation.getHttpContext().getResponse().setResponse(error);
      }
      if (debug) logger.debug("<<<<<< " + this + " : " + RestUtil.toString(myInvocation.getHttpContext().getResponse().getResponse()));
    }

    /**
     * The login check runs before the permission check, so a request that needs a login but has
     * none gets unauthorized rather than a permission violation. ThreadDeath is logged and then
     * rethrown instead of being turned into a response, while every other Throwable becomes an
     * error response.
     */
    private Response perform0() {
      try {
        if (!isAuthorizedOrAnonymous()) {
          return AbstractResource.unauthorized();
        }
        if (!isAccessGranted()) {
          return AbstractResource.permissionViolation();
        }
        invoke();
        // no error: the response produced by the resource method is kept
        return null;
      } catch (IllegalAccessException e) {
        return AbstractResource.serverError(e.getMessage());
      } catch (InvocationTargetException e) {
        // exception that was thrown *by the called method*
        return getErrorResponse(e.getCause());
      } catch (ThreadDeath e) {
        logError(e, false);
        throw e;
      } catch (Throwable e) {
        return getErrorResponse(e);
      }
    }

    /**
     * AdminRequired takes precedence over everything else: an admin-annotated method needs an
     * admin even if it also carries SkipStructureAccessChecks.
     */
    private boolean isAccessGranted() {
      AdminRequired admin = myInvocation.getMethod().getAnnotation(AdminRequired.class);
      if (admin != null) {
        return myHelper.isAdmin();
      } else {
        if (myHelper.isStructureAvailableToCurrentUser()) {
          return true;
        } else {
          // resources annotated with SkipStructureAccessChecks stay accessible anyway
          return myInvocation.getMethod().getAnnotation(SkipStructureAccessChecks.class) != null;
        }
      }
    }

    private boolean isAuthorizedOrAnonymous() {
      String loggedIn = myInvocation.getHttpContext().getRequest().getQueryParameters().getFirst("loggedIn");
      // A user is required only when the query has loggedIn exactly equal to "true", and the
      // comparison is case-sensitive. Without that parameter, anonymous calls pass this check.
      return !"true".equals(loggedIn) || StructureAuth.getUser() != null;
    }

    /**
     * Handles a null throwable by sending a server error with an empty message. Exceptions that
     * handleKnownExceptions does not recognise are logged at error level.
     */
    private Response getErrorResponse(Throwable e) {
      Throwable root = e == null ? null : Throwables.getRootCause(e);

      Response response = handleKnownExceptions(e, root);
      if (response != null) return response;

      // log everything else
      logError(e, false);
      return AbstractResource.serverError(e == null ? "" : e.getMessage());
    }

    private void invoke() throws InvocationTargetException, IllegalAccessException {
      myInvocation.invoke();
    }

    /**
     * The checks run in order, and the first match wins. A StructureStoppedException anywhere in
     * the cause chain gives 503, even when it is wrapped. An ErrorResponseException supplies its
     * own response. Invalid data gives 400 and is logged discreetly. A StructureException becomes
     * an error object, and not-found or permission errors are not logged. Anything else returns
     * null.
     */
    @Nullable
    private Response handleKnownExceptions(Throwable e, Throwable root) {
      // Check if structure is stopped
      if (root instanceof StructureStoppedException) {
        return AbstractResource.serviceUnavailable();
      }

      if (e instanceof ErrorResponseException) {
        ErrorResponseException ere = (ErrorResponseException) e;
        return ere.getResponse();
      }

      // check invalid data
      if (root instanceof InvalidDataException || e instanceof IllegalArgumentException)
      {
        logError(e, true);
        return AbstractResource.badRequestWithEntity(RestStructureError.invalidData(e));
      }

      if (e instanceof StructureException) {
        StructureError error = ((StructureException) e).getError();
        if (error != null && (error.isNotFoundError() || error.isPermissionError())) {
          // skip logging these errors by default
        } else {
          logError(e, true);
        }
        return AbstractResource.errorObject((StructureException) e);
      }

      return null;
    }

    /**
     * In discreet mode, logging goes through warnExceptionIfDebug; otherwise the error is logged
     * at error level with the call description.
     */
    private void logError(Throwable e, boolean discreet) {
      String prefix = "[Structure REST API] error when calling ";
      if (discreet) {
        StructureUtil.warnExceptionIfDebug(logger, prefix + this, e);
      } else {
        logger.error(prefix + this, e);
      }
    }
  }
}
