/*
 * Permission rules that turn an incoming PermissionLevel into an outgoing one, with text and XML
 * forms for storing them. Each rule encodes as "apply:<structureId>" or "set:<level>:<subject>".
 * encodePermissions joins a list of rules with commas, and decodePermissions splits such a string
 * and parses each piece with fromEncodedString. A SetLevel rule replaces the level when its
 * PermissionSubject matches the user. An ApplyStructure rule fetches another structure's rules
 * through the resolver and runs them on the level it receives. The callStack list is shared across
 * nested ApplyStructure calls and holds the ids of the structures being applied.
 */
package com.almworks.jira.structure.api;

import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.crowd.embedded.api.User;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlSeeAlso({PermissionRule.ApplyStructure.class, PermissionRule.SetLevel.class})
public abstract class PermissionRule implements Cloneable {
  // Used only to report dependency cycles that ApplyStructure.apply finds.
  private static final Logger logger = LoggerFactory.getLogger(PermissionRule.class);

  public abstract String toEncodedString();

  /**
   * @param user        The user
   * @param pass        Permission level passed to the rule
   * @param callStack   Stack for structure rule dependencies. To apply rules that belong to another structure, add that
   *                    structure's id to this stack, read the rules and apply them. If the id is already in the stack,
   *                    dependency cycle is detected. If null, don't detect cycles.
   * @param resolver    Function to obtain rules of a structure by its id
   * @return the permission after permission rule application
   */
  @NotNull
  public abstract PermissionLevel apply(@Nullable User user, @NotNull PermissionLevel pass, @Nullable List<Object> callStack,
    @Nullable La<Long, List<PermissionRule>> resolver);

  // Returns null for null or empty input. Every other malformed input becomes a ParseException at
  // offset 0, including any NumberFormatException from the id or level part, which the outer catch
  // converts.
  @Nullable
  public static PermissionRule fromEncodedString(@Nullable String value) throws ParseException {
    try {
      if (value == null || value.length() == 0)
        return null;
      String rem = StringUtils.removeStart(value, "apply:");
      // The "apply:" prefix is tried first, and the rest must be a whole long, so "apply:42" gives
      // ApplyStructure(42) and "apply:x" ends in a ParseException.
      if (!rem.equals(value))
        return new ApplyStructure(Long.parseLong(rem));
      rem = StringUtils.removeStart(value, "set:");
      if (rem.equals(value))
        throw new ParseException(value, 0);
      // Only the first colon splits the level from the subject, so in "set:<level>:role:5:7" the
      // subject parser receives "role:5:7" intact.
      int ic = rem.indexOf(':');
      if (ic < 0)
        throw new ParseException(value, 0);
      final String levelString = rem.substring(0, ic);
      PermissionLevel level;
      // The level part may be a numeric serial or an enum constant name. If neither parses, the
      // original NumberFormatException is rethrown, and the outer catch turns it into a
      // ParseException.
      try {
        level = PermissionLevel.fromSerial(Integer.parseInt(levelString));
      } catch (NumberFormatException e) {
        try {
          level = PermissionLevel.valueOf(levelString);
        } catch (IllegalArgumentException ee) {
          throw e;
        }
      }
      final PermissionSubject subj = PermissionSubject.fromEncodedString(rem.substring(ic + 1));
      // An empty subject part makes the subject parser return null, so "set:<level>:" is rejected
      // here.
      if (subj == null)
        throw new ParseException(value, 0);
      return new SetLevel(subj, level);
    } catch (NumberFormatException e) {
      throw new ParseException(value, 0);
    }
  }

  @NotNull
  public static String encodePermissions(@Nullable List<PermissionRule> rules) {
    // A null list gives "", and null entries are skipped. Commas go only between rules, so two
    // rules give "apply:1,apply:2".
    StringBuilder sb = new StringBuilder();
    if (rules != null) {
      for (PermissionRule rule : rules) {
        if (rule != null) {
          if (sb.length() > 0)
            sb.append(',');
          sb.append(rule.toEncodedString());
        }
      }
    }
    return sb.toString();
  }

  @NotNull
  public static List<PermissionRule> decodePermissions(@Nullable String value) throws ParseException {
    // Empty input yields an immutable empty list; other input yields a new ArrayList. Pieces that
    // decode to null, such as the empty piece between doubled commas, are dropped instead of
    // failing the whole decode.
    if (value == null || value.length() == 0)
      return Collections.emptyList();
    String[] saRules = value.split(",");
    List<PermissionRule> rules = new ArrayList<PermissionRule>(saRules.length);
    for (String saRule : saRules) {
      PermissionRule rule = fromEncodedString(saRule);
      if (rule != null)
        rules.add(rule);
    }
    return rules;
  }

  @Override
  public PermissionRule clone() {
    // Makes a shallow copy through Object.clone. The class implements Cloneable, so the
    // CloneNotSupportedException branch is not expected and is wrapped in an AssertionError.
    try {
      return (PermissionRule) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public String toString() {
    return toEncodedString();
  }

  // Bound to the XML element "apply". JAXB uses the no-argument constructor and the setter.
  @XmlRootElement(name = "apply")
  public static class ApplyStructure extends PermissionRule {
    private Long myStructureId;

    public ApplyStructure() {
    }

    public ApplyStructure(Long structureId) {
      myStructureId = structureId;
    }

    @XmlAttribute
    public Long getStructureId() {
      return myStructureId;
    }

    public void setStructureId(Long structureId) {
      myStructureId = structureId;
    }

    @Override
    public String toEncodedString() {
      return "apply:" + myStructureId;
    }

    @Override
    @NotNull
    public PermissionLevel apply(User user, @NotNull PermissionLevel pass, List<Object> callStack, La<Long, List<PermissionRule>> resolver) {
      final Long id = myStructureId;
      // A rule with no structure id, or a call with no resolver, leaves the level unchanged.
      if (id == null || resolver == null)
        return pass;
      // If the id is already on the stack, this structure is being applied further up the chain.
      // The cycle is logged and the level passes through unchanged instead of recursing without
      // end.
      if (callStack != null && callStack.contains(id)) {
        logger.error("permissions dependency cycle " + callStack);
        return pass;
      }
      List<PermissionRule> otherRules = resolver.la(id);
      // The id stays on the stack only while the referenced rules run, so the same structure
      // referenced twice side by side is not taken for a cycle. Because id is a Long, remove
      // resolves to List.remove(Object) and not to remove(int index).
      if (callStack != null)
        callStack.add(id);
      pass = StructureUtil.applyPermissions(otherRules, user, callStack, resolver, pass);
      if (callStack != null)
        callStack.remove(id);
      return pass;
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ApplyStructure that = (ApplyStructure) o;

      if (myStructureId != null ? !myStructureId.equals(that.myStructureId) : that.myStructureId != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      return myStructureId != null ? myStructureId.hashCode() : 0;
    }
  }

  // Bound to the XML element "set". It holds the subject to test and the level to impose when that
  // subject matches.
  @XmlRootElement(name = "set")
  public static class SetLevel extends PermissionRule {
    private PermissionSubject mySubject;
    private PermissionLevel myLevel;

    public SetLevel() {
    }

    public SetLevel(PermissionSubject subject, PermissionLevel level) {
      mySubject = subject;
      myLevel = level;
    }

    @Override
    public SetLevel clone() {
      // Unlike the base clone, this also copies the subject, so the clone's subject can be changed
      // independently. The level is an enum constant and is shared.
      SetLevel clone = (SetLevel) super.clone();
      if (mySubject != null)
        clone.mySubject = mySubject.clone();
      return clone;
    }

    @Override
    @NotNull
    public PermissionLevel apply(User user, @NotNull PermissionLevel pass, List<Object> callStack,
      La<Long, List<PermissionRule>> resolver)
    {
      final PermissionSubject subject = this.mySubject;
      // A null subject matches nobody. When the subject matches, the incoming level is discarded
      // and this rule's level is returned.
      if (subject != null && subject.matches(user)) {
        pass = myLevel;
      }
      return pass;
    }

    @XmlElementRef
    public PermissionSubject getSubject() {
      return mySubject;
    }

    public void setSubject(PermissionSubject subject) {
      mySubject = subject;
    }

    @XmlAttribute
    public PermissionLevel getLevel() {
      return myLevel;
    }

    public void setLevel(PermissionLevel level) {
      myLevel = level;
    }

    @Override
    public String toEncodedString() {
      // A null level is written as serial "0" and a null subject as an empty tail; a group subject
      // gives, for example, "set:<serial>:group:developers".
      return "set:" + (myLevel == null ? "0" : myLevel.getSerial()) + ":"
        + (mySubject != null ? mySubject.toEncodedString() : "");
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SetLevel setLevel = (SetLevel) o;

      // Levels are compared by identity, which is enough for enum constants.
      if (myLevel != setLevel.myLevel) return false;
      if (mySubject != null ? !mySubject.equals(setLevel.mySubject) : setLevel.mySubject != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = mySubject != null ? mySubject.hashCode() : 0;
      result = 31 * result + (myLevel != null ? myLevel.hashCode() : 0);
      return result;
    }
  }
}
