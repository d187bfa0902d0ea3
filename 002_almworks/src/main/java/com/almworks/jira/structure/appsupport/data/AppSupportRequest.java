/*
 * JAXB data object describing the local installation and its license, marshalled to XML elements
 * from its public fields. The two expiration fields hold timestamps as Long. Boxed fields such as
 * dc, platformNodeCount and the user counts may be left null, while marketplaceLicense is a
 * primitive and always has a value, false by default.
 */
package com.almworks.jira.structure.appsupport.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppSupportRequest {
  @XmlElement
  public String productKey;
  @XmlElement
  public String productVersion;
  @XmlElement
  public String licenseId;
  @XmlElement
  public String licenseType;
  @XmlElement
  public String platformLicenseId;
  @XmlElement
  public String platformServerId;
  @XmlElement
  public String platformApplication;
  @XmlElement
  public String platformVersion;
  @XmlElement
  public String platformMaximumUsers;
  @XmlElement
  public Integer platformNodeCount;
  @XmlElement
  public Long licenseExpiration;         // timestamp
  @XmlElement
  public Long maintenanceExpiration;     // timestamp
  @XmlElement
  public Integer maximumUsers;
  @XmlElement
  public Integer activeUsers;
  @XmlElement
  public String licenseServerId;
  @XmlElement
  public String licensee;                // name of the purchaser organization
  @XmlElement
  public boolean marketplaceLicense;
  @XmlElement
  public Boolean dc;                     // DC-license or not
}
