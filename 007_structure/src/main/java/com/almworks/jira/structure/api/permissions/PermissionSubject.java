package com.almworks.jira.structure.api.permissions;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Who a permission rule is for. Encoded forms are "anyone", "user:&lt;userKey&gt;",
 * "group:&lt;name&gt;" and "role:&lt;projectId&gt;:&lt;roleId&gt;".
 */
public abstract class PermissionSubject implements Cloneable {
  /**
   * Whether the rule applies to this user; null stands for the anonymous user.
   */
  public abstract boolean matches(@Nullable ApplicationUser user);

  @NotNull
  public abstract String toEncodedString();

  /**
   * Passes carry to the visitor method for this subject's kind and returns that method's result.
   */
  public abstract <C> C visit(@NotNull Visitor<C> visitor, C carry);

  /**
   * @return the subject, or null for null or empty input
   * @throws ParseException if the value is not one of the encoded forms
   */
  @Nullable
  public static PermissionSubject fromEncodedString(@Nullable String value) throws ParseException {
    if (value == null || value.isEmpty()) return null;
    if (value.equals("anyone")) return new Anyone();
    // Everything after the prefix is the key, colons included.
    if (value.startsWith("user:")) return new JiraUser(value.substring(5));
    if (value.startsWith("group:")) return new JiraGroup(value.substring(6));
    // Split at the first colon: "role:10:20" is project 10, role 20. A third part, as in
    // "role:10:20:30", does not parse as a long and is rejected.
    if (value.startsWith("role:")) {
      String rem = value.substring(5);
      int ic = rem.indexOf(':');
      if (ic < 0) throw new ParseException(value, 5);
      try {
        return new ProjectRole(Long.parseLong(rem.substring(0, ic)), Long.parseLong(rem.substring(ic + 1)));
      } catch (NumberFormatException e) {
        throw new ParseException(value, 5);
      }
    }
    // Unknown prefixes, and "anyone" followed by more text, are errors, not null.
    throw new ParseException(value, 0);
  }

  /**
   * As {@link #fromEncodedString(String)}; with {@code usersAsUserNames} (data written before users had keys) a
   * user subject names the user, whose key is looked up.
   */
  @Nullable
  public static PermissionSubject fromEncodedString(@Nullable String value, boolean usersAsUserNames) throws ParseException {
    PermissionSubject subject = fromEncodedString(value);
    if (usersAsUserNames && subject instanceof JiraUser) {
      JiraUser user = (JiraUser) subject;
      // The stored text is a user name here; it is replaced with the key that name maps to.
      user.setUserKey(StructureUtil.migrateUserNameToUserKey(user.getUserKey()));
    }
    return subject;
  }

  @Override
  public PermissionSubject clone() {
    try {
      // A shallow copy is enough for the subclasses here, whose fields are strings or primitives.
      return (PermissionSubject) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    // Equal when class and encoded form match, e.g. two JiraGroup("dev") subjects. The fields are
    // mutable, so a subject changed while held in a hash set or map is not found again.
    return o != null && o.getClass() == getClass() && toEncodedString().equals(((PermissionSubject) o).toEncodedString());
  }

  @Override
  public int hashCode() {
    return toEncodedString().hashCode();
  }

  @Override
  public String toString() {
    return toEncodedString();
  }

  /**
   * Dispatches on the kind of subject, passing a value along.
   */
  public interface Visitor<C> {
    C onAnyone(Anyone anyone, C carry);

    C onUser(JiraUser user, C carry);

    C onGroup(JiraGroup group, C carry);

    C onProjectRole(ProjectRole projectRole, C carry);

    /**
     * A visitor that passes nothing along.
     */
    abstract class NoCarry implements Visitor<Void> {
      public void onAnyone(Anyone anyone) {}

      public void onUser(JiraUser user) {}

      public void onGroup(JiraGroup group) {}

      public void onProjectRole(ProjectRole projectRole) {}

      @Override
      public Void onAnyone(Anyone anyone, Void carry) {
        onAnyone(anyone);
        return null;
      }

      @Override
      public Void onUser(JiraUser user, Void carry) {
        onUser(user);
        return null;
      }

      @Override
      public Void onGroup(JiraGroup group, Void carry) {
        onGroup(group);
        return null;
      }

      @Override
      public Void onProjectRole(ProjectRole projectRole, Void carry) {
        onProjectRole(projectRole);
        return null;
      }
    }
  }

  public static class Anyone extends PermissionSubject {
    @Override
    public boolean matches(@Nullable ApplicationUser user) {
      // Matches the anonymous (null) user too.
      return true;
    }

    @NotNull
    @Override
    public String toEncodedString() {
      return "anyone";
    }

    @Override
    public <C> C visit(@NotNull Visitor<C> visitor, C carry) {
      return visitor.onAnyone(this, carry);
    }
  }

  public static class JiraUser extends PermissionSubject {
    private String myUserKey;

    public JiraUser() {
    }

    public JiraUser(String userKey) {
      myUserKey = userKey;
    }

    public JiraUser(@Nullable ApplicationUser user) {
      myUserKey = user == null ? null : user.getKey();
    }

    public String getUserKey() {
      return myUserKey;
    }

    public void setUserKey(String userKey) {
      myUserKey = userKey;
    }

    /** The name of the user with this key, or null if there is no such user. */
    @Nullable
    public String getUserName() {
      return StructureUtil.getUserNameByKey(myUserKey);
    }

    /**
     * Matches the user with this key; a subject without a key matches only the anonymous user.
     */
    @Override
    public boolean matches(@Nullable ApplicationUser user) {
      return myUserKey == null ? user == null : user != null && myUserKey.equals(user.getKey());
    }

    @NotNull
    @Override
    public String toEncodedString() {
      return "user:" + myUserKey;
    }

    @Override
    public <C> C visit(@NotNull Visitor<C> visitor, C carry) {
      return visitor.onUser(this, carry);
    }
  }

  public static class JiraGroup extends PermissionSubject {
    private String myGroupName;

    public JiraGroup() {
    }

    public JiraGroup(String groupName) {
      myGroupName = groupName;
    }

    public String getGroupName() {
      return myGroupName;
    }

    public void setGroupName(String groupName) {
      myGroupName = groupName;
    }

    /**
     * Anonymous users and unnamed groups never match.
     */
    @Override
    public boolean matches(@Nullable ApplicationUser user) {
      if (myGroupName == null || user == null) return false;
      // The manager is looked up on each call; if it is missing, the result is no match instead of
      // an error.
      GroupManager groupManager = ComponentAccessor.getGroupManager();
      return groupManager != null && groupManager.isUserInGroup(user, myGroupName);
    }

    @NotNull
    @Override
    public String toEncodedString() {
      return "group:" + myGroupName;
    }

    @Override
    public <C> C visit(@NotNull Visitor<C> visitor, C carry) {
      return visitor.onGroup(this, carry);
    }
  }

  public static class ProjectRole extends PermissionSubject {
    /**
     * 0 means unset, and matches() never succeeds for it.
     */
    private long myProjectId;
    private long myRoleId;

    public ProjectRole() {
    }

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

    /**
     * Matches a user in the role in the project; an unset (0) or missing project or role never
     * matches.
     */
    @Override
    public boolean matches(@Nullable ApplicationUser user) {
      if (myProjectId == 0 || myRoleId == 0 || user == null) return false;
      ProjectManager pm = ComponentAccessor.getProjectManager();
      // Project and role are looked up on each call, so once either is deleted the subject stops
      // matching.
      Project project = pm == null ? null : pm.getProjectObj(myProjectId);
      if (project == null) return false;
      ProjectRoleManager rm = ComponentAccessor.getComponentOfType(ProjectRoleManager.class);
      com.atlassian.jira.security.roles.ProjectRole role = rm == null ? null : rm.getProjectRole(myRoleId);
      // rm is not null here, because role can only be non-null when rm is.
      return role != null && rm.isUserInProjectRole(user, role, project);
    }

    @NotNull
    @Override
    public String toEncodedString() {
      // E.g. project 10100 and role 10002 encode as "role:10100:10002".
      return "role:" + myProjectId + ":" + myRoleId;
    }

    @Override
    public <C> C visit(@NotNull Visitor<C> visitor, C carry) {
      return visitor.onProjectRole(this, carry);
    }
  }
}
