/*
 * Wraps each REST resource method call. It checks the caller against the `loggedIn` query
 * parameter and the access rules, invokes the resource, and turns any exception it throws into an
 * error response on the HTTP context. One `RestOperation` is created per call. Its `perform` logs
 * entry and exit at debug level. `perform0` returns null when the resource wrote its own response,
 * or an error `Response` that `perform` then sets. The text used in log lines is built once from
 * the HTTP method, path and non-null argument values, then cached.
 */
package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrorCategory;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.util.StructureUtil;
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
  private final StructurePluginHelper myHelper;

  public StructureRestInterceptor(StructurePluginHelper helper) {
    myHelper = helper;
  }

  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    // A fresh operation per call keeps the cached debug name tied to this one invocation.
    new RestOperation(invocation).perform();
  }

  public class RestOperation {
    private final MethodInvocation myInvocation;
    private String myName;

    public RestOperation(MethodInvocation invocation) {
      myInvocation = invocation;
    }

    @Override
    public String toString() {
      // The name is built on first use and reused, so the entry and exit debug lines show
      // identical text and the cost is paid only when something logs it.
      if (myName == null)
        myName = buildDebugName();
      return myName;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    protected String buildDebugName() {
      StringBuilder r = new StringBuilder();
      r.append(myInvocation.getMethod().getHttpMethod()).append(" /");
      r.append(myInvocation.getHttpContext().getUriInfo().getPath());
      List<Parameter> parameters = myInvocation.getMethod().getParameters();
      Object[] values = myInvocation.getParameters();
      // Declared parameters and supplied values are matched by position, and a missing value
      // counts as null. Null values and the servlet request are skipped, and a nameless parameter
      // prints as "?". For example, path "forest/5" with parameter `id` holding 5 under GET gives
      // "GET /forest/5 id=5".
      if (parameters != null && !parameters.isEmpty()) {
        for (int i = 0; i < parameters.size(); i++) {
          Parameter parameter = parameters.get(i);
          String name = parameter == null ? null : parameter.getSourceName();
          Object value = (values != null && i < values.length) ? values[i] : null;
          if (value != null && !(value instanceof HttpServletRequest)) {
            r.append(" ").append(name == null ? "?" : name).append("=");
            appendValue(r, value);
          }
        }
      }
      return r.toString();
    }

    private void appendValue(StringBuilder r, Object v) {
      if (v == null)
        r.append("null");
      else if (v instanceof String || v instanceof Number || v instanceof Boolean)
        r.append(v);
      else if (v instanceof Reader)
        r.append("<Reader>");
      else {
        // Any other object is rendered as debug JSON and abbreviated.
        r.append(RestUtil.debugAbbreviate(StructureUtil.toDebugJson(v)));
      }
    }

    public void perform() {
      boolean debug = logger.isDebugEnabled();
      if (debug)
        logger.debug(">>>>>> " + this);
      Response error = perform0();
      if (error != null) {
        myInvocation.getHttpContext().getResponse().setResponse(error);
      }
      if (debug)
        logger.debug("<<<<<< " + this + " : " + RestUtil.toString(myInvocation.getHttpContext().getResponse().getResponse()));
    }

    @SuppressWarnings("ConstantConditions")
    private Response perform0() {
      try {
        // Authentication is checked before access, so a request with `loggedIn=true` and no user
        // gets unauthorized rather than a permission violation.
        if (!isAuthorizedOrAnonymous())
          return AbstractResource.unauthorized();
        if (!isAccessGranted())
          return AbstractResource.permissionViolation();

        invoke();
        return null;
      } catch (IllegalAccessException e) {
        return AbstractResource.serverError(e.getMessage());
      } catch (InvocationTargetException e) {
        // The reflective wrapper is unwrapped so the resource's own exception drives the error
        // mapping.
        return getErrorResponse(e.getCause());
      } catch (ThreadDeath e) {
        logError(e, false);
        // `ThreadDeath` is rethrown after logging; the `Throwable` catch below would otherwise
        // absorb it.
        throw e;
      } catch (Throwable e) {
        return getErrorResponse(e);
      }
    }

    private boolean isAccessGranted() {
      // `AdminRequired` decides alone when present. Otherwise access passes if Structure is
      // available to the user, or if the method carries `SkipStructureAccessChecks`.
      AdminRequired admin = myInvocation.getMethod().getAnnotation(AdminRequired.class);
      if (admin != null) {
        return myHelper.isAdmin();
      }

      if (myHelper.isStructureAvailableToCurrentUser())
        return true;

      return myInvocation.getMethod().getAnnotation(SkipStructureAccessChecks.class) != null;
    }

    private boolean isAuthorizedOrAnonymous() {
      String loggedIn = myInvocation.getHttpContext().getRequest().getQueryParameters().getFirst("loggedIn");
      // A user is required only when `loggedIn` is exactly "true"; an absent or other value allows
      // anonymous calls.
      return !"true".equals(loggedIn) || StructureAuth.getUser() != null;
    }

    private Response getErrorResponse(Throwable e) {
      // For a null exception the root is null and no known case matches, so the result is a server
      // error with an empty message.
      Throwable root = e == null ? null : Throwables.getRootCause(e);
      Response response = handleKnownExceptions(e, root);
      if (response != null)
        return response;
      logError(e, false);
      return AbstractResource.serverError(e == null ? "" : e.getMessage());
    }

    private void invoke() throws InvocationTargetException, IllegalAccessException {
      myInvocation.invoke();
    }

    @Nullable
    private Response handleKnownExceptions(Throwable e, Throwable root) {
      // The stopped check looks at the root cause, so a stopped service maps to unavailable
      // however deeply it is wrapped, and it wins over the later cases.
      if (root instanceof StructureStoppedException)
        return AbstractResource.serviceUnavailable();
      if (e instanceof ErrorResponseException)
        return ((ErrorResponseException) e).getResponse();
      if (root instanceof InvalidDataException || e instanceof IllegalArgumentException) {
        logError(e, true);
        return AbstractResource.badRequestWithEntity(RestStructureError.invalidData(e));
      }
      if (e instanceof StructureException) {
        StructureError error = ((StructureException) e).getError();
        // Not-found and no-permission errors are returned without logging; other categories are
        // logged discreetly.
        if (!error.isOneOf(StructureErrorCategory.NOT_FOUND, StructureErrorCategory.NO_PERMISSION))
          logError(e, true);
        return AbstractResource.errorObject((StructureException) e);
      }
      return null;
    }

    private void logError(Throwable e, boolean discreet) {
      String prefix = "[Structure REST API] error when calling ";
      if (discreet)
        StructureUtil.warnExceptionIfDebug(logger, prefix + this, e);
      else
        logger.error(prefix + this, e);
    }
  }
}
