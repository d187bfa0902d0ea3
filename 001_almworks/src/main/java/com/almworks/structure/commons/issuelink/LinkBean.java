/*
 * Holds one issue link as its id, link type id, and source and destination issue ids, optionally
 * with the IssueLink it was read from. fromLink builds a bean only from links whose four ids are
 * all positive. The static La functions convert between links, beans and ids for use in mapping
 * code.
 */
package com.almworks.structure.commons.issuelink;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.issue.link.IssueLink;

public class LinkBean {
  /**
   * Yields null for a null link or for one with any non-positive id.
   */
  public static final La<IssueLink, LinkBean> LINK_BEAN = new La<IssueLink, LinkBean>() {
    @Override
    public LinkBean la(IssueLink argument) {
      return LinkBean.fromLink(argument);
    }
  };

  public static final La<LinkBean, IssueLink> BEAN_LINK = new La<LinkBean, IssueLink>() {
    @Override
    public IssueLink la(LinkBean argument) {
      return argument == null ? null : argument.getLink();
    }
  };

  /**
   * A null bean maps to 0.
   */
  public static final La<LinkBean, Long> ID = new La<LinkBean, Long>() {
    @Override
    public Long la(LinkBean argument) {
      return argument == null ? 0L : argument.getId();
    }
  };

  private long myType;
  private long mySource;
  private long myDestination;
  private long myId;
  private IssueLink myLink;

  public LinkBean() {
  }

  public LinkBean(long id, long type, long source, long destination) {
    myType = type;
    mySource = source;
    myDestination = destination;
    myId = id;
  }

  public IssueLink getLink() {
    return myLink;
  }

  public LinkBean setLink(IssueLink link) {
    myLink = link;
    return this;
  }

  public long getType() {
    return myType;
  }

  public void setType(long type) {
    myType = type;
  }

  public long getSource() {
    return mySource;
  }

  public void setSource(long source) {
    mySource = source;
  }

  public long getDestination() {
    return myDestination;
  }

  public void setDestination(long destination) {
    myDestination = destination;
  }

  public long getId() {
    return myId;
  }

  public void setId(long id) {
    myId = id;
  }

  /**
   * Only the id is compared, so two beans with the same id are equal even if their type or ends
   * differ. Beans made with the no-argument constructor and never given an id all equal each
   * other.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LinkBean linkBean = (LinkBean) o;

    if (myId != linkBean.myId) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the high and low halves of the id together, which matches equals, since equals looks
    // only at the id.
    return (int) (myId ^ (myId >>> 32));
  }

  @Override
  public String toString() {
    return mySource + "->" + myDestination + " type:" + myType + " id:" + myId;
  }

  public static LinkBean fromLink(IssueLink link) {
    if (link == null) {
      return null;
    }
    long id = StructureUtil.nnl(link.getId());
    long type = StructureUtil.nnl(link.getLinkTypeId());
    long source = StructureUtil.nnl(link.getSourceId());
    long destination = StructureUtil.nnl(link.getDestinationId());
    // Example: a link with type 0 returns null rather than a partially filled bean.
    if (id <= 0 || type <= 0 || source <= 0 || destination <= 0) {
      return null;
    }

    return new LinkBean(id, type, source, destination)
      .setLink(link);
  }
}
