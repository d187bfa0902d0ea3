package com.almworks.jira.structure.itemproperty;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text properties of items within a structure (such as notes): a value for a structure, an item and a property name.
 */
public interface StructureItemPropertyManager {
  /** Sets the value; a null value removes the property. */
  void updateProperty(@NotNull PropertyKey key, @Nullable String value);

  /** The properties of all structures. */
  @NotNull
  Map<PropertyKey, String> getAllProperties();

  /** The properties of the items of one structure. */
  @NotNull
  Map<PropertyKey, String> getAllProperties(long structureId);

  /** Gives every stored property to the consumer, without loading all of them at once. */
  void streamProperties(@NotNull BiConsumer<PropertyKey, String> consumer);

  /** Removes the properties of the structure (it was deleted). */
  void deleteAllProperties(long structureId);

  /**
   * Identifies one stored value. Equality and hashing use the structure id, item identity and
   * property name together, so it works as a map key.
   */
  final class PropertyKey {
    private final long myStructureId;
    @NotNull private final ItemIdentity myItemId;
    @NotNull private final String myPropertyName;

    /**
     * Private; instances come from create.
     */
    private PropertyKey(long structureId, @NotNull ItemIdentity itemId, @NotNull String propertyName) {
      myStructureId = structureId;
      myItemId = itemId;
      myPropertyName = propertyName;
    }

    @NotNull
    public static PropertyKey create(long structureId, @NotNull ItemIdentity itemId, @NotNull String propertyName) {
      return new PropertyKey(structureId, itemId, propertyName);
    }

    public long getStructureId() {
      return myStructureId;
    }

    @NotNull
    public ItemIdentity getItemId() {
      return myItemId;
    }

    @NotNull
    public String getPropertyName() {
      return myPropertyName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof PropertyKey)) return false;
      PropertyKey that = (PropertyKey) o;
      return myStructureId == that.myStructureId && myItemId.equals(that.myItemId) && myPropertyName.equals(that.myPropertyName);
    }

    @Override
    public int hashCode() {
      // Hashes the same three fields that equals compares, keeping equal keys in one bucket.
      return Objects.hash(myStructureId, myItemId, myPropertyName);
    }

    @Override
    public String toString() {
      // Meant for logs only.
      return myStructureId + ":" + myItemId + ":" + myPropertyName;
    }
  }
}
