/*
 * Calls four Service Desk services on behalf of a user and turns each outcome into an Either
 * instead of letting exceptions escape. Each public method captures its service call in a lambda
 * and hands it to the shared wrapper. The wrapper runs the call at once and puts the value on the
 * right or the caught exception on the left. The class keeps no state, so one instance can serve
 * any number of calls.
 */
package com.almworks.structure.compat.servicedesk4;

import com.almworks.structure.compat.servicedesk.ServiceDeskBridge;
import com.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.request.CustomerRequest;
import com.atlassian.servicedesk.api.request.CustomerRequestUpdateParameters;
import com.atlassian.servicedesk.api.request.ServiceDeskCustomerRequestService;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceDeskBridgeV4 implements ServiceDeskBridge {
  @Override
  public Either<?, PagedResponse<RequestType>> getRequestTypes(final RequestTypeService requestTypeService, @Nullable final ApplicationUser user, @NotNull final RequestTypeQuery query) {
    // The user may be null here, as the annotation allows, and the lambda passes it unchanged to
    // the service.
    return wrapToEither(() -> requestTypeService.getRequestTypes(user, query));
  }

  @Override
  public Either<?, Portal> getPortalForId(final PortalService portalService, final ApplicationUser user, final int portalId) {
    return wrapToEither(() -> portalService.getPortalForId(user, portalId));
  }

  @Override
  public Either<?, ServiceDesk> getServiceDeskForProject(final ServiceDeskService serviceDeskService, final ApplicationUser user, final Project project) {
    return wrapToEither(() -> serviceDeskService.getServiceDeskForProject(user, project));
  }

  @Override
  public Either<?, CustomerRequest> updateCustomerRequest(final ServiceDeskCustomerRequestService customerRequestService, @Nullable final ApplicationUser user, @NotNull final CustomerRequestUpdateParameters params) {
    return wrapToEither(() -> customerRequestService.updateCustomerRequest(user, params));
  }

  // Returns the call's result on the right, or the thrown exception on the left
  private <T> Either<?, T> wrapToEither(Callable<T> callable) {
    try {
      return Either.right(callable.call());
    } catch (Exception e) {
      // Only Exception and its subclasses are caught, so an Error still propagates. The left side
      // is typed as a wildcard, so callers can treat it only as a plain object.
      return Either.left(e);
    }
  }
}
