/*
 * An immutable StructureField that stores its id, name, type, properties, custom-field flag and a
 * locale-to-name function. All of these are set in the constructor, with no checks. The manager
 * builds these for both system fields and custom fields.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;

import java.util.Locale;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class StructureFieldImpl<T> implements StructureField<T> {
  private final String myId;
  private final String myName;
  private final StructureFieldType<T> myType;
  private final StructureFieldProperties myProperties;
  /**
   * Called on every getNameTranslation request, so each translation is resolved at call time
   * rather than stored.
   */
  private final Function<Locale, String> myNameTranslator;
  private final boolean myIsCustomField;

  public StructureFieldImpl(String id, String name, StructureFieldType<T> type, StructureFieldProperties properties, Function<Locale, String> nameTranslator,
    boolean isCustomField) {
    myId = id;
    myName = name;
    myType = type;
    myProperties = properties;
    myNameTranslator = nameTranslator;
    // True for fields built from custom fields and false for system fields, as the manager sets
    // it.
    myIsCustomField = isCustomField;
  }

  @Override @NotNull
  public String getId() {
    return myId;
  }

  @Override @NotNull
  public String getName() {
    return myName;
  }

  @Override @NotNull
  public String getNameTranslation(Locale locale) {
    // Not cached: each call runs the translator again for the given locale.
    return myNameTranslator.apply(locale);
  }

  @Override @NotNull
  public StructureFieldType<T> getType() {
    return myType;
  }

  @Override @NotNull
  public StructureFieldProperties getProperties() {
    return myProperties;
  }

  @Override
  public boolean isCustomField() {
    return myIsCustomField;
  }

  @Override
  public String toString() {
    // Leaves out the translator and the custom-field flag.
    return "StructureFieldImpl{" +
      "myId='" + myId + '\'' +
      ", myName='" + myName + '\'' +
      ", myType=" + myType +
      ", myProperties=" + myProperties +
      '}';
  }
}
