/*
 * Turns a collection of Crowd groups into a serializable list that holds each group's name.
 */
package com.almworks.jira.structure.rest.data;

import com.atlassian.crowd.embedded.api.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestGroup {
  @XmlElement
  public String name;

  /**
   * Maps a null group to null, and Seq relies on that to skip such entries.
   */
  private static RestGroup fromGroup(Group group) {
    if (group == null)
      return null;
    RestGroup r = new RestGroup();
    r.name = group.getName();
    return r;
  }

  @XmlRootElement
  public static class Seq {
    @XmlElement
    public List<RestGroup> groups;

    /**
     * A null collection gives a Seq whose groups list is null. A non-null one gives a list,
     * possibly empty, with null entries left out, so [g1, null, g2] gives two RestGroups.
     */
    public static Seq fromGroups(Collection<Group> groups) {
      Seq r = new Seq();
      if (groups != null) {
        r.groups = new ArrayList<RestGroup>();
        for (Group group : groups) {
          RestGroup rg = fromGroup(group);
          if (rg != null)
            r.groups.add(rg);
        }
      }
      return r;
    }
  }
}
