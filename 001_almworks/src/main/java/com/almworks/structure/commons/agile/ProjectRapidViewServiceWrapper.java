/*
 * Looks up the agile board service bean in the application context of the
 * "com.pyxis.greenhopper.jira" bundle and finds its findRapidViewsByProject(ApplicationUser,
 * Project) method by reflection. doResolve pairs the bean and the method in a State, and the
 * public lookup gets that State through resolve(). Boards for a project come back converted to
 * RapidView values and sorted by name, or as an empty list when the service or the method cannot
 * be resolved.
 */
package com.almworks.structure.commons.agile;

import com.almworks.structure.commons.util.OsgiHacks;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class ProjectRapidViewServiceWrapper extends GhServiceWrapper<ProjectRapidViewServiceWrapper.State> {
  private final BundleContext myBundleContext;

  public ProjectRapidViewServiceWrapper(BundleContext bundleContext) {
    myBundleContext = bundleContext;
  }

  @Override
  protected State doResolve() {
    Object service = OsgiHacks.withApplicationContext(myBundleContext, "com.pyxis.greenhopper.jira",
      (context, bundle) -> {
        Object bean = null;
        // A missing bean is not an error here: bean stays null, and doResolve then yields no
        // State.
        try {
          bean = context.getBean("greenhopper-project-rapidview-service");
        } catch (NoSuchBeanDefinitionException ignored) {
        }
        return bean;
      });

    Method findRapidViewsByProject = null;
    try {
      findRapidViewsByProject = GreenHopperHacks.getMethod(service, "findRapidViewsByProject", ApplicationUser.class,
        Project.class);
    } catch (InvocationTargetException e) {
      logResolutionProblem(e.getMessage(), e.getCause());
    }

    // Both parts are required, so a null State means findRapidViewsByProject answers with an empty
    // list.
    return service == null || findRapidViewsByProject == null ? null : new State(service, findRapidViewsByProject);
  }

  @NotNull
  public synchronized List<RapidView> findRapidViewsByProject(@Nullable ApplicationUser user,
    @NotNull Project project)
  {
    State s = resolve();
    if (s == null) {
      return Collections.emptyList();
    }
    Object list = getServiceOutcomeValue(s.service, "ProjectRapidViewService", s.findRapidViewsByProject, user,
      project);
    // convertAll turns a non-List outcome into an empty list and sorts a List by board name.
    return RapidViewConverter.convertAll(list);
  }

  static class State {
    final Object service;
    final Method findRapidViewsByProject;

    State(Object service, Method findRapidViewsByProject) {
      this.service = service;
      this.findRapidViewsByProject = findRapidViewsByProject;
    }
  }
}
