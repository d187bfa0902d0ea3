/*
 * Carries an expiration moment both as the raw long timestamp and as text formatted by LicenseUtil
 * for a given locale.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.structure.commons.license.LicenseUtil;

import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestExpiration {
  @XmlElement
  public long timestamp;

  @XmlElement
  public String formatted;

  /**
   * JAXB needs this constructor; it leaves timestamp at 0 and formatted at null.
   */
  public RestExpiration() {
  }

  public RestExpiration(long date, Locale locale) {
    timestamp = date;
    formatted = LicenseUtil.formatDate(date, locale);
  }
}
