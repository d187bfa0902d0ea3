/*
 * Holds the filter-synchronizer settings and maps them to XML under the root element
 * filter-synchronizer through their getter and setter pairs. Structure12FilterSyncParams also
 * turns into this class on deserialization, carrying over six of its values. equals and hashCode
 * cover the same eight fields in the same order, so objects that equals treats as equal hash
 * alike. toString prints those eight under their field names.
 */
package com.almworks.jira.structure.ext.sync2g.filter;

import com.almworks.jira.structure.util.Equals;
import com.almworks.jira.structure.util.HashCode;
import com.almworks.jira.structure.util.ToString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="filter-synchronizer")
public class Structure2xFilterSyncParams {
  private long myFilterId;
  private String myJql;
  private boolean myAdd;
  /**
   * Holds 0 until setAddRootIssue is called.
   */
  private long myAddRootIssue;
  /**
   * Starts true, so isAddAtTheEnd reports true until setAddAtTheEnd(false) is called, including
   * for an object read from XML that lacks this element, since that object is built through the
   * no-argument constructor.
   */
  private boolean myAddAtTheEnd = true;
  private boolean myMoveFromUnderAnotherRoot;
  private boolean myRemove;
  private boolean myRemoveOnlyFromUnderAddRootIssue;
  private boolean myRecheckSubtreeWhenParentCanBeRemoved;

  /**
   * @return filter id
   */
  public long getFilterId() {
    return myFilterId;
  }

  public void setFilterId(long filterId) {
    myFilterId = filterId;
  }

  /**
   * @return jql
   */
  public String getJql() {
    return myJql;
  }

  public void setJql(String jql) {
    myJql = jql;
  }

  /**
   * @return whether we need to add issues
   */
  public boolean isAdd() {
    return myAdd;
  }

  public void setAdd(boolean add) {
    myAdd = add;
  }

  /**
   * @return whether we need to remove issues
   */
  public boolean isRemove() {
    return myRemove;
  }

  public void setRemove(boolean remove) {
    myRemove = remove;
  }

  /**
   * @return id of issue under which we'll add all the issues that aren't in the structure
   */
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

  /**
   * @return whether removing only from under given {@link #getAddRootIssue()} root issue or not
   */
  public boolean isRemoveOnlyFromUnderAddRootIssue() {
    return myRemoveOnlyFromUnderAddRootIssue;
  }

  public void setRemoveOnlyFromUnderAddRootIssue(boolean removeOnlyFromUnderAddRootIssue) {
    myRemoveOnlyFromUnderAddRootIssue = removeOnlyFromUnderAddRootIssue;
  }

  /**
   * @return whether to check entire subtree of removing node or not
   */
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

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Structure2xFilterSyncParams that = (Structure2xFilterSyncParams) o;

    // Compares field by field through the Equals helper, boxing primitives on the way in. Because
    // of the getClass check, an instance of a subclass never equals an instance of this class.
    return Equals.equals(myFilterId, that.myFilterId) &&
      Equals.equals(myJql, that.myJql) &&
      Equals.equals(myAdd, that.myAdd) &&
      Equals.equals(myAddAtTheEnd, that.myAddAtTheEnd) &&
      Equals.equals(myAddRootIssue, that.myAddRootIssue) &&
      Equals.equals(myRemove, that.myRemove) &&
      Equals.equals(myRemoveOnlyFromUnderAddRootIssue, that.myRemoveOnlyFromUnderAddRootIssue) &&
      Equals.equals(myMoveFromUnderAnotherRoot, that.myMoveFromUnderAnotherRoot);
  }

  @Override
  public int hashCode() {
    // Folds each field into a running value that starts from 0, in the order equals lists them.
    int result = HashCode.append(0, myFilterId);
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
    // Uses the label FilterSyncParams rather than this class's own name.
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
