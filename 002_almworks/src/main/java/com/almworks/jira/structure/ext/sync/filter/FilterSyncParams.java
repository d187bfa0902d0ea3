/*
 * Holds the settings of a filter-based synchronizer as a mutable bean that can be written to XML
 * under the root element filter-synchronizer and also stored through Java serialization. Each
 * setter stores its value unchanged, with no checks. equals, hashCode and toString all read the
 * same eight fields.
 */
package com.almworks.jira.structure.ext.sync.filter;

import com.almworks.jira.structure.util.Equals;
import com.almworks.jira.structure.util.HashCode;
import com.almworks.jira.structure.util.ToString;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "filter-synchronizer")
public class FilterSyncParams implements Serializable {

  /**
   * Fixed so that instances serialized earlier still deserialize; changing it, or changing fields
   * incompatibly, makes Java serialization reject the stored bytes with InvalidClassException.
   */
  private static final long serialVersionUID = -2054305133497165137L;

  private long myFilterId;
  private String myJql;
  private boolean myAdd;
  /**
   * Issue id that stays at zero unless set, as myFilterId also does.
   */
  private long myAddRootIssue;
  /**
   * This is the only field whose default is not the Java default. A fresh instance has it true,
   * and equals counts it, so a new instance differs from one where it was set to false.
   */
  private boolean myAddAtTheEnd = true;
  private boolean myMoveFromUnderAnotherRoot;
  private boolean myRemove;
  private boolean myRemoveOnlyFromUnderAddRootIssue;
  private boolean myRecheckSubtreeWhenParentCanBeRemoved;

  /**
   * JAXB needs this no-argument constructor to create the object before it fills the fields.
   */
  public FilterSyncParams() {
  }

  public long getFilterId() {
    return myFilterId;
  }

  public void setFilterId(long filterId) {
    myFilterId = filterId;
  }

  public String getJql() {
    return myJql;
  }

  public void setJql(String jql) {
    myJql = jql;
  }

  public boolean isAdd() {
    return myAdd;
  }

  public void setAdd(boolean add) {
    myAdd = add;
  }

  public boolean isRemove() {
    return myRemove;
  }

  public void setRemove(boolean remove) {
    myRemove = remove;
  }

  public long getAddRootIssue() {
    return myAddRootIssue;
  }

  public void setAddRootIssue(long addRootIssue) {
    myAddRootIssue = addRootIssue;
  }

  public boolean isAddAtTheEnd() {
    return myAddAtTheEnd;
  }

  public void setAddAtTheEnd(boolean addAtTheEnd) {
    myAddAtTheEnd = addAtTheEnd;
  }

  public boolean isRemoveOnlyFromUnderAddRootIssue() {
    return myRemoveOnlyFromUnderAddRootIssue;
  }

  public void setRemoveOnlyFromUnderAddRootIssue(boolean removeOnlyFromUnderAddRootIssue) {
    myRemoveOnlyFromUnderAddRootIssue = removeOnlyFromUnderAddRootIssue;
  }

  public boolean isRecheckSubtreeWhenParentCanBeRemoved() {
    return myRecheckSubtreeWhenParentCanBeRemoved;
  }

  public void setRecheckSubtreeWhenParentCanBeRemoved(boolean recheckSubtreeWhenParentCanBeRemoved) {
    myRecheckSubtreeWhenParentCanBeRemoved = recheckSubtreeWhenParentCanBeRemoved;
  }

  public boolean isMoveFromUnderAnotherRoot() {
    return myMoveFromUnderAnotherRoot;
  }

  public void setMoveFromUnderAnotherRoot(boolean moveFromUnderAnotherRoot) {
    myMoveFromUnderAnotherRoot = moveFromUnderAnotherRoot;
  }

  /**
   * Compares field by field with the Equals helper. Because of the getClass check, a subclass
   * instance never equals a FilterSyncParams. Any field added here should also go into hashCode,
   * so that equal objects keep equal hashes.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FilterSyncParams that = (FilterSyncParams) o;

    if (!Equals.equals(myFilterId, that.myFilterId)) return false;
    if (!Equals.equals(myJql, that.myJql)) return false;
    if (!Equals.equals(myAdd, that.myAdd)) return false;
    if (!Equals.equals(myAddAtTheEnd, that.myAddAtTheEnd)) return false;
    if (!Equals.equals(myAddRootIssue, that.myAddRootIssue)) return false;
    if (!Equals.equals(myRemove, that.myRemove)) return false;
    if (!Equals.equals(myRemoveOnlyFromUnderAddRootIssue, that.myRemoveOnlyFromUnderAddRootIssue)) return false;
    if (!Equals.equals(myMoveFromUnderAnotherRoot, that.myMoveFromUnderAnotherRoot)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Starts from zero and folds each field into the running value with HashCode.append, in the
    // same order as equals.
    int result = 0;
    result = HashCode.append(result, myFilterId);
    result = HashCode.append(result, myJql);
    result = HashCode.append(result, myAdd);
    result = HashCode.append(result, myAddAtTheEnd);
    result = HashCode.append(result, myAddRootIssue);
    result = HashCode.append(result, myRemove);
    result = HashCode.append(result, myRemoveOnlyFromUnderAddRootIssue);
    result = HashCode.append(result, myMoveFromUnderAnotherRoot);
    return result;
  }

  @Override
  public String toString() {
    // Lists the same fields as equals, but moves myMoveFromUnderAnotherRoot ahead of the remove
    // flags.
    StringBuilder sb = ToString.begin("FilterSyncParams");
    ToString.append(sb, "myFilterId", myFilterId);
    ToString.append(sb, "myJql", myJql);
    ToString.append(sb, "myAdd", myAdd);
    ToString.append(sb, "myAddAtTheEnd", myAddAtTheEnd);
    ToString.append(sb, "myAddRootIssue", myAddRootIssue);
    ToString.append(sb, "myMoveFromUnderAnotherRoot", myMoveFromUnderAnotherRoot);
    ToString.append(sb, "myRemove", myRemove);
    ToString.append(sb, "myRemoveOnlyFromUnderAddRootIssue", myRemoveOnlyFromUnderAddRootIssue);
    return ToString.end(sb);
  }
}
