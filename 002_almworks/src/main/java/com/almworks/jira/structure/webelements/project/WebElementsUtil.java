package com.almworks.jira.structure.webelements.project;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.VelocityParamFactory;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers shared by the project tab panel and its context provider.
 */
public class WebElementsUtil {
  /**
   * The project tab's template parameters: the host's defaults, then the structure scoped to one project.
   */
  @NotNull
  public static Map<String, Object> buildProjectTabContextParams(ApplicationUser user, Project project,
    JiraAuthenticationContext authContext, I18nHelper.BeanFactory i18nFactory, StructurePluginHelper pluginHelper,
    VelocityParamFactory paramFactory)
  {
    // The keys put below replace any default of the same name in this map.
    Map<String, Object> params = paramFactory.getDefaultVelocityParams(authContext);
    I18nHelper i18n = i18nFactory.getInstance(user);
    params.put("i18n", i18n);
    params.put("project", project);
    params.put("error", "");
    params.put("configCookie", "st-pt-config");
    params.put("configKey", "project");
    // Project 10000 gives "project = 10000". A null project gives "project = 0", and the scope
    // name ends in an empty name after the colon.
    params.put("scopeJQL", "project = " + (project == null ? 0 : project.getId()));
    params.put("scopeName", i18n.getText("common.concepts.project") + ": " + (project == null ? "" : project.getName()));
    params.put("pageType", "project");
    params.put("helper", pluginHelper);
    return params;
  }
}
