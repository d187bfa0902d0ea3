/*
 * Reaches the listener's epicLinkManager and reads the object held in its epicLinkTypeService
 * field, along with that object's public no-argument getOrCreateEpicLinkType method. It then calls
 * that method under the wrapper's lock to obtain the epic Jira IssueLinkType. A failure at any
 * step is logged and gives null, not an exception.
 */
package com.almworks.jira.structure.services.gh;

import com.atlassian.jira.issue.link.IssueLinkType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class resolves the epic link type using the epicLinkTypeService field of the epicLinkManager instance taken
 * from the EpicLinkIssueEventListener of the "greenhopper-launcher" module.
 */
class EpicLinkTypeServiceWrapper extends GhServiceWrapper<EpicLinkTypeServiceWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(EpicLinkTypeServiceWrapper.class);

  @Override
  protected State doResolve() {
    Object epicLinkManager = getServiceFromListener("epicLinkManager");
    if (epicLinkManager != null) {
      Object service = getField(epicLinkManager, "epicLinkTypeService");
      // getMethod returns null when service is null, so the null check on service can come after
      // this lookup without an extra logged failure.
      Method getOrCreate = getMethod(service, "getOrCreateEpicLinkType");
      if (service != null && getOrCreate != null) {
        return new State(service, getOrCreate);
      }
    }
    return null;
  }

  public synchronized IssueLinkType getEpicLinkType() {
    State s = resolve();
    if (s == null)
      return null;
    try {
      // Invoked again on every call, because State keeps only the service and the Method, not the
      // returned link type. Anything other than an IssueLinkType is logged and treated as null.
      Object object = s.getOrCreate.invoke(s.service);
      if (object instanceof IssueLinkType) {
        IssueLinkType linkType = (IssueLinkType) object;
        logger.debug("GH Epic link type is " + linkType.getId() + " (" + linkType.getName() + ")");
        return linkType;
      } else {
        logger.warn("Unexpected return value of EpicLinkTypeService." + s.getOrCreate.getName() + "(): " + object);
      }
    } catch (InvocationTargetException e) {
      logger.warn("Error calling EpicLinkTypeService", e.getCause());
    } catch (Exception e) {
      logger.warn("Error calling EpicLinkTypeService", e);
    } catch (LinkageError e) {
      logger.warn("Error calling EpicLinkTypeService", e);
    }
    return null;
  }

  static class State {
    final Object service;
    final Method getOrCreate;

    State(Object service, Method getOrCreate) {
      this.service = service;
      this.getOrCreate = getOrCreate;
    }
  }
}
