/*
 * Shows a web fragment only when the Jira feature named by the "feature" init parameter is enabled
 * in FeatureManager. init must run before any display check, and the key stays null if the
 * parameter is absent or not a String.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.structure.commons.webelements.condition.AbstractStructureCondition;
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
    if (feature instanceof String) {
      myFeature = (String) feature;
    } else {
      // A missing or non-String parameter leaves myFeature null, so every later display check
      // returns false, and this warning is the only signal of it.
      logger.warn("Invalid feature key: " + String.valueOf(feature));
    }
  }

  @Override
  protected boolean shouldDisplaySafe(JiraHelper jiraHelper) {
    // The null test short-circuits, so FeatureManager is never asked about a null key.
    return (myFeature != null) && myFeatureManager.isEnabled(myFeature);
  }

}
