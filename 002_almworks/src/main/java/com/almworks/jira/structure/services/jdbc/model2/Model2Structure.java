/*
 * Holds a legacy structure record: id, name, description, owner subject, permission rules and a
 * flag, plus a timestamp that is not serialized. clone makes a deep copy of the owner and of each
 * rule. equals and hashCode cover every field except the timestamp. convert builds a StructureBean
 * for the current API by turning each legacy owner and rule into its older API form, encoding that
 * to a string, and decoding the string with the current API's fromEncodedString.
 */
package com.almworks.jira.structure.services.jdbc.model2;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.structure.StructureBean;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.stream.Collectors;

@Deprecated
public final class Model2Structure implements Cloneable, Serializable {
  private static final long serialVersionUID = -6772339347354804460L;

  private Long myId;
  private String myName;
  private String myDescription;
  private Model2PermissionSubject myOwner;
  /**
   * The getter returns this array and the setter stores the given array as is, without copying. It
   * may be null, in which case convert leaves the bean's permissions unset.
   */
  private Model2PermissionRule[] myPermissions;
  private boolean myEditRequiresParentIssuePermission;
  
  /**
   * Being transient, it reads 0 after default deserialization, and it is also left out of equals
   * and hashCode.
   */
  private transient long myTimestamp;

  public Model2PermissionSubject getOwner() {
    return myOwner;
  }

  public void setOwner(Model2PermissionSubject owner) {
    myOwner = owner;
  }

  public Model2PermissionRule[] getPermissions() {
    return myPermissions;
  }

  public void setPermissions(Model2PermissionRule[] permissions) {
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

  public Model2Structure clone() {
    try {
      Model2Structure r = (Model2Structure) super.clone();
      if (myOwner != null)
        r.myOwner = myOwner.clone();
      if (myPermissions != null) {
        // A fresh array is built and each rule is cloned, so changes to the copy's rules never
        // reach the original. SetLevel's clone also copies its subject.
        r.myPermissions = new Model2PermissionRule[myPermissions.length];
        for (int i = 0, len = myPermissions.length; i < len; i++) {
          Model2PermissionRule permission = myPermissions[i];
          r.myPermissions[i] = permission.clone();
        }
      }
      return r;
    } catch (CloneNotSupportedException e) {
      // super.clone cannot fail here because the class implements Cloneable.
      throw new AssertionError();
    }
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Model2Structure structure = (Model2Structure) o;

    if (myEditRequiresParentIssuePermission != structure.myEditRequiresParentIssuePermission) return false;
    if (myDescription != null ? !myDescription.equals(structure.myDescription) : structure.myDescription != null)
      return false;
    if (myId != null ? !myId.equals(structure.myId) : structure.myId != null) return false;
    if (myName != null ? !myName.equals(structure.myName) : structure.myName != null) return false;
    if (myOwner != null ? !myOwner.equals(structure.myOwner) : structure.myOwner != null) return false;
    // Arrays.equals compares the rules element by element and in order, using their equals; two
    // null arrays count as equal.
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
    // Only id and name are shown, for example "structure(5,Plan)".
    return "structure(" + myId + "," + myName + ")";
  }

  public StructureBean convert() {
    StructureBean r = new StructureBean();
    r.setId(myId);
    r.setName(myName);
    r.setDescription(myDescription);
    r.setEditRequiresParentIssuePermission(myEditRequiresParentIssuePermission);
    // The owner goes from legacy subject through convert to an encoded string, and then through
    // PermissionSubject.fromEncodedString. If the current API cannot parse that string, current
    // throws IllegalStateException.
    r.setOwner(myOwner == null ? null : current(myOwner.convert().toEncodedString(), PermissionSubject::fromEncodedString));
    if (myPermissions != null)
      r.setPermissions(Model2PermissionRule.TO_API.arrayList(Arrays.asList(myPermissions)).stream()
        .map(rule -> current(rule.toEncodedString(), PermissionRule::fromEncodedString)).collect(Collectors.toList()));
    return r;
  }

  /** The bean holds the current API's subjects and rules: the 2.x ones are carried over in their encoded form. */
  private static <T> T current(String encoded, Decoder<T> decoder) {
    // ParseException is checked, so it is wrapped in an IllegalStateException that carries the
    // encoded text. As a result, convert fails as a whole on the first unreadable value.
    try {
      return decoder.decode(encoded);
    } catch (ParseException e) {
      throw new IllegalStateException("cannot read " + encoded, e);
    }
  }

  /**
   * This interface lets fromEncodedString method references, which throw the checked
   * ParseException, be passed where a standard functional interface would not accept them.
   */
  private interface Decoder<T> {
    T decode(String encoded) throws ParseException;
  }
}
