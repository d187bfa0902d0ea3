/*
 * Legacy Java-serialized form of the filter-synchronizer settings. When such an object is read
 * from a stream, readResolve swaps it for a Structure2xFilterSyncParams holding the same six
 * values, so deserialization yields the newer class. Its jql, moveFromUnderAnotherRoot and
 * recheckSubtreeWhenParentCanBeRemoved keep that class's defaults.
 */
package com.almworks.jira.structure.ext.sync2g.filter;

import java.io.Serializable;

@SuppressWarnings({"DeserializableClassInSecureContext", "UnusedDeclaration"})
public class Structure12FilterSyncParams implements Serializable {
  // Must stay unchanged so that streams written with this class keep deserializing.
  private static final long serialVersionUID = -2054305133497165137L;

  private long myFilterId;
  private boolean myAdd;
  private long myAddRootIssue;
  // The true default applies to objects made with new; deserialization runs no field initializers
  // for this class, so the value comes from the stream.
  private boolean myAddAtTheEnd = true;
  private boolean myRemove;
  private boolean myRemoveOnlyFromUnderAddRootIssue;

  public long getFilterId() {
    return myFilterId;
  }

  public void setFilterId(long filterId) {
    myFilterId = filterId;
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

  private Object readResolve() {
    Structure2xFilterSyncParams params2x = new Structure2xFilterSyncParams();
    params2x.setFilterId(myFilterId);
    params2x.setAdd(myAdd);
    params2x.setAddRootIssue(myAddRootIssue);
    params2x.setAddAtTheEnd(myAddAtTheEnd);
    params2x.setRemove(myRemove);
    params2x.setRemoveOnlyFromUnderAddRootIssue(myRemoveOnlyFromUnderAddRootIssue);
    return params2x;
  }
}
