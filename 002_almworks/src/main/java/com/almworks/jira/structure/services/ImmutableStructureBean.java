/*
 * Holds a read-only snapshot of a StructureBean's fields, captured once in the constructor, and
 * can turn it back into a new StructureBean through toBean. The owner passes through
 * PermissionSubject.clone and the permission list through StructureUtil.copyPermissions. The list
 * is then wrapped unmodifiable. equals and hashCode use all seven fields, so two snapshots with
 * the same values compare equal and hash alike.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class ImmutableStructureBean {
  private final long myId;
  private final String myName;
  private final String myDescription;
  private final PermissionSubject myOwner;
  private final List<PermissionRule> myPermissions;
  private final boolean myEditRequiresParentIssuePermission;
  private final boolean myArchived;

  ImmutableStructureBean(StructureBean bean) {
    // The id is kept as a primitive long, so the bean's id goes through Util.nnl before being
    // stored.
    myId = Util.nnl(bean.getId());
    myName = bean.getName();
    myDescription = bean.getDescription();
    PermissionSubject owner = bean.getOwner();
    myOwner = PermissionSubject.clone(owner);
    // The unmodifiable wrapper makes add, remove or set on the list returned by getPermissions
    // throw UnsupportedOperationException.
    myPermissions = Collections.unmodifiableList(StructureUtil.copyPermissions(bean.getPermissions()));
    myEditRequiresParentIssuePermission = bean.isEditRequiresParentIssuePermission();
    myArchived = bean.isArchived();
  }

  @SuppressWarnings({"RedundantIfStatement"})
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ImmutableStructureBean that = (ImmutableStructureBean) o;

    if (myEditRequiresParentIssuePermission != that.myEditRequiresParentIssuePermission) {
      return false;
    }
    if (myArchived != that.myArchived) {
      return false;
    }
    if (myId != that.myId) {
      return false;
    }
    // Each object field is compared null-safely: null matches only null, and otherwise String or
    // element equals decides.
    if (myDescription != null ? !myDescription.equals(that.myDescription) : that.myDescription != null) {
      return false;
    }
    if (myName != null ? !myName.equals(that.myName) : that.myName != null) {
      return false;
    }
    if (myOwner != null ? !myOwner.equals(that.myOwner) : that.myOwner != null) {
      return false;
    }
    if (myPermissions != null ? !myPermissions.equals(that.myPermissions) : that.myPermissions != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int by XOR-ing its high half into its low half; for example, id
    // 5 gives 5. Each later field is mixed in with the factor 31, covering the same fields equals
    // checks.
    int result = (int) (myId ^ (myId >>> 32));
    result = 31 * result + (myName != null ? myName.hashCode() : 0);
    result = 31 * result + (myDescription != null ? myDescription.hashCode() : 0);
    result = 31 * result + (myOwner != null ? myOwner.hashCode() : 0);
    result = 31 * result + (myPermissions != null ? myPermissions.hashCode() : 0);
    result = 31 * result + (myEditRequiresParentIssuePermission ? 1 : 0);
    result = 31 * result + (myArchived ? 1 : 0);
    return result;
  }

  public long getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }

  public String getDescription() {
    return myDescription;
  }

  public PermissionSubject getOwner() {
    return myOwner;
  }

  public List<PermissionRule> getPermissions() {
    return myPermissions;
  }

  public boolean isEditRequiresParentIssuePermission() {
    return myEditRequiresParentIssuePermission;
  }

  public boolean isArchived() {
    return myArchived;
  }

  @NotNull
  public StructureBean toBean() {
    StructureBean bean = new StructureBean();
    bean.setId(myId);
    bean.setName(myName);
    bean.setDescription(myDescription);
    // The owner goes through clone again here, as in the constructor.
    bean.setOwner(PermissionSubject.clone(myOwner));
    // The stored unmodifiable list is handed over as is, not passed through copyPermissions.
    bean.setPermissions(myPermissions);
    bean.setEditRequiresParentIssuePermission(myEditRequiresParentIssuePermission);
    bean.setArchived(myArchived);
    return bean;
  }

  public String toString() {
    return "structure(RO," + myId + "," + myName + ")";
  }
}
