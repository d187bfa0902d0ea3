/*
 * Returns as JSON the screen configuration of the projects the logged-in user may browse.
 * getProjects picks the projects, filtered by BROWSE permission and by the optional ids.
 * collectIssueTypeScreens and collectScreens then record, per project and issue type, which screen
 * id serves each operation, and gather the screens into one map keyed by id. getMessage finally
 * writes each collected screen once, with its tabs and fields, into the shared screens list. The
 * nested static classes form the JAXB response tree rooted at ResponseRoot, and configs refer to
 * screens only by id.
 */
package com.almworks.jira.client.rest;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Path("/screenConfig")
public class ScreensConfigResource {

  private final ProjectManager myProjects;
  private final IssueTypeScreenSchemeManager mySchemeManager;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final PermissionManager myPermissionManager;

  public ScreensConfigResource(ProjectManager projects, IssueTypeScreenSchemeManager schemeManager) {
    myProjects = projects;
    mySchemeManager = schemeManager;
    // Authentication and permission services are fetched from ComponentAccessor at construction,
    // not passed in like the other two.
    myAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
    myPermissionManager = ComponentAccessor.getPermissionManager();
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getMessage(@QueryParam("project") Set<Long> projectIds) {
    final Collection<Project> projects = getProjects(projectIds);
    // An empty result covers an anonymous caller, a user with no browsable project, and ids that
    // match none of them; each case gets 400 with no body.
    if (projects.isEmpty())
      return Response.status(Response.Status.BAD_REQUEST).build();
    final ResponseRoot root = new ResponseRoot(1);
    // Keying by screen id deduplicates screens shared across projects, issue types or operations,
    // so each appears once under screens.
    final HashMap<Long, FieldScreen> screensCollector = Maps.newHashMap();
    for (Project project : projects) {
      final IssueTypeScreenScheme typeScreenScheme = mySchemeManager.getIssueTypeScreenScheme(project);
      final ProjectScheme scheme = root.addProject(project.getId());
      collectIssueTypeScreens(typeScreenScheme, scheme, screensCollector);
    }
    // Screens come out in HashMap iteration order, which has no defined order and may not match
    // configs.
    for (FieldScreen fieldScreen : screensCollector.values()) {
      final Screen screen = root.addScreen(fieldScreen.getId(), fieldScreen.getName());
      for (FieldScreenTab screenTab : fieldScreen.getTabs()) {
        final long id = screenTab.getId();
        final String name = screenTab.getName();
        final int position = screenTab.getPosition();
        final Tab tab = screen.addTab(id, name, position);
        for (FieldScreenLayoutItem layoutItem : screenTab.getFieldScreenLayoutItems()) {
          final String fieldId = layoutItem.getFieldId();
          // A layout item with a null field id is still emitted, with an empty id, so the item's
          // position is kept.
          if (fieldId != null)
            tab.addField(fieldId, layoutItem.getPosition());
          else
            tab.addField("", layoutItem.getPosition());
        }
      }
    }
    return Response.ok(root).build();
  }

  /**
   * Adds one IssueTypeScheme to target per scheme entity and collects the screens of that entity's
   * field screen scheme.
   */
  private void collectIssueTypeScreens(IssueTypeScreenScheme scheme, ProjectScheme target,
    Map<Long, FieldScreen> screensCollector)
  {
    for (IssueTypeScreenSchemeEntity entity : scheme.getEntities()) {
      String typeId = entity.getIssueTypeId();
      // A null issue type id is written as an empty string.
      if (typeId == null)
       typeId = "";
      final IssueTypeScheme screens = target.addType(typeId);
      final FieldScreenScheme screenScheme = entity.getFieldScreenScheme();
      collectScreens(screenScheme, screens, screensCollector);
    }
  }

  /**
   * Adds one ScreenItem per scheme item, pairing the operation's name key with the screen id, and
   * registers the screen in the shared map.
   */
  private void collectScreens(FieldScreenScheme scheme, IssueTypeScheme target,
    Map<Long, FieldScreen> screensCollector)
  {
    for (FieldScreenSchemeItem item : scheme.getFieldScreenSchemeItems()) {
      final FieldScreen screen = item.getFieldScreen();
      final long id = screen.getId();
      // Re-putting an id already present replaces it with a screen of the same id, so duplicates
      // are harmless.
      screensCollector.put(screen.getId(), screen);
      final ScreenableIssueOperation operation = item.getIssueOperation();
      // Both a null operation and a null name key become an empty operation name.
      String operationName = operation != null ? operation.getNameKey() : null;
      if (operationName == null) {
        operationName = "";
      }
      target.addItem(new ScreenItem(id, operationName));
    }
  }

  /**
   * Walks all projects and keeps those the user may browse that are also requested. For example,
   * ids {10, 20} with browsable projects 10 and 30 give [10]. An anonymous user gets an empty list
   * without any project lookup.
   */
  private Collection<Project> getProjects(Set<Long> projectIds) {
    final com.atlassian.crowd.embedded.api.User user = myAuthenticationContext.getLoggedInUser();
    if (user == null) {
      return Collections.emptyList();
    }
    final List<Project> allProjects = myProjects.getProjectObjects();
    final boolean allRequested = projectIds == null || projectIds.isEmpty();
    final ArrayList<Project> result = Lists.newArrayList();
    for (Project project : allProjects) {
      if (myPermissionManager.hasPermission(Permissions.BROWSE, project, user)
        && (allRequested || projectIds.contains(project.getId())))
        {
          result.add(project);
        }
      }
    return result;
  }

  /**
   * Top-level element of the response. version is fixed at 1 by getMessage, configs holds one
   * ProjectScheme per returned project, and screens holds each referenced screen once.
   */
  @XmlRootElement(name = "root")
  @XmlAccessorType(XmlAccessType.FIELD)
  static class ResponseRoot {
    @XmlElement(name = "version")
    private int myVersion;
    @XmlElement(name = "configs")
    private List<ProjectScheme> myConfig = Lists.newArrayList();
    @XmlElement(name = "screens")
    private List<Screen> myScreens = Lists.newArrayList();

    ResponseRoot(int version) {
      myVersion = version;
    }

    public ProjectScheme addProject(long projectId) {
      final ProjectScheme scheme = new ProjectScheme(projectId);
      myConfig.add(scheme);
      return scheme;
    }

    public Screen addScreen(long id, String name) {
      final Screen screen = new Screen(id, name);
      myScreens.add(screen);
      return screen;
    }
  }

  @XmlRootElement(name = "screen")
  @XmlAccessorType(XmlAccessType.FIELD)
  static class Screen {
    @XmlElement(name = "id")
    private long myId;
    @XmlElement(name = "name")
    private String myName;
    @XmlElement(name = "tabs")
    private List<Tab> myTabs = Lists.newArrayList();

    Screen(long id, String name) {
      myId = id;
      myName = name;
    }

    public Tab addTab(long id, String name, int position) {
      final Tab tab = new Tab(id, name, position);
      myTabs.add(tab);
      return tab;
    }
  }

  @XmlRootElement(name = "tab")
  @XmlAccessorType(XmlAccessType.FIELD)
  static class Tab {
    @XmlElement(name = "id")
    private long myId;
    @XmlElement(name = "name")
    private String myName;
    @XmlElement(name = "position")
    private int myPosition;
    @XmlElement(name = "fields")
    private List<Field> myFields = Lists.newArrayList();

    Tab(long id, String name, int position) {
      myId = id;
      myName = name;
      myPosition = position;
    }

    public void addField(String fieldId, int position) {
      myFields.add(new Field(fieldId, position));
    }
  }


  @XmlRootElement(name = "tab")
  @XmlAccessorType(XmlAccessType.FIELD)
  static class Field {
    @XmlElement(name = "id")
    private String myId;
    @XmlElement(name = "position")
    private int myPosition;

    Field(String id, int position) {
      myId = id;
      myPosition = position;
    }
  }

  @XmlRootElement(name = "project")
  @XmlAccessorType(XmlAccessType.FIELD)
  static class ProjectScheme {
    @XmlElement(name = "id")
    private long myId;
    @XmlElement(name = "types")
    private List<IssueTypeScheme> myTypes = Lists.newArrayList();

    public ProjectScheme(long id) {
      myId = id;
    }

    public IssueTypeScheme addType(String id) {
      final IssueTypeScheme scheme = new IssueTypeScheme(id);
      myTypes.add(scheme);
      return scheme;
    }
  }

  @XmlRootElement(name = "type")
  @XmlAccessorType(XmlAccessType.FIELD)
  static class IssueTypeScheme {
    @XmlElement(name = "id")
    private String myId;
    @XmlElement(name = "items")
    private List<ScreenItem> myItems = Lists.newArrayList();

    public IssueTypeScheme(String id) {
      myId = id;
    }

    public void addItem(ScreenItem screenItem) {
      myItems.add(screenItem);
    }
  }

  @XmlRootElement(name = "item")
  @XmlAccessorType(XmlAccessType.FIELD)
  static class ScreenItem {
    @XmlElement(name = "screenId")
    private long myScreenId;

    @XmlElement(name = "opName")
    private String myOperation;

    public ScreenItem(long screenId, String operation) {
      myScreenId = screenId;
      myOperation = operation;
    }
  }
}
