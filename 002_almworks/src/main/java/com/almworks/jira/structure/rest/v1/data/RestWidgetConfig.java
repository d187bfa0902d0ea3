/*
 * A serializable configuration payload of version strings, capability flags, feature and extension
 * maps, and a list of field descriptors. Its only logic is convertFields, which maps Jira
 * NavigableField objects to FieldItem records. It marks each item visible when its id is in a
 * given set. For fields that implement RestAwareField, it also copies type, items, custom id and
 * custom key from their JSON schema.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.fields.rest.json.JsonType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestWidgetConfig {
  @XmlElement
  public String structureVersion;

  @XmlElement
  public String jiraVersion;

  @XmlElement
  public String jiraClusterNodeId;

  @XmlElement
  public List<FieldItem> jiraFields;

  @XmlElement
  public List<Long> jiraAgileRankFields;

  @XmlElement
  public Boolean jiraEmailNotificationsEnabled;

  @XmlElement
  public Map<String, Object> jiraDateTimeFormats;

  @XmlElement
  public Map<String, Object> features;

  @XmlElement
  public Boolean canCreate;

  @XmlElement
  public Boolean licenseInvalid;

  @XmlElement
  public Boolean canBrowseUsers;

  @XmlElement
  public Boolean canBulkChange;

  @XmlElement
  public Boolean canCreateViews;

  @XmlElement
  public Boolean canShareViews;

  @XmlElement
  public Boolean canCreatePerspective;

  @XmlElement
  public Boolean canManageGlobalSavedColumns;

  @XmlElement
  public Boolean admin;

  @XmlElement
  public Boolean anonymous;

  @XmlElement
  public Map<String, Map<String, Object>> extensions;

  @XmlElement
  public List<RestExportLink> exportLinks;

  @XmlElement
  public List<RestGenericItemType> externalGenericItemTypes;

  @XmlElement
  public List<Integer> restAsyncBackoff;

  @XmlElement
  public String globalError;

  @XmlElement
  public Boolean hideHelp;

  @XmlElement
  public Boolean hideHelpAdminTips;

  @XmlElement
  public Boolean canRunEffectorsOnQueryResults;

  @XmlElement
  public List<String> enabledPlugins;

  /**
   * Always returns a new list, which is empty when fields is null. visibleFieldIds must be
   * non-null whenever fields has entries, because contains is called on it for each field.
   */
  public static List<FieldItem> convertFields(List<NavigableField> fields,
    Set<String> visibleFieldIds)
  {
    ArrayList<FieldItem> r = new ArrayList<>();
    if (fields != null) {
      for (NavigableField field : fields) {
        final FieldItem item = new FieldItem();
        item.id = field.getId();
        item.name = field.getName();
        item.visible = visibleFieldIds.contains(field.getId());

        // For fields that do not implement RestAwareField, type, items, customId and custom stay
        // null.
        if (field instanceof RestAwareField) {
          final JsonType schema = ((RestAwareField) field).getJsonSchema();

          item.type = schema.getType();
          item.items = schema.getItems();
          item.customId = schema.getCustomId();
          item.custom = schema.getCustom();
        }

        r.add(item);
      }
    }
    return r;
  }

  @XmlRootElement
  public static class FieldItem {
    @XmlElement
    public String id;

    @XmlElement
    public String name;

    @XmlElement
    public String type;

    @XmlElement
    public String items;

    @XmlElement
    public Long customId;

    @XmlElement
    public String custom;

    /**
     * A primitive boolean, so it always has a value and defaults to false, unlike the Boolean
     * flags above, which may be null.
     */
    @XmlElement
    public boolean visible;
  }
}
