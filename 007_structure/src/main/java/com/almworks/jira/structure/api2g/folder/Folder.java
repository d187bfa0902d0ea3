package com.almworks.jira.structure.api2g.folder;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A folder item: a named row that groups other rows, optionally owned by a structure. Immutable;
 * made with {@link #named(String)}.
 */
public final class Folder {
  private final String myName;
  private final Long myOwningStructure;

  private Folder(@NotNull String name, @Nullable Long owningStructure) {
    myName = name;
    myOwningStructure = owningStructure;
  }

  @NotNull
  public static Builder named(@NotNull String name) {
    // Only the name is set. The owning structure stays null until setOwningStructure is called.
    return new Builder().setName(name);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /**
   * @return the structure the folder belongs to, or null if it is not owned by one
   */
  @Nullable
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Folder)) return false;
    Folder folder = (Folder) o;
    // Two folders with no owning structure compare equal by name alone.
    return myName.equals(folder.myName) && Objects.equals(myOwningStructure, folder.myOwningStructure);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myOwningStructure);
  }

  @Override
  public String toString() {
    // For example "Folder{Tasks, structure 12}", or "Folder{Tasks}" without an owner.
    return "Folder{" + myName + (myOwningStructure == null ? "" : ", structure " + myOwningStructure) + '}';
  }

  public static class Builder {
    private String myName = "";
    private Long myOwningStructure;

    @NotNull
    public Builder setName(@Nullable String name) {
      // A null name becomes "", so build never passes a null name to the constructor.
      myName = name == null ? "" : name;
      return this;
    }

    @NotNull
    public Builder setOwningStructure(@Nullable Long owningStructure) {
      myOwningStructure = owningStructure;
      return this;
    }

    @NotNull
    public Folder build() {
      return new Folder(myName, myOwningStructure);
    }
  }
}
