/*
 * Maps a permission subject between a flat set of nullable REST fields and PermissionSubject
 * objects. The subject field is a discriminator ("group", "projectRole", "user" or "anyone") that
 * decides which of the other fields must be present when toSubject parses it. fromSubject writes
 * the discriminator and the matching id fields through a visitor; the package-private overload
 * fills an existing instance, so RestPermissionRule can reuse it for its inherited fields.
 */
package com.almworks.structure.commons.rest.data;

import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.structure.commons.rest.InvalidDataException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement
public class RestPermissionSubject {
  @XmlElement
  public String subject;

  @XmlElement
  public String groupId;

  @XmlElement
  public Long projectId;

  @XmlElement
  public Long roleId;

  @XmlElement
  public String userKey;

  @NotNull
  public PermissionSubject toSubject() throws InvalidDataException {
    String nnSubject = mandatory(subject, "subject");
    // Comparison ignores case, so "ProjectRole" is accepted as well; any other value, including an
    // empty string, falls through to throwUnknownValue.
    if (nnSubject.equalsIgnoreCase("group"))
      return parseGroup();
    else if (nnSubject.equalsIgnoreCase("projectRole"))
      return parseProjectRole();
    else if (nnSubject.equalsIgnoreCase("user"))
      return parseUser();
    else if (nnSubject.equalsIgnoreCase("anyone"))
      return parseAnyone();
    else
      return TransferFormat.throwUnknownValue("subject", "group", "projectRole", "user", "anyone");
  }

  @NotNull
  private PermissionSubject parseGroup() throws InvalidDataException {
    return new PermissionSubject.JiraGroup(mandatory(groupId, "groupId"));
  }

  @NotNull
  private PermissionSubject parseProjectRole() throws InvalidDataException {
    // Both ids are required; projectId is checked first, so when both are null the error names
    // projectId.
    long nnProjectId = mandatory(projectId, "projectId");
    long nnRoleId = mandatory(roleId, "roleId");
    return new PermissionSubject.ProjectRole(nnProjectId, nnRoleId);
  }

  @NotNull
  private PermissionSubject parseUser() throws InvalidDataException {
    return new PermissionSubject.JiraUser(mandatory(userKey, "userKey"));
  }

  @NotNull
  private static PermissionSubject parseAnyone() {
    // Anyone needs no extra field, which is why this parser is static and reads no instance state.
    return new PermissionSubject.Anyone();
  }

  @NotNull
  public static RestPermissionSubject fromSubject(@NotNull PermissionSubject subject) {
    return fromSubject(new RestPermissionSubject(), subject);
  }

  @NotNull
  static RestPermissionSubject fromSubject(@NotNull final RestPermissionSubject rps, @NotNull PermissionSubject subject) {
    // Only the callback for the subject's concrete kind runs, so only its fields are written;
    // other fields of rps keep whatever they already held.
    subject.visit(new PermissionSubject.Visitor.NoCarry() {
      public void onAnyone(PermissionSubject.Anyone anyone) {
        rps.subject = "anyone";
      }

      public void onUser(PermissionSubject.JiraUser user) {
        rps.subject = "user";
        rps.userKey = user.getUserKey();
      }

      public void onGroup(PermissionSubject.JiraGroup group) {
        rps.subject = "group";
        rps.groupId = group.getGroupName();
      }

      public void onProjectRole(PermissionSubject.ProjectRole projectRole) {
        rps.subject = "projectRole";
        rps.projectId = projectRole.getProjectId();
        rps.roleId = projectRole.getRoleId();
      }
    }, null);
    return rps;
  }

  @NotNull
  protected static <T> T mandatory(T value, String fieldName) throws InvalidDataException {
    if (value == null)
      throw new InvalidDataException("Cannot parse rule: expected " + fieldName);
    else
      return value;
  }

  @Override
  public String toString() {
    return "RestPermissionSubject{" +
      "subject='" + subject + '\'' +
      ", groupId='" + groupId + '\'' +
      ", projectId=" + projectId +
      ", roleId=" + roleId +
      ", userKey='" + userKey + '\'' +
      '}';
  }
}
