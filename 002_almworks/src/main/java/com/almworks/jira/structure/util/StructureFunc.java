/*
 * Holds shared La function constants that pull ids, names, descriptions and visibility flags out
 * of item identities, structures, synchronizer instances, views and view menu items. Every
 * extractor accepts a null argument: value getters return null for it, and the Boolean predicates
 * return false. VIEW_NON_PUBLIC is composed from other constants instead of being written as a new
 * anonymous class.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;

public class StructureFunc {
  /** The string id of an item identity; null for a long-id identity. */
  public static final La<ItemIdentity, String> ITEM_STRING_ID = new La<ItemIdentity, String>() {
    @Override
    public String la(ItemIdentity argument) {
      // A null identity also gives null.
      return argument == null || !argument.isStringId() ? null : argument.getStringId();
    }
  };

  public static final La<Structure, Long> STRUCTURE_ID = new La<Structure, Long>() {
    public Long la(Structure argument) {
      return argument == null ? null : argument.getId();
    }
  };
  public static final La<Structure, Long> UNARCHIVED_STRUCTURE_ID = new La<Structure, Long>() {
    @Override
    public Long la(Structure argument) {
      // Same as STRUCTURE_ID, but an archived structure also gives null.
      return (argument == null || argument.isArchived()) ? null : argument.getId();
    }
  };
  public static final La<Structure, String> STRUCTURE_NAME = new La<Structure, String>() {
    public String la(Structure argument) {
      return argument == null ? null : argument.getName();
    }
  };
  public static final La<Structure, String> STRUCTURE_DESCRIPTION = new La<Structure, String>() {
    public String la(Structure argument) {
      return argument == null ? null : argument.getDescription();
    }
  };
  public static final La<SyncInstance, Long> SYNCHRONIZER_INSTANCE_ID = new La<SyncInstance, Long>() {
    public Long la(SyncInstance argument) {
      return argument == null ? null : argument.getInstanceId();
    }
  };

  public static final La<StructureView, Boolean> VIEW_PUBLIC = new La<StructureView, Boolean>() {
    @Override
    public Boolean la(StructureView argument) {
      // Returns false, not null, for a null view, so the result can always be unboxed.
      return argument != null && argument.isPublic();
    }
  };
  public static final La<StructureView, Boolean> VIEW_SHARED = new La<StructureView, Boolean>() {
    @Override
    public Boolean la(StructureView argument) {
      return argument != null && argument.isShared();
    }
  };
  public static final La<StructureView, Boolean> VIEW_PRIVATE = new La<StructureView, Boolean>() {
    @Override
    public Boolean la(StructureView argument) {
      // A null view gives false here as well, so it counts as neither shared nor private.
      return argument != null && !argument.isShared();
    }
  };
  /**
   * Composed from VIEW_SHARED and the negation of VIEW_PUBLIC through La's and/not combinators, so
   * it is meant to select shared views that are not public.
   */
  public static final La<StructureView, Boolean> VIEW_NON_PUBLIC = VIEW_SHARED.and(VIEW_PUBLIC.not());
  public static final La<StructureView, Long> VIEW_ID = new La<StructureView, Long>() {
    @Override
    public Long la(StructureView argument) {
      return argument == null ? null : argument.getId();
    }
  };
  public static final La<StructureView, String> VIEW_NAME = new La<StructureView, String>() {
    @Override
    public String la(StructureView argument) {
      return argument == null ? null : argument.getName();
    }
  };
  public static final La<StructureView, String> VIEW_DESCRIPTION = new La<StructureView, String>() {
    @Override
    public String la(StructureView argument) {
      return argument == null ? null : argument.getDescription();
    }
  };

  public static final La<StructureViewMenuItem, StructureView> VIEW_MENU_ITEM_VIEW = new La<StructureViewMenuItem, StructureView>() {
    @Override
    public StructureView la(StructureViewMenuItem argument) {
      return argument == null ? null : argument.getView();
    }
  };
}
