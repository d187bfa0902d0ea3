/*
 * Looks up the epic service object through the base class's listener lookup and stores it in a
 * State with its two public no-argument getters, one for the epic label field and one for the epic
 * link field. It then invokes those getters reflectively to hand back Jira CustomField objects.
 * Both public getters are synchronized because resolve and getCustomField require the lock on this
 * wrapper. A null result means the service could not be resolved, the call failed, or it returned
 * something other than a CustomField; every such problem is logged rather than thrown.
 */
package com.almworks.jira.structure.services.gh;

import com.atlassian.jira.issue.fields.CustomField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class resolves fields using the epicCustomFieldService instance taken from the EpicLinkIssueEventListener
 * of the "greenhopper-launcher" module.
 */
class EpicCustomFieldServiceWrapper extends GhServiceWrapper<EpicCustomFieldServiceWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(EpicCustomFieldServiceWrapper.class);

  @Override
  protected State doResolve() {
    Object epicCustomFieldService = getServiceFromListener("epicCustomFieldService");
    if (epicCustomFieldService != null) {
      Method getDefaultEpicLabelField = getMethod(epicCustomFieldService, "getDefaultEpicLabelField");
      Method getDefaultEpicLinkField = getMethod(epicCustomFieldService, "getDefaultEpicLinkField");
      // Both getters must be found; a service missing either one yields no State, so both public
      // methods return null rather than one of them working alone.
      if (getDefaultEpicLabelField != null && getDefaultEpicLinkField != null) {
        return new State(epicCustomFieldService, getDefaultEpicLabelField, getDefaultEpicLinkField);
      }
    }
    return null;
  }

  public synchronized CustomField getEpicNameCustomField() {
    State s = resolve();
    if (s == null)
      return null;
    return getCustomField(s, s.getDefaultEpicLabelField);
  }

  public synchronized CustomField getEpicLinkCustomField() {
    State s = resolve();
    if (s == null)
      return null;
    return getCustomField(s, s.getDefaultEpicLinkField);
  }

  private CustomField getCustomField(State state, Method getter) {
    assert Thread.holdsLock(this);
    try {
      Object customField = getter.invoke(state.epicCustomFieldService);
      if (customField instanceof CustomField) {
        return (CustomField) customField;
      } else {
        logger.warn("Unexpected return value of EpicCustomFieldService." + getter.getName() + "(): " + customField);
      }
    } catch (InvocationTargetException e) {
      // InvocationTargetException wraps what the invoked getter itself threw, so its cause is
      // logged; other Exceptions, such as illegal access or argument, and LinkageError, which is
      // an Error and not caught by the Exception clause, are logged as they are.
      logger.warn("Error calling EpicCustomFieldService." + getter.getName(), e.getCause());
    } catch (Exception e) {
      logger.warn("Error calling EpicCustomFieldService." + getter.getName(), e);
    } catch (LinkageError e) {
      logger.warn("Error calling EpicCustomFieldService." + getter.getName(), e);
    }
    return null;
  }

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
