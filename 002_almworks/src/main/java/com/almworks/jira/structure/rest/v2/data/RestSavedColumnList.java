package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnList;
import com.almworks.jira.structure.savedcolumn.SavedColumnSource;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One list of saved columns of a source, with its columns.
 */
@XmlRootElement
public class RestSavedColumnList {
  @XmlElement
  public String sourceId;

  @XmlElement
  public String key;

  @XmlElement
  public String name;

  @XmlElement
  public boolean createSupported;

  @XmlElement
  public List<RestSavedColumn> columns;

  /**
   * getColumns() must not return null; an empty list gives an empty columns field.
   */
  public static RestSavedColumnList fromColumnList(SavedColumnSource source, SavedColumnList list, SavedColumnContext context) {
    RestSavedColumnList r = new RestSavedColumnList();
    r.sourceId = source.getId();
    r.key = list.getKey();
    r.name = list.getName();
    r.createSupported = list.isCreateSupported();
    // Each column gets this list's source and context, so its sourceId, reference and editable
    // flag match the list.
    r.columns = list.getColumns().stream().map(c -> RestSavedColumn.fromSavedColumn(c, source, context))
      .collect(Collectors.toList());
    return r;
  }
}
