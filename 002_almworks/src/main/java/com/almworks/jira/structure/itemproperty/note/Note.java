package com.almworks.jira.structure.itemproperty.note;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A stored note: its id (with the note id prefix), name, the permission scheme that decides who may see and edit it,
 * creation time and archive flag.
 */
public class Note {
  @NotNull
  private final String myId;
  @NotNull
  private final String myName;
  @NotNull
  private final String myPermissionSchemeSpec;
  private final long myCreated;
  private final boolean myArchived;

  /**
   * No checks here beyond the annotations; the builder is what rejects missing values.
   */
  public Note(@NotNull String id, @NotNull String name, @NotNull String permissionSchemeSpec, long created, boolean archived) {
    myId = id;
    myName = name;
    myPermissionSchemeSpec = permissionSchemeSpec;
    myCreated = created;
    myArchived = archived;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getPermissionSchemeSpec() {
    return myPermissionSchemeSpec;
  }

  public long getCreated() {
    return myCreated;
  }

  public boolean isArchived() {
    return myArchived;
  }

  @NotNull
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Note)) return false;
    Note note = (Note) o;
    // Compares all five fields, so the same id with another name or archive flag is a different
    // Note.
    return myCreated == note.myCreated && myArchived == note.myArchived && myId.equals(note.myId) && myName.equals(note.myName)
      && myPermissionSchemeSpec.equals(note.myPermissionSchemeSpec);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myName, myPermissionSchemeSpec, myCreated, myArchived);
  }

  @Override
  public String toString() {
    // Shows only id and name, which is enough to find the note; the scheme spec is left out.
    return "Note[" + myId + ":" + myName + "]";
  }

  /**
   * Mutable and reusable. created defaults to 0 and archived to false when not set.
   */
  public static class Builder {
    private String myId;
    private String myName;
    /**
     * Becomes the Note's permission scheme spec.
     */
    private String myPermissionScheme;
    private long myCreated;
    private boolean myArchived;

    public Builder setId(@Nullable String id) {
      myId = id;
      return this;
    }

    public Builder setName(@Nullable String name) {
      myName = name;
      return this;
    }

    public Builder setPermissionScheme(@Nullable String permissionScheme) {
      myPermissionScheme = permissionScheme;
      return this;
    }

    public Builder setCreated(long created) {
      myCreated = created;
      return this;
    }

    public Builder setArchived(boolean archived) {
      myArchived = archived;
      return this;
    }

    /**
     * @throws NullPointerException if the id, name or permission scheme was not set
     */
    @NotNull
    public Note build() {
      // Only the three strings are required; created and archived keep their defaults.
      return new Note(Objects.requireNonNull(myId, "id"), Objects.requireNonNull(myName, "name"),
        Objects.requireNonNull(myPermissionScheme, "permissionScheme"), myCreated, myArchived);
    }
  }
}
