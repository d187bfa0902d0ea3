/*
 * Gives a Velocity template only four things from the wrapped option source: the selectable flag
 * and an option's icon URL, id and label, each forwarded unchanged. buildEditHTML passes one of
 * these as "optionSource".
 */
package com.almworks.jira.structure.optionsource;

import org.jetbrains.annotations.NotNull;

/**
 * Delegate for velocity templates
 */
public class OptionSourceVelocityDelegate<T> {
  private final TypedOptionSource<T> myOptionSource;

  public OptionSourceVelocityDelegate(TypedOptionSource<T> optionSource) {
    myOptionSource = optionSource;
  }

  public boolean isSelectable() {
    return myOptionSource.isSelectable();
  }

  public String getIconURL(@NotNull T option) {
    return myOptionSource.getIconURL(option);
  }

  public Object getId(@NotNull T option) {
    return myOptionSource.getId(option);
  }

  public String getLabel(@NotNull T option) {
    return myOptionSource.getLabel(option);
  }

}
