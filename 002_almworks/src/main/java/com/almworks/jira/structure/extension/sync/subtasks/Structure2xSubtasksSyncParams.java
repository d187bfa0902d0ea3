/*
 * Holds the subtask-types setting of a subtasks synchronizer as a serializable bean that JAXB maps
 * to a subtasks-synchronizer root element, compared and hashed by that single string.
 */
package com.almworks.jira.structure.extension.sync.subtasks;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="subtasks-synchronizer")
public class Structure2xSubtasksSyncParams implements Serializable {
  private static final long serialVersionUID = 6603043519717278234L;

  private String mySubtaskTypes;

  public String getSubtaskTypes() {
    return mySubtaskTypes;
  }

  public void setSubtaskTypes(String subtaskTypes) {
    mySubtaskTypes = subtaskTypes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Structure2xSubtasksSyncParams that = (Structure2xSubtasksSyncParams) o;

    // Two instances are equal when both strings are null or both are equal; a null string hashes
    // to 0, which keeps hashCode consistent with this rule.
    if (mySubtaskTypes != null ? !mySubtaskTypes.equals(that.mySubtaskTypes) : that.mySubtaskTypes != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    return mySubtaskTypes != null ? mySubtaskTypes.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "SubtasksSyncParams{" +
        "mySubtaskTypes='" + mySubtaskTypes + '\'' +
        '}';
  }
}
