/*
 * Wraps a StructureBean as a Structure whose setters edit the bean in memory and mark it dirty,
 * while saveChanges pushes the bean through a BackendBasedStructureManager, creating it on the
 * first save and updating it on later saves. The manager also answers permission and forest
 * queries by the structure's id. The factories decide whether an instance counts as new: createNew
 * starts dirty, so even an unedited new structure is sent once, and create wraps an existing bean
 * as clean.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestUpdate;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerBackedStructure implements Structure {
  private static final Logger logger = LoggerFactory.getLogger(ManagerBackedStructure.class);

  private final StructureManager myManager;
  /**
   * Never null after construction, because the constructor substitutes a fresh bean. After each
   * successful save it is replaced by the bean the manager returns.
   */
  private StructureBean myStructureBean;
  /**
   * True until the first successful save. It decides both whether saveChanges creates or updates
   * and whether setId is allowed.
   */
  private boolean myNewStructure;
  /**
   * Set by every setter and cleared only after the manager call in saveChanges returns.
   */
  private boolean myDirty;

  private ManagerBackedStructure(StructureManager manager, StructureBean structureBean, boolean newStructure) {
    myManager = manager;
    myStructureBean = structureBean == null ? new StructureBean() : structureBean;
    myNewStructure = newStructure;
    // New structures start dirty so that the first saveChanges reaches createStructureFromBean
    // even if no setter was called.
    myDirty = newStructure;
  }

  public static ManagerBackedStructure createNew(StructureManager manager) {
    return new ManagerBackedStructure(manager, null, true);
  }

  public static ManagerBackedStructure createNew(StructureManager manager, StructureBean data) {
    return new ManagerBackedStructure(manager, data, true);
  }

  @NotNull
  public static ManagerBackedStructure create(StructureManager manager, StructureBean data) {
    return new ManagerBackedStructure(manager, data, false);
  }

  public PermissionSubject getOwner() {
    return PermissionSubject.clone(myStructureBean.getOwner());
  }

  @NotNull
  @Override
  public Structure setPermissions(Collection<? extends PermissionRule> permissions) {
    myStructureBean.setPermissions(permissions);
    myDirty = true;
    return this;
  }

  @NotNull
  @Override
  public List<PermissionRule> getPermissions() {
    return StructureUtil.copyPermissions(myStructureBean.getPermissions());
  }

  @NotNull
  @Override
  public PermissionLevel getEffectivePermission(User user) {
    // The level is asked from the manager by id rather than worked out from this bean's permission
    // rules.
    return myManager.getStructurePermission(getId(), user);
  }

  @NotNull
  public Structure setEditRequiresParentIssuePermission(boolean flag) {
    myStructureBean.setEditRequiresParentIssuePermission(flag);
    myDirty = true;
    return this;
  }

  @Override
  public boolean isEditRequiresParentIssuePermission() {
    return myStructureBean.isEditRequiresParentIssuePermission();
  }

  @Override
  public Structure setArchived(boolean flag) {
    myStructureBean.setArchived(flag);
    myDirty = true;
    return this;
  }

  @Override
  public boolean isArchived() {
    return myStructureBean.isArchived();
  }

  @NotNull
  public Structure setDescription(String description) {
    myStructureBean.setDescription(description);
    myDirty = true;
    return this;
  }


  public @NotNull String getDescription() {
    return Util.nn(myStructureBean.getDescription());
  }

  @NotNull
  public Structure setName(String name) {
    // Names over 255 characters are cut; a 300-character name keeps its first 255. A null name is
    // stored as null.
    if (name != null && name.length() > 255)
      name = name.substring(0, 255);
    myStructureBean.setName(name);
    myDirty = true;
    return this;
  }

  public @NotNull String getName() {
    return Util.nn(myStructureBean.getName());
  }

  @NotNull
  public Structure setOwner(PermissionSubject owner) {
    myStructureBean.setOwner(PermissionSubject.clone(owner));
    myDirty = true;
    return this;
  }


  @NotNull
  public Structure setId(long id) {
    // The id may only be set before the first save; afterwards myNewStructure is false and this
    // throws.
    if (!myNewStructure)
      throw new IllegalStateException("you can only set ID for a new structure");
    // The accepted range is 1 to Integer.MAX_VALUE, so 2147483648 and 0 are both rejected.
    if (id > Integer.MAX_VALUE)
      throw new IllegalArgumentException("large structure IDs not supported yet");
    if (id <= 0)
      throw new IllegalArgumentException("invalid structure ID " + id);
    myStructureBean.setId(id);
    myDirty = true;
    return this;
  }

  public long getId() {
    return Util.nnl(myStructureBean.getId());
  }

  public int compareTo(Structure o) {
    // Ordering ignores case, so "alpha" and "Alpha" compare as equal.
    return Util.nn(getName()).compareToIgnoreCase(Util.nn(o.getName()));
  }

  @NotNull
  public Structure saveChanges(User updater, boolean overrideSecurity) throws StructureException {
    // Validation runs before the manager and dirty checks, so a blank-named structure throws even
    // when nothing changed or no manager is set.
    validate();
    if (myManager == null)
      throw new UnsupportedOperationException("no manager");
    if (!(myManager instanceof BackendBasedStructureManager))
      throw new UnsupportedOperationException("unknown manager type " + myManager.getClass());
    if (!myDirty)
      return this;
    BackendBasedStructureManager manager = (BackendBasedStructureManager) myManager;
    if (myNewStructure) {
      myStructureBean = manager.createStructureFromBean(myStructureBean, updater, overrideSecurity);
      // From here on, saves go to updateStructureFromBean and setId is refused.
      myNewStructure = false;
    } else {
      myStructureBean = manager.updateStructureFromBean(myStructureBean, updater, overrideSecurity);
    }
    // If the manager call throws, this line is skipped and the structure stays dirty (and new, for
    // a create), so a later saveChanges retries the same path.
    myDirty = false;
    return this;
  }

  @NotNull
  public Forest getForest(@Nullable User user, boolean overrideSecurity) throws StructureException {
    long id = getId();
    // A structure whose id is not yet positive gets an empty ArrayForest with a warning instead of
    // a manager lookup.
    if (id <= 0) {
      logger.warn("preliminary access to forest of " + id);
      return new ArrayForest();
    }
    ForestUpdate fu = myManager.getForestUpdate(id, null, null, user, overrideSecurity);
    // Only a full update carries a whole forest; any other kind of update is logged and answered
    // with an empty forest.
    if (fu instanceof ForestUpdate.Full)
      return ((ForestUpdate.Full) fu).getForest();
    logger.warn("cannot retrieve forest for " + id);
    return new ArrayForest();
  }

  private void validate() {
    // A whitespace-only name such as "   " counts as missing.
    if (Util.nn(getName()).trim().length() == 0)
      throw new IllegalStateException("structure must have a name");
  }

  public String toString() {
    return getName() + '[' + getId() + ']';
  }
}
