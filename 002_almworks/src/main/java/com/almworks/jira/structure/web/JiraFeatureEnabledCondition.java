/*
 * Web fragment condition that passes only when the Jira feature named by the "feature" init
 * parameter is enabled in FeatureManager.
 */
package com.almworks.jira.structure.web;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraFeatureEnabledCondition extends AbstractStructureCondition {
  private static final Logger logger = LoggerFactory.getLogger(JiraFeatureEnabledCondition.class);

  private final FeatureManager myFeatureManager;
  private String myFeature;

  public JiraFeatureEnabledCondition(FeatureManager featureManager) {
    myFeatureManager = featureManager;
  }

  @Override
  public void init(Map params) throws PluginParseException {
    super.init(params);
    Object feature = params.get("feature");
    // A missing or non-string parameter is logged and leaves myFeature null, and shouldDisplaySafe
    // then returns false without calling FeatureManager.
    if (feature instanceof String)
      myFeature = (String) feature;
    else
      logger.warn("Invalid feature key: " + feature);
  }

  @Override
  protected boolean shouldDisplaySafe(User user, JiraHelper jiraHelper) {
    return myFeature != null && myFeatureManager.isEnabled(myFeature);
  }
}
