/*
 * Plain data carrier for one subscription update, with version fields, per-attribute data,
 * inaccessible rows, an update-wide error and per-attribute errors. It has no logic, only public
 * fields.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.structure.commons.rest.RestStructureError;

import java.util.List;
import java.util.Map;

public class RestSubscriptionUpdate {
  public Long id;
  public boolean full;
  public RestVersion fromVersion;
  public RestVersion version;
  public List<AttributeData> data;
  public List<Long> inaccessibleRows;
  public RestStructureError error;
  public List<AttributeError> attributeErrors;
  public Boolean stillLoading;

  public static class AttributeData {
    public RestAttributeSpec attribute;
    public Map<Long, Object> values;
    public List<Long> emptyValueRows;
    public List<Long> outdated;
  }

  /**
   * Pairs an attribute spec with its own error, kept apart from the update-wide error field.
   */
  public static class AttributeError {
    public RestAttributeSpec attribute;
    public RestStructureError error;
  }
}
