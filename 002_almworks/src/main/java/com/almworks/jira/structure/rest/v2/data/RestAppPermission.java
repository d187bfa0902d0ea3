/*
 * A JAXB bean for an app permission: an optional allowed-for-anyone flag plus a list of permission
 * subjects.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.data.RestPermissionSubject;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestAppPermission {
  @XmlElement
  public Boolean allowedForAnyone;

  @XmlElement
  public List<RestPermissionSubject> subjects;
}
