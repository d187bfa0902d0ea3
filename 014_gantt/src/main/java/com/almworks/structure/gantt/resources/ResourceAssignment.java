/*
 * Value object pairing the GanttId an assignment comes from with a resource-to-integer map. The
 * map is copied into an ImmutableMap at construction, so later changes to the caller's map do not
 * show through. Equality and hash code cover both fields, so two instances from the same item with
 * equal maps act as the same key.
 */
package com.almworks.structure.gantt.resources;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.atlassian.annotations.PublicApi;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

@PublicApi
public class ResourceAssignment {
  private final GanttId myOriginalItem;
  private final Map<ItemIdentity, Integer> myAssignment;

  public ResourceAssignment(GanttId originalItem, Map<ItemIdentity, Integer> assignment) {
    myOriginalItem = originalItem;
    // ImmutableMap.copyOf throws NullPointerException for a null map, key or value, so a null
    // assignment fails here.
    myAssignment = ImmutableMap.copyOf(assignment);
  }

  public GanttId getOriginalItem() {
    return myOriginalItem;
  }

  public Map<ItemIdentity, Integer> getAssignment() {
    return myAssignment;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ResourceAssignment that = (ResourceAssignment) o;

    if (!Objects.equals(myOriginalItem, that.myOriginalItem)) return false;
    return Objects.equals(myAssignment, that.myAssignment);
  }

  @Override
  public int hashCode() {
    // The null check on the origin matches Objects.equals in equals, which keeps hashCode
    // consistent with equals when the origin is null.
    int result = myOriginalItem != null ? myOriginalItem.hashCode() : 0;
    result = 31 * result + (myAssignment != null ? myAssignment.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ResourceAssignment{" +
      "myOriginalItem=" + myOriginalItem +
      ", myAssignment=" + myAssignment +
      '}';
  }
}
