/*
 * Reaches the agile plugin's epic custom field service by reflection and returns its default epic
 * label field and epic link field as Jira CustomField objects. doResolve takes the service out of
 * the plugin's epic link event listener and looks up both no-argument getters. The base class then
 * caches that state until its weak reference is cleared. Both public getters are synchronized
 * because resolve and getCustomField need the wrapper's monitor, and each returns null when
 * resolution or the call fails.
 */
package com.almworks.jira.structure.agile;

import com.atlassian.jira.issue.fields.CustomField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EpicCustomFieldServiceWrapper extends GhServiceWrapper<EpicCustomFieldServiceWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(EpicCustomFieldServiceWrapper.class);

  @Override
  protected State doResolve() {
    Object epicCustomFieldService = getServiceFromListener("epicCustomFieldService");
    if (epicCustomFieldService != null) {
      final Method getDefaultEpicLabelField = getMethod(epicCustomFieldService, "getDefaultEpicLabelField");
      final Method getDefaultEpicLinkField = getMethod(epicCustomFieldService, "getDefaultEpicLinkField");
      // Both getters must be found; if either is missing the wrapper stays unresolved instead of
      // half-working.
      if (getDefaultEpicLabelField != null && getDefaultEpicLinkField != null)
        return new State(epicCustomFieldService, getDefaultEpicLabelField, getDefaultEpicLinkField);
    }
    return null;
  }

  @Nullable
  public synchronized CustomField getEpicNameCustomField() {
    final State state = resolve();
    if (state == null)
      return null;
    final CustomField field = getCustomField(state, state.getDefaultEpicLabelField);
    return field;
  }

  @Nullable
  public synchronized CustomField getEpicLinkCustomField() {
    final State state = resolve();
    if (state == null)
      return null;
    final CustomField field = getCustomField(state, state.getDefaultEpicLinkField);
    return field;
  }

  @Nullable
  private CustomField getCustomField(State state, Method getter) {
    assert Thread.holdsLock(this);
    try {
      final Object field = getter.invoke(state.epicCustomFieldService);
      if (field instanceof CustomField)
        return (CustomField) field;
      // Reached when the getter returned null or some other type, so callers get null instead of a
      // ClassCastException.
      logger.warn("Unexpected return value of EpicCustomFieldService." + getter.getName() + "(): " + field);
    } catch (InvocationTargetException e) {
      // Unwraps the exception thrown inside the service so the log shows the real cause rather
      // than the reflection wrapper.
      logger.warn("Error calling EpicCustomFieldService." + getter.getName(), e.getCause());
    } catch (Exception | LinkageError e) {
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
