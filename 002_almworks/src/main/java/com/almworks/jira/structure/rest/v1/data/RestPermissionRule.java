/*
 * Converts permission rules between the JAXB/REST bean form and PermissionRule objects.
 * toRuleObject() dispatches on the rule string ("apply" or "set"), then on the subject string, and
 * reads only the fields each case needs. mandatory() turns any missing field into
 * InvalidDataException. fromRuleObject() goes the other way, filling the same fields through a
 * subject visitor.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.structure.commons.rest.InvalidDataException;

import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class RestPermissionRule {
  private static final Logger log = LoggerFactory.getLogger(RestPermissionRule.class);

  /**
   * Rule kind: "apply" uses structureId, "set" uses subject and level together with the subject's
   * own id fields.
   */
  @XmlElement
  public String rule;

  @XmlElement
  public Long structureId;

  /**
   * Subject kind for a "set" rule: "anyone", "user" (userKey), "group" (groupId) or "projectRole"
   * (projectId and roleId).
   */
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

  @XmlElement
  public String level;

  /**
   * Set only on output, when fromRuleObject() meets a rule class it does not handle;
   * toRuleObject() ignores it.
   */
  @XmlElement
  public String error;

  public PermissionRule toRuleObject() throws InvalidDataException {
    String nnRule = mandatory(rule, "rule");
    // Matching is case-insensitive, so "APPLY" and "Set" are also accepted.
    if (nnRule.equalsIgnoreCase("apply"))
      return parseApply();
    else if (nnRule.equalsIgnoreCase("set"))
      return parseSetLevel();
    // throwUnknownValue() always throws; the return exists only to satisfy the method's return
    // type. The message lists the accepted values.
    return TransferFormat.throwUnknownValue("rule", nnRule, "apply", "set");
  }

  public static RestPermissionRule fromRuleObject(PermissionRule rule) {
    RestPermissionRule restRule = new RestPermissionRule();
    if (rule instanceof PermissionRule.ApplyStructure) {
      restRule.rule = "apply";
      restRule.structureId = ((PermissionRule.ApplyStructure) rule).getStructureId();
    } else if (rule instanceof PermissionRule.SetLevel) {
      restRule.rule = "set";
      PermissionRule.SetLevel set = (PermissionRule.SetLevel) rule;
      // The level is written in lower case with Locale.US, so the output does not depend on the
      // server's default locale.
      restRule.level = set.getLevel().name().toLowerCase(Locale.US);
      set.getSubject().visit(new PermissionSubject.Visitor.NoCarry() {
        public void onAnyone(PermissionSubject.Anyone anyone) {
          restRule.subject = "anyone";
        }

        public void onUser(PermissionSubject.JiraUser user) {
          restRule.subject = "user";
          restRule.userKey = user.getUserKey();
        }

        public void onGroup(PermissionSubject.JiraGroup group) {
          restRule.subject = "group";
          restRule.groupId = group.getGroupName();
        }

        public void onProjectRole(PermissionSubject.ProjectRole projectRole) {
          // Written with the same spelling that parseSubject() accepts case-insensitively, so
          // output from this method can be parsed back.
          restRule.subject = "projectRole";
          restRule.projectId = projectRole.getProjectId();
          restRule.roleId = projectRole.getRoleId();
        }
      }, null);
    } else {
      log.error("Unknown permission rule class " + rule.getClass() + ". Possibly your structure-api module version is not in sync with structure-plugin module version.");
      // The rule field stays null here, so passing this bean back to toRuleObject() fails with
      // "expected rule".
      restRule.error = "Invalid rule";
    }
    return restRule;
  }

  private PermissionRule parseApply() throws InvalidDataException {
    // mandatory() has already rejected null, so unboxing to long cannot throw.
    long id = mandatory(structureId, "structureId");
    return new PermissionRule.ApplyStructure(id);
  }

  private PermissionRule parseSetLevel() throws InvalidDataException {
    // The subject is parsed before the level, so a request missing both reports the missing
    // subject.
    return new PermissionRule.SetLevel(parseSubject(), parseLevel());
  }

  private PermissionSubject parseSubject() throws InvalidDataException {
    String nnSubject = mandatory(subject, "subject");
    if (nnSubject.equalsIgnoreCase("group"))
      return parseGroup();
    else if (nnSubject.equalsIgnoreCase("projectRole"))
      return parseProjectRole();
    else if (nnSubject.equalsIgnoreCase("user"))
      return parseUser();
    else if (nnSubject.equalsIgnoreCase("anyone"))
      return parseAnyone();
    return TransferFormat.throwUnknownValue("subject", nnSubject, "group", "projectRole", "user", "anyone");
  }

  private PermissionSubject parseGroup() throws InvalidDataException {
    return new PermissionSubject.JiraGroup(mandatory(groupId, "groupId"));
  }

  private PermissionSubject parseProjectRole() throws InvalidDataException {
    long nnProjectId = mandatory(projectId, "projectId");
    // projectId is checked first; when both ids are missing, the error names projectId.
    long nnRoleId = mandatory(roleId, "roleId");
    return new PermissionSubject.ProjectRole(nnProjectId, nnRoleId);
  }

  private PermissionSubject parseUser() throws InvalidDataException {
    return new PermissionSubject.JiraUser(mandatory(userKey, "userKey"));
  }

  private static PermissionSubject parseAnyone() {
    return new PermissionSubject.Anyone();
  }

  private PermissionLevel parseLevel() throws InvalidDataException {
    String nnLevel = mandatory(level, "level");
    // A level string that matches no PermissionLevel makes parsePermissionLevel() throw with the
    // list of known levels.
    return TransferFormat.parsePermissionLevel(nnLevel);
  }

  @Override
  public String toString() {
    return "RestPermissionRule{" +
      "rule='" + rule + '\'' +
      ", structureId=" + structureId +
      ", subject='" + subject + '\'' +
      ", groupId='" + groupId + '\'' +
      ", projectId=" + projectId +
      ", roleId=" + roleId +
      ", userKey='" + userKey + '\'' +
      ", level='" + level + '\'' +
      ", error='" + error + '\'' +
      '}';
  }

  @NotNull
  private static <T> T mandatory(T value, String fieldName) throws InvalidDataException {
    if (value == null)
      throw new InvalidDataException("Cannot parse rule: expected " + fieldName);
    return value;
  }
}
