/*
 * Builds the Velocity parameters for the project structure tab. It starts from JIRA's default
 * parameters for the authenticated user and adds the i18n helper, project, scope query and name,
 * tab cookie, config key, page type, a TabPanelLinksInfoProvider for issue operations, and the
 * plugin helper.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.VelocityParamFactory;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import webwork.action.ActionContext;

public class WebElementsUtil {
  static final String CONTEXT_KEY_USER = "user";
  static final String CONTEXT_KEY_PROJECT = "project";

  @NotNull
  static Map<String, Object> buildProjectTabContextParams(User user, Project project,
                                                          JiraAuthenticationContext authContext,
                                                          I18nHelper.BeanFactory i18nFactory,
                                                          StructurePluginHelper pluginHelper)
  {
    final VelocityParamFactory vpf = ComponentAccessor.getVelocityParamFactory();
    final Map<String,Object> params = vpf.getDefaultVelocityParams(authContext);

    // Translations use the user passed in, while the default parameters come from authContext.
    final I18nHelper i18nBean = i18nFactory.getInstance(user);
    params.put("i18n", i18nBean);
    params.put("project", project);
    params.put("error", "");
    params.put("configCookie", "st-pt-config");
    params.put("configKey", "project");
    // A null project is accepted: the scope becomes "project = 0" and the name has an empty
    // project part. Project id 10000 gives "project = 10000".
    params.put("scopeJQL", "project = " + (project == null ? 0 : project.getId()));
    params.put("scopeName", i18nBean.getText("common.concepts.project") + ": " + (project == null ? "" : project.getName()));
    params.put("pageType", "project");
    params.put("action", new TabPanelLinksInfoProvider(user, ActionContext.getRequest(), i18nBean));
    params.put("helper", pluginHelper);
    return params;
  }
}
