/*
 * Holds the agile-board synchronizer settings and maps them to XML under the root element
 * greenhopper-synchronizer. Project ids can sit in two places, the single projectId field and the
 * projects array, and getProjects merges both into one list of positive ids. setProjects and
 * setProjectIds write only the array and zero the single field. equals, hashCode and toString each
 * use that merged list rather than the raw fields, so objects that store the same projects in
 * different places still match.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.jira.structure.util.Equals;
import com.almworks.jira.structure.util.HashCode;
import com.almworks.jira.structure.util.ToString;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name="greenhopper-synchronizer")
public class Structure2xGHSyncParams {
  @XmlElement(name = "projectId")
  private long myProjectId;
  private String myRankField;
  private boolean myForceSubtasks;
  private String myEpicField;
  private String myEpicType;
  @XmlElement(name = "project")
  @XmlElementWrapper(name = "projects")
  private long[] myProjects;
  private boolean myUseEpicLinks;
  /**
   * Boxed, so unlike the primitive settings it can hold null.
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

  @XmlTransient
  @NotNull
  public synchronized List<Long> getProjects() {
    ArrayList<Long> r = new ArrayList<Long>();
    if(myProjectId > 0)
      r.add(myProjectId);
    if(myProjects != null) for (long project : myProjects) {
      if(project > 0)
        r.add(project);
    }
    return r;
  }

  public synchronized void setProjects(List<Long> projectIds) {
    // Zeroed so that getProjects reports only the ids passed here.
    myProjectId = 0;
    if(projectIds == null) {
      myProjects = null;
    } else {
      // Sized to the whole list but filled only with positive ids, so skipped entries leave
      // trailing zeros: [3, null, -1, 8] becomes {3, 8, 0, 0}, read back as [3, 8].
      myProjects = new long[projectIds.size()];
      int i = 0;
      for (Long projectId : projectIds) {
        if(projectId != null && projectId > 0)
          myProjects[i++] = projectId;
      }
    }
  }

  public void setProjectIds(long... projectIds) {
    // Boxes each id and delegates, so the same filtering and clearing apply: setProjectIds(10, 0,
    // 20) stores {10, 20, 0}.
    ArrayList<Long> r = new ArrayList<Long>(projectIds.length);
    for (long projectId : projectIds) {
      r.add(projectId);
    }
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
    if(this == o) {
      return true;
    }
    if(o == null || getClass() != o.getClass()) {
      return false;
    }

    Structure2xGHSyncParams that = (Structure2xGHSyncParams) o;

    // Compares merged lists: projectId 5 with no array equals projectId 0 with projects {5}, since
    // both give [5].
    return Equals.equals(getProjects(), that.getProjects()) &&
      Equals.equals(myRankField, that.myRankField) &&
      Equals.equals(myForceSubtasks, that.myForceSubtasks) &&
      Equals.equals(myEpicField, that.myEpicField) &&
      Equals.equals(myEpicType, that.myEpicType) &&
      Equals.equals(myUseEpicLinks, that.myUseEpicLinks) &&
      Equals.equals(myRapidViewId, that.myRapidViewId) &&
      Equals.equals(myRapidViewSyncEpics, that.myRapidViewSyncEpics) &&
      Equals.equals(myRapidViewSyncRank, that.myRapidViewSyncRank) &&
      Equals.equals(myRerankOnlySiblings, that.myRerankOnlySiblings);
  }

  @Override
  public int hashCode() {
    // Starts from the merged list, as equals does, so objects that equals treats as equal feed the
    // same values into the hash.
    int result = HashCode.append(0, getProjects());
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
    StringBuilder sb = ToString.begin("AgileSyncParams");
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
