package com.almworks.jira.structure.web;

import com.atlassian.jira.plugin.webfragment.conditions.IsBrowserCondition;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * IsBrowserCondition that can be evaluated when there's no HTTP request.
 * Adds a parameter treatNoHttpRequestAsDisplay which tells whether it should return true when there's no HTTP request
 */
public class IsBrowserConditionSafe extends IsBrowserCondition {
  public static final String TREAT_NO_HTTP_REQEST_AS_DISPLAY = "treatNoHttpRequestAsDisplay";
  private boolean myTreatNoHttpRequestAsDisplay;

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
    super.init(params);
    // Boolean.parseBoolean gives false for a missing or non-"true" value, so the default is to
    // hide when there's no request.
    myTreatNoHttpRequestAsDisplay = Boolean.parseBoolean(params.get(TREAT_NO_HTTP_REQEST_AS_DISPLAY));
  }

  @Override
  public boolean shouldDisplay(Map<String, Object> context) {
    // With no request bound to the current thread, the inherited check has no request to look at,
    // so answer from the configured flag instead.
    if (ExecutingHttpRequest.get() == null) {
      return myTreatNoHttpRequestAsDisplay;
    }
    return super.shouldDisplay(context);
  }
}
