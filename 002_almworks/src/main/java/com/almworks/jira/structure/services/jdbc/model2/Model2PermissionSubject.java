/*
 * Models the legacy subjects a permission rule can target: everyone, a named user, a named group,
 * or a role in a project. Each subject answers matches for a given Jira user and encodes itself as
 * a prefixed string, which toString also returns. convert builds the matching PermissionSubject of
 * the API. The group and role checks query Jira services through ComponentAccessor on every call,
 * while the anyone and user checks need only their own fields.
 */
package com.almworks.jira.structure.services.jdbc.model2;

import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import java.io.Serializable;
import java.util.SortedSet;

@Deprecated
public abstract class Model2PermissionSubject implements Cloneable, Serializable {
  private static final long serialVersionUID = -4499040606894538006L;

  /**
   * Implementations decide from their own fields and, for groups and roles, from Jira lookups. A
   * null user is accepted, and each subclass decides how to treat it.
   */
  public abstract boolean matches(User user);

  public abstract String toEncodedString();

  /**
   * Only a field-by-field copy is made. Since Cloneable is implemented here, the catch is not
   * reached.
   */
  public Model2PermissionSubject clone() {
    try {
      return (Model2PermissionSubject) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public String toString() {
    return toEncodedString();
  }

  public abstract PermissionSubject convert();

  public static class Anyone extends Model2PermissionSubject implements Serializable {
    private static final long serialVersionUID = 245683069318895702L;

    /**
     * Matches every user, including null.
     */
    public boolean matches(User user) {
      return true;
    }

    public String toEncodedString() {
      return "anyone";
    }

    public PermissionSubject convert() {
      return new PermissionSubject.Anyone();
    }

    @Override
    public boolean equals(Object obj) {
      // Any two Anyone instances are equal, and deriving hashCode from the class object keeps
      // their hashes equal too.
      return obj instanceof Anyone;
    }

    @Override
    public int hashCode() {
      return Anyone.class.hashCode();
    }
  }


  public static class JiraUser extends Model2PermissionSubject {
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
      // A null name matches only a null user. Otherwise the user's name must equal the stored name
      // exactly, case included.
      return myUserName == null ? user == null : user != null && myUserName.equals(user.getName());
    }

    public String toEncodedString() {
      // For example, name "sam" gives "user:sam", and a null name gives "user:null".
      return "user:" + myUserName;
    }

    @Override
    public PermissionSubject convert() {
      // The stored name goes through StructureUtil.migrateUserNameToUserKey before it becomes a
      // subject of the API.
      return new PermissionSubject.JiraUser(StructureUtil.migrateUserNameToUserKey(myUserName));
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JiraUser jiraUser = (JiraUser) o;

      if (myUserName != null ? !myUserName.equals(jiraUser.myUserName) : jiraUser.myUserName != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return myUserName != null ? myUserName.hashCode() : 0;
    }
  }


  public static class JiraGroup extends Model2PermissionSubject {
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
      // An unset group name or a null user never matches, and returning here also skips the group
      // lookup.
      if (myGroupName == null || user == null)
        return false;
      // Groups are fetched by the user's name on each call, and the subject keeps no cache.
      SortedSet<Group> groups = ComponentAccessor.getUserUtil().getGroupsForUser(user.getName());
      // The subject matches when JiraFunc.GROUP_NAME.find returns a non-null result for
      // myGroupName within that set.
      return JiraFunc.GROUP_NAME.find(groups, myGroupName) != null;
    }

    public String toEncodedString() {
      return "group:" + myGroupName;
    }

    @Override
    public PermissionSubject convert() {
      return new PermissionSubject.JiraGroup(myGroupName);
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


  public static class ProjectRole extends Model2PermissionSubject {
    private static final long serialVersionUID = -7976888407580563682L;
    /**
     * matches treats an id of 0 in either field as unset.
     */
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
      // A zero id in either field means no role is configured, so nothing matches.
      if (myProjectId == 0 || myRoleId == 0)
        return false;
      ProjectManager pm = ComponentAccessor.getProjectManager();
      // The project and the role are each looked up by id. If either is not found, the check fails
      // rather than passing null on.
      Project project = pm.getProjectObj(myProjectId);
      if (project == null)
        return false;
      ProjectRoleManager rm = ComponentAccessor.getComponentOfType(ProjectRoleManager.class);
      com.atlassian.jira.security.roles.ProjectRole role = rm.getProjectRole(myRoleId);
      if (role == null)
        return false;
      // The user is passed on as given, null included, and the role manager decides membership
      // within that project.
      return rm.isUserInProjectRole(user, role, project);
    }

    public String toEncodedString() {
      // For example, project 10 with role 20 encodes as "role:10:20".
      return "role:" + myProjectId + ":" + myRoleId;
    }

    @Override
    public PermissionSubject convert() {
      return new PermissionSubject.ProjectRole(myProjectId, myRoleId);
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
      // Each long is folded to an int by XOR of its high and low 32 bits, and the two results are
      // combined with 31 as the multiplier.
      int result = (int) (myProjectId ^ (myProjectId >>> 32));
      result = 31 * result + (int) (myRoleId ^ (myRoleId >>> 32));
      return result;
    }
  }
}
