package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * A structure's stored properties, as read from a backup or edited through the API before they are saved. The id is
 * null for a structure not stored yet. A 2.x database stores it as XML (root element "structure") or as the serialized
 * model of older versions.
 */
@XmlRootElement(name = "structure")
public class StructureBean implements Cloneable {
  private Long myId;
  private String myName;
  private String myDescription;
  private PermissionSubject myOwner;
  /**
   * The list starts empty so that getPermissions never returns null, and setPermissions keeps it
   * that way.
   */
  private List<PermissionRule> myPermissions = new ArrayList<>();
  private boolean myEditRequiresParentIssuePermission;
  private boolean myArchived;

  @Nullable
  public Long getId() {
    return myId;
  }

  public void setId(@Nullable Long id) {
    myId = id;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  public PermissionSubject getOwner() {
    return myOwner;
  }

  public void setOwner(PermissionSubject owner) {
    myOwner = owner;
  }

  /** The rules, never null (the structure manager validates and compares them): none until set. */
  public List<PermissionRule> getPermissions() {
    return myPermissions;
  }

  /** Keeps a copy of the collection; null clears the rules. */
  public void setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
    // The copy means later changes to the caller's collection do not alter this bean.
    myPermissions = permissions == null ? new ArrayList<>() : new ArrayList<>(permissions);
  }

  public boolean isEditRequiresParentIssuePermission() {
    return myEditRequiresParentIssuePermission;
  }

  public void setEditRequiresParentIssuePermission(boolean flag) {
    myEditRequiresParentIssuePermission = flag;
  }

  public boolean isArchived() {
    return myArchived;
  }

  public void setArchived(boolean archived) {
    myArchived = archived;
  }

  /** A copy whose permission list and owner can be changed without touching this bean. */
  @Override
  public StructureBean clone() {
    try {
      // super.clone copies fields shallowly, so the owner and the list are replaced next to keep
      // the clone from sharing them. The rules in the list are still shared.
      StructureBean r = (StructureBean) super.clone();
      r.myOwner = myOwner == null ? null : myOwner.clone();
      r.setPermissions(myPermissions);
      return r;
    } catch (CloneNotSupportedException e) {
      // This cannot happen, since the class implements Cloneable.
      throw new AssertionError(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StructureBean that = (StructureBean) o;
    // The id is compared too, so a bean not stored yet (null id) differs from a stored one with
    // the same other fields.
    return myEditRequiresParentIssuePermission == that.myEditRequiresParentIssuePermission
      && myArchived == that.myArchived && Objects.equals(myId, that.myId) && Objects.equals(myName, that.myName)
      && Objects.equals(myDescription, that.myDescription) && Objects.equals(myOwner, that.myOwner)
      && Objects.equals(myPermissions, that.myPermissions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myName, myDescription, myOwner, myPermissions, myEditRequiresParentIssuePermission, myArchived);
  }

  @Override
  public String toString() {
    return "structure(" + myId + "," + myName + ")";
  }
}
