package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.rest2g.data.RestExtensibleRequest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Effect batches to undo or redo on a forest, with the forest and item versions the client has. */
@XmlRootElement
public class RestUndoRedoRequest extends RestExtensibleRequest {
  /**
   * The poll versions let the response carry forest and item changes made since.
   */
  @XmlElement
  public RestForestPollRequest forest;

  @XmlElement
  public RestItemsPollRequest items;

  @XmlElement
  public List<Long> effectIds;
}
