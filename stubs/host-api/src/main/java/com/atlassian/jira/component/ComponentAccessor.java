/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.component;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;

/** Static access to the host's components; the host (launcher) sets the worker that finds them. */
public class ComponentAccessor {
  private static volatile Worker ourWorker;

  public static void initialiseWorker(Worker worker) {
    ourWorker = worker;
  }

  public static <T> T getComponent(Class<T> componentClass) {
    Worker worker = ourWorker;
    if (worker == null) throw new IllegalStateException("ComponentAccessor has not been initialised");
    return worker.getComponent(componentClass);
  }

  public static <T> T getComponentOfType(Class<T> componentClass) {
    return getComponent(componentClass);
  }

  /**
   * Same lookup as getComponent here; Jira searches the plugins' OSGi services instead.
   */
  public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
    return getComponent(componentClass);
  }

  public static UserManager getUserManager() {
    return getComponent(UserManager.class);
  }

  public static JiraAuthenticationContext getJiraAuthenticationContext() {
    return getComponent(JiraAuthenticationContext.class);
  }

  public static ApplicationProperties getApplicationProperties() {
    return getComponent(ApplicationProperties.class);
  }

  public static IssueManager getIssueManager() {
    return getComponent(IssueManager.class);
  }

  public static I18nHelper.BeanFactory getI18nHelperFactory() {
    return getComponent(I18nHelper.BeanFactory.class);
  }

  public static ProjectManager getProjectManager() {
    return getComponent(ProjectManager.class);
  }

  public static ConstantsManager getConstantsManager() {
    return getComponent(ConstantsManager.class);
  }

  public static UserUtil getUserUtil() {
    return getComponent(UserUtil.class);
  }

  public interface Worker {
    <T> T getComponent(Class<T> componentClass);
  }
    public static com.atlassian.plugin.PluginAccessor getPluginAccessor() { return getComponent(com.atlassian.plugin.PluginAccessor.class); }
    public static com.atlassian.plugin.PluginController getPluginController() { return getComponent(com.atlassian.plugin.PluginController.class); }
    public static com.atlassian.plugin.event.PluginEventManager getPluginEventManager() { return getComponent(com.atlassian.plugin.event.PluginEventManager.class); }
  public static PermissionManager getPermissionManager() {
    return getComponent(PermissionManager.class);
  }

  public static com.atlassian.jira.security.groups.GroupManager getGroupManager() {
    return getComponent(com.atlassian.jira.security.groups.GroupManager.class);
  }

  public static com.atlassian.jira.issue.fields.FieldManager getFieldManager() {
    return getComponent(com.atlassian.jira.issue.fields.FieldManager.class);
  }

    public static com.atlassian.jira.avatar.AvatarManager getAvatarManager() {
    return getComponent(com.atlassian.jira.avatar.AvatarManager.class);
    }

    public static com.atlassian.jira.plugin.ComponentClassManager getComponentClassManager() {
    return getComponent(com.atlassian.jira.plugin.ComponentClassManager.class);
    }

    public static com.atlassian.jira.util.JiraDurationUtils getJiraDurationUtils() {
    return getComponent(com.atlassian.jira.util.JiraDurationUtils.class);
    }

    public static com.atlassian.jira.config.SubTaskManager getSubTaskManager() {
    return getComponent(com.atlassian.jira.config.SubTaskManager.class);
    }

    public static com.atlassian.velocity.VelocityManager getVelocityManager() {
    return getComponent(com.atlassian.velocity.VelocityManager.class);
    }

    public static com.atlassian.jira.util.VelocityParamFactory getVelocityParamFactory() {
    return getComponent(com.atlassian.jira.util.VelocityParamFactory.class);
    }
}
