/*
 * Holds an issue link's id, link type, and source and destination issue ids, optionally together
 * with the IssueLink it was built from. Static converters map links to beans, beans to links, and
 * beans to ids. Equality and hashing use the link id alone.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.link.IssueLink;

public class LinkBean {
  /**
   * Delegates to fromLink, so a null or incomplete link becomes null.
   */
  public static final La<IssueLink, LinkBean> LINK_BEAN = new La<IssueLink, LinkBean>() {
    @Override
    public LinkBean la(IssueLink argument) {
      return fromLink(argument);
    }
  };

  public static final La<LinkBean, IssueLink> BEAN_LINK = new La<LinkBean, IssueLink>() {
    @Override
    public IssueLink la(LinkBean argument) {
      return argument == null ? null : argument.getLink();
    }
  };

  /**
   * A null bean maps to id 0.
   */
  public static final La<LinkBean, Long> ID = new La<LinkBean, Long>() {
    @Override
    public Long la(LinkBean argument) {
      return argument == null ? 0 : argument.getId();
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

  /**
   * Returns this so the call can be chained after the constructor, as fromLink does.
   */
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

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LinkBean linkBean = (LinkBean) o;

    // Only the id is compared, so two beans with the same id but different endpoints are equal.
    if (myId != linkBean.myId) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the high 32 bits into the low 32 bits, matching the hash of a Long with the same
    // value.
    return (int) (myId ^ (myId >>> 32));
  }

  @Override
  public String toString() {
    return mySource + "->" + myDestination + " type:" + myType + " id:" + myId;
  }

  public static LinkBean fromLink(IssueLink link) {
    if (link == null)
      return null;
    long id = Util.nnl(link.getId());
    long type = Util.nnl(link.getLinkTypeId());
    long source = Util.nnl(link.getSourceId());
    long destination = Util.nnl(link.getDestinationId());
    // A link is rejected if any of its id, type, source or destination is not positive after
    // Util.nnl.
    if (id <= 0 || type <= 0 || source <= 0 || destination <= 0)
      return null;
    return new LinkBean(id, type, source, destination).setLink(link);
  }
}
