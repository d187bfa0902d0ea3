/*
 * Holds one structure's settings (id, name, description, owner, an ordered array of permission
 * rules, and an edit flag) and works out what access a user has to it. getPermissionLevel gives
 * ADMIN to a user the owner subject matches. Otherwise it starts from NONE and calls
 * applyPermissions, which passes the level through each rule in turn. Rules of the ApplyStructure
 * kind call back into another structure's applyPermissions, sharing one call-stack list of
 * structure ids so that cycles can be caught. clone copies the owner and every rule, so changes to
 * a copy do not reach the original.
 */
package com.almworks.jira.structure.api.model2;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.model2.permissions.PermissionRule;
import com.almworks.jira.structure.api.model2.permissions.PermissionSubject;
import com.almworks.jira.structure.api.model2.permissions.StructurePermissionLevel;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Structure implements Cloneable, Serializable, Comparable<Structure> {
  private static final long serialVersionUID = -6772339347354804460L;

  /**
   * May be null; a null id still gets pushed onto the call stack by applyPermissions.
   */
  private Long myId;
  private String myName;
  private String myDescription;
  private PermissionSubject myOwner;
  /**
   * Order matters: a rule later in the array overrides the level set by an earlier matching one.
   */
  private PermissionRule[] myPermissions;
  private boolean myEditRequiresParentIssuePermission;

  // mutable!
  private transient long myTimestamp;

  public PermissionSubject getOwner() {
    return myOwner;
  }

  public void setOwner(PermissionSubject owner) {
    myOwner = owner;
  }

  public PermissionRule[] getPermissions() {
    return myPermissions;
  }

  public void setPermissions(PermissionRule[] permissions) {
    myPermissions = permissions;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  public Long getId() {
    return myId;
  }

  public void setId(Long id) {
    myId = id;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public boolean isEditRequiresParentIssuePermission() {
    return myEditRequiresParentIssuePermission;
  }

  public void setEditRequiresParentIssuePermission(boolean editRequiresParentIssuePermission) {
    myEditRequiresParentIssuePermission = editRequiresParentIssuePermission;
  }

  public long getTimestamp() {
    return myTimestamp;
  }

  public void setTimestamp(long timestamp) {
    myTimestamp = timestamp;
  }

  public Structure clone() {
    try {
      // Object.clone copies every field, including the timestamp. The lines below replace the
      // owner and rule references with copies.
      Structure r = (Structure) super.clone();
      if (myOwner != null)
        r.myOwner = myOwner.clone();
      if (myPermissions != null) {
        // A new array is needed; otherwise the clone would share the original's array and edits to
        // one would show in the other.
        r.myPermissions = new PermissionRule[myPermissions.length];
        int len = myPermissions.length;
        for (int i = 0; i < len; i++) {
          PermissionRule permission = myPermissions[i];
          r.myPermissions[i] = permission.clone();
        }
      }
      return r;
    } catch (CloneNotSupportedException e) {
      // Cannot happen, because this class implements Cloneable.
      throw new AssertionError();
    }
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Structure structure = (Structure) o;

    if (myEditRequiresParentIssuePermission != structure.myEditRequiresParentIssuePermission) return false;
    if (myDescription != null ? !myDescription.equals(structure.myDescription) : structure.myDescription != null)
      return false;
    if (myId != null ? !myId.equals(structure.myId) : structure.myId != null) return false;
    if (myName != null ? !myName.equals(structure.myName) : structure.myName != null) return false;
    if (myOwner != null ? !myOwner.equals(structure.myOwner) : structure.myOwner != null) return false;
    // Arrays.equals compares element by element in order. The same rules in a different order make
    // the structures unequal, and a null array equals only another null array.
    if (!Arrays.equals(myPermissions, structure.myPermissions)) return false;

    return true;
  }

  public int hashCode() {
    int result = myId != null ? myId.hashCode() : 0;
    result = 31 * result + (myName != null ? myName.hashCode() : 0);
    result = 31 * result + (myDescription != null ? myDescription.hashCode() : 0);
    result = 31 * result + (myOwner != null ? myOwner.hashCode() : 0);
    result = 31 * result + (myPermissions != null ? Arrays.hashCode(myPermissions) : 0);
    result = 31 * result + (myEditRequiresParentIssuePermission ? 1 : 0);
    return result;
  }

  public String toString() {
    return "structure(" + myId + "," + myName + ")";
  }

  public int compareTo(Structure o) {
    // Orders by name ignoring case, regardless of id, so two unequal structures with the same name
    // compare as 0.
    return Util.nn(myName).compareToIgnoreCase(Util.nn(o.getName()));
  }

  public StructurePermissionLevel getPermissionLevel(User user, StructureManager manager) {
    if (myOwner != null && myOwner.matches(user))
      return StructurePermissionLevel.ADMIN;
    // The owner check comes first, so the owner gets ADMIN whatever the rules say. A fresh, empty
    // list is created for each top-level evaluation.
    return applyPermissions(StructurePermissionLevel.NONE, user, manager, new ArrayList<Object>(2));
  }

  /**
   * Folds the rules over pass: each rule receives the previous rule's result. Example: with rules
   * [set ADMIN for group g, set NONE for user u], a user u in group g goes NONE → ADMIN → NONE.
   * With no rules, pass is returned unchanged.
   */
  public StructurePermissionLevel applyPermissions(StructurePermissionLevel pass, User user, StructureManager manager, List<Object> callStack) {
    StructurePermissionLevel r = pass;
    if (myPermissions != null) {
      // This structure's id stays on the stack while its rules run. A nested ApplyStructure rule
      // pointing back here then finds it and stops.
      if (callStack != null)
        callStack.add(myId);
      for (PermissionRule permission : myPermissions) {
        r = permission.apply(r, user, manager, callStack);
      }
      if (callStack != null)
        callStack.remove(myId);
    }
    return r;
  }
}
