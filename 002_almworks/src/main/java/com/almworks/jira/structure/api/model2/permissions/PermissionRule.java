/*
 * Defines the steps that change a structure's permission level for a user, and the text form they
 * are stored in. SetLevel replaces the incoming level with its own level when its subject matches
 * the user. ApplyStructure feeds the incoming level through another structure's rules, guarded by
 * the shared call stack. toEncodedString writes "apply:<id>" or "set:<level serial>:<subject>",
 * and fromString reads both that numeric form and a level given by its enum name. The base clone
 * is shallow; SetLevel also copies its subject.
 */
package com.almworks.jira.structure.api.model2.permissions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.model2.Structure;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;

import java.io.Serializable;
import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PermissionRule implements Cloneable, Serializable {
  private static final long serialVersionUID = 776592190970922204L;

  private static final Logger logger = LoggerFactory.getLogger(PermissionRule.class);

  /**
   * A shared empty array, usable where a structure has no rules.
   */
  public static final PermissionRule[] NO_RULES = new PermissionRule[0];

  /**
   * pass is the level computed so far. Implementations return it unchanged when they do not apply.
   * callStack may be null, in which case no cycle check is made.
   */
  public abstract StructurePermissionLevel apply(StructurePermissionLevel pass, User user, StructureManager manager, List<Object> callStack);

  public abstract String toEncodedString();

  public PermissionRule clone() {
    try {
      return (PermissionRule) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public String toString() {
    return toEncodedString();
  }

  /**
   * Returns null for null or empty input. Any other text must start with one of the two known
   * prefixes, or a ParseException at offset 0 is thrown.
   */
  public static PermissionRule fromString(String s) throws ParseException {
    try {
      if (s == null || s.length() == 0)
        return null;

      String p = Util.tail(s, "apply:");
      if (p != null)
        return new ApplyStructure(Long.parseLong(p));

      p = Util.tail(s, "set:");
      if (p == null)
        throw new ParseException(s, 0);
      // Only the first colon separates the level from the subject, so the subject may contain
      // colons. Example: "set:ADMIN:role:10:20" gives level code "ADMIN" and subject text
      // "role:10:20".
      int k = p.indexOf(':');
      if (k < 0)
        throw new ParseException(s, 0);
      String levelCode = p.substring(0, k);
      StructurePermissionLevel level;
      try {
        int levelInt = Integer.parseInt(levelCode);
        // The numeric form is what toEncodedString writes via getSerial. The enum-name form below
        // is accepted as an alternative.
        level = StructurePermissionLevel.fromSerial(levelInt);
      } catch (NumberFormatException e) {
        try {
          level = StructurePermissionLevel.valueOf(levelCode);
        } catch (IllegalArgumentException ee) {
          // The original NumberFormatException is rethrown, not the IllegalArgumentException, so
          // the outer catch reports a level code that is neither a number nor a constant name as a
          // ParseException.
          throw e;
        }
      }
      PermissionSubject subject = PermissionSubject.fromString(p.substring(k + 1));
      // PermissionSubject.fromString returns null for empty subject text and for a role missing
      // its second colon. Both are rejected here as malformed.
      if (subject == null)
        throw new ParseException(s, 0);
      return new SetLevel(subject, level);
    } catch (NumberFormatException e) {
      throw new ParseException(s, 0);
    }
  }

  public static class ApplyStructure extends PermissionRule {
    private static final long serialVersionUID = 4096654712186210204L;

    /**
     * A Long cannot be changed once made, so the shallow clone inherited from PermissionRule is
     * enough for this class.
     */
    private Long myStructureId;

    public ApplyStructure(Long structureId) {
      myStructureId = structureId;
    }

    public Long getStructureId() {
      return myStructureId;
    }

    public void setStructureId(Long structureId) {
      myStructureId = structureId;
    }

    public StructurePermissionLevel apply(StructurePermissionLevel pass, User user, StructureManager manager, List<Object> callStack) {
      if (myStructureId == null)
        return pass;

      // The lookup ignores permissions so that the referenced structure's rules can be evaluated
      // even when the user could not see that structure.
      Structure s = manager.getStructureIgnorePermissions(myStructureId);
      if (s == null)
        return pass;

      // Example: A applies B and B applies A. Evaluating A pushes A, then B. B's rule for A finds
      // A on the stack, logs the cycle and returns the level unchanged instead of recursing
      // forever.
      if (callStack != null && callStack.contains(myStructureId)) {
        logger.error("permissions dependency cycle " + callStack);
        return pass;
      }

      // The other structure's rules continue from the current level, so they act as if they were
      // inserted here in this structure's rule list.
      return s.applyPermissions(pass, user, manager, callStack);
    }

    public String toEncodedString() {
      return "apply:" + myStructureId;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ApplyStructure that = (ApplyStructure) o;

      if (myStructureId != null ? !myStructureId.equals(that.myStructureId) : that.myStructureId != null) return false;

      return true;
    }

    public int hashCode() {
      return myStructureId != null ? myStructureId.hashCode() : 0;
    }
  }

  public static class SetLevel extends PermissionRule {
    private static final long serialVersionUID = 3523321161363163544L;

    private PermissionSubject mySubject;
    private StructurePermissionLevel myLevel;

    public SetLevel(PermissionSubject subject, StructurePermissionLevel level) {
      mySubject = subject;
      myLevel = level;
    }

    public SetLevel clone() {
      // The subject is copied too, so changing a clone's subject fields leaves the original rule
      // untouched.
      SetLevel r = (SetLevel) super.clone();
      if (mySubject != null)
        r.mySubject = mySubject.clone();
      return r;
    }

    public PermissionSubject getSubject() {
      return mySubject;
    }

    public void setSubject(PermissionSubject subject) {
      mySubject = subject;
    }

    public StructurePermissionLevel getLevel() {
      return myLevel;
    }

    public void setLevel(StructurePermissionLevel level) {
      myLevel = level;
    }

    public StructurePermissionLevel apply(StructurePermissionLevel pass, User user, StructureManager manager, List<Object> callStack) {
      // A rule whose subject is null never matches and so leaves the level as it was.
      if (mySubject != null && mySubject.matches(user))
        return myLevel;
      return pass;
    }

    public String toEncodedString() {
      // A null level is written as "0" and a null subject as empty text.
      return "set:" + (myLevel == null ? "0" : myLevel.getSerial()) + ":" + (mySubject == null ? "" : mySubject.toEncodedString());
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SetLevel setLevel = (SetLevel) o;

      if (myLevel != setLevel.myLevel) return false;
      if (mySubject != null ? !mySubject.equals(setLevel.mySubject) : setLevel.mySubject != null) return false;

      return true;
    }

    public int hashCode() {
      int result = mySubject != null ? mySubject.hashCode() : 0;
      result = 31 * result + (myLevel != null ? myLevel.hashCode() : 0);
      return result;
    }
  }
}
