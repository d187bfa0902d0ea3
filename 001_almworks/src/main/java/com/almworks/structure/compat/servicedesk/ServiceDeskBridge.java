package com.almworks.structure.compat.servicedesk;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls into the service desk's API, whose result types differ between its versions: each call
 * gives the result on the right or the failure on the left.
 */
public interface ServiceDeskBridge {
  /**
   * The left side holds the failure, and its type stays open because it differs between service
   * desk versions.
   */
  Either<?, PagedResponse<RequestType>> getRequestTypes(RequestTypeService requestTypeService, @Nullable ApplicationUser user, @NotNull RequestTypeQuery query);

  Either<?, Portal> getPortalForId(PortalService portalService, ApplicationUser user, int portalId);

  Either<?, ServiceDesk> getServiceDeskForProject(ServiceDeskService serviceDeskService, ApplicationUser user, Project project);

  /**
   * Callers must check which side is set before they read the updated request.
   */
  Either<?, CustomerRequest> updateCustomerRequest(ServiceDeskCustomerRequestService customerRequestService, @Nullable ApplicationUser user, @NotNull CustomerRequestUpdateParameters params);
}
