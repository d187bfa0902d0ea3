package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A page of a list and where it stands: the page asked for, the list's size and how many of it are errors. */
@XmlRootElement
public class RestPaginationResponse<T> {
  @XmlElement
  public List<T> items;

  @XmlElement
  public Pagination pagination;

  public static class Pagination {
    @XmlElement
    public int startAt;

    @XmlElement
    public int maxResults;

    /**
     * The size of the whole list, not of this page; errors counts within it.
     */
    @XmlElement
    public int total;

    @XmlElement
    public int errors;
  }
}
