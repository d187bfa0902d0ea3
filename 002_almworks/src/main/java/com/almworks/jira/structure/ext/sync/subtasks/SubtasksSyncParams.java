/*
 * Holds the sub-task synchronizer's settings as one comma-separated string of issue type IDs,
 * marked as an XML root element and serializable. Equality and hash compare only that string as
 * text, so " 3,5" and "5,3" are unequal even though both name the same types.
 */
package com.almworks.jira.structure.ext.sync.subtasks;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "subtasks-synchronizer")
public class SubtasksSyncParams implements Serializable {
  private static final long serialVersionUID = 6603043519717278234L;

  /**
   * Raw text as entered in the form; SubtasksSynchronizer splits it on commas and trims each part
   * every time it is used.
   */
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

    SubtasksSyncParams that = (SubtasksSyncParams) o;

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
