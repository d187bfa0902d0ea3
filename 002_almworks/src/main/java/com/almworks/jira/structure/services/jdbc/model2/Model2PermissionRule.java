/*
 * Represents legacy permission rules of two kinds: one that applies another structure's rules by
 * id, and one that grants a level to a subject. Each rule turns into a text encoding, which
 * toString also returns. Each rule also turns into an API PermissionRule through toAPI. Because
 * toAPI is protected, other classes reach it through the static TO_API adapter. Rules are
 * Cloneable and Serializable, and SetLevel's copy also clones its subject so that the two copies
 * share no mutable subject.
 */
package com.almworks.jira.structure.services.jdbc.model2;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.util.La;

import java.io.Serializable;

@Deprecated
public abstract class Model2PermissionRule implements Cloneable, Serializable {
  private static final long serialVersionUID = 776592190970922204L;

  /**
   * TO_API returns null for a null rule and otherwise delegates to the rule's own toAPI, so
   * callers outside these subclasses can convert without access to the protected method.
   */
  public static final La<Model2PermissionRule, PermissionRule> TO_API = new La<Model2PermissionRule, PermissionRule>() {
    public PermissionRule la(Model2PermissionRule argument) {
      return argument == null ? null : argument.toAPI();
    }
  };

  protected abstract PermissionRule toAPI();
  
  public abstract String toEncodedString();

  /**
   * The base copy is field by field. Since the class implements Cloneable the catch cannot be
   * reached, and it is rethrown as AssertionError only to satisfy the compiler.
   */
  public Model2PermissionRule clone() {
    try {
      return (Model2PermissionRule) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public String toString() {
    return toEncodedString();
  }


  public static class ApplyStructure extends Model2PermissionRule {
    private static final long serialVersionUID = 4096654712186210204L;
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

    protected PermissionRule toAPI() {
      return new PermissionRule.ApplyStructure(myStructureId);
    }

    public String toEncodedString() {
      // A null id yields "apply:null", and id 42 yields "apply:42".
      return "apply:" + myStructureId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // The getClass comparison means a rule is equal only to a rule of exactly the same class.
      if (o == null || getClass() != o.getClass()) return false;

      ApplyStructure that = (ApplyStructure) o;

      if (myStructureId != null ? !myStructureId.equals(that.myStructureId) : that.myStructureId != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return myStructureId != null ? myStructureId.hashCode() : 0;
    }
  }

  
  public static class SetLevel extends Model2PermissionRule {
    private static final long serialVersionUID = 3523321161363163544L;
    private Model2PermissionSubject mySubject;
    private PermissionLevel myLevel;

    public SetLevel(Model2PermissionSubject subject, PermissionLevel level) {
      mySubject = subject;
      myLevel = level;
    }

    @Override
    public SetLevel clone() {
      // super.clone copies references, so the subject is cloned separately, while the level keeps
      // the same reference.
      SetLevel r = (SetLevel) super.clone();
      if (mySubject != null)
        r.mySubject = mySubject.clone();
      return r;
    }

    public Model2PermissionSubject getSubject() {
      return mySubject;
    }

    public void setSubject(Model2PermissionSubject subject) {
      mySubject = subject;
    }

    public PermissionLevel getLevel() {
      return myLevel;
    }

    public void setLevel(PermissionLevel level) {
      myLevel = level;
    }

    protected PermissionRule toAPI() {
      return new PermissionRule.SetLevel(mySubject.convert(), myLevel);
    }

    public String toEncodedString() {
      // A missing level is written as "0" and a missing subject as an empty tail. For example, a
      // null level with an Anyone subject encodes as "set:0:anyone".
      return "set:" + (myLevel == null ? "0" : myLevel.getSerial()) + ":" + (mySubject == null ? "" : mySubject.toEncodedString());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SetLevel setLevel = (SetLevel) o;

      // Levels are compared by identity, not with equals.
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
