/*
 * JAXB-bound bean that carries product and license details. marketplaceLicense is a primitive and
 * so defaults to false, while the boxed numeric fields may stay null.
 */
package com.almworks.jira.structure.services.appsupport.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppSupportRequest {
  @XmlElement public String productKey;
  @XmlElement public String productVersion;

  @XmlElement public String licenseId;
  @XmlElement public String licenseType;
  @XmlElement public String platformLicenseId;
  @XmlElement public String platformServerId;
  @XmlElement public Long licenseExpiration;
  @XmlElement public Long maintenanceExpiration;
  @XmlElement public Integer maximumUsers;
  @XmlElement public String licenseServerId;
  @XmlElement public String licensee;
  @XmlElement public boolean marketplaceLicense;
}
