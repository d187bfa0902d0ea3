package com.almworks.jira.structure.savedcolumn;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a saved column is made or changed with: name, description, column type and parameters.
 */
public class SavedColumnInputParameters {
  private String myName;
  private String myDescription;
  private String myType;
  /**
   * Starts as an empty map that can't be changed; setParameters stores the map it is given, not a
   * copy.
   */
  private Map<String, Object> myParameters = Collections.emptyMap();

  @NotNull
  public static SavedColumnInputParameters fromSavedColumn(@NotNull SavedColumn column) {
    // The parameters are copied, so changing this object's map leaves the column's map as it is.
    return new SavedColumnInputParameters()
      .setName(column.getName())
      .setDescription(column.getDescription())
      .setType(column.getType())
      .setParameters(new LinkedHashMap<>(column.getParameters()));
  }

  public String getName() {
    return myName;
  }

  public SavedColumnInputParameters setName(String name) {
    myName = name;
    return this;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  public SavedColumnInputParameters setDescription(@Nullable String description) {
    myDescription = description;
    return this;
  }

  public String getType() {
    return myType;
  }

  public SavedColumnInputParameters setType(String type) {
    myType = type;
    return this;
  }

  public Map<String, Object> getParameters() {
    return myParameters;
  }

  public SavedColumnInputParameters setParameters(Map<String, Object> parameters) {
    myParameters = parameters;
    return this;
  }

  /** Whether the column holds these name, description, type and parameters (false for no column). */
  public boolean equalsTo(@Nullable SavedColumn column) {
    // Map equality ignores entry order, so parameters in a different order still match; a null
    // field matches only a null.
    return column != null && Objects.equals(myName, column.getName()) && Objects.equals(myDescription, column.getDescription())
      && Objects.equals(myType, column.getType()) && Objects.equals(myParameters, column.getParameters());
  }

  @Override
  public String toString() {
    // The description is left out of the text.
    return "SavedColumnInputParameters(" + myName + ", " + myType + ", " + myParameters + ")";
  }
}
