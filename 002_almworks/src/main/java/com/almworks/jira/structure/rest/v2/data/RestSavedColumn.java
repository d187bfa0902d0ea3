package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.savedcolumn.DecomposedColumnId;
import com.almworks.jira.structure.savedcolumn.SavedColumn;
import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnSource;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A saved column as the client shows it: where it is, what it makes, whether the user may change it. "savedColumn"
 * is the reference a view column keeps to it.
 */
@XmlRootElement
public class RestSavedColumn {
  @XmlElement
  public long id;

  @XmlElement
  public String savedColumn;

  @XmlElement
  public String sourceId;

  @XmlElement
  public String listKey;

  @XmlElement
  public String name;

  @XmlElement
  public String description;

  @XmlElement
  public String type;

  @XmlElement
  public Map<String, Object> parameters;

  @XmlElement
  public boolean editable;

  @XmlElement
  public boolean featured;

  @XmlElement
  public boolean shouldOpenConfigurator;

  /**
   * Source and context are needed only for the reference string and for editability.
   */
  public static RestSavedColumn fromSavedColumn(SavedColumn column, SavedColumnSource source, SavedColumnContext context) {
    RestSavedColumn r = new RestSavedColumn();
    r.id = column.getId();
    r.sourceId = source.getId();
    // Built from the source and column ids; this is the string a view column stores to point here.
    r.savedColumn = DecomposedColumnId.toString(source.getId(), column.getId(), false);
    r.listKey = column.getListKey();
    r.name = column.getName();
    r.description = column.getDescription();
    r.type = column.getType();
    r.parameters = column.getParameters();
    // Editability comes from the source for this column in the given context, not from the column
    // itself.
    r.editable = source.isEditable(column.getId(), context);
    r.featured = column.isFeatured();
    r.shouldOpenConfigurator = column.shouldOpenConfigurator();
    return r;
  }
}
