/*
 * Presents a StructureViewBean as a StructureView whose edits are staged in a
 * StructureViewBean.Builder that is created lazily. Getters prefer a value set in that builder and
 * otherwise fall back to the saved bean. saveChanges sends the builder to BackendBasedViewManager,
 * which creates the view when the bean's id is 0 and updates it otherwise, then adopts the
 * returned bean and drops the builder. makePublic rewrites the pending permissions, while isShared
 * and isPublic read only the saved bean's permissions.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.atlassian.crowd.embedded.api.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManagerBackedView implements StructureView {
  private final BackendBasedViewManager myManager;
  /**
   * This is the last saved state, or StructureViewBean.EMPTY for a view not yet created. It is
   * never null.
   */
  @NotNull private StructureViewBean myBean;
  /**
   * Null means no edits are pending; saveChanges then returns without calling the manager.
   */
  @Nullable private StructureViewBean.Builder myBuilder;

  private ManagerBackedView(BackendBasedViewManager manager, StructureViewBean bean) {
    myManager = manager;
    myBean = bean == null ? StructureViewBean.EMPTY : bean;
  }

  @NotNull
  public static ManagerBackedView createNew(BackendBasedViewManager manager) {
    return new ManagerBackedView(manager, null);
  }

  @NotNull
  public static ManagerBackedView create(BackendBasedViewManager manager, @NotNull StructureViewBean data) {
    return new ManagerBackedView(manager, data);
  }

  public long getId() {
    StructureViewBean.Builder builder = myBuilder;
    Long id = builder == null ? null : builder.getId();
    // A non-null id in the builder wins; otherwise the saved bean's id is used.
    return id != null ? id : myBean.getId();
  }

  @NotNull
  public String getName() {
    StructureViewBean.Builder builder = myBuilder;
    String name = builder == null ? null : builder.getName();
    // A null value in the builder counts as unset, so the saved name shows through.
    return name != null ? name : myBean.getName();
  }

  @NotNull
  public String getDescription() {
    StructureViewBean.Builder builder = myBuilder;
    String description = builder == null ? null : builder.getDescription();
    return description != null ? description : myBean.getDescription();
  }

  @NotNull
  public ViewSpecification getSpecification() {
    StructureViewBean.Builder builder = myBuilder;
    ViewSpecification.Builder specBuilder = builder == null ? null : builder.getSpecification();
    if (specBuilder != null) {
      // A pending specification builder is built again on every call. A null build result yields
      // ViewSpecification.EMPTY, not the saved specification.
      ViewSpecification spec = specBuilder.build();
      return spec != null ? spec : ViewSpecification.EMPTY;
    }
    return myBean.getSpecification();
  }

  @Nullable
  public PermissionSubject getOwner() {
    StructureViewBean.Builder builder = myBuilder;
    PermissionSubject owner = builder == null ? null : builder.getOwner();
    return owner != null ? owner : myBean.getOwner();
  }

  @NotNull
  public List<PermissionRule> getPermissions() {
    StructureViewBean.Builder builder = myBuilder;
    // The builder's hasPermissions flag, not a null test, decides whether pending permissions
    // replace the saved ones.
    return builder != null && builder.hasPermissions() ? builder.getPermissions() : myBean.getPermissions();
  }

  @NotNull
  public PermissionLevel getEffectivePermission(@Nullable User user) {
    // The level is asked from the manager by id rather than worked out from the rules held here.
    return myManager.getViewPermission(getId(), user);
  }

  @NotNull
  public StructureView setId(long id) {
    // Only a view whose saved id is still 0 can take an id, and only within 1 to
    // Integer.MAX_VALUE.
    if (myBean.getId() != 0)
      throw new IllegalStateException("you can only set ID for a new view");
    if (id > Integer.MAX_VALUE)
      throw new IllegalArgumentException("large IDs are not supported yet");
    if (id <= 0)
      throw new IllegalArgumentException("invalid view ID " + id);
    builder().setId(id);
    return this;
  }

  @NotNull
  public StructureView setName(String name) {
    builder().setName(name);
    return this;
  }

  @NotNull
  public StructureView setDescription(String description) {
    builder().setDescription(description);
    return this;
  }

  @NotNull
  public StructureView setOwner(@Nullable PermissionSubject owner) {
    builder().setOwner(owner);
    return this;
  }

  @NotNull
  public StructureView setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
    builder().setPermissions(permissions);
    return this;
  }

  @NotNull
  public StructureView setSpecification(ViewSpecification specification) {
    // The specification is wrapped in a builder so that getSpecification can build it the same way
    // as a builder-based edit.
    builder().setSpecification(new ViewSpecification.Builder(specification));
    return this;
  }

  @NotNull
  public StructureView setSpecification(ViewSpecification.Builder specification) {
    builder().setSpecification(specification);
    return this;
  }

  @NotNull
  @Override
  public StructureView update(StructureViewBean.Builder builder) {
    // The given builder applies its properties onto the pending builder, which is created if
    // needed. A null argument changes nothing.
    if (builder != null)
      builder.updatePropertiesOf(builder());
    return this;
  }

  // Pending changes are collected lazily and applied on saveChanges()
  @NotNull
  private StructureViewBean.Builder builder() {
    StructureViewBean.Builder builder = myBuilder;
    if (builder == null)
      myBuilder = builder = new StructureViewBean.Builder();
    return builder;
  }

  @NotNull
  public StructureView saveChanges(@Nullable User updater, boolean overrideSecurity) throws StructureException {
    // With nothing pending, the manager is not called, so a new view that was never edited is not
    // created either.
    if (myBuilder == null)
      return this;
    long id = myBean.getId();
    // A saved id of 0 marks a view that does not exist yet.
    if (id == 0)
      myBean = myManager.createViewBean(myBuilder, updater, overrideSecurity);
    else
      myBean = myManager.updateViewBean(id, myBuilder, updater, overrideSecurity);
    // The builder is dropped only after the manager call returns, so a failed save keeps the
    // pending edits.
    myBuilder = null;
    return this;
  }

  @NotNull
  @Override
  public StructureView makePublic() {
    // Reading through getPermissions makes pending permission edits the starting point.
    List<PermissionRule> oldPermissions = getPermissions();
    List<PermissionRule> p = new ArrayList<PermissionRule>();
    // The new list starts with an Anyone rule at VIEW. It then keeps only SetLevel rules whose
    // level serial is above VIEW's; rules at VIEW or below, and rules of other types, are dropped.
    p.add(new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW));
    for (PermissionRule permission : oldPermissions) {
      if (permission instanceof PermissionRule.SetLevel) {
        PermissionLevel level = ((PermissionRule.SetLevel) permission).getLevel();
        if (level != null && level.getSerial() > PermissionLevel.VIEW.getSerial()) {
          p.add(permission.clone());
        }
      }
    }
    setPermissions(p);
    return this;
  }

  @Override
  public boolean isShared() {
    // Only saved permissions count; pending edits are ignored until saveChanges.
    List<PermissionRule> permissions = myBean.getPermissions();
    if (permissions == null || permissions.isEmpty())
      return false;

    for (PermissionRule permission : permissions) {
      if (permission instanceof PermissionRule.SetLevel) {
        PermissionLevel level = ((PermissionRule.SetLevel) permission).getLevel();
        // The view is shared as soon as any rule is not a SetLevel to NONE. For example, two NONE
        // rules give false, while a single rule of another type gives true.
        if (level == PermissionLevel.NONE)
          continue;
      }
      return true;
    }

    return false;
  }

  @Override
  @SuppressWarnings({"RedundantIfStatement"})
  public boolean isPublic() {
    List<PermissionRule> permissions = myBean.getPermissions();
    if (permissions == null || permissions.isEmpty())
      return false;

    // The flag follows the rules in order. An Anyone rule whose level includes VIEW sets it, while
    // a later SetLevel to NONE or any non-SetLevel rule clears it. So [Anyone VIEW, group NONE]
    // gives false, but [group NONE, Anyone VIEW] gives true.
    boolean all = false;
    for (PermissionRule permission : permissions) {
      if (permission instanceof PermissionRule.SetLevel) {
        PermissionRule.SetLevel sl = ((PermissionRule.SetLevel) permission);
        PermissionLevel level = sl.getLevel();
        PermissionSubject subject = sl.getSubject();
        if (level != null && level.includes(PermissionLevel.VIEW) && subject instanceof PermissionSubject.Anyone) {
          all = true;
          continue;
        }
        if (level == PermissionLevel.NONE)
          all = false;
      } else
        all = false;
    }

    return all;
  }

  public String toString() {
    return "StructureView(" + getId() + ":" + getName() + ")";
  }
}
