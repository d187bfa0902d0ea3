/*
 * Obtains the epic link type through the agile plugin's own link type service. That service is
 * reached through the event listener's epic link manager and its epicLinkTypeService field. The
 * service and its no-argument getOrCreateEpicLinkType method are kept in State and cached by the
 * base class. getEpicLinkType invokes that method on every call and returns null on any failure.
 */
package com.almworks.jira.structure.agile;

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
      // getMethod returns null for a null service, so the check below covers a missing field as
      // well as a missing method.
      Method getOrCreate = getMethod(service, "getOrCreateEpicLinkType");
      if (service != null && getOrCreate != null)
        return new State(service, getOrCreate);
    }
    return null;
  }

  public synchronized IssueLinkType getEpicLinkType() {
    State state = resolve();
    if (state == null)
      return null;
    try {
      // Invoked on every call rather than cached, so the result is whatever the service returns at
      // that moment.
      Object object = state.getOrCreate.invoke(state.service);
      if (object instanceof IssueLinkType) {
        IssueLinkType linkType = (IssueLinkType) object;
        logger.debug("GH Epic link type is " + linkType.getId() + " (" + linkType.getName() + ")");
        return (IssueLinkType) object;
      }
      logger.warn("Unexpected return value of EpicLinkTypeService." + state.getOrCreate.getName() + "(): " + object);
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
