/*
 * Describes who a permission rule targets: everyone, one named user, the members of a named group,
 * or the holders of a role in a project. Each subject decides matches(user) on its own; the group
 * and role variants ask JIRA's managers through ComponentAccessor on every call. Each subject
 * writes itself as a short string ("anyone", "user:<name>", "group:<name>",
 * "role:<projectId>:<roleId>") that fromEncodedString reads back. JAXB annotations bind the same
 * classes to XML.
 */
package com.almworks.jira.structure.api;

import com.almworks.jira.structure.util.JiraFunc;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

@XmlRootElement
@XmlSeeAlso({PermissionSubject.Anyone.class, PermissionSubject.JiraUser.class, PermissionSubject.JiraGroup.class,
  PermissionSubject.ProjectRole.class})
public abstract class PermissionSubject implements Cloneable {
  public abstract boolean matches(@Nullable User user);

  public abstract String toEncodedString();

  // Prefixes are checked in a fixed order. Null or empty input gives null, and an unknown prefix
  // throws a ParseException at offset 0.
  @Nullable
  public static PermissionSubject fromEncodedString(@Nullable String value) throws ParseException {
    if (value == null || value.length() == 0)
      return null;
    // Any value that starts with "anyone" yields Anyone, and the rest of the value is ignored.
    String rem = StringUtils.removeStart(value, "anyone");
    if (!rem.equals(value))
      return new Anyone();
    // Everything after "user:" or "group:" is kept as the name, colons included, so "group:a:b"
    // names the group "a:b".
    rem = StringUtils.removeStart(value, "user:");
    if (!rem.equals(value))
      return new JiraUser(rem);
    rem = StringUtils.removeStart(value, "group:");
    if (!rem.equals(value))
      return new JiraGroup(rem);
    rem = StringUtils.removeStart(value, "role:");
    if (!rem.equals(value)) {
      // For roles, a missing colon returns null instead of throwing, while non-numeric ids throw.
      // "role:10000:10002" gives project 10000 and role 10002.
      int ic = rem.indexOf(':');
      if (ic < 0)
        return null;
      try {
        long projectId = Long.parseLong(rem.substring(0, ic));
        long roleId = Long.parseLong(rem.substring(ic + 1));
        return new ProjectRole(projectId, roleId);
      } catch (NumberFormatException e) {
        throw new ParseException(value, 0);
      }
    }
    throw new ParseException(value, 0);
  }

  @Override
  public PermissionSubject clone() {
    // Makes a shallow copy. The shown subclasses hold only String and long fields, so the copy is
    // an independent object.
    try {
      return (PermissionSubject) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public String toString() {
    return toEncodedString();
  }

  @XmlRootElement
  public static class Anyone extends PermissionSubject implements Serializable {
    @Override
    public boolean matches(User user) {
      return true;
    }

    @Override
    public String toEncodedString() {
      return "anyone";
    }

    @Override
    public boolean equals(Object obj) {
      // All Anyone instances equal each other, and hashCode returns the same class-based value for
      // all of them to match.
      return (obj instanceof Anyone);
    }

    @Override
    public int hashCode() {
      return Anyone.class.hashCode();
    }
  }

  @XmlRootElement(name = "user")
  @XmlType(name = "user")
  public static class JiraUser extends PermissionSubject {
    private String myUserName;

    public JiraUser() {
    }

    public JiraUser(String userName) {
      myUserName = userName;
    }

    @XmlAttribute(name = "name")
    public String getUserName() {
      return myUserName;
    }

    public void setUserName(String userName) {
      myUserName = userName;
    }

    @Override
    public boolean matches(User user) {
      // With no name set, this matches only a null user. Otherwise the name must equal
      // User.getName exactly, case included.
      return myUserName == null ? user == null : user != null && myUserName.equals(user.getName());
    }

    @Override
    public String toEncodedString() {
      return "user:" + myUserName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JiraUser jiraUser = (JiraUser) o;

      if (myUserName != null ? !myUserName.equals(jiraUser.myUserName) : jiraUser.myUserName != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      return myUserName != null ? myUserName.hashCode() : 0;
    }
  }

  @XmlRootElement(name = "group")
  @XmlType(name = "group")
  public static class JiraGroup extends PermissionSubject {
    private String myGroupName;

    public JiraGroup() {
    }

    public JiraGroup(String groupName) {
      myGroupName = groupName;
    }

    @XmlAttribute(name = "name")
    public String getGroupName() {
      return myGroupName;
    }

    public void setGroupName(String groupName) {
      myGroupName = groupName;
    }

    @Override
    public boolean matches(User user) {
      // An unset group name or an anonymous user never matches.
      if (myGroupName == null || user == null)
        return false;
      UserUtil userUtil = ComponentAccessor.getUserUtil();
      // The user's groups are fetched from UserUtil by user name on each call. A non-null result
      // from JiraFunc.GROUP_NAME.find for this group name counts as a match.
      SortedSet<Group> userGroups = userUtil.getGroupsForUser(user.getName());
      return (JiraFunc.GROUP_NAME.find(userGroups, myGroupName) != null);
    }

    @Override
    public String toEncodedString() {
      return "group:" + myGroupName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JiraGroup jiraGroup = (JiraGroup) o;

      if (myGroupName != null ? !myGroupName.equals(jiraGroup.myGroupName) : jiraGroup.myGroupName != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      return myGroupName != null ? myGroupName.hashCode() : 0;
    }
  }

  @XmlRootElement(name = "role")
  @XmlType(name = "role")
  public static class ProjectRole extends PermissionSubject {
    /**
     * Zero in either id means unset. The no-argument constructor leaves both ids at zero, and
     * matches then returns false.
     */
    private long myProjectId;
    private long myRoleId;

    public ProjectRole() {
    }

    public ProjectRole(long projectId, long roleId) {
      myProjectId = projectId;
      myRoleId = roleId;
    }

    @XmlAttribute
    public long getProjectId() {
      return myProjectId;
    }

    public void setProjectId(long projectId) {
      myProjectId = projectId;
    }

    @XmlAttribute
    public long getRoleId() {
      return myRoleId;
    }

    public void setRoleId(long roleId) {
      myRoleId = roleId;
    }

    @Override
    public boolean matches(User user) {
      if (myProjectId == 0 || myRoleId == 0)
        return false;
      final ProjectManager pm = ComponentAccessor.getProjectManager();
      // The project and the role are looked up fresh on each call, so a deleted project or role
      // makes the subject match no one.
      final Project project = pm.getProjectObj(myProjectId);
      if (project == null)
        return false;
      ProjectRoleManager rm = ComponentAccessor.getComponentOfType(ProjectRoleManager.class);
      com.atlassian.jira.security.roles.ProjectRole role = rm.getProjectRole(myRoleId);
      if (role == null)
        return false;
      return rm.isUserInProjectRole(user, role, project);
    }

    @Override
    public String toEncodedString() {
      return "role:" + myProjectId + ":" + myRoleId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ProjectRole that = (ProjectRole) o;

      if (myProjectId != that.myProjectId) return false;
      if (myRoleId != that.myRoleId) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Folds each long into an int the way Long.hashCode does, then combines the two with the
      // usual multiplier of 31.
      int result = (int) (myProjectId ^ (myProjectId >>> 32));
      result = 31 * result + (int) (myRoleId ^ (myRoleId >>> 32));
      return result;
    }
  }
}
