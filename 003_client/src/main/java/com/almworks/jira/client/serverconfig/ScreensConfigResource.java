/*
 * Serves a JSON description of how issue screens are set up for the projects the current user may
 * browse. The GET handler picks the projects first. For each one it walks the issue-type screen
 * scheme down to its screen schemes, recording per issue type which screen each operation uses,
 * and gathers the screens themselves in a map keyed by screen id. A second pass writes each
 * gathered screen once, with its tabs and every tab's field ids and positions, so projects share
 * screen entries and refer to them by id. The nested classes form the JAXB response tree and are
 * filled only through their add methods.
 */
package com.almworks.jira.client.serverconfig;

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
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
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
    // The two managers below come from the static ComponentAccessor, while the other two are
    // passed to the constructor.
    myAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
    myPermissionManager = ComponentAccessor.getPermissionManager();
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Response getMessage(@QueryParam("project") Set<Long> projectIds) {
    Collection<Project> projects = getProjects(projectIds);
    if (projects.isEmpty())
      return Response.status(Response.Status.BAD_REQUEST).build();

    // The version is written as the "version" element of the response.
    ResponseRoot root = new ResponseRoot(1);
    // Keyed by screen id, so a screen used by several operations, issue types or projects is
    // written to "screens" only once, and items point to it by id.
    HashMap<Long, FieldScreen> screensCollector = Maps.newHashMap();

    for (Project project : projects) {
      IssueTypeScreenScheme typeScreenScheme = mySchemeManager.getIssueTypeScreenScheme(project);
      ProjectScheme scheme = root.addProject(project.getId());
      // Fills the project's type entries and, as a side effect, screensCollector; all projects
      // must be walked before the loop below writes the screens.
      collectIssueTypeScreens(typeScreenScheme, scheme, screensCollector);
    }

    // now add screens:
    for (FieldScreen fieldScreen : screensCollector.values()) {
      Screen screen = root.addScreen(fieldScreen.getId(), fieldScreen.getName());

      @SuppressWarnings("unchecked")
      Collection<FieldScreenTab> tabs = fieldScreen.getTabs();

      for (FieldScreenTab screenTab : tabs) {
        long id = screenTab.getId();
        String name = screenTab.getName();
        int position = screenTab.getPosition();
        Tab tab = screen.addTab(id, name, position);

        @SuppressWarnings("unchecked")
        Collection<FieldScreenLayoutItem> layoutItems = screenTab.getFieldScreenLayoutItems();

        for (FieldScreenLayoutItem layoutItem : layoutItems) {
          String fieldId = layoutItem.getFieldId();
          // A layout item without a field id is still written, with an empty id, so its position
          // is kept.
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
   * Adds one type entry per entity of the issue-type screen scheme, in entity order, and a null
   * issue type id is written as an empty string.
   */
  private void collectIssueTypeScreens(IssueTypeScreenScheme scheme, ProjectScheme target,
    Map<Long, FieldScreen> screensCollector)
  {
    @SuppressWarnings("unchecked")
    Collection<IssueTypeScreenSchemeEntity> entities = scheme.getEntities();

    for (IssueTypeScreenSchemeEntity entity : entities) {
      String typeId = entity.getIssueTypeId();
      if (typeId == null)
        typeId = "";
      IssueTypeScheme screens = target.addType(typeId);

      FieldScreenScheme screenScheme = entity.getFieldScreenScheme();

      collectScreens(screenScheme, screens, screensCollector);
    }
  }

  /**
   * Adds one ScreenItem per scheme item, pairing the screen id with the operation's name key; a
   * missing operation or name key becomes "". Putting the screen under its id again only replaces
   * an entry with the same id.
   */
  private void collectScreens(FieldScreenScheme scheme, IssueTypeScheme target,
    Map<Long, FieldScreen> screensCollector)
  {
    @SuppressWarnings("unchecked")
    Iterable<FieldScreenSchemeItem> items = scheme.getFieldScreenSchemeItems();

    for (FieldScreenSchemeItem item : items) {
      FieldScreen screen = item.getFieldScreen();
      long id = screen.getId();
      screensCollector.put(screen.getId(), screen);

      ScreenableIssueOperation operation = item.getIssueOperation();
      String operationName = operation != null ? operation.getNameKey() : null;
      if (operationName == null)
        operationName = "";

      target.addItem(new ScreenItem(id, operationName));
    }
  }

  /**
   * Returns projects in ProjectManager order, kept when the user has BROWSE_PROJECTS and, if ids
   * were given, when the id is among them. Example: ids {10, 99} and a user who can browse 10 and
   * 20 gives [10]; 99 is dropped silently.
   */
  private Collection<Project> getProjects(Set<Long> projectIds) {
    ApplicationUser user = myAuthenticationContext.getUser();
    if (user == null)
      return Collections.emptyList();
    List<Project> allProjects = myProjects.getProjectObjects();

    boolean allRequested = projectIds == null || projectIds.isEmpty();

    ArrayList<Project> result = Lists.newArrayList();
    for (Project project : allProjects) {
      if (myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
        if (allRequested || projectIds.contains(project.getId()))
          result.add(project);
      }
    }
    return result;
  }



  /**
   * Root of the JSON: the version, "configs" with one entry per selected project in project order,
   * and "screens" with the deduplicated screens. With FIELD access the private fields are
   * serialized directly.
   */
  @XmlRootElement(name= "root")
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
      ProjectScheme scheme = new ProjectScheme(projectId);
      myConfig.add(scheme);
      return scheme;
    }

    public Screen addScreen(long id, String name) {
      Screen screen = new Screen(id, name);
      myScreens.add(screen);
      return screen;
    }
  }

  @XmlRootElement(name= "screen")
  @XmlAccessorType(XmlAccessType.FIELD)
  static class Screen {
    @XmlElement(name = "id")
    private long myId;

    @XmlElement(name = "name")
    private String myName;

    /**
     * Tabs keep the order FieldScreen.getTabs returns, and each tab also carries its own position.
     */
    @XmlElement(name = "tabs")
    private List<Tab> myTabs = Lists.newArrayList();

    Screen(long id, String name) {
      myId = id;
      myName = name;
    }

    public Tab addTab(long id, String name, int position) {
      Tab tab = new Tab(id, name, position);
      myTabs.add(tab);
      return tab;
    }
  }

  @XmlRootElement(name= "tab")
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

  @XmlRootElement(name= "tab")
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

  /**
   * One entry per project: its id and one type entry per issue-type scheme entity.
   */
  @XmlRootElement(name= "project")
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
      IssueTypeScheme scheme = new IssueTypeScheme(id);
      myTypes.add(scheme);
      return scheme;
    }
  }

  @XmlRootElement(name= "type")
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

  @XmlRootElement(name= "item")
  @XmlAccessorType(XmlAccessType.FIELD)
  static class ScreenItem {
    /**
     * Matches the id of one entry in the root's "screens" list; opName holds the operation's name
     * key or "".
     */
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
