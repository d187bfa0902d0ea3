package com.almworks.jira.structure.api.permissions;

import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PermissionRuleTest {
  @Test
  void decodesRulesWithColonsInSubjectAndEncodesThemBack() throws ParseException {
    // The empty entry between commas is skipped, and subjects may hold colons, as "role:10:20" and
    // "group:a:b" do.
    List<PermissionRule> rules = PermissionRule.decodePermissions("set:2:role:10:20,,apply:7,set:ADMIN:group:a:b");
    assertEquals(3, rules.size());
    PermissionRule.SetLevel role = (PermissionRule.SetLevel) rules.get(0);
    // Level 2 decodes as EDIT; levels may also be given by name, as ADMIN is.
    assertEquals(PermissionLevel.EDIT, role.getLevel());
    PermissionSubject.ProjectRole subject = (PermissionSubject.ProjectRole) role.getSubject();
    assertEquals(10, subject.getProjectId());
    assertEquals(20, subject.getRoleId());
    assertEquals(7L, ((PermissionRule.ApplyStructure) rules.get(1)).getStructureId());
    assertEquals("group:a:b", ((PermissionRule.SetLevel) rules.get(2)).getSubject().toEncodedString());
    // Encoding writes every level as a number, so ADMIN comes back as 4, and the empty entry is
    // gone.
    assertEquals("set:2:role:10:20,apply:7,set:4:group:a:b", PermissionRule.encodePermissions(rules));
  }

  @Test
  void rejectsMalformedRules() {
    // Refused: a rule with no subject, an unknown level name, a non-numeric structure id, and a
    // role missing its role id.
    assertThrows(ParseException.class, () -> PermissionRule.fromEncodedString("set:2"));
    assertThrows(ParseException.class, () -> PermissionRule.fromEncodedString("set:WRITE:anyone"));
    assertThrows(ParseException.class, () -> PermissionRule.fromEncodedString("apply:x"));
    assertThrows(ParseException.class, () -> PermissionRule.fromEncodedString("set:1:role:10"));
  }
}
