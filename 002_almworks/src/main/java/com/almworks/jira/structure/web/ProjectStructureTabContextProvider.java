/*
 * Supplies the template params for the project structure tab. getContextMap checks that the
 * context holds a User under "user" and a Project under "project", then builds the params with
 * WebElementsUtil.buildProjectTabContextParams. ProjectStructureTabPanel.getHtml builds its params
 * with the same helper, so both paths get the same keys.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectStructureTabContextProvider implements ContextProvider {
  private static final Logger logger = LoggerFactory.getLogger(ProjectStructureTabContextProvider.class);

  private final JiraAuthenticationContext myAuthContext;
  private final I18nHelper.BeanFactory myI18nFactory;
  private final StructurePluginHelper myPluginHelper;

  public ProjectStructureTabContextProvider(JiraAuthenticationContext authContext, I18nHelper.BeanFactory i18nFactory, StructurePluginHelper pluginHelper) {
    myAuthContext = authContext;
    myI18nFactory =  i18nFactory;
    myPluginHelper = pluginHelper;
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {

  }

  @Override
  public Map<String, Object> getContextMap(Map<String, Object> context) {
    Object userObj = context.get("user");
    if (!(userObj instanceof User)) {
      // The user is checked before the project, so when both are missing only the user warning is
      // logged.
      logger.warn(this + ": user is not available from context (" + userObj + ")");
      // The empty map is immutable, so callers must not add entries to it.
      return Collections.emptyMap();
    }
    Object projectObj = context.get("project");
    if (!(projectObj instanceof Project)) {
      logger.warn(this + ": project is not available from context (" + projectObj + ")");
      return Collections.emptyMap();
    }
    return WebElementsUtil.buildProjectTabContextParams((User) userObj, (Project) projectObj, myAuthContext, myI18nFactory, myPluginHelper);
  }
}
