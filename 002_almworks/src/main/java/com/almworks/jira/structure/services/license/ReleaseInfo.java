/*
 * Constants giving the release date, its date pattern, and a release labels string.
 */
package com.almworks.jira.structure.services.license;

class ReleaseInfo {
  public static final String RELEASE_DATE_FORMAT = "yyyy-MM-dd";
  public static final String RELEASE_DATE = "2016-04-26";
  public static final String RELEASE_LABELS = "rel";
}
