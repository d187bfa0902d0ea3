package com.almworks.jira.structure.api.permissions;

import com.almworks.jira.structure.api.util.StructureUtil;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A rule of a permission list. Rules are applied in order, each one either setting a level for a
 * subject ({@link SetLevel}) or applying the rules of another structure ({@link ApplyStructure}).
 * Encoded forms are "set:&lt;levelSerial&gt;:&lt;subject&gt;" and "apply:&lt;structureId&gt;".
 */
public abstract class PermissionRule implements Cloneable {
  @NotNull
  public abstract String toEncodedString();

  /**
   * @return the rule, or null for null or empty input
   * @throws ParseException if the value is not an encoded rule
   */
  @Nullable
  public static PermissionRule fromEncodedString(@Nullable String value) throws ParseException {
    if (value == null || value.isEmpty()) return null;
    // NumberFormatException is an IllegalArgumentException, so bad numbers and bad level names
    // both end up as ParseException.
    try {
      if (value.startsWith("apply:")) {
        // 6 is the length of "apply:". A missing or non-numeric id, as in "apply:", throws
        // NumberFormatException.
        return new ApplyStructure(Long.parseLong(value.substring(6)));
      }
      if (value.startsWith("set:")) {
        String rem = value.substring(4);
        // The subject may contain colons itself ("role:10:20"), so only the first one splits.
        int k = rem.indexOf(':');
        // With no second colon there is no subject; offset 4 points just past "set:".
        if (k < 0) throw new ParseException(value, 4);
        String levelCode = rem.substring(0, k);
        PermissionLevel level;
        try {
          // A numeric code goes through fromSerial, so an unknown number such as 9 becomes NONE
          // instead of an error.
          level = PermissionLevel.fromSerial(Integer.parseInt(levelCode));
        } catch (NumberFormatException e) {
          // A non-numeric code is taken as an enum name, e.g. "set:EDIT:anyone"; an unknown name
          // throws IllegalArgumentException.
          level = PermissionLevel.valueOf(levelCode);
        }
        PermissionSubject subject = PermissionSubject.fromEncodedString(rem.substring(k + 1));
        // An empty subject, as in "set:2:", decodes to null and is rejected; k + 5 is where the
        // subject starts in the full value.
        if (subject == null) throw new ParseException(value, k + 5);
        return new SetLevel(subject, level);
      }
    } catch (IllegalArgumentException e) {
      throw new ParseException(value, 0);
    }
    // Neither prefix matched.
    throw new ParseException(value, 0);
  }

  /**
   * As {@link #fromEncodedString(String)}; with {@code usersAsUserNames} a rule's user subject names the user
   * (see {@link PermissionSubject#fromEncodedString(String, boolean)}).
   */
  @Nullable
  public static PermissionRule fromEncodedString(@Nullable String value, boolean usersAsUserNames) throws ParseException {
    PermissionRule rule = fromEncodedString(value);
    // Only user subjects carry a name to convert; other rules are returned unchanged.
    if (usersAsUserNames && rule instanceof SetLevel && ((SetLevel) rule).getSubject() instanceof PermissionSubject.JiraUser) {
      PermissionSubject.JiraUser user = (PermissionSubject.JiraUser) ((SetLevel) rule).getSubject();
      user.setUserKey(StructureUtil.migrateUserNameToUserKey(user.getUserKey()));
    }
    return rule;
  }

  @NotNull
  public static String encodePermissions(@Nullable List<PermissionRule> rules) {
    StringBuilder sb = new StringBuilder();
    if (rules != null) {
      for (PermissionRule rule : rules) {
        if (rule == null) continue;
        // Comma-separated with null rules skipped, e.g. [set:2:anyone, null, apply:10] gives
        // "set:2:anyone,apply:10".
        if (sb.length() > 0) sb.append(',');
        sb.append(rule.toEncodedString());
      }
    }
    return sb.toString();
  }

  @NotNull
  public static List<PermissionRule> decodePermissions(@Nullable String value) throws ParseException {
    if (value == null || value.isEmpty()) return Collections.emptyList();
    List<PermissionRule> rules = new ArrayList<>();
    // Empty pieces, as in "a,,b", decode to null and are skipped.
    for (String s : value.split(",")) {
      PermissionRule rule = fromEncodedString(s);
      if (rule != null) rules.add(rule);
    }
    return rules;
  }

  @Override
  public PermissionRule clone() {
    try {
      return (PermissionRule) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    // Equal when class and encoded form match; so a SetLevel with a null level equals one with
    // NONE, since both encode serial 0.
    return o != null && o.getClass() == getClass() && toEncodedString().equals(((PermissionRule) o).toEncodedString());
  }

  @Override
  public int hashCode() {
    return toEncodedString().hashCode();
  }

  @Override
  public String toString() {
    return toEncodedString();
  }

  public static class SetLevel extends PermissionRule {
    private PermissionSubject mySubject;
    private PermissionLevel myLevel;

    public SetLevel() {
    }

    public SetLevel(PermissionSubject subject, PermissionLevel level) {
      mySubject = subject;
      myLevel = level;
    }

    public PermissionSubject getSubject() {
      return mySubject;
    }

    public void setSubject(PermissionSubject subject) {
      mySubject = subject;
    }

    public PermissionLevel getLevel() {
      return myLevel;
    }

    public void setLevel(PermissionLevel level) {
      myLevel = level;
    }

    @NotNull
    @Override
    public String toEncodedString() {
      // A missing level encodes as 0, and a missing subject as nothing after the colon, e.g.
      // "set:2:".
      return "set:" + (myLevel == null ? 0 : myLevel.getSerial()) + ":" + (mySubject == null ? "" : mySubject.toEncodedString());
    }

    @Override
    public SetLevel clone() {
      // The subject is mutable and is cloned so that the copy can be changed on its own; the level
      // is an enum and is shared.
      SetLevel r = (SetLevel) super.clone();
      if (mySubject != null) r.mySubject = mySubject.clone();
      return r;
    }
  }

  public static class ApplyStructure extends PermissionRule {
    private Long myStructureId;

    public ApplyStructure() {
    }

    public ApplyStructure(Long structureId) {
      myStructureId = structureId;
    }

    public Long getStructureId() {
      return myStructureId;
    }

    public void setStructureId(Long structureId) {
      myStructureId = structureId;
    }

    @NotNull
    @Override
    public String toEncodedString() {
      return "apply:" + myStructureId;
    }
  }
}
