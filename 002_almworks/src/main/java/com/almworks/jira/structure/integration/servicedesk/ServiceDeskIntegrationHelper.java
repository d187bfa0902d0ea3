/*
 * Calls Service Desk's PortalService.getPortalForId through reflection, so the same code works
 * whether that method takes an int or a long id. It also reads a request type's portal id through
 * reflection. The Method is looked up on first use and kept in a lazy reference. getPortalId
 * returns a Number that getPortalForId can take back, choosing int or long from its runtime class.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.fugue.Either;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.lang.reflect.Method;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

class ServiceDeskIntegrationHelper {
  private static final ConsiderateLogger log = new ConsiderateLogger(LoggerFactory.getLogger(ServiceDeskIntegrationHelper.class));

  /**
   * If the Service Desk classes can't be loaded this holds null; the invoke in getPortalForId then
   * throws on the null Method, and that is wrapped into StructureRuntimeException.
   */
  private final StrongLazyReference<Method> myGetPortalForIdMethod = new StrongLazyReference<Method>() {
    @Override
    protected Method load() {
      try {
        return findGetPortalForIdMethod();
      } catch (NoClassDefFoundError e) {
        log.warn("sd-no-portalServce", "Can't load Service Desk api classes");
        return null;
      }
    }
  };

  private Method findGetPortalForIdMethod() {
    try {
      // The int signature is tried first, then the long one. If neither exists, the exception
      // escapes load(), which catches only NoClassDefFoundError.
      return PortalService.class.getMethod("getPortalForId", ApplicationUser.class, int.class);
    } catch (NoSuchMethodException e) {
      try {
        return PortalService.class.getMethod("getPortalForId", ApplicationUser.class, long.class);
      } catch (NoSuchMethodException e1) {
        throw new StructureRuntimeException("Can't find 'com.atlassian.servicedesk.api.portal.PortalService.getPortalForId()'", e1);
      }
    }
  }

  Either<?, Portal> getPortalForId(PortalService service, Number id) {
    try {
      // Integer ids pass as int and every other Number as long, e.g. a Long 7 becomes 7L. An int
      // is widened if the found method takes long, but a long against the int signature makes
      // invoke throw IllegalArgumentException.
      if (id instanceof Integer) {
        return (Either<?, Portal>) myGetPortalForIdMethod.get().invoke(service, StructureAuth.getUser(), id.intValue());
      } else {
        return (Either<?, Portal>) myGetPortalForIdMethod.get().invoke(service, StructureAuth.getUser(), id.longValue());
      }
    } catch (Exception | LinkageError e) {
      throw new StructureRuntimeException("Can't get portal for id: " + id);
    }
  }

  @NotNull
  Optional<Number> getPortalId(RequestType requestType) {
    try {
      // The method is called by name. A failure, or a null result that makes Optional.of throw,
      // lands in the catch and yields an empty Optional after a warning.
      return Optional.of((Number) CommonHacks.callMethod(requestType, "getPortalId"));
    } catch (Exception | LinkageError e) {
      log.warn("sd-integration-read-CRT-portal", "Cannot read RequestType portal", e);
      return Optional.empty();
    }
  }
}
