/*
 * Holds field data read from a backup: field records keyed by id, and for each field type a table
 * from serialized value to the value it resolves to. Callers fill it with addField and
 * addFieldValue and read records and mappings back by id or type key.
 */
package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.structurefield.internalapi.StructureField;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class StructureFieldsBackup {
  private final Map<String, Field> myFieldBackup = new HashMap<>();
  private final Map<String, ValueMapping> myValuesBackup = new HashMap<>();

  void addField(@NotNull String fieldId, @NotNull String fieldName, @NotNull String fieldTypeKey,
    @Nullable String fieldPropertiesSerialized)
  {
    Field field = new Field(fieldId, fieldName, fieldTypeKey, fieldPropertiesSerialized);
    // A second record with the same id replaces the first.
    myFieldBackup.put(fieldId, field);
  }

  void addFieldValue(@NotNull StructureField<?> field, @NotNull String serializedValue,
    @NotNull Object resolutionValue)
  {
    addFieldValue(field.getType().getInfo().getKey(), serializedValue, resolutionValue);
  }

  void addFieldValue(@NotNull String fieldTypeKey, @NotNull String serializedValue,
    @NotNull Object resolutionValue)
  {
    // A mapping is created on the first value for a type key; a repeated serialized value
    // overwrites its earlier resolution value.
    myValuesBackup
      .computeIfAbsent(fieldTypeKey, key -> new ValueMapping())
      .mapValues(serializedValue, resolutionValue);
  }

  /**
   * Union of the type keys seen in field records and in value mappings, so a type with values but
   * no field record is still listed.
   */
  Set<String> getFieldTypeKeys() {
    return Stream.concat(myFieldBackup.values().stream().map(Field::getFieldTypeKey),
      myValuesBackup.keySet().stream()).collect(Collectors.toSet());
  }

  Set<Field> getFields(String fieldTypeKey) {
    return myFieldBackup.values().stream()
      .filter(f -> f.getFieldTypeKey().equals(fieldTypeKey))
      .collect(Collectors.toSet());
  }

  boolean containsField(@NotNull String fieldId) {
    return myFieldBackup.containsKey(fieldId);
  }

  @NotNull
  ValueMapping getValueMapping(String fieldTypeKey) {
    // An unknown key gives a fresh empty mapping that is not stored, so values put into it are not
    // kept in this backup.
    return Optional.ofNullable(myValuesBackup.get(fieldTypeKey)).orElseGet(ValueMapping::new);
  }

  @Nullable
  Field getFieldBackup(String fieldId) {
    return myFieldBackup.get(fieldId);
  }

  boolean isEmpty() {
    return myFieldBackup.isEmpty() && myValuesBackup.isEmpty();
  }

  /**
   * Equality and hash use only the id, so records differing only in name, type or properties count
   * as equal in sets.
   */
  static class Field {
    private final String myId;
    private final String myName;
    private final String myFieldTypeKey;
    private final String mySerializedFieldProperties;

    Field(@NotNull String id, @NotNull String name, @NotNull String fieldTypeKey,
      @Nullable String serializedFieldProperties)
    {
      // Id, name and type key are required and fail at once with NullPointerException; the
      // serialized properties may be null.
      myId = Objects.requireNonNull(id);
      myName = Objects.requireNonNull(name);
      myFieldTypeKey = Objects.requireNonNull(fieldTypeKey);
      mySerializedFieldProperties = serializedFieldProperties;
    }

    String getName() {
      return myName;
    }

    String getId() {
      return myId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      Field field = (Field) o;
      return myId.equals(field.myId);
    }

    @Override
    public int hashCode() {
      return myId.hashCode();
    }

    String getFieldTypeKey() {
      return myFieldTypeKey;
    }

    @Nullable
    String getSerializedFieldProperties() {
      return mySerializedFieldProperties;
    }
  }

  static class ValueMapping {
    private final Map<String, Object> mySerializedToResolutionValueMapping = new HashMap<>();

    void mapValues(@NotNull String serializedValue, @NotNull Object resolutionValue) {
      mySerializedToResolutionValueMapping
        .put(Objects.requireNonNull(serializedValue), Objects.requireNonNull(resolutionValue));
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this mapping.
     */
    Map<String, Object> getSerializedToResolutionValueMapping() {
      return mySerializedToResolutionValueMapping;
    }

    boolean isEmpty() {
      return mySerializedToResolutionValueMapping.isEmpty();
    }
  }
}
