/*
 * Converts permission rules between their REST/XML transfer shape and PermissionRule objects,
 * reusing the subject fields and helpers inherited from RestPermissionSubject. toRuleObject reads
 * the rule discriminator and builds either an ApplyStructure from structureId or a SetLevel from
 * the subject fields plus level, raising InvalidDataException when a needed field is null.
 * fromRuleObject goes the other way, filling rule and only the fields that kind uses; an
 * unrecognized rule class is logged and reported through error instead.
 */
package com.almworks.structure.commons.rest.data;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.structure.commons.rest.InvalidDataException;

import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class RestPermissionRule extends RestPermissionSubject {
  private static final Logger log = LoggerFactory.getLogger(RestPermissionRule.class);

  @XmlElement
  public String rule;

  @XmlElement
  public Long structureId;

  @XmlElement
  public String level;

  @XmlElement
  public String error;

  public PermissionRule toRuleObject() throws InvalidDataException {
    // Matching is case-insensitive, so "APPLY" and "apply" both select parseApply; the result of
    // throwUnknownValue is returned so that every branch ends in a return.
    String nnRule = mandatory(rule, "rule");
    if (nnRule.equalsIgnoreCase("apply"))
      return parseApply();
    else if (nnRule.equalsIgnoreCase("set"))
      return parseSetLevel();
    else
      return TransferFormat.throwUnknownValue("rule", "apply", "set");
  }

  public static RestPermissionRule fromRuleObject(PermissionRule rule) {
    RestPermissionRule restRule = new RestPermissionRule();
    if (rule instanceof PermissionRule.ApplyStructure) {
      restRule.rule = "apply";
      // An apply rule carries no subject or level, so those fields stay null in the output.
      restRule.structureId = ((PermissionRule.ApplyStructure) rule).getStructureId();
    } else if (rule instanceof PermissionRule.SetLevel) {
      restRule.rule = "set";
      PermissionRule.SetLevel set = (PermissionRule.SetLevel) rule;
      // Locale.US keeps the lowercasing independent of the server's default locale, which for some
      // languages would change letters such as I.
      restRule.level = set.getLevel().name().toLowerCase(Locale.US);
      RestPermissionSubject.fromSubject(restRule, set.getSubject());
    } else {
      log.error("Unknown permission rule class " + rule.getClass() + ". Possibly your structure-api module version is not in sync with structure-plugin module version.");
      // Here rule stays null, so the error field is the only signal a client gets.
      restRule.error = "Invalid rule";
    }
    return restRule;
  }

  private PermissionRule parseApply() throws InvalidDataException {
    // The null check comes before unboxing, so a missing structureId gives InvalidDataException
    // rather than a NullPointerException.
    long id = mandatory(structureId, "structureId");
    return new PermissionRule.ApplyStructure(id);
  }

  private PermissionRule parseSetLevel() throws InvalidDataException {
    // Java evaluates arguments left to right, so a missing subject is reported before a missing
    // level.
    return new PermissionRule.SetLevel(toSubject(), parseLevel());
  }

  private PermissionLevel parseLevel() throws InvalidDataException {
    String nnLevel = mandatory(level, "level");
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
}
