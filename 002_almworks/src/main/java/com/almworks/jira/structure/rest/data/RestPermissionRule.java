/*
 * Converts permission rules between their REST form, a flat set of optional fields, and the
 * PermissionRule and PermissionSubject API objects. toRuleObject reads the rule kind first, then
 * descends through the subject and level parsers. Each parser demands the fields its kind needs
 * through mandatory and ignores the rest. fromRuleObject goes the other way and fills only the
 * fields that match the rule and subject kinds. Output uses lower-case spellings and parsing
 * matches case-insensitively, so a serialized rule parses back to the same kind.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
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
   * Either "apply", which uses only structureId, or "set", which uses subject, level and the id
   * fields of one subject kind.
   */
  @XmlElement
  public String/*enum*/ rule;
  @XmlElement
  public Long structureId;

  /**
   * Names the subject kind, which decides whether groupId, projectId with roleId, userKey or
   * nothing is read; the other fields are ignored.
   */
  @XmlElement
  public String subject;
  /**
   * Holds the group name, as fromRuleObject writes getGroupName here.
   */
  @XmlElement
  public String groupId;
  @XmlElement
  public Long projectId;
  @XmlElement
  public Long roleId;
  @XmlElement
  public String userKey;

  /**
   * Lower-case PermissionLevel constant name when produced here, for example ADMIN becomes
   * "admin"; parsing goes through TransferFormat.parsePermissionLevel.
   */
  @XmlElement
  public String level;
  // used only when returning PermissionRule from server; ignored in 'toRuleObject'
  @XmlElement
  public String error;

  public PermissionRule toRuleObject() throws InvalidDataException {
    // A null rule fails here with "Cannot parse rule: expected rule" before any other field is
    // checked.
    final String nnRule = mandatory(rule, "rule");
    if (nnRule.equalsIgnoreCase("apply")) {
      return parseApply();
    } else if (nnRule.equalsIgnoreCase("set")) {
      return parseSetLevel();
    } else {
      // Any other value goes to TransferFormat.throwUnknownValue with the field name, the rejected
      // value and the accepted spellings, and its result is returned as is.
      return TransferFormat.throwUnknownValue("rule", nnRule, "apply", "set");
    }
  }

  public static RestPermissionRule fromRuleObject(PermissionRule rule) {
    final RestPermissionRule restRule = new RestPermissionRule();
    if (rule instanceof PermissionRule.ApplyStructure) {
      restRule.rule = "apply";
      restRule.structureId = ((PermissionRule.ApplyStructure) rule).getStructureId();
    } else if (rule instanceof PermissionRule.SetLevel) {
      restRule.rule = "set";
      PermissionRule.SetLevel set = (PermissionRule.SetLevel) rule;
      // Locale.US keeps lower-casing independent of the server's default locale, so the text
      // matches what the case-insensitive parser accepts.
      restRule.level = set.getLevel().name().toLowerCase(Locale.US);
      set.getSubject().visit(new PermissionSubject.Visitor.NoCarry() {

        @Override
        public void onAnyone(PermissionSubject.Anyone anyone) {
          restRule.subject = "anyone";
        }

        @Override
        public void onUser(PermissionSubject.JiraUser user) {
          restRule.subject = "user";
          restRule.userKey = user.getUserKey();
        }

        @Override
        public void onGroup(PermissionSubject.JiraGroup group) {
          restRule.subject = "group";
          restRule.groupId = group.getGroupName();
        }

        @Override
        public void onProjectRole(PermissionSubject.ProjectRole projectRole) {
          restRule.subject = "projectRole";
          restRule.projectId = projectRole.getProjectId();
          restRule.roleId = projectRole.getRoleId();
        }

      }, null);
    } else {
      // An unrecognized rule class leaves rule unset and marks only this entry with error, instead
      // of failing the whole response.
      log.error("Unknown permission rule class " + rule.getClass() + ". Possibly your structure-api module version " +
        "is not in sync with structure-plugin module version.");
      restRule.error = "Invalid rule";
    }
    return restRule;
  }

  private PermissionRule parseApply() throws InvalidDataException {
    // mandatory rejects a null structureId first, so unboxing to long cannot throw.
    long id = mandatory(structureId, "structureId");
    return new PermissionRule.ApplyStructure(id);
  }

  private PermissionRule parseSetLevel() throws InvalidDataException {
    // Arguments evaluate left to right, so a missing subject is reported before a missing level.
    return new PermissionRule.SetLevel(parseSubject(), parseLevel());
  }

  private PermissionSubject parseSubject() throws InvalidDataException {
    final String nnSubject = mandatory(subject, "subject");
    if (nnSubject.equalsIgnoreCase("group")) {
      return parseGroup();
    } else if (nnSubject.equalsIgnoreCase("projectRole")) {
      return parseProjectRole();
    } else if (nnSubject.equalsIgnoreCase("user")) {
      return parseUser();
    } else if (nnSubject.equalsIgnoreCase("anyone")) {
      return parseAnyone();
    } else {
      return TransferFormat.throwUnknownValue("subject", nnSubject, "group", "projectRole", "user", "anyone");
    }
  }

  private PermissionSubject parseGroup() throws InvalidDataException {
    return new PermissionSubject.JiraGroup(mandatory(groupId, "groupId"));
  }

  private PermissionSubject parseProjectRole() throws InvalidDataException {
    // Both ids are required; projectId is checked first, so when both are absent the error names
    // projectId.
    long nnProjectId = mandatory(projectId, "projectId");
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
    final String nnLevel = mandatory(level, "level");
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
