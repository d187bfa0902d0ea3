/* Stand-in for the Insight (assets) plug-in's API, which no registry serves: only the members that the project calls. */
package com.riadalabs.jira.plugins.insight.services.model;

/** An Insight object as an Insight object custom field holds it. */
public interface ObjectBean {
  Integer getId();
  String getObjectKey();
  String getLabel();
  int getObjectTypeId();
}
