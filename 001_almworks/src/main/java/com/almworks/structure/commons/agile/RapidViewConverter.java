/*
 * Converts agile board objects of unknown class into RapidView values by calling their getId,
 * getName and isSprintSupportEnabled methods through reflection. The three Method handles are
 * found on the first non-null element and reused for the later elements handled by the same
 * converter. convertAll creates a fresh converter on every call, so handles are not carried over
 * between calls. Reflective failures become ConversionException, which convertAll logs before
 * answering with an empty list.
 */
package com.almworks.structure.commons.agile;

import com.almworks.jira.structure.api.util.La;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RapidViewConverter extends La<Object, RapidView> {
  private static final Logger logger = LoggerFactory.getLogger(RapidViewServiceWrapper.class);

  private Method getId;
  private Method getName;
  private Method isSprintSupportEnabled;

  public RapidViewConverter() {
    super(RapidView.class);
  }

  public static List<RapidView> convertAll(Object input) {
    if (input instanceof List) {
      try {
        List<RapidView> rapidViews = new RapidViewConverter().arrayList((List) input, false);
        // Boards are ordered by RapidView.NAME_ORDER before they are returned.
        Collections.sort(rapidViews, RapidView.NAME_ORDER);
        return rapidViews;
      } catch (ConversionException e) {
        logger.warn(e.getMessage(), e.getCause());
      }
    }

    // Null or any other non-List input also gives an empty list.
    return Collections.emptyList();
  }

  @Override
  public RapidView la(Object view) {
    if (view == null) return null;
    // The handles are looked up only while one of them is still unset; later elements are invoked
    // through the handles found on the first element.
    if (getId == null || getName == null || isSprintSupportEnabled == null) {
      findMethods(view);
    }

    try {
      Object id = getId.invoke(view);
      Object name = getName.invoke(view);
      Object sprintSupportEnabled = isSprintSupportEnabled.invoke(view);
      // An element whose getters return unexpected types converts to null instead of raising an
      // exception.
      if (!(id instanceof Long) || !(name instanceof String) || !(sprintSupportEnabled instanceof Boolean)) return null;
      return new RapidView((String) name, (Long) id, (Boolean) sprintSupportEnabled);
    } catch (InvocationTargetException e) {
      // Unwraps the exception thrown by the getter itself, so the logged cause is the real error.
      throw new ConversionException(e.getCause());
    } catch (Exception | LinkageError e) {
      throw new ConversionException(e);
    }
  }

  /**
   * A lookup failure reported as InvocationTargetException becomes ConversionException with the
   * same message and cause. Handles found before the failure stay set, and the next conversion
   * repeats the lookup because one handle is still null.
   */
  private void findMethods(Object view) {
    try {
      getId = GreenHopperHacks.getMethod(view, "getId");
      getName = GreenHopperHacks.getMethod(view, "getName");
      isSprintSupportEnabled = GreenHopperHacks.getMethod(view, "isSprintSupportEnabled");
    } catch (InvocationTargetException e) {
      throw new ConversionException(e.getMessage(), e.getCause());
    }
  }

  public static class ConversionException extends RuntimeException {
    public ConversionException(Throwable cause) {
      super("Error converting RapidView", cause);
    }

    public ConversionException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
