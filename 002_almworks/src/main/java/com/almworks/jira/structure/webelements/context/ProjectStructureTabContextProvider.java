/*
 * Supplies context for the project Structure tab. It pulls the user and project out of the
 * incoming context map and hands them, with the injected JIRA services, to WebElementsUtil to
 * build the parameters. The user may arrive as an ApplicationUser or as an embedded Crowd User,
 * which is converted. Any other value, including none, becomes null. Without a Project the tab
 * gets an empty map and a warning is logged.
 */
package com.almworks.jira.structure.webelements.context;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.webelements.project.WebElementsUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.VelocityParamFactory;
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
  private final VelocityParamFactory myParamFactory;

  public ProjectStructureTabContextProvider(JiraAuthenticationContext authContext, I18nHelper.BeanFactory i18nFactory,
    StructurePluginHelper pluginHelper, VelocityParamFactory paramFactory)
  {
    myAuthContext = authContext;
    myI18nFactory = i18nFactory;
    myPluginHelper = pluginHelper;
    myParamFactory = paramFactory;
  }

  /**
   * No init parameters are read; every dependency comes through the constructor.
   */
  @Override
  public void init(Map<String, String> params) throws PluginParseException {
  }

  @Override
  public Map<String, Object> getContextMap(Map<String, Object> context) {
    Object userObj = context.get("user");
    ApplicationUser user;
    if (userObj instanceof ApplicationUser)
      user = (ApplicationUser) userObj;
    else if (userObj instanceof User)
      user = JiraUsers.from((User) userObj);
    else
      user = null;

    Object projectObj = context.get("project");
    // This also covers a missing "project" entry, since instanceof is false for null.
    if (!(projectObj instanceof Project)) {
      logger.warn(this + ": project is not available from context (" + projectObj + ")");
      return Collections.emptyMap();
    }
    Project project = (Project) projectObj;
    // A null user is passed on unchanged to the builder.
    return WebElementsUtil.buildProjectTabContextParams(user, project, myAuthContext, myI18nFactory, myPluginHelper, myParamFactory);
  }
}
