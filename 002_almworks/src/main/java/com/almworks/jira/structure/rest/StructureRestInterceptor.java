/*
 * Wraps every REST resource call so that access checks and error handling happen in one place. The
 * interceptor makes a new RestOperation for each invocation. perform checks the loggedIn flag and
 * the access rules, then invokes the resource method, and turns any failure into an error Response
 * that replaces the resource's own response. The debug name (HTTP method, path and argument
 * values) is built lazily and cached per operation, and it is reused by the debug entry and exit
 * logs and by error logging.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.rest.data.InvalidDataException;
import com.almworks.jira.structure.rest.data.RestStructureError;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.almworks.jira.structure.util.Util;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.sun.jersey.api.model.Parameter;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages REST requests
 */
public class StructureRestInterceptor implements ResourceInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(StructureRestInterceptor.class);

    /**
     * Shared by every operation; supplies the current user, the admin check and the
     * structure-availability check used by the access rules.
     */
    private final StructurePluginHelper myHelper;

    public StructureRestInterceptor(StructurePluginHelper helper) {
        myHelper = helper;
    }

    @Override
    public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
        // A fresh RestOperation per call keeps the cached debug name from leaking between
        // requests.
        new RestOperation(invocation).perform();
    }

    /**
     * Per-request handler
     */
    public class RestOperation {
        private final MethodInvocation myInvocation;
        /**
         * Null until toString first runs, then holds the built debug name for the rest of the
         * request.
         */
        private String myName;

        public RestOperation(MethodInvocation invocation) {
            myInvocation = invocation;
        }

        @Override
        public String toString() {
            if (myName == null)
                myName = buildDebugName();
            return myName;
        }

        /**
         * For a GET with parameters named "id" and "request" whose values are 5 and the servlet
         * request, the text is "GET /" plus the path plus " id=5"; the request argument is
         * skipped.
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
                    // The values array may be null or shorter than the parameter list; a missing
                    // value counts as null and is skipped like an explicit null.
                    Object value = values != null && i < values.length ? values[i] : null;
                    if (value == null || value instanceof HttpServletRequest)
                        continue;

                    // A parameter with no source name is printed as "?".
                    r.append(" ").append(name == null ? "?" : name).append("=");
                    appendValue(r, value);
                }
            }
            return r.toString();
        }

        /**
         * Scalars print as they are; a Reader gets a placeholder so the log never reads the
         * stream; any other object is written as abbreviated debug JSON.
         */
        private void appendValue(StringBuilder r, Object v) {
            if (v == null)
                r.append("null");
            else if (v instanceof String || v instanceof Number || v instanceof Boolean)
                r.append(v);
            else if (v instanceof Reader)
                r.append("<Reader>");
            else
                r.append(RestUtil.debugAbbreviate(Util.toDebugJson(v)));
        }

        public void perform() {
            boolean debug = logger.isDebugEnabled();
            if (debug)
                logger.debug(">>>>>> " + this);
            // A null result means success, and the response the resource set is left in place.
            Response error = perform0();
            if (error != null)
                myInvocation.getHttpContext().getResponse().setResponse(error);
            // Logs whatever response is now in the context, either the error set above or the
            // resource's own.
            if (debug)
                logger.debug("<<<<<< " + this + " : " + RestUtil.toString(myInvocation.getHttpContext().getResponse().getResponse()));
        }

        private Response perform0() {
            try {
                // Running the loggedIn check first means an anonymous caller who asks for
                // loggedIn=true gets unauthorized rather than a permission violation.
                if (!isAuthorizedOrAnonymous())
                    return AbstractResource.unauthorized();
                if (!isAccessGranted())
                    return AbstractResource.permissionViolation();

                invoke();
                return null;
            } catch (IllegalAccessException e) {
                return AbstractResource.serverError(e.getMessage());
            } catch (InvocationTargetException e) {
                return getErrorResponse(e.getCause());
            } catch (Throwable e) {
                // Other throwables are logged first; ThreadDeath is then rethrown so the thread
                // can still stop, and everything else becomes an error response.
                logError(e);
                if (e instanceof ThreadDeath)
                    throw (ThreadDeath) e;
                return getErrorResponse(e);
            }
        }

        private boolean isAccessGranted() {
            // Methods annotated AdminRequired need an admin; all others only need structure to be
            // available to the current user.
            AdminRequired admin = (AdminRequired) myInvocation.getMethod().getAnnotation(AdminRequired.class);
            return admin != null ? myHelper.isAdmin() : myHelper.isStructureAvailableToCurrentUser();
        }

        private boolean isAuthorizedOrAnonymous() {
            // Only the exact value "true" demands a logged-in user; a missing or other value
            // allows anonymous calls.
            String loggedIn = myInvocation.getHttpContext().getRequest().getQueryParameters().getFirst("loggedIn");
            return !"true".equals(loggedIn) || myHelper.getUser() != null;
        }

        /**
         * Known exception types map to specific responses in this order; anything else, including
         * null, is logged and becomes a server error whose message is empty for null.
         */
        private Response getErrorResponse(Throwable e) {
            if (e instanceof StructureException)
                return AbstractResource.errorObject((StructureException) e);
            if (e instanceof StructureStoppedException)
                return AbstractResource.serviceUnavailable();
            if (e instanceof ErrorResponseException)
                return ((ErrorResponseException) e).getResponse();
            if (e instanceof InvalidDataException)
                return AbstractResource.badRequestWithEntity(RestStructureError.invalidData((InvalidDataException) e));
            logError(e);
            return AbstractResource.serverError(e == null ? "" : e.getMessage());
        }

        private void invoke() throws InvocationTargetException, IllegalAccessException {
            myInvocation.invoke();
        }

        private void logError(Throwable e) {
            logger.error("[Structure Plugin REST API] error when calling " + this, e);
        }
    }
}
