package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.RestItemsUpdate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The outcome of an undo or redo, with the item changes since the client's version. */
@XmlRootElement
public class RestUndoRedoResponse extends RestUpdateResponse {
  /**
   * Item changes since the version sent in the request's items poll.
   */
  @XmlElement
  public RestItemsUpdate itemsUpdate;
}
