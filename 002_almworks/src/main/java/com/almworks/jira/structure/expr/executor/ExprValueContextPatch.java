/*
 * Layers a map of variables over another value context. A lookup checks the map first and falls
 * back to the wrapped context when the name is absent. Only the map's own entries are reported as
 * declared variables.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Map;

public class ExprValueContextPatch implements ExprValueContext {
  private final Map<String, ExprValue> myContextMap;
  private final ExprValueContext myFallbackValueContext;

  ExprValueContextPatch(Map<String, ExprValue> contextMap, ExprValueContext fallbackValueContext) {
    myContextMap = contextMap;
    myFallbackValueContext = fallbackValueContext;
  }

  public ExprValue getExprValue(String name) {
    ExprValue expr = myContextMap.get(name);
    // A name mapped to null also falls through to the fallback, because Map.get returns null in
    // both cases.
    return expr != null ? expr : myFallbackValueContext.getExprValue(name);
  }

  public Map<String, ExprValue> getDeclaredVariables() {
    return myContextMap;
  }

  public ExprValueContext getFallbackValueContext() {
    return myFallbackValueContext;
  }
}
