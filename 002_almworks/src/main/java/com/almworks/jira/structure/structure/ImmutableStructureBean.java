package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.StructureAO;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only snapshot of a structure's stored properties, as the structure manager caches them. The owner and the
 * permission list are copied, so later changes to the source do not show here.
 */
public class ImmutableStructureBean {
  private static final Logger logger = LoggerFactory.getLogger(ImmutableStructureBean.class);

  private final long myId;
  private final String myName;
  private final String myDescription;
  private final PermissionSubject myOwner;
  private final List<PermissionRule> myPermissions;
  private final boolean myEditRequiresParentIssuePermission;
  private final boolean myArchived;

  public ImmutableStructureBean(@NotNull StructureBean bean) {
    myId = StructureUtil.nnl(bean.getId());
    myName = bean.getName();
    myDescription = bean.getDescription();
    // The owner is cloned so that later changes to the bean's owner do not reach this snapshot.
    myOwner = bean.getOwner() == null ? null : bean.getOwner().clone();
    myPermissions = copy(bean.getPermissions());
    myEditRequiresParentIssuePermission = bean.isEditRequiresParentIssuePermission();
    myArchived = bean.isArchived();
  }

  /**
   * Reads the stored row; permissions that cannot be read are logged and taken as none (only the owner and the
   * administrators then have access).
   */
  public ImmutableStructureBean(@NotNull StructureAO ao) {
    myId = ao.getID();
    myName = ao.getName();
    myDescription = ao.getDescription();
    String owner = ao.getOwner();
    // An empty owner column is read as no owner. Any other value is taken as a Jira user name.
    myOwner = owner == null || owner.isEmpty() ? null : new PermissionSubject.JiraUser(owner);
    myArchived = ao.isArchived();
    V2StructurePermissions permissions;
    try {
      permissions = V2StructurePermissions.decode(ao.getPermissionJSON());
    } catch (ParseException e) {
      logger.warn("structure #" + myId + ": cannot read permissions", e);
      // Unreadable permissions are logged rather than thrown, so one damaged row does not stop the
      // structure from loading.
      permissions = null;
    }
    myPermissions = copy(permissions == null ? null : permissions.permissions);
    // When the permissions cannot be read, the parent-issue flag is false as well.
    myEditRequiresParentIssuePermission = permissions != null && permissions.editRequiresParentIssuePermission;
  }

  private static List<PermissionRule> copy(@Nullable List<PermissionRule> rules) {
    // Null and empty both give the shared empty list, so myPermissions is never null and equals
    // can call it directly.
    if (rules == null || rules.isEmpty()) return Collections.emptyList();
    List<PermissionRule> r = new ArrayList<>(rules.size());
    for (PermissionRule rule : rules) {
      // Null rules are dropped and each rule is cloned. The result is unmodifiable, so callers of
      // getPermissions cannot change the snapshot.
      if (rule != null) r.add(rule.clone());
    }
    return Collections.unmodifiableList(r);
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

  @NotNull
  public List<PermissionRule> getPermissions() {
    return myPermissions;
  }

  public boolean isEditRequiresParentIssuePermission() {
    return myEditRequiresParentIssuePermission;
  }

  public boolean isArchived() {
    return myArchived;
  }

  /** A bean to edit; its owner and permission list are copies. */
  @NotNull
  public StructureBean toBean() {
    StructureBean bean = new StructureBean();
    bean.setId(myId);
    bean.setName(myName);
    bean.setDescription(myDescription);
    bean.setOwner(myOwner == null ? null : myOwner.clone());
    // setPermissions copies the list, so the bean can add or remove rules freely. The rule objects
    // themselves are the ones this snapshot holds.
    bean.setPermissions(myPermissions);
    bean.setEditRequiresParentIssuePermission(myEditRequiresParentIssuePermission);
    bean.setArchived(myArchived);
    return bean;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ImmutableStructureBean that = (ImmutableStructureBean) o;
    return myId == that.myId && myEditRequiresParentIssuePermission == that.myEditRequiresParentIssuePermission
      && myArchived == that.myArchived && Objects.equals(myName, that.myName)
      && Objects.equals(myDescription, that.myDescription) && Objects.equals(myOwner, that.myOwner)
      && myPermissions.equals(that.myPermissions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myName, myDescription, myOwner, myPermissions, myEditRequiresParentIssuePermission, myArchived);
  }

  @Override
  public String toString() {
    // "RO" tells this snapshot apart from a StructureBean in logs.
    return "structure(RO," + myId + "," + myName + ")";
  }
}
