/*
 * Shows issue-page fragments from a dark feature flag, with true passed to DarkFeatures.getBoolean
 * as the default, so they appear unless the flag is explicitly turned off.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.structure.commons.webelements.condition.AbstractStructureCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

/**
 * Can be overridden by {@code structure.feature.showOnIssuePage}.
 */
public class StructureAvailableOnIssuePage extends AbstractStructureCondition {
  @Override
  protected boolean shouldDisplaySafe(JiraHelper jiraHelper) {
    return DarkFeatures.getBoolean("structure.feature.showOnIssuePage", true);
  }
}
