/*
 * Copies license details into a serializable form: the type key, licensee, serial, user limits,
 * server lock with its servers, the license and maintenance expirations, and the marketplace flag.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.api.extension.license.LicenseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestLicense {
  @XmlElement
  public String type;

  @XmlElement
  public String licensee;

  @XmlElement
  public String serial;

  @XmlElement
  public boolean unlimitedUsers;

  @XmlElement
  public int maxUsers;

  @XmlElement
  public boolean serverLocked;

  @XmlElement
  public List<String> licensedServers;

  @XmlElement
  public RestExpiration licenseExpiration;

  @XmlElement
  public RestExpiration maintenanceExpiration;

  @XmlElement
  public boolean marketplaceLicense;

  /**
   * JAXB needs this constructor; it leaves every field at its default.
   */
  public RestLicense() {
  }

  public RestLicense(LicenseData ld, Locale locale) {
    type = ld.getLicenseType().getKey();
    licensee = ld.getLicensee();
    serial = ld.getSerial();
    unlimitedUsers = ld.isUnlimitedNumberOfUsers();
    maxUsers = ld.getMaximumNumberOfUsers();
    serverLocked = ld.isServerLocked();
    Collection<String> servers = ld.getLicensedServers();
    // licensedServers stays null when the license lists no servers, so the element is absent
    // rather than empty.
    if (servers != null && !servers.isEmpty())
      licensedServers = new ArrayList<String>(servers);
    // Each expiration is built only when LicenseData reports one; otherwise it stays null, and its
    // absence means no expiration.
    if (ld.hasExpiration())
      licenseExpiration = new RestExpiration(ld.getExpirationTimestamp(), locale);
    if (ld.hasMaintenanceExpiration())
      maintenanceExpiration = new RestExpiration(ld.getMaintenanceExpirationDate(), locale);
    marketplaceLicense = ld.isMarketplaceLicense();
  }
}
