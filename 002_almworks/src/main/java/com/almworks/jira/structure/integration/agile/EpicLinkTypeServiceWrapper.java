/*
 * Gets the epic link type by calling getOrCreateEpicLinkType, through reflection, on a service
 * held in a field of the epic link manager taken from the agile listener. doResolve returns a
 * State only when both the service and the method were found. getEpicLinkType resolves through the
 * base class cache and invokes the method on each call. Any failure or unexpected result is logged
 * and gives null.
 */
package com.almworks.jira.structure.integration.agile;

import com.atlassian.jira.issue.link.IssueLinkType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EpicLinkTypeServiceWrapper extends GhServiceWrapper<EpicLinkTypeServiceWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(EpicLinkTypeServiceWrapper.class);

  @Override
  protected State doResolve() {
    Object epicLinkManager = getServiceFromListener("epicLinkManager");
    if (epicLinkManager != null) {
      Object service = getField(epicLinkManager, "epicLinkTypeService");
      // A null service is rejected by the check below, whatever getMethod returned for it.
      Method getOrCreate = getMethod(service, "getOrCreateEpicLinkType");
      if (service != null && getOrCreate != null)
        return new State(service, getOrCreate);
    }
    return null;
  }

  public synchronized IssueLinkType getEpicLinkType() {
    State s = resolve();
    if (s == null) return null;
    try {
      // Invoked on every call; only the service and method are cached here, not the returned link
      // type.
      Object object = s.getOrCreate.invoke(s.service);
      if (object instanceof IssueLinkType) {
        IssueLinkType linkType = (IssueLinkType) object;
        logger.debug("GH Epic link type is " + linkType.getId() + " (" + linkType.getName() + ")");
        return linkType;
      }
      logger.warn("Unexpected return value of EpicLinkTypeService." + s.getOrCreate.getName() + "(): " + object);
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
