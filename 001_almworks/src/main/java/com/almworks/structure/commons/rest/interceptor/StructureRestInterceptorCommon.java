package com.almworks.structure.commons.rest.interceptor;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.structure.commons.rest.AbstractResource;
import com.almworks.structure.commons.rest.AdminRequired;
import com.almworks.structure.commons.rest.SkipStructureAccessChecks;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The checks around each call of the plug-in's REST resources, the same for the request filters of
 * every host version: login and access before the call, a debug trace of the call and its result.
 */
public class StructureRestInterceptorCommon {
  private static final Logger logger = LoggerFactory.getLogger(StructureRestInterceptorCommon.class);

  private final StructurePluginHelper myHelper;

  public StructureRestInterceptorCommon(StructurePluginHelper helper) {
    myHelper = helper;
  }

  /**
   * The response to give instead of calling the resource, or null to let the call go on.
   */
  @Nullable
  public Response onRequest(InterceptedRequestDetails request, ResourceAnnotationAccessor annotations) {
    // The guard keeps the request from being turned into a string when debug is off.
    if (logger.isDebugEnabled())
      logger.debug(">>>>>> " + request);
    // Authentication is checked before access, so a missing login gives unauthorized rather than a
    // permission violation.
    if (!isAuthorizedOrAnonymous(request))
      return AbstractResource.unauthorized();
    if (!isAccessGranted(annotations))
      return AbstractResource.permissionViolation();
    return null;
  }

  /**
   * Only traces the call; the response is never changed here.
   */
  public void onResponse(InterceptedRequestDetails request, InterceptedResponseDetails response) {
    if (logger.isDebugEnabled())
      logger.debug("<<<<<< " + request + " : " + response);
  }

  private boolean isAccessGranted(ResourceAnnotationAccessor annotations) {
    // With AdminRequired on the method or its resource class, only the admin check decides.
    if (annotations.getMethodAnnotation(AdminRequired.class) != null || annotations.getResourceAnnotation(AdminRequired.class) != null) {
      // An admin passes even when the plug-in is not available to them. A non-admin is refused
      // even on a method marked SkipStructureAccessChecks.
      return myHelper.isAdmin();
    }
    // Without AdminRequired, availability to the current user is enough.
    if (myHelper.isStructureAvailableToCurrentUser())
      return true;
    // Methods marked SkipStructureAccessChecks stay reachable when the plug-in is not available to
    // the current user.
    return annotations.getMethodAnnotation(SkipStructureAccessChecks.class) != null;
  }

  private boolean isAuthorizedOrAnonymous(InterceptedRequestDetails request) {
    // Only the first loggedIn value is read. It must be exactly the lowercase "true", so "TRUE" or
    // "1" counts as not given.
    String loggedIn = request.getUriInfo().getQueryParameters().getFirst("loggedIn");
    // Anonymous calls are allowed unless the client passes loggedIn=true, in which case a current
    // user is required.
    return !"true".equals(loggedIn) || StructureAuth.getUser() != null;
  }
}
