/*
 * Holds the settings of a link synchronizer as a mutable bean that is marked as a JAXB root
 * element and compared by value. equals, hashCode, toString and copy each walk the same thirteen
 * fields. A new field must be added to all four, or copies will drop it and equal-looking objects
 * will compare as different. Objects read back from the older serialized layout arrive here with
 * only the link type, direction and exclusive-use settings filled in.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.jira.structure.api.util.ToString;
import com.almworks.jira.structure.ext.sync.links.ConflictResolution;
import com.almworks.jira.structure.ext.sync.links.UnlinkedResolution;
import com.almworks.jira.structure.util.Equals;
import com.almworks.jira.structure.util.HashCode;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The JAXB root element name for these params when they are bound to XML.
 */
@XmlRootElement(name = "links-synchronizer")
public class Structure2xLinksSyncParams {
  private long myLinkTypeId;

  private boolean myChildDirectionInward;

  private boolean myExclusiveUseOfLinkType;

  private boolean myVersion2;

  private long myParentFilterId;
  private String myParentJql;

  private long myChildFilterId;
  private String myChildJql;

  private boolean myExpandChild;
  private boolean myExpandParent;
  private boolean myExpandBoth;

  private ConflictResolution myConflictResolution;
  private UnlinkedResolution myUnlinkedResolution;

  public Structure2xLinksSyncParams() {
  }

  public long getLinkTypeId() {
    return myLinkTypeId;
  }

  public void setLinkTypeId(long linkTypeId) {
    myLinkTypeId = linkTypeId;
  }

  public boolean isChildDirectionInward() {
    return myChildDirectionInward;
  }

  public void setChildDirectionInward(boolean childDirectionInward) {
    myChildDirectionInward = childDirectionInward;
  }

  @Deprecated
  public boolean isExclusiveUseOfLinkType() {
    return myExclusiveUseOfLinkType;
  }

  public void setExclusiveUseOfLinkType(boolean exclusiveUseOfLinkType) {
    myExclusiveUseOfLinkType = exclusiveUseOfLinkType;
  }

  public boolean isVersion2() {
    return myVersion2;
  }

  public void setVersion2(boolean version2) {
    myVersion2 = version2;
  }

  public long getParentFilterId() {
    return myParentFilterId;
  }

  public void setParentFilterId(long parentFilterId) {
    myParentFilterId = parentFilterId;
  }

  public String getParentJql() {
    return myParentJql;
  }

  public void setParentJql(String parentJql) {
    myParentJql = parentJql;
  }

  public long getChildFilterId() {
    return myChildFilterId;
  }

  public void setChildFilterId(long childFilterId) {
    myChildFilterId = childFilterId;
  }

  public String getChildJql() {
    return myChildJql;
  }

  public void setChildJql(String childJql) {
    myChildJql = childJql;
  }

  public boolean isExpandChild() {
    return myExpandChild;
  }

  public void setExpandChild(boolean expandChild) {
    myExpandChild = expandChild;
  }

  public boolean isExpandParent() {
    return myExpandParent;
  }

  public void setExpandParent(boolean expandParent) {
    myExpandParent = expandParent;
  }

  public boolean isExpandBoth() {
    return myExpandBoth;
  }

  public void setExpandBoth(boolean expandBoth) {
    myExpandBoth = expandBoth;
  }

  public ConflictResolution getConflictResolution() {
    return myConflictResolution;
  }

  public void setConflictResolution(ConflictResolution conflictResolution) {
    myConflictResolution = conflictResolution;
  }

  public UnlinkedResolution getUnlinkedResolution() {
    return myUnlinkedResolution;
  }

  public void setUnlinkedResolution(UnlinkedResolution myUnlinkedResolution) {
    this.myUnlinkedResolution = myUnlinkedResolution;
  }

  /**
   * Two objects are equal only when their runtime classes match exactly, so an instance of a
   * subclass is never equal to a plain instance. Primitives and references alike go through the
   * Equals helper, field by field, and the first mismatch ends the check.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Structure2xLinksSyncParams that = (Structure2xLinksSyncParams) o;
    return Equals.equals(myChildDirectionInward, that.myChildDirectionInward) &&
      Equals.equals(myExclusiveUseOfLinkType, that.myExclusiveUseOfLinkType) &&
      Equals.equals(myLinkTypeId, that.myLinkTypeId) &&
      Equals.equals(myVersion2, that.myVersion2) &&
      Equals.equals(myParentFilterId, that.myParentFilterId) &&
      Equals.equals(myParentJql, that.myParentJql) &&
      Equals.equals(myChildFilterId, that.myChildFilterId) &&
      Equals.equals(myChildJql, that.myChildJql) &&
      Equals.equals(myExpandChild, that.myExpandChild) &&
      Equals.equals(myExpandParent, that.myExpandParent) &&
      Equals.equals(myExpandBoth, that.myExpandBoth) &&
      Equals.equals(myConflictResolution, that.myConflictResolution) &&
      Equals.equals(myUnlinkedResolution, that.myUnlinkedResolution);
  }

  /**
   * Starts from 0 and folds in the same fields that equals compares, so objects that are equal
   * hash alike. Keep the two methods in step when fields change.
   */
  @Override
  public int hashCode() {
    int result = HashCode.append(0, myLinkTypeId);
    result = HashCode.append(result, myChildDirectionInward);
    result = HashCode.append(result, myExclusiveUseOfLinkType);
    result = HashCode.append(result, myVersion2);
    result = HashCode.append(result, myParentFilterId);
    result = HashCode.append(result, myParentJql);
    result = HashCode.append(result, myChildFilterId);
    result = HashCode.append(result, myChildJql);
    result = HashCode.append(result, myExpandChild);
    result = HashCode.append(result, myExpandParent);
    result = HashCode.append(result, myExpandBoth);
    result = HashCode.append(result, myConflictResolution);
    result = HashCode.append(result, myUnlinkedResolution);
    return result;
  }

  /**
   * Labels the output "LinksSyncParams" and lists every field under its field name, for logs.
   */
  @Override
  public String toString() {
    StringBuilder sb = ToString.begin("LinksSyncParams");
    ToString.append(sb, "myLinkTypeId", myLinkTypeId);
    ToString.append(sb, "myChildDirectionInward", myChildDirectionInward);
    ToString.append(sb, "myExclusiveUseOfLinkType", myExclusiveUseOfLinkType);
    ToString.append(sb, "myVersion2", myVersion2);
    ToString.append(sb, "myParentFilterId", myParentFilterId);
    ToString.append(sb, "myParentJql", myParentJql);
    ToString.append(sb, "myChildFilterId", myChildFilterId);
    ToString.append(sb, "myChildJql", myChildJql);
    ToString.append(sb, "myExpandChild", myExpandChild);
    ToString.append(sb, "myExpandParent", myExpandParent);
    ToString.append(sb, "myExpandBoth", myExpandBoth);
    ToString.append(sb, "myConflictResolution", myConflictResolution);
    ToString.append(sb, "myUnlinkedResolution", myUnlinkedResolution);
    return ToString.end(sb);
  }

  /**
   * A shallow copy that sets the fields directly rather than through the setters. The two JQL
   * strings and the two resolution values are shared references, not duplicated. Changing a setter
   * on the copy does not affect the original, because every field is reassigned on the new object.
   */
  public Structure2xLinksSyncParams copy() {
    Structure2xLinksSyncParams copy = new Structure2xLinksSyncParams();
    copy.myLinkTypeId = myLinkTypeId;
    copy.myChildDirectionInward = myChildDirectionInward;
    copy.myExclusiveUseOfLinkType = myExclusiveUseOfLinkType;
    copy.myVersion2 = myVersion2;
    copy.myParentFilterId = myParentFilterId;
    copy.myParentJql = myParentJql;
    copy.myChildFilterId = myChildFilterId;
    copy.myChildJql = myChildJql;
    copy.myExpandChild = myExpandChild;
    copy.myExpandParent = myExpandParent;
    copy.myExpandBoth = myExpandBoth;
    copy.myConflictResolution = myConflictResolution;
    copy.myUnlinkedResolution = myUnlinkedResolution;
    return copy;
  }
}
