package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.util.StructureUtil;

import java.text.Collator;
import java.util.Comparator;
import java.util.Set;

/**
 * Summary of a single backup structure, shown before migration is chosen.
 */
public class MigratePreview {
  private long myId;
  private String myName;
  private int myItemCount;
  private boolean myHasSynchronizers;
  private Set<String> myProjectKeys;
  private boolean myHasHistory;
  private long myOverwriteId;
  private boolean myOverwriteByName;
  /**
   * Starts true, so a preview that is never checked counts as resolved.
   */
  private boolean myProjectsResolved = true;
  private String myOwnerKey;
  /**
   * Starts true as well; only a check that fails sets it false.
   */
  private boolean myPermissionsResolved = true;
  /**
   * Stays false when the owner is not a Jira user, because setOwner is then never called.
   */
  private boolean myOwnerResolved;
  private String myDescription;
  private boolean myArchived;

  /**
   * A new preview has id 0, no items, no overwrite and an unresolved owner.
   */
  public MigratePreview() {
  }

  /**
   * These flags can only be turned on; nothing clears them.
   */
  public void setHasSynchronizers() {
    myHasSynchronizers = true;
  }

  public void setHasHistory() {
    myHasHistory = true;
  }

  public long getId() {
    return myId;
  }

  public String getName() {
    return StructureUtil.nn(myName);
  }

  public String getDescription() {
    return StructureUtil.nn(myDescription);
  }

  public boolean isArchived() {
    return myArchived;
  }

  public int getItemCount() {
    return myItemCount;
  }

  public boolean hasSynchronizers() {
    return myHasSynchronizers;
  }

  public Set<String> getProjectKeys() {
    return myProjectKeys;
  }

  public boolean hasHistory() {
    return myHasHistory;
  }

  public void setOverwriteId(long id, boolean overwriteByName) {
    myOverwriteId = id;
    myOverwriteByName = overwriteByName;
  }

  public long getOverwriteId() {
    return myOverwriteId;
  }

  /**
   * 0 means no existing structure would be overwritten.
   */
  public boolean isOverwrite() {
    return myOverwriteId != 0;
  }

  public boolean isOverwriteByName() {
    return myOverwriteByName;
  }

  public boolean isProjectsResolved() {
    return myProjectsResolved;
  }

  public void setProjectsResolved(boolean resolved) {
    myProjectsResolved = resolved;
  }

  public void setName(String name) {
    myName = name;
  }

  public void setId(long id) {
    myId = id;
  }

  public void setItemCount(int itemCount) {
    myItemCount = itemCount;
  }

  /**
   * The set is kept as given, so later changes to it show in the preview.
   */
  public void setProjectKeys(Set<String> projectKeys) {
    myProjectKeys = projectKeys;
  }

  /**
   * The owner key and its resolved flag are always set together.
   */
  public void setOwner(String ownerKey, boolean resolved) {
    myOwnerKey = ownerKey;
    myOwnerResolved = resolved;
  }

  public void setPermissionsResolved(boolean permissions) {
    myPermissionsResolved = permissions;
  }

  public boolean isOwnerResolved() {
    return myOwnerResolved;
  }

  public String getOwnerKey() {
    return StructureUtil.nn(myOwnerKey);
  }

  public boolean isPermissionsResolved() {
    return myPermissionsResolved;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  public void setArchived(boolean archived) {
    myArchived = archived;
  }

  /**
   * Orders previews by name under the given collator, with nulls last.
   */
  public static Comparator<MigratePreview> getComparator(final Collator collator) {
    return new Comparator<MigratePreview>() {
      public int compare(MigratePreview o1, MigratePreview o2) {
        // The same instance, both null included, compares equal before any null check.
        if (o1 == o2)
          return 0;
        // A null preview sorts after any other.
        if (o1 == null)
          return 1;
        if (o2 == null)
          return -1;
        return collator.compare(o1.getName(), o2.getName());
      }
    };
  }
}
