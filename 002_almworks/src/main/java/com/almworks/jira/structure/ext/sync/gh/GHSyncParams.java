/*
 * Holds the settings of a synchronizer tied to projects, rank and epic fields and an optional
 * rapid view, as a bean written to XML under greenhopper-synchronizer and also stored through Java
 * serialization. Project ids live in two places: the single myProjectId and the myProjects array.
 * getProjects merges both, and setProjects clears the single id and fills only the array. equals,
 * hashCode and toString all go through getProjects, so both layouts compare the same.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.almworks.jira.structure.util.Equals;
import com.almworks.jira.structure.util.HashCode;
import com.almworks.jira.structure.util.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "greenhopper-synchronizer")
public class GHSyncParams implements Serializable {
  private static final long serialVersionUID = -3440425539436625629L;

  /**
   * Single project id mapped to the projectId element. setProjects always resets it to zero, and
   * only a value above zero reaches getProjects.
   */
  @XmlElement(name = "projectId")
  private long myProjectId;

  private String myRankField;
  private boolean myForceSubtasks;
  private String myEpicField;
  private String myEpicType;
  /**
   * Each id is written as a project element inside a projects wrapper; the array may hold trailing
   * zeros left by setProjects.
   */
  @XmlElement(name = "project")
  @XmlElementWrapper(name = "projects")
  private long[] myProjects;
  private boolean myUseEpicLinks;
  /**
   * Boxed, so unlike the other fields it can be null when no rapid view is set.
   */
  private Long myRapidViewId;
  private boolean myRapidViewSyncEpics;
  private boolean myRapidViewSyncRank;
  private boolean myRerankOnlySiblings;


  public String getRankField() {
    return myRankField;
  }

  public void setRankField(String rankField) {
    myRankField = rankField;
  }

  public boolean isForceSubtasks() {
    return myForceSubtasks;
  }

  public void setForceSubtasks(boolean forceSubtasks) {
    myForceSubtasks = forceSubtasks;
  }

  public String getEpicField() {
    return myEpicField;
  }

  public void setEpicField(String epicField) {
    myEpicField = epicField;
  }

  public String getEpicType() {
    return myEpicType;
  }

  public void setEpicType(String epicType) {
    myEpicType = epicType;
  }

  /**
   * Builds a new list on each call: the single id first if it is positive, then each positive
   * array entry. Zeros and negatives are skipped, but duplicates are kept, so myProjectId 10 with
   * array {10, 0, 20} gives [10, 10, 20]. XmlTransient keeps this property from being written as a
   * second copy of the projects.
   */
  @NotNull
  @XmlTransient
  public synchronized List<Long> getProjects() {
    ArrayList<Long> r = new ArrayList<Long>();
    if (myProjectId > 0)
      r.add(myProjectId);
    if (myProjects != null)
      for (long project : myProjects)
        if (project > 0L)
          r.add(project);
    return r;
  }

  /**
   * Synchronized with getProjects, so that a reader never sees the id reset before the array is
   * replaced. The array is sized to the whole input and filled only with positive non-null ids.
   * For example, [5, null, -1, 7] becomes {5, 7, 0, 0}, which getProjects reads back as [5, 7]. A
   * null list leaves no projects at all.
   */
  public synchronized void setProjects(List<Long> projectIds) {
    myProjectId = 0;
    if (projectIds == null)
      myProjects = null;
    else {
      myProjects = new long[projectIds.size()];
      int i = 0;
      for (Long projectId : projectIds) {
        if (projectId != null && projectId > 0) {
          myProjects[i++] = projectId;
        }
      }
    }
  }

  /**
   * Boxes each id and delegates to setProjects, so the same filtering applies.
   */
  public void setProjectIds(long... projectIds) {
    ArrayList<Long> r = new ArrayList<Long>(projectIds.length);
    for (long projectId : projectIds) r.add(projectId);
    setProjects(r);
  }

  public boolean isUseEpicLinks() {
    return myUseEpicLinks;
  }

  public void setUseEpicLinks(boolean useEpicLinks) {
    myUseEpicLinks = useEpicLinks;
  }

  public Long getRapidViewId() {
    return myRapidViewId;
  }

  public void setRapidViewId(Long rapidViewId) {
    myRapidViewId = rapidViewId;
  }

  public boolean isRapidViewSyncEpics() {
    return myRapidViewSyncEpics;
  }

  public void setRapidViewSyncEpics(boolean rapidViewSyncEpics) {
    myRapidViewSyncEpics = rapidViewSyncEpics;
  }

  public boolean isRapidViewSyncRank() {
    return myRapidViewSyncRank;
  }

  public void setRapidViewSyncRank(boolean rapidViewSyncRank) {
    myRapidViewSyncRank = rapidViewSyncRank;
  }

  public boolean isRerankOnlySiblings() {
    return myRerankOnlySiblings;
  }

  public void setRerankOnlySiblings(boolean rerankOnlySiblings) {
    myRerankOnlySiblings = rerankOnlySiblings;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GHSyncParams that = (GHSyncParams) o;

    // Compares the merged project lists. An instance holding only myProjectId 3 equals one holding
    // only the array {3}, while order and duplicates still make lists differ.
    if (!Equals.equals(getProjects(), that.getProjects())) return false;
    if (!Equals.equals(myRankField, that.myRankField)) return false;
    if (!Equals.equals(myForceSubtasks, that.myForceSubtasks)) return false;
    if (!Equals.equals(myEpicField, that.myEpicField)) return false;
    if (!Equals.equals(myEpicType, that.myEpicType)) return false;
    if (!Equals.equals(myUseEpicLinks, that.myUseEpicLinks)) return false;
    if (!Equals.equals(myRapidViewId, that.myRapidViewId)) return false;
    if (!Equals.equals(myRapidViewSyncEpics, that.myRapidViewSyncEpics)) return false;
    if (!Equals.equals(myRapidViewSyncRank, that.myRapidViewSyncRank)) return false;
    if (!Equals.equals(myRerankOnlySiblings, that.myRerankOnlySiblings)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = HashCode.append(result, getProjects());
    result = HashCode.append(result, myRankField);
    result = HashCode.append(result, myForceSubtasks);
    result = HashCode.append(result, myEpicField);
    result = HashCode.append(result, myEpicType);
    result = HashCode.append(result, myUseEpicLinks);
    result = HashCode.append(result, myRapidViewId);
    result = HashCode.append(result, myRapidViewSyncEpics);
    result = HashCode.append(result, myRapidViewSyncRank);
    result = HashCode.append(result, myRerankOnlySiblings);
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = ToString.begin("LinksSyncParams");
    ToString.append(sb, "projects", getProjects());
    ToString.append(sb, "myRankField", myRankField);
    ToString.append(sb, "myForceSubtasks", myForceSubtasks);
    ToString.append(sb, "myEpicField", myEpicField);
    ToString.append(sb, "myEpicType", myEpicType);
    ToString.append(sb, "myUseEpicLinks", myUseEpicLinks);
    ToString.append(sb, "myRapidViewId", myRapidViewId);
    ToString.append(sb, "myRapidViewSyncEpics", myRapidViewSyncEpics);
    ToString.append(sb, "myRapidViewSyncRank", myRapidViewSyncRank);
    ToString.append(sb, "myRerankOnlySiblings", myRerankOnlySiblings);
    return ToString.end(sb);
  }
}
