package com.almworks.jira.structure.extension.field;

import com.atlassian.jira.project.ProjectConstant;

/**
 * An option of a project constant (a version, a component) that equals any other option of the same name:
 * the constants of several projects that share a name count as one option.
 */
public class NamedFieldOption extends FieldOption {
  public NamedFieldOption(ProjectConstant constant) {
    super(constant);
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash use only the label, so they stay consistent. Two constants with one name
    // fall in one hash bucket and count as one option.
    return this == o || o instanceof NamedFieldOption && label.equals(((NamedFieldOption) o).label);
  }

  @Override
  public int hashCode() {
    return label.hashCode();
  }
}
