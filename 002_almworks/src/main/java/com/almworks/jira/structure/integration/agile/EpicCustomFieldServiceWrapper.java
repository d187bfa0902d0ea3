/*
 * Looks up the epic name and epic link custom fields by calling two getters, through reflection,
 * on an epic custom field service taken from the agile listener. doResolve builds a State holding
 * the service and both Method objects, or returns null if any part is missing. The synchronized
 * public getters go through the base class resolve, which caches that State, and then invoke the
 * matching getter. Every failure, linkage errors included, is logged and turned into a null
 * result.
 */
package com.almworks.jira.structure.integration.agile;

import com.atlassian.jira.issue.fields.CustomField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EpicCustomFieldServiceWrapper extends GhServiceWrapper<EpicCustomFieldServiceWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(EpicCustomFieldServiceWrapper.class);

  @Override
  protected State doResolve() {
    Object epicCustomFieldService = getServiceFromListener("epicCustomFieldService");
    if (epicCustomFieldService != null) {
      Method getDefaultEpicLabelField = getMethod(epicCustomFieldService, "getDefaultEpicLabelField");
      Method getDefaultEpicLinkField = getMethod(epicCustomFieldService, "getDefaultEpicLinkField");
      // Resolution succeeds only when both getters exist, so a State never holds a null Method.
      if (getDefaultEpicLabelField != null && getDefaultEpicLinkField != null)
        return new State(epicCustomFieldService, getDefaultEpicLabelField, getDefaultEpicLinkField);
    }
    return null;
  }

  public synchronized CustomField getEpicNameCustomField() {
    State s = resolve();
    if (s == null) return null;
    return getCustomField(s, s.getDefaultEpicLabelField);
  }

  public synchronized CustomField getEpicLinkCustomField() {
    State s = resolve();
    if (s == null) return null;
    return getCustomField(s, s.getDefaultEpicLinkField);
  }

  private CustomField getCustomField(State state, Method getter) {
    // Callers must hold this wrapper's monitor, as the synchronized public getters do.
    assert Thread.holdsLock(this);
    try {
      // The getters take no arguments; a result that is not a CustomField, null included, is
      // logged and yields null.
      Object customField = getter.invoke(state.epicCustomFieldService);
      if (customField instanceof CustomField)
        return (CustomField) customField;
      logger.warn("Unexpected return value of EpicCustomFieldService." + getter.getName() + "(): " + customField);
    } catch (InvocationTargetException e) {
      logger.warn("Error calling EpicCustomFieldService." + getter.getName(), e.getCause());
    } catch (Exception e) {
      logger.warn("Error calling EpicCustomFieldService." + getter.getName(), e);
    } catch (LinkageError e) {
      logger.warn("Error calling EpicCustomFieldService." + getter.getName(), e);
    }
    return null;
  }

  /**
   * Immutable bundle of the service and its two getter methods; the base class holds it only
   * weakly, so it can be rebuilt after garbage collection.
   */
  static final class State {
    final Object epicCustomFieldService;
    final Method getDefaultEpicLabelField;
    final Method getDefaultEpicLinkField;

    State(Object epicCustomFieldService, Method getDefaultEpicLabelField, Method getDefaultEpicLinkField) {
      this.epicCustomFieldService = epicCustomFieldService;
      this.getDefaultEpicLabelField = getDefaultEpicLabelField;
      this.getDefaultEpicLinkField = getDefaultEpicLinkField;
    }
  }
}
