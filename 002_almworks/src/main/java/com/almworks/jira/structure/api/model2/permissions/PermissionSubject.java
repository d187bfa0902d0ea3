/*
 * Describes whom a permission rule or owner refers to: everyone, one user by name, members of a
 * group, or holders of a project role. Each kind answers matches(User), writes its encoded text,
 * and renders localized HTML. fromString turns the encoded text back into an object by testing
 * prefixes in a fixed order. FROM_STRING wraps fromString and turns parse failures into null, for
 * callers that cannot handle checked exceptions. Group and role checks look up the user's
 * memberships through JIRA's ComponentManager on every call.
 */
package com.almworks.jira.structure.api.model2.permissions;

import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.util.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.SortedSet;

public abstract class PermissionSubject implements Cloneable, Serializable {
  private static final long serialVersionUID = -4499040606894538006L;

  public static final La<String, PermissionSubject> FROM_STRING = new La<String, PermissionSubject>() {
    public PermissionSubject la(String argument) {
      try {
        return PermissionSubject.fromString(argument);
      } catch (ParseException e) {
        // Malformed text yields null here instead of an exception, so callers must handle null.
        return null;
      }
    }
  };

  public abstract boolean matches(User user);

  public abstract String toEncodedString();

  public abstract String toHtml();

  public PermissionSubject clone() {
    try {
      return (PermissionSubject) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public String toString() {
    return toEncodedString();
  }

  public static PermissionSubject fromString(String s) throws ParseException {
    // Null or empty input gives null, not an exception, so callers such as
    // PermissionRule.fromString must check for null.
    if (s == null || s.length() == 0)
      return null;
    String p = Util.tail(s, "anyone");
    if (p != null)
      return new Anyone();
    p = Util.tail(s, "user:");
    if (p != null)
      return new JiraUser(p);
    p = Util.tail(s, "group:");
    if (p != null)
      return new JiraGroup(p);
    p = Util.tail(s, "role:");
    if (p != null) {
      int k = p.indexOf(':');
      // A role without a second colon returns null, while non-numeric ids throw a ParseException.
      // Example: "role:10" gives null, and "role:10:20" gives ProjectRole(10, 20).
      if (k < 0)
        return null;
      try {
        long project = Long.parseLong(p.substring(0, k));
        long role = Long.parseLong(p.substring(k + 1));
        return new ProjectRole(project, role);
      } catch (NumberFormatException e) {
        throw new ParseException(s, 0);
      }
    }
    // Text matching none of the four prefixes is rejected.
    throw new ParseException(s, 0);
  }

  /**
   * Fetched on every call so that messages use the locale of the current authentication context.
   */
  private static I18nHelper getI18nHelper() {
    return ComponentManager.getInstance().getJiraAuthenticationContext().getI18nHelper();
  }

  public static class Anyone extends PermissionSubject implements Serializable {
    private static final long serialVersionUID = 245683069318895702L;

    public boolean matches(User user) {
      return true;
    }

    public String toEncodedString() {
      return "anyone";
    }

    public String toHtml() {
      return getI18nHelper().getText("s.permissions.subject.anyone");
    }

    public boolean equals(Object obj) {
      // Every Anyone instance equals every other, which is why hashCode below is the same constant
      // for all of them.
      return obj instanceof Anyone;
    }

    public int hashCode() {
      return Anyone.class.hashCode();
    }
  }

  public static class JiraUser extends PermissionSubject {
    private static final long serialVersionUID = -1930468272380318192L;

    private String myUserName;

    public JiraUser(String userName) {
      myUserName = userName;
    }

    public String getUserName() {
      return myUserName;
    }

    public void setUserName(String userName) {
      myUserName = userName;
    }

    public boolean matches(User user) {
      // A null user name matches only a null user. Otherwise the comparison is exact and
      // case-sensitive against User.getName.
      return myUserName == null ? user == null : (user != null && myUserName.equals(user.getName()));
    }

    public String toEncodedString() {
      return "user:" + myUserName;
    }

    public String toHtml() {
      // The name is HTML-escaped before it goes into the message, so characters such as '<' cannot
      // alter the page.
      return getI18nHelper().getText("s.permissions.subject.user", TextUtils.htmlEncode(myUserName));
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JiraUser jiraUser = (JiraUser) o;

      if (myUserName != null ? !myUserName.equals(jiraUser.myUserName) : jiraUser.myUserName != null) return false;

      return true;
    }

    public int hashCode() {
      return myUserName != null ? myUserName.hashCode() : 0;
    }
  }

  public static class JiraGroup extends PermissionSubject {
    private static final long serialVersionUID = -2620109539772319462L;

    private String myGroupName;

    public JiraGroup(String groupName) {
      myGroupName = groupName;
    }

    public String getGroupName() {
      return myGroupName;
    }

    public void setGroupName(String groupName) {
      myGroupName = groupName;
    }

    public boolean matches(User user) {
      // A null group name or a null user never matches, so group membership is looked up only for
      // a known user.
      if (myGroupName == null || user == null)
        return false;
      SortedSet<Group> groups = ComponentManager.getInstance().getUserUtil().getGroupsForUser(user.getName());
      return JiraFunc.GROUP_NAME.find(groups, myGroupName) != null;
    }

    public String toEncodedString() {
      return "group:" + myGroupName;
    }

    public String toHtml() {
      return getI18nHelper().getText("s.permissions.subject.group", TextUtils.htmlEncode(myGroupName));
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JiraGroup jiraGroup = (JiraGroup) o;

      if (myGroupName != null ? !myGroupName.equals(jiraGroup.myGroupName) : jiraGroup.myGroupName != null)
        return false;

      return true;
    }

    public int hashCode() {
      return myGroupName != null ? myGroupName.hashCode() : 0;
    }
  }

  public static class ProjectRole extends PermissionSubject {
    private static final long serialVersionUID = -7976888407580563682L;

    private long myProjectId;
    private long myRoleId;

    public ProjectRole(long projectId, long roleId) {
      myProjectId = projectId;
      myRoleId = roleId;
    }

    public long getProjectId() {
      return myProjectId;
    }

    public void setProjectId(long projectId) {
      myProjectId = projectId;
    }

    public long getRoleId() {
      return myRoleId;
    }

    public void setRoleId(long roleId) {
      myRoleId = roleId;
    }

    public boolean matches(User user) {
      // An id of 0 is treated as unset, and such a subject never matches.
      if (myProjectId == 0 || myRoleId == 0)
        return false;

      ProjectManager pm = ComponentManager.getInstance().getProjectManager();
      Project project = pm.getProjectObj(myProjectId);
      if (project == null)
        return false;

      ProjectRoleManager rm = (ProjectRoleManager) ComponentManager.getComponentInstanceOfType(ProjectRoleManager.class);
      com.atlassian.jira.security.roles.ProjectRole role = rm.getProjectRole(myRoleId);
      if (role == null)
        return false;

      // The project and role must both exist; if either lookup returns null, the method returns
      // false instead of calling the role check.
      return rm.isUserInProjectRole(user, role, project);
    }

    public String toEncodedString() {
      return "role:" + myProjectId + ":" + myRoleId;
    }

    public String toHtml() {
      Project project = ComponentManager.getInstance().getProjectManager().getProjectObj(myProjectId);
      com.atlassian.jira.security.roles.ProjectRole role = ((ProjectRoleManager) ComponentManager.getComponentInstanceOfType(ProjectRoleManager.class)).getProjectRole(myRoleId);
      // A project or role that no longer exists is shown as "?" rather than failing.
      return getI18nHelper().getText("s.permissions.subject.role", TextUtils.htmlEncode(project == null ? "?" : project.getName()), TextUtils.htmlEncode(role == null ? "?" : role.getName()));
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ProjectRole that = (ProjectRole) o;

      if (myProjectId != that.myProjectId) return false;
      if (myRoleId != that.myRoleId) return false;

      return true;
    }

    public int hashCode() {
      // Folds each long into an int by XOR-ing its high and low 32 bits, the same way
      // Long.hashCode does, then combines the two as 31 * project + role.
      int result = (int) (myProjectId ^ (myProjectId >>> 32));
      result = 31 * result + (int) (myRoleId ^ (myRoleId >>> 32));
      return result;
    }
  }
}
