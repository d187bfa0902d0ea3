package com.almworks.structure.confluence.helper.rest;

import com.almworks.structure.confluence.helper.AppLinkClient;
import com.almworks.structure.confluence.helper.Subscription;
import com.almworks.structure.confluence.helper.SubscriptionManager;
import com.almworks.structure.confluence.helper.rest.data.RestSubscriptionRequest;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.net.URI;
import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A linked tracker subscribes here to the wiki's change notifications; it renews the subscription
 * before it expires.
 */
@Path("/subscription")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class SubscriptionResource extends AbstractResource {
  private final SubscriptionManager mySubscriptionManager;

  public SubscriptionResource(SubscriptionManager subscriptionManager) {
    mySubscriptionManager = subscriptionManager;
  }

  // Callers need no login here, since the class allows anonymous access.
  @POST
  public Response subscribe(RestSubscriptionRequest request) {
    // All three fields are required; timeToLive may be null.
    if (request == null || request.baseUrl == null || request.callbackUrl == null || request.appLinkId == null) {
      return error(Response.Status.BAD_REQUEST, Collections.singletonMap("message", "baseUrl, callbackUrl and appLinkId are required"));
    }
    try {
      // URI.create throws IllegalArgumentException on a malformed baseUrl, and only
      // NoAppLinkException is mapped to a response here.
      Subscription subscription = mySubscriptionManager.subscribe(URI.create(request.baseUrl), request.callbackUrl, request.appLinkId, request.timeToLive);
      // The tracker gets the expiry time in milliseconds and has to renew before then.
      return ok(Collections.singletonMap("expires", subscription.getExpirationMillis()));
    } catch (AppLinkClient.NoAppLinkException e) {
      // No application link to this base URL gives 404.
      return error(Response.Status.NOT_FOUND, Collections.singletonMap("message", "No application link to " + request.baseUrl));
    }
  }
}
