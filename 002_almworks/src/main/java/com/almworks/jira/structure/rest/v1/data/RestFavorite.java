/*
 * Carries a single favorite flag; JAXB uses the no-arg constructor, and the other sets the flag.
 */
package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestFavorite {
  @XmlElement
  public boolean favorite;

  public RestFavorite() {
  }

  public RestFavorite(boolean favorite) {
    this.favorite = favorite;
  }
}
