package com.almworks.jira.structure.api.item.generic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item that Structure stores itself (folders, memos, planning tasks...): a name, a description, the structure
 * that owns it (if any) and parameters of its type. Immutable; see {@link Builder}.
 */
public final class GenericItem {
  @NotNull
  private final String myName;
  @Nullable
  private final String myDescription;
  @Nullable
  private final Long myOwningStructure;
  @NotNull
  private final Map<String, Object> myParameters;

  /**
   * The name is never null here: Builder.setName turns null into "".
   */
  private GenericItem(@NotNull String name, @Nullable String description, @Nullable Long owningStructure,
    @Nullable Map<String, Object> parameters)
  {
    myName = name;
    myDescription = description;
    myOwningStructure = owningStructure;
    // Copies the map, so later Builder changes cannot reach the item; the values are shared, not
    // copied. Null or empty becomes the empty map, and insertion order is kept.
    myParameters = parameters == null || parameters.isEmpty() ? Collections.emptyMap()
      : Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
  }

  @NotNull
  public static Builder named(@Nullable String name) {
    return new Builder().setName(name);
  }

  @NotNull
  public static Builder copy(@NotNull GenericItem item) {
    // The builder gets its own parameter map, so editing it leaves this item unchanged.
    return new Builder().setName(item.myName).setDescription(item.myDescription).setOwningStructure(item.myOwningStructure)
      .setParameters(item.myParameters);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  /** The structure the item belongs to (and is deleted with), or null. */
  @Nullable
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  @NotNull
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof GenericItem)) return false;
    GenericItem that = (GenericItem) o;
    // The name is compared without a null check because the builder never leaves it null; the
    // parameters are compared by content, whatever their order.
    return myName.equals(that.myName) && Objects.equals(myDescription, that.myDescription)
      && Objects.equals(myOwningStructure, that.myOwningStructure) && myParameters.equals(that.myParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myDescription, myOwningStructure, myParameters);
  }

  @Override
  public String toString() {
    // The description is left out of the text.
    return "GenericItem{" + myName + (myOwningStructure == null ? "" : ", structure " + myOwningStructure) + ", " + myParameters + '}';
  }

  public static final class Builder {
    private String myName = "";
    private String myDescription;
    private Long myOwningStructure;
    private final Map<String, Object> myParameters = new LinkedHashMap<>();

    public Builder setName(@Nullable String name) {
      // Null becomes "", so build() never gets a null name.
      myName = name == null ? "" : name;
      return this;
    }

    public Builder setDescription(@Nullable String description) {
      myDescription = description;
      return this;
    }

    public Builder setOwningStructure(@Nullable Long structureId) {
      myOwningStructure = structureId;
      return this;
    }

    public Builder setParameters(@Nullable Map<String, ?> parameters) {
      // Replaces rather than merges: parameters set earlier are dropped.
      myParameters.clear();
      if (parameters != null) myParameters.putAll(parameters);
      return this;
    }

    /** Sets one parameter; null removes it. */
    public Builder setParameter(@NotNull String name, @Nullable Object value) {
      // This method never stores a null value; setParameters copies the values as given.
      if (value == null) myParameters.remove(name);
      else myParameters.put(name, value);
      return this;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @Nullable
    public String getDescription() {
      return myDescription;
    }

    @Nullable
    public Long getOwningStructure() {
      return myOwningStructure;
    }

    @NotNull
    public Map<String, Object> getParameters() {
      // The live map: changes to it go into the next build().
      return myParameters;
    }

    @NotNull
    public GenericItem build() {
      // Each build copies the parameters, so the builder can be reused without touching items
      // built earlier.
      return new GenericItem(myName, myDescription, myOwningStructure, myParameters);
    }
  }
}
