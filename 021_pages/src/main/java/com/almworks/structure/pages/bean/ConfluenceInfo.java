package com.almworks.structure.pages.bean;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;

import org.jetbrains.annotations.NotNull;

/**
 * A configured Confluence: the integration id with the name and address of its application link.
 * Equal when the integration id is the same.
 */
public class ConfluenceInfo {
  private final int myId;
  private final String myName;
  private final String myUrl;

  public ConfluenceInfo(int id, String name, String url) {
    myId = id;
    myName = name;
    myUrl = url;
  }

  @NotNull
  public static ConfluenceInfo of(int id, @NotNull ReadOnlyApplicationLink link) {
    // The URL is null when the link has no display URL.
    return new ConfluenceInfo(id, link.getName(), link.getDisplayUrl() == null ? null : link.getDisplayUrl().toString());
  }

  public int getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }

  public String getUrl() {
    return myUrl;
  }

  /**
   * Only the integration id counts, so infos whose link was renamed or moved stay equal and share
   * one key in a map.
   */
  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof ConfluenceInfo && myId == ((ConfluenceInfo) o).myId;
  }

  @Override
  public int hashCode() {
    return myId;
  }

  @Override
  public String toString() {
    return myName + " [" + myId + "]";
  }
}
