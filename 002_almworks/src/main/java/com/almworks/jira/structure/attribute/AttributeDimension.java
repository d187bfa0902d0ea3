/*
 * Immutable value object identifying the user, locale, time zone and structure that an attribute
 * value depends on, suitable as a map key. A null structure id is stored as 0, so null and 0
 * compare equal. Its text form lists only the parts that are set.
 */
package com.almworks.jira.structure.attribute;

import java.util.Objects;

public final class AttributeDimension {

  private final String myUserKey;
  private final String myLocaleId;
  private final String myTimezoneId;
  private final long myStructureId;

  public AttributeDimension(String userKey, String localeId, String timezoneId, Long structureId) {
    myUserKey = userKey;
    myLocaleId = localeId;
    myTimezoneId = timezoneId;
    myStructureId = structureId == null ? 0 : structureId;
  }

  public String getUserKey() {
    return myUserKey;
  }

  public String getLocaleId() {
    return myLocaleId;
  }

  public String getTimezoneId() {
    return myTimezoneId;
  }

  /**
  @return zero if attribute is not structure-dependent
   */
  public long getStructureId() {
    return myStructureId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    AttributeDimension that = (AttributeDimension) o;
    return myStructureId == that.myStructureId &&
      Objects.equals(myUserKey, that.myUserKey) &&
      Objects.equals(myLocaleId, that.myLocaleId) &&
      Objects.equals(myTimezoneId, that.myTimezoneId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myUserKey, myLocaleId, myTimezoneId, myStructureId);
  }

  /**
   * Null parts and a zero structure are omitted and the trailing comma is trimmed. User "u" with
   * structure 5 gives "user:u,structure:5"; with nothing set the result is "*".
   */
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    if (myUserKey != null)
      b.append("user:").append(myUserKey).append(',');
    if (myLocaleId != null)
      b.append("locale:").append(myLocaleId).append(',');
    if (myTimezoneId != null)
      b.append("tz:").append(myTimezoneId).append(',');
    if (myStructureId != 0)
      b.append("structure:").append(myStructureId).append(',');
    int length = b.length();
    if (length == 0)
      return "*";
    b.setLength(length - 1);
    return b.toString();
  }
}
